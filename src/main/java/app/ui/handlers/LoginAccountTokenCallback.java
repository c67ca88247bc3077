package app.ui.handlers;

import RenvoRia.cloud.GetAccountTokenCallback;

import android.content.Context;

import activity.LoginActivity;
import activity.MainActivity;

import app.core.MessageDialog;
import app.user.UserManager;

/**
 * Login result. A token signs the user in, syncs the users with the cloud and leaves the screen
 * as back does; a failure shows the server's message.
 */
public class LoginAccountTokenCallback implements GetAccountTokenCallback {
    public final LoginActivity activity;

    public LoginAccountTokenCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String token) {
        activity.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", token).putBoolean("IS_SIGNED_IN", true).apply();
        MainActivity.userEmail = activity.emailInput.getText().toString().replaceAll("\\s+", "");
        activity.runOnUiThread(() -> {
            UserManager.getInstance(activity).syncWithCloud();
            activity.onBackPressed();
        });
    }

    @Override
    public void onFailure(String message) {
        activity.runOnUiThread(() -> {
            MessageDialog dialog = new MessageDialog(activity, message, "Cancel", "OK");
            dialog.show();
            dialog.cancelButton.setOnClickListener(v -> LoginActivity.onDismissClicked(dialog, v));
            dialog.confirmButton.setOnClickListener(v -> LoginActivity.onDismissDialogClicked(dialog, v));
        });
    }
}
