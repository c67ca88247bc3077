package app.ui.handlers;

import RenvoRia.cloud.ResetPasswordCallback;

import activity.LoginActivity;

import app.core.MessageDialog;

/**
 * Password-reset result. On success the screen returns to login and the user is sent to the
 * e-mailed link; a failure shows the server's message.
 */
public class LoginResetPasswordCallback implements ResetPasswordCallback {
    public final LoginActivity activity;

    public LoginResetPasswordCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String s) {
        activity.runOnUiThread(() -> {
            LoginActivity.resetLoginMode(activity);
            showMessage("A reset link was sent to your email.");
        });
    }

    @Override
    public void onFailure(String message) {
        activity.runOnUiThread(() -> showMessage(message));
    }

    public void showMessage(String message) {
        MessageDialog dialog = new MessageDialog(activity, message, "Cancel", "OK");
        dialog.show();
        dialog.cancelButton.setOnClickListener(v -> LoginActivity.onDismissClicked(dialog, v));
        dialog.confirmButton.setOnClickListener(v -> LoginActivity.onDismissDialogClicked(dialog, v));
    }
}
