package app.ui.handlers;

import android.view.View;

import activity.FeaturesFragment;

import app.core.MessageDialog;

/**
 * The locked-feature dialog's Contact button: closes the dialog and opens an e-mail to support.
 */
public class FeaturesConfirmListener implements View.OnClickListener {
    public final FeaturesFragment outer;
    public final MessageDialog dialog;

    public FeaturesConfirmListener(FeaturesFragment outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        FeaturesFragment.sendEmail(outer);
    }
}
