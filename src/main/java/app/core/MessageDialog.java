package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import il.co.wearabledevices.Galsafen.R;

/**
 * A message with two buttons: cancelButton on the left and confirmButton on the right. Callers
 * set the button listeners after show().
 */
public class MessageDialog extends Dialog {
    public String message;
    public String leftText;
    public String rightText;
    public Button confirmButton;
    public Button cancelButton;

    /**
     * Only stores the texts. The views are made in onCreate, which the first show() runs, so the
     * buttons are null until then.
     */
    public MessageDialog(Activity activity, String message, String leftText, String rightText) {
        super(activity);
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog);
        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        cancelButton = findViewById(R.id.btnCancel);
        // leftText labels cancelButton and rightText labels confirmButton, e.g. NO and YES.
        cancelButton.setText(leftText);
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setText(rightText);
    }
}
