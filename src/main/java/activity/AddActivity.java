package activity;

import android.content.Intent;
import android.os.Bundle;

import app.ui.handlers.SubActivity;

/**
 * Adding a device: opens ConnectActivity marked as coming from here, so skipping there leads to
 * MainActivity.
 */
public class AddActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen shows nothing. It hands over to ConnectActivity and closes, so going back
        // does not return here.
        Intent intent = new Intent(this, ConnectActivity.class);
        intent.putExtra("FROM_ACTIVITY", AddActivity.class.getName());
        startActivity(intent);
        finish();
    }
}
