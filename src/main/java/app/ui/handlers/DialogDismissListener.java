package app.ui.handlers;

import android.view.View;

import activity.FeaturesFragment;

import app.core.MessageDialog;

/**
 * The locked-feature dialog's Cancel button: closes the dialog.
 */
public class DialogDismissListener implements View.OnClickListener {
    public final FeaturesFragment outer;
    public final MessageDialog dialog;

    public DialogDismissListener(FeaturesFragment outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
