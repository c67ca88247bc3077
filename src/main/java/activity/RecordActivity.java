/*
 * Lets the user choose what to record for the current hand and user: pressure calibration, full
 * gesture calibration, or a single gesture (Index, Thumb or Tap). Each choice starts
 * CalibratePressureActivity or CalibrateGesturesActivity with FROM_ACTIVITY naming this class. The
 * full and pressure calibrations are started for a result with request code 10 and keep this
 * activity open. A single gesture finishes it, and back goes to AccountActivity.
 */
package activity;

import RenvoRia.GestureType;
import RenvoRia.HandType;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.ui.handlers.SubActivity;

import il.co.wearabledevices.Galsafen.R;

import app.user.CalibrationStore;
import app.user.UserManager;

public class RecordActivity extends SubActivity {

    /**
     * Read once in onCreate from CalibrationStore. Each launch method checks it for null before
     * starting calibration.
     */
    public HandType selectedHand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_record);

        selectedHand = CalibrationStore.getInstance(this).currentHand;
        TextView titleTextView = findViewById(R.id.txtTitle);
        // For example, Right gives "Improve Right Hand Accuracy for " followed by the current
        // user's name.
        StringBuilder sb = new StringBuilder("Improve ").append(selectedHand.name()).append(" Hand Accuracy for ");
        sb.append(UserManager.getInstance(this).currentUser.userName);
        titleTextView.setText(sb.toString());
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, AccountActivity.class));
        finish();
    }

    public void onCalibratePressureClicked(View view) {
        if (selectedHand != null) {
            Intent intent = new Intent(this, CalibratePressureActivity.class);
            intent.putExtra("FROM_ACTIVITY", RecordActivity.class.getName());
            intent.putExtra("CALIBRATE_PRESSURE", true);
            startActivityForResult(intent, 10);
        } else {
            Toast.makeText(this, "Please select which hand you want to record finger tip pressure for first.", Toast.LENGTH_LONG).show();
        }
    }

    public void onIndexClicked(View view) {
        recordGesture(GestureType.Index);
    }

    public void onThumbClicked(View view) {
        recordGesture(GestureType.Thumb);
    }

    public void onTapClicked(View view) {
        recordGesture(GestureType.Tap);
    }

    public void onFullCalibrationClicked(View view) {
        if (selectedHand != null) {
            // The hand is stored again before full calibration starts.
            CalibrationStore.getInstance(getApplicationContext()).setCurrentHand(selectedHand);
            Intent intent = new Intent(this, CalibrateGesturesActivity.class);
            intent.putExtra("FROM_ACTIVITY", RecordActivity.class.getName());
            intent.putExtra("gesture", GestureType.None.name());
            startActivityForResult(intent, 10);
        } else {
            Toast.makeText(this, "Please select which hand you want to record gestures for first.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results for request code 10 are only passed to the superclass; nothing here acts on
        // them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void recordGesture(GestureType gesture) {
        if (selectedHand != null) {
            Intent intent = new Intent(this, CalibrateGesturesActivity.class);
            intent.putExtra("FROM_ACTIVITY", RecordActivity.class.getName());
            // The gesture is passed as its enum name. Full calibration sends None the same way.
            intent.putExtra("gesture", gesture.name());
            startActivity(intent);
            // Finishing here means the single-gesture flow does not come back to this activity
            // through back.
            finish();
        } else {
            Toast.makeText(this, "Please select which hand you want to record gestures for first.", Toast.LENGTH_LONG).show();
        }
    }
}
