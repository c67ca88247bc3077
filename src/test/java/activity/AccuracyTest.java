package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import app.core.MessageDialog;
import app.core.TestResultEntity;
import app.core.UserEntity;
import app.galsafen.AppConstants;
import app.user.CalibrationStore;
import app.user.TestResultStore;
import app.user.UserManager;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/** The accuracy test: set up in TestAccuracyActivity, run in TestGesturesAccuracyActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccuracyTest {

    Application app;
    ActivityController<MainActivity> main;
    GalsafenDevice band;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every singleton is reset, so users, calibrations and results from earlier tests do not
        // leak in.
        Galsafen.mGalsafen = null;
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        TestResultStore.instance = null;
        MainActivity.currentPage = 0;
        // Dana is added last and is the user selected when the screen opens.
        UserManager.getInstance(app).addUser(new UserEntity("Eli"));
        UserManager.getInstance(app).addUser(new UserEntity("Dana"));
    }

    @After
    public void tearDown() {
        // main stays null in tests that fail before opening the screen.
        if (main != null) main.pause().stop().destroy();
    }

    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void connectedBand() {
        band = new GalsafenDevice("AA:BB:CC:DD:EE:09");
        band.appear();
        // Connected through the app's own device manager, which the test screens check for a band.
        GalsafenInspire.instance.deviceManager.getGalsafen(app, band.address);
        pass(1000);
    }

    /** Settings tab, then its "Test gesture accuracy" entry. */
    TestAccuracyActivity openFromSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        // Tab 1 is Settings.
        tabs.getTabAt(1).view.performClick();
        pass(100);
        main.get().findViewById(R.id.txtTestAccuracy).performClick();
        return CalibrationTest.next(main.get(), TestAccuracyActivity.class);
    }

    /** The newest export: the folder also holds the exports of the tests before. */
    static File newestExport() {
        // Picks by modification time. Collections.max throws when no export exists, and listFiles
        // gives null when the folder is missing.
        return Collections.max(Arrays.asList(new File(AppConstants.galsafenDirectory).listFiles((dir, name) -> name.startsWith("TEST_RESULTS("))),
                Comparator.comparingLong(File::lastModified));
    }

    static String text(TestAccuracyActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aTwentyGestureTestRunsOnTheDeviceAndItsAccuracyIsShownExportedAndCleared() throws Exception {
        connectedBand();
        TestAccuracyActivity setup = openFromSettings();
        assertEquals("Dana", setup.userSpinner.getSelectedItem());
        setup.findViewById(R.id.imgRightHand).performClick();
        setup.findViewById(R.id.btnAllGestures).performClick();
        setup.findViewById(R.id.btn20).performClick();
        CalibrationTest.click(setup, "Start");
        TestGesturesAccuracyActivity test = CalibrationTest.next(setup, TestGesturesAccuracyActivity.class);
        // Start opens the test screen and finishes the setup screen.
        assertTrue(setup.isFinishing());

        List<GestureType> asked = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            assertEquals(i + " / 20", test.countText.getText().toString());
            GestureType expected = GestureType.valueOf(test.gestureText.getText().toString());
            asked.add(expected);
            // the first answer is a wrong gesture
            band.gesture(i > 0 ? expected : expected == GestureType.Index ? GestureType.Thumb : GestureType.Index);
            // 300 ms for each answer to be recognised and the next gesture to be asked.
            pass(300);
        }
        assertTrue(test.isFinishing());

        TestAccuracyActivity results = openFromSettings();
        float total = 0;
        for (GestureType g : new GestureType[]{GestureType.Tap, GestureType.Index, GestureType.Thumb}) {
            int n = 0;
            for (GestureType a : asked) if (a == g) n++;
            // n asked and only the first wrong, so that gesture scores (n − 1) / n. For example, 7
            // asked gives 6 / 7 = 85.7%. The other gestures score 100%.
            float accuracy = 100f * (g == asked.get(0) ? n - 1 : n) / n;
            total += accuracy;
            int id = g == GestureType.Tap ? R.id.txtMidTap : g == GestureType.Index ? R.id.txtIndex : R.id.txtThumb;
            assertEquals(String.format("%.1f", accuracy) + "%", text(results, id));
        }
        // The right-hand figure is the mean of the three gestures. Left stays empty because only
        // the right hand was tested.
        assertEquals(String.format("%.1f", total / 3) + "%", text(results, R.id.txtRightHand));
        assertEquals("", text(results, R.id.txtLeftHand));

        CalibrationTest.click(results, "Export results");
        File[] csv = new File(AppConstants.galsafenDirectory).listFiles((dir, name) -> name.startsWith("TEST_RESULTS("));
        // 21 lines: one header and one line per answer.
        assertEquals(21, Files.readAllLines(csv[csv.length - 1].toPath()).size());
        assertTrue(Files.readAllLines(csv[csv.length - 1].toPath()).get(1).contains(",Dana,Right,"));

        // The spinner lists Eli at 0 and Dana at 1. Selecting also changes the current user.
        results.userSpinner.setSelection(0);   // another user, with no results
        pass(100);
        assertEquals("Eli", UserManager.currentUser.userName);
        assertEquals("", text(results, R.id.txtRightHand));
        results.userSpinner.setSelection(1);
        pass(100);
        // A long click asks to delete the selected user's results. Confirming clears both the
        // screen and the store.
        results.userSpinner.performLongClick();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        dialog.confirmButton.performClick();
        assertEquals("", text(results, R.id.txtRightHand));
        assertEquals("", text(results, R.id.txtMidTap));
        assertTrue(TestResultStore.getInstance(app).loadTestResults().isEmpty());
    }

    /** A skipped first run: no user is stored, and the Default user's results are exported. */
    @Test
    public void theDefaultUsersResultsAreExported() throws Exception {
        // With no user stored and onboarding skipped, results are kept under "Default".
        for (UserEntity user : UserManager.getInstance(app).getUsers()) UserManager.getInstance(app).removeUser(user);
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        connectedBand();
        TestAccuracyActivity setup = openFromSettings();
        setup.findViewById(R.id.imgRightHand).performClick();
        setup.findViewById(R.id.btnMidTap).performClick();
        TextView custom = setup.findViewById(R.id.btnCustom);
        // A custom length of 1 makes the test end after a single answer.
        custom.setText("1");
        custom.performClick();
        CalibrationTest.click(setup, "Start");
        TestGesturesAccuracyActivity test = CalibrationTest.next(setup, TestGesturesAccuracyActivity.class);
        band.gesture(GestureType.Tap);
        pass(300);
        assertTrue(test.isFinishing());

        CalibrationTest.click(openFromSettings(), "Export results");
        File csv = newestExport();
        assertEquals(2, Files.readAllLines(csv.toPath()).size());
        assertTrue(Files.readAllLines(csv.toPath()).get(1).contains(",Default,Right,Tap,Tap"));
    }

    /** The results of a user deleted since (the account screen's "Delete user") are exported under that name. */
    @Test
    public void aDeletedUsersResultsAreExported() throws Exception {
        TestResultStore.getInstance(app).addTestResult(new TestResultEntity("Eli", "Right", "Tap", "Index"));
        // The user is removed after the result is stored. The export must still carry the name
        // "Eli".
        UserManager.getInstance(app).removeUser(new UserEntity("Eli"));
        CalibrationTest.click(openFromSettings(), "Export results");
        File csv = newestExport();
        assertTrue(Files.readAllLines(csv.toPath()).get(1).contains(",Eli,Right,Tap,Index"));
    }

    @Test
    public void aTestNeedsADeviceAndEveryChoiceAndTakesACustomLength() {
        TestAccuracyActivity setup = openFromSettings();
        setup.findViewById(R.id.btnMidTap).performClick();
        TextView custom = setup.findViewById(R.id.btnCustom);
        custom.setText("7");
        custom.performClick();
        CalibrationTest.click(setup, "Start");
        // No band is connected yet, so Start refuses before checking the choices.
        assertEquals("connect your galsafen device first", ShadowToast.getTextOfLatestToast());

        connectedBand();
        setup.findViewById(R.id.btnMidTap).performClick();   // a second click takes the gesture back
        CalibrationTest.click(setup, "Start");
        assertEquals("select the gesture type you would like to test", ShadowToast.getTextOfLatestToast());
        setup.findViewById(R.id.btnMidTap).performClick();
        CalibrationTest.click(setup, "Start");
        Intent started = shadowOf(setup).getNextStartedActivity();
        // The custom length is passed on. No hand was tapped, so the hand stays Left.
        assertEquals(7, started.getIntExtra("testLength", 0));
        assertEquals("Tap", started.getStringExtra("gesture"));
        assertEquals("Left", started.getStringExtra("testedHand"));
    }
}
