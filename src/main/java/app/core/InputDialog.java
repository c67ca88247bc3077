package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import il.co.wearabledevices.Galsafen.R;

/**
 * Dialog with a title, one text field and two buttons; callers set the button listeners.
 */
public class InputDialog extends Dialog {

    public Button leftButton;
    public Button rightButton;
    public EditText inputField;

    public InputDialog(Activity activity, int themeResId, String title, String leftText, String rightText) {
        super(activity, themeResId);
        // Unlike MessageDialog, the views are made in the constructor, so the field and buttons
        // can be used before show().
        setContentView(R.layout.dialog_input);
        ((TextView) findViewById(R.id.txtDialogTitle)).setText(title);
        inputField = findViewById(R.id.inputField);
        leftButton = findViewById(R.id.btnLeft);
        rightButton = findViewById(R.id.btnRight);
        leftButton.setText(leftText);
        rightButton.setText(rightText);
    }
}
