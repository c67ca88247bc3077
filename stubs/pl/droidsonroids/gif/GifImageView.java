/*
 * Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif.GifImageView). The
 * library decodes GIFs in a native library built for Android (it needs libandroid.so,
 * libjnigraphics.so and Bionic's libc), which cannot load on the host JVM that Robolectric runs
 * in, on Arm or x86. This is a plain ImageView: a GIF resource shows as its first frame, through
 * the platform's own decoder. Only what the app calls is here (the inflating constructors and the
 * inherited setImageResource).
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * Unlike the library, never turns a GIF src into a GifDrawable.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
