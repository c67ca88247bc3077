package activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.MessageDialog;
import app.core.UserEntity;
import app.ui.handlers.SubActivity;
import app.user.UserManager;

import il.co.wearabledevices.Galsafen.R;

/**
 * The current account: the signed-in e-mail, or a sign-in entry, and the entry to recalibrating
 * the current user and hand, and deleting the current user.
 */
public class AccountActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        TextView emailText = findViewById(R.id.txtEmail);
        // When signed in, this shows the e-mail that MainActivity holds. Otherwise it offers
        // signing in, which a click on the text opens.
        if (UserManager.getInstance(this).isSignedIn()) {
            emailText.setText(MainActivity.userEmail);
        } else {
            emailText.setText("Sign in");
        }
    }

    /**
     * This does nothing while signed in. LoginActivity gets this class's simple name as
     * callingClass, and this screen closes behind it.
     */
    public void onAccountClicked(View view) {
        if (!UserManager.getInstance(this).isSignedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("callingClass", AccountActivity.class.getSimpleName());
            startActivity(intent);
            finish();
        }
    }

    /** Asks, then deletes the current user here and, when signed in, in the cloud account. */
    public void onDeleteUserClicked(View view) {
        UserEntity user = UserManager.getInstance(this).currentUser;
        // The user is read once, so YES deletes the user named in the message even if the current
        // user changes meanwhile.
        MessageDialog dialog = new MessageDialog(this, "Do you want to delete user: " + user.userName, "NO", "YES");
        dialog.show();
        // The listeners go on after show(): the buttons are only found in MessageDialog.onCreate,
        // which the first show() runs.
        dialog.cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.confirmButton.setOnClickListener(v -> {
            UserManager.getInstance(this).removeUser(user);
            dialog.dismiss();
        });
    }

    public void onRecordClicked(View view) {
        startActivity(new Intent(this, RecordActivity.class));
        finish();
    }
}
