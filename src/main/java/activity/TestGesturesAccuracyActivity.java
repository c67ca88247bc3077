package activity;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;

import android.os.Bundle;
import android.widget.TextView;

import app.core.TestResultEntity;
import app.ui.handlers.SubActivity;
import app.user.TestResultStore;
import app.user.UserManager;

import il.co.wearabledevices.Galsafen.R;

import java.util.Random;

/**
 * Runs an accuracy test set up in TestAccuracyActivity: asks for a gesture, stores the gesture the
 * device recognises as one TestResultEntity, and closes after testLength answers. The "gesture"
 * extra is a GestureType name, or ALL_GESTURES to ask for Thumb, Index and Tap at random.
 */
public class TestGesturesAccuracyActivity extends SubActivity {
    /**
     * The gestures ALL_GESTURES picks from; it never asks for DoubleTap.
     */
    public GestureType gestureTypes[] = new GestureType[]{GestureType.Thumb, GestureType.Index, GestureType.Tap};
    public Random random = new Random();
    public Galsafen galsafen;
    public String testedHand, gesture;
    /**
     * count is the number of answers stored so far. testLength is 20 when the extra is missing.
     */
    public int testLength, count = 0;
    public GestureType expectedGesture;
    public TextView gestureText, countText;

    public Galsafen.OnGestureReady gestureListener = new Galsafen.OnGestureReady() {
        @Override
        public void run(GestureType type) {
            // The device callback is posted to the UI thread, where the views and the count
            // change.
            runOnUiThread(() -> onGestureAnswered(type));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gestures_accuracy);
        gestureText = findViewById(R.id.txtGesture);
        countText = findViewById(R.id.txtCount);

        testedHand = getIntent().getStringExtra("testedHand");
        gesture = getIntent().getStringExtra("gesture");
        testLength = getIntent().getIntExtra("testLength", 20);
        nextGesture();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device is read again on each resume. The listener is set only while the screen is
        // shown, so gestures made while paused are not counted.
        galsafen = MainActivity.getGalsafen();
        if (galsafen != null)
            galsafen.setOnGestureReady(gestureListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (galsafen != null)
            galsafen.setOnGestureReady(null);
    }

    public final void nextGesture() {
        // gesture must be set: a missing extra throws here. A name that is not a GestureType makes
        // valueOf throw.
        if (gesture.equals("ALL_GESTURES"))
            expectedGesture = gestureTypes[random.nextInt(gestureTypes.length)];
        else
            expectedGesture = GestureType.valueOf(gesture);
        gestureText.setText(expectedGesture.name());
        // Shows the answers so far, e.g. 0 / 20 on the first gesture.
        countText.setText(count + " / " + testLength);
    }

    public final void onGestureAnswered(GestureType resultGesture) {
        // Needs a current user. Each answer is stored as it comes, so leaving early keeps the
        // answers given so far.
        String userName = UserManager.getInstance(this).currentUser.userName;
        TestResultStore.getInstance(this).addTestResult(new TestResultEntity(userName, testedHand, expectedGesture.name(), resultGesture.name()));
        count++;
        // Closes after testLength answers. A testLength of 0 or less still takes one answer.
        if (count >= testLength)
            finish();
        else
            nextGesture();
    }
}
