package app.ui.handlers;

import RenvoRia.cloud.CreateAccountCallback;

import activity.LoginActivity;

import app.core.MessageDialog;

/**
 * Sign-up result. A created account returns the screen to login and tells the user to activate
 * it; a failure shows the server's message.
 */
public class LoginCreateAccountCallback implements CreateAccountCallback {
    public final LoginActivity activity;

    public LoginCreateAccountCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String json) {
        activity.runOnUiThread(() -> {
            LoginActivity.resetLoginMode(activity);
            showMessage("Account created.\nGo to your inbox to activate it.");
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
