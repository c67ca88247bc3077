package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import RenvoRia.HandType;
import RenvoRia.cloud.Client;
import RenvoRia.cloud.CreateAccountCallback;
import RenvoRia.cloud.GetAccountTokenCallback;
import app.core.CalibrationEntity;
import app.core.InputDialog;
import app.core.UserEntity;
import app.user.CalibrationStore;
import app.user.UserManager;
import cloud.CloudServer;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/** The record screen and the gesture and fingertip pressure calibrations it leads to. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    Application app;
    GalsafenDevice band;
    CloudServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every singleton is reset so that each test starts like a fresh process. The open
        // database is closed before it is dropped, and the next getInstance builds a new one.
        Galsafen.mGalsafen = null;
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        // the wristband stand-in's channels are those of a right hand
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putInt("LAST_USER_HAND", 1).commit();
    }

    @After
    public void tearDown() {
        // Only the cloud test starts a server. Clearing the URL setting keeps later tests from
        // reaching a stopped one.
        if (server != null) {
            server.stop();
            System.clearProperty(Client.URL_SETTING);
        }
    }

    /**
     * Moves the main looper's clock on by ms and runs every task that falls due in that time.
     */
    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The user, then a wristband that the app's device manager has connected, as after pairing. */
    void connectedBand(String user) {
        UserManager.getInstance(app).addUser(new UserEntity(user));
        band = new GalsafenDevice("AA:BB:CC:DD:EE:08");
        band.appear();
        GalsafenInspire.instance.deviceManager.getGalsafen(app, band.address);
        pass(1000);
    }

    /**
     * Walks the whole tree and clicks every TextView whose text matches exactly, not just the
     * first. With no match, nothing is clicked.
     */
    static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Opens the screen that the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Reading the intent consumes it. If nothing was started, the intent is null and the next
        // line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Makes the gesture n times, each as the screen re-arms after a sample. */
    void record(GestureType gesture, int n) {
        for (int i = 0; i < n; i++) {
            band.gesture(gesture);
            // 1600 ms is one sample's full cycle: 300 ms for the capture and 1300 ms to re-arm, as
            // at 165 and 170.
            pass(1600);
        }
    }

    /** The account screen's "Improve accuracy". */
    static RecordActivity record() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, "Improve accuracy");
        return next(account, RecordActivity.class);
    }

    /** The record screen's "Calibrate pressure". */
    static CalibratePressureActivity calibratePressure() {
        RecordActivity record = record();
        click(record, "Calibrate pressure");
        return next(record, CalibratePressureActivity.class);
    }

    CalibrateGesturesActivity calibrateFromRecord(String button) {
        RecordActivity record = record();
        assertEquals("Improve Right Hand Accuracy for " + UserManager.currentUser.userName,
                ((TextView) record.findViewById(R.id.txtTitle)).getText().toString());
        click(record, button);
        CalibrateGesturesActivity calibrate = next(record, CalibrateGesturesActivity.class);
        // Lets the new screen post its first chart and text updates.
        pass(100);
        return calibrate;
    }

    /**
     * The stored JSON is read back with GestureType keys. Each list holds one float array per
     * recorded sample.
     */
    static Map<GestureType, ArrayList<float[]>> gestures(CalibrationEntity calibration) {
        return new Gson().fromJson(calibration.gesturesJson, new TypeToken<Map<GestureType, ArrayList<float[]>>>() { }.getType());
    }

    @Test
    public void fullCalibrationRecordsTapIndexAndThumbAndNamesTheDefaultUser() {
        connectedBand("Default");
        CalibrateGesturesActivity calibrate = calibrateFromRecord("Full calibration");
        assertEquals("middle tap", calibrate.gestureNameText.getText().toString());
        assertTrue(calibrate.signalChart.chart.getData().getDataSetByLabel("SNC1", false).getEntryCount() > 0);   // the live signals

        // The first sample is made by hand so that the state can be checked before the screen
        // re-arms.
        band.gesture(GestureType.Tap);
        pass(300);
        assertEquals(1, calibrate.calibrationProgress.getProgress());
        assertEquals(View.VISIBLE, calibrate.deleteButton.getVisibility());
        assertEquals(306, calibrate.signalChart.chart.getData().getDataSetByLabel("SNC1", false).getEntryCount());
        // Green means the sample matched the gesture asked for. At 249 a different gesture leaves
        // the mask transparent.
        assertEquals(R.drawable.ic_bio_green, shadowOf(calibrate.signalsMaskView.getDrawable()).getCreatedFromResId());
        pass(1300);
        // 1 + 14 = 15 samples, which completes the tap and shows its badge.
        record(GestureType.Tap, 14);
        assertEquals(app.getString(R.string.MID_TAP_TEXT), ((TextView) calibrate.findViewById(R.id.txtBadge)).getText().toString());

        pass(3000);   // the badge moves on by itself
        assertEquals("index", calibrate.gestureNameText.getText().toString());
        record(GestureType.Index, 15);
        // Tapping the badge moves on at once, without the 3000 ms wait used at 174.
        calibrate.findViewById(R.id.imgBadge).performClick();
        assertEquals("thumb", calibrate.gestureNameText.getText().toString());
        record(GestureType.Thumb, 15);
        RatingBar stars = calibrate.findViewById(R.id.ratingBar);
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertTrue(stars.getRating() > 6);

        // After the last gesture the badge asks for a name, because the user is still "Default".
        // The calibration is then saved under the name entered.
        calibrate.findViewById(R.id.imgBadge).performClick();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.inputField.setText("Dana");
        dialog.rightButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(calibrate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calibrate.isFinishing());
        Map<GestureType, ArrayList<float[]>> saved = gestures(CalibrationStore.getInstance(app).loadCalibration("Dana", HandType.Right));
        assertEquals(15, saved.get(GestureType.Tap).size());
        assertEquals(15, saved.get(GestureType.Index).size());
        assertEquals(15, saved.get(GestureType.Thumb).size());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Galsafen/Users/Dana/right.json").exists());
    }

    /** A callback that keeps the answer it is given. */
    static <T> T answer(Class<T> type, String[] answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer[0] = method.getName() + " " + args[0]));
    }

    /**
     * Polls for up to 500 × 10 ms, about 5 s, and idles the main looper on each round. On timeout
     * it returns quietly and leaves answer[0] null.
     */
    void await(String[] answer) throws InterruptedException {
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aSingleGestureCalibrationIsSavedToTheDatabaseTheUsersFilesAndTheCloud() throws Exception {
        server = new CloudServer();
        System.setProperty(Client.URL_SETTING, server.url());
        // Cleared so the client is not reused from before the URL setting was changed at 213.
        Client.mRetrofit = null;
        String[] created = new String[1], token = new String[1];
        Client.createAccount("dana@example.com", "secret1", answer(CreateAccountCallback.class, created));
        await(created);
        Client.getAccountToken("dana@example.com", "secret1", answer(GetAccountTokenCallback.class, token));
        await(token);
        // The answer is "<method> <token>", so the token is the word after the first space. For
        // example, "x abc" gives "abc".
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putString("TOKEN", token[0].split(" ")[1]).commit();
        connectedBand("Dana");

        CalibrateGesturesActivity calibrate = calibrateFromRecord(app.getString(R.string.INDEX_TEXT));
        assertEquals("index", calibrate.gestureNameText.getText().toString());
        record(GestureType.Index, 15);
        // A calibration of a single gesture shows no rating.
        assertEquals(View.GONE, calibrate.findViewById(R.id.ratingBar).getVisibility());
        // With nothing left to record, the screen moves on to MainActivity by itself after this
        // wait.
        pass(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(calibrate).getNextStartedActivity().getComponent().getClassName());

        assertEquals(15, gestures(CalibrationStore.getInstance(app).loadCalibration("Dana", HandType.Right)).get(GestureType.Index).size());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Galsafen/Users/Dana/right.json").exists());
        // The upload completes on other threads. It is polled like await, for about 5 s at most.
        for (int i = 0; i < 500 && server.users("dana@example.com").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(server.accounts.get("dana@example.com").users.get("Dana").rightCalibration.gesturesJson.contains("Index"));
    }

    @Test
    public void badSamplesAreShownAndDiscardedOnRequestTheLastSampleDeletedAndTheScreenSkipped() {
        connectedBand("Dana");
        CalibrateGesturesActivity calibrate = calibrateFromRecord(app.getString(R.string.MID_TAP_TEXT));
        record(GestureType.Tap, 1);
        // The delete removes only the last sample, so progress drops from 1 back to 0.
        calibrate.deleteButton.performClick();
        assertEquals(0, calibrate.calibrationProgress.getProgress());

        // Without the discard switch, a wrong gesture is still counted.
        band.gesture(GestureType.Index);   // not the gesture asked for
        pass(300);
        assertEquals(R.drawable.ic_bio_transparent, shadowOf(calibrate.signalsMaskView.getDrawable()).getCreatedFromResId());
        assertEquals(1, calibrate.calibrationProgress.getProgress());
        pass(1300);
        calibrate.discardSwitch.performClick();
        assertTrue(calibrate.discardEnabled);
        record(GestureType.Thumb, 1);
        // With discard on, the thumb, which was not asked for, is dropped and progress stays at 1.
        assertEquals(1, calibrate.calibrationProgress.getProgress());

        click(calibrate, "Skip");
        assertEquals(MainActivity.class.getName(), shadowOf(calibrate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calibrate.isFinishing());
    }

    /** Left for a moment and come back to, the calibration goes on recording. */
    @Test
    public void aCalibrationLeftForAMomentGoesOnRecording() {
        connectedBand("Dana");
        CalibrateGesturesActivity calibrate = calibrateFromRecord(app.getString(R.string.MID_TAP_TEXT));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause and resume must not stop the recording.
        instrumentation.callActivityOnPause(calibrate);
        instrumentation.callActivityOnResume(calibrate);
        record(GestureType.Tap, 1);
        assertEquals(1, calibrate.calibrationProgress.getProgress());
    }

    /** The pressure calibration skipped: the device's listeners go with the screen. */
    @Test
    public void aSkippedPressureCalibrationLeavesTheDeviceAlone() {
        connectedBand("Dana");
        CalibratePressureActivity pressure = calibratePressure();
        pressure.findViewById(R.id.btn_next).performClick();
        click(pressure, "Skip");
        assertTrue(pressure.isFinishing());
        // Finishing alone does not run onDestroy here. The callbacks are cleared only once the
        // screen is destroyed.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(pressure);
        Galsafen galsafen = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
        assertNull(galsafen.getOnfingertipPressureCallback());
        assertNull(galsafen.getOnSncCallback());
    }

    @Test
    public void fingertipPressureIsCalibratedFromMaximumToMinimumAndStoredAsScaleAndBias() {
        connectedBand("Dana");
        CalibratePressureActivity pressure = calibratePressure();

        pressure.findViewById(R.id.btn_next).performClick();
        // Next stays disabled while the pressure steps run.
        assertFalse(pressure.findViewById(R.id.btn_next).isEnabled());
        band.press(0.8f);
        pass(200);
        assertEquals(View.VISIBLE, pressure.countDownText.getVisibility());
        // The press is held for 3000 ms of countdown before its level is taken.
        pass(3000);
        assertEquals(View.VISIBLE, pressure.findViewById(R.id.imgCheckMark).getVisibility());
        assertTrue(pressure.guideText.getText().toString().startsWith("Now relax your hand"));
        band.press(0f);
        pass(200);
        // The check mark is hidden again as the relaxed step starts its own countdown.
        assertEquals(View.INVISIBLE, pressure.findViewById(R.id.imgCheckMark).getVisibility());
        pass(3000);
        assertTrue(pressure.isFinishing());

        CalibrationEntity saved = CalibrationStore.getInstance(app).loadCalibration("Dana", HandType.Right);
        assertEquals(0f, saved.scale, 0.05f);    // the library's low: the relaxed level reads 0
        assertEquals(2.5f, saved.bias, 0.1f);   // its scaling: 1 / (0.4 - 0), the press's level over the relaxed one
    }
}
