/*
 * Holds app-wide constants: three blue shades as packed colour ints for charts, and the app's
 * folder path on external storage.
 */
package app.galsafen;

import android.os.Environment;

import com.github.mikephil.charting.utils.ColorTemplate;

public class AppConstants {

    public static final int colorDark = ColorTemplate.rgb("#1b7696");
    public static final int colorMedium = ColorTemplate.rgb("#26a9d7");
    public static final int colorLight = ColorTemplate.rgb("#66c3e4");

    public static final String galsafenDirectory = Environment.getExternalStorageDirectory() + "/galsafen/";
}
