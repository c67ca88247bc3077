package activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.handlers.SubActivity;
import app.user.UserManager;

import il.co.wearabledevices.Galsafen.R;

/**
 * The current account: the signed-in e-mail, or a sign-in entry, and the entry to recalibrating
 * the current user and hand.
 */
public class AccountActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        TextView emailText = findViewById(R.id.txtEmail);
        if (UserManager.getInstance(this).isSignedIn()) {
            emailText.setText(MainActivity.userEmail);
        } else {
            emailText.setText("Sign in");
        }
    }

    public void onAccountClicked(View view) {
        if (!UserManager.getInstance(this).isSignedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("callingClass", AccountActivity.class.getSimpleName());
            startActivity(intent);
            finish();
        }
    }

    public void onRecordClicked(View view) {
        startActivity(new Intent(this, RecordActivity.class));
        finish();
    }
}
