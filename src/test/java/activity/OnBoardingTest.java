package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.appcompat.app.AlertDialog;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import RenvoRia.HandType;
import app.core.UserEntity;
import app.user.CalibrationStore;
import app.user.UserManager;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/** A first run: onboarding, connecting and pairing, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {

    Application app;
    /**
     * Every screen built through start, so that newProcess can end them.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Galsafen.mGalsafen = null;
        // Run before each test as well, so each one starts as after a restart.
        newProcess();
    }

    /** The app starts again: the screens end and the singletons go, the stored data stays. */
    @After
    public void newProcess() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Only screens not yet destroyed are taken through their end.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        screens.clear();
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        // "Skip this time" lives in this static flag, so a new process clears it while "always"
        // stays in the preferences.
        OnBoardingActivity.skipOnBoarding = false;
    }

    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    Activity start(Intent intent) throws Exception {
        // The intent must name its component explicitly, or this fails.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The screen that this one started. */
    Activity next(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The y values of the data set's entries. */
    static float[] values(ILineDataSet set) {
        float[] values = new float[set.getEntryCount()];
        for (int i = 0; i < values.length; i++) values[i] = set.getEntryForIndex(i).getY();
        return values;
    }

    /** A click on the view, refused as a finger's would be when the view is off or hidden. */
    void tap(View view) {
        // checkedPerformClick throws when the view is disabled or not shown. The 10 ms lets posted
        // work run.
        shadowOf(view).checkedPerformClick();
        pass(10);
    }

    /** A click on the clickable view that shows this text. */
    void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            // Text labels without a listener are passed over. The first clickable match is the one
            // clicked.
            if (view.hasOnClickListeners()) {
                tap(view);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** From the launcher to the hand screen, as a first run goes. */
    OnBoardingActivity handScreen() throws Exception {
        Activity main = launch();
        // On a first run the launcher screen finishes at once and hands over to onboarding.
        assertTrue(main.isFinishing());
        OnBoardingActivity onBoarding = (OnBoardingActivity) next(main);
        tap(onBoarding, "Get started");
        tap(onBoarding, "Next");
        return onBoarding;
    }

    /** On with the right hand to the screen that looks for the device. */
    ConnectActivity connectScreen() throws Exception {
        OnBoardingActivity onBoarding = handScreen();
        tap(onBoarding.findViewById(R.id.imgRightHand));
        tap(onBoarding.findViewById(R.id.btnNext));
        return (ConnectActivity) next(onBoarding);
    }

    @Test
    public void aFirstRunPairsTheDeviceAndShowsItsSignalsThenCalibrates() throws Exception {
        GalsafenDevice band = new GalsafenDevice("AA:BB:CC:DD:EE:05");
        band.appear();
        ConnectActivity connect = connectScreen();
        // Choosing the right hand sets the hand that calibrations are stored under.
        assertEquals(HandType.Right, CalibrationStore.currentHand);

        tap(connect, "Next");
        assertEquals(ConnectActivity.ScreenState.Scanning, connect.state);
        // After a second of scanning, the screen lists the devices it found.
        pass(1000);
        assertEquals(ConnectActivity.ScreenState.ChooseDevice, connect.state);
        TextView row = connect.recyclerView.getChildAt(0).findViewById(R.id.deviceButton);
        assertEquals("Galsafen EE:05 EE:05", row.getText().toString());
        tap(row);
        pass(2000);
        assertEquals(ConnectActivity.ScreenState.Paired, connect.state);
        assertTrue(band.isConnected());
        assertEquals(band.address, MainActivity.getGalsafen().getBluetoothDevice().getAddress());
        assertEquals("Default", UserManager.currentUser.userName);
        // The connect screen starts the signals screen only after this wait.
        pass(4000);

        OnBoardingActivity signals = (OnBoardingActivity) next(connect);
        pass(500);
        ILineDataSet snc1 = signals.signalsChart.chart.getData().getDataSetByLabel("SNC1", false);
        float[] before = values(snc1);
        band.gesture(GestureType.Index);
        pass(500);
        // Checked after the gesture so an empty chart cannot pass as changed values.
        assertTrue(before.length > 0);
        assertFalse(Arrays.equals(before, values(snc1)));

        tap(signals, "Next");
        Intent calibrate = shadowOf(signals).getNextStartedActivity();
        assertEquals(CalibrateGesturesActivity.class.getName(), calibrate.getComponent().getClassName());
        // Calibration starts with no gesture chosen.
        assertEquals(GestureType.None.name(), calibrate.getStringExtra("gesture"));

        // the calibration's end names the user, then the tabs stay on this start and the next
        UserManager.getInstance(app).addUser(new UserEntity("Dana"));
        newProcess();
        // With a named user, the launcher screen stays and shows the tabs.
        assertFalse(launch().isFinishing());
    }

    @Test
    public void skippingThisTimeLastsTheRunAndAlwaysLastsForGood() throws Exception {
        // NEUTRAL is the dialog's "this time", POSITIVE its "always".
        for (int which : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
            OnBoardingActivity welcome = (OnBoardingActivity) next(launch());
            tap(welcome, "Skip");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
            pass(10);
            Activity main = next(welcome);
            assertFalse(main.isFinishing());
            assertNotNull(main.findViewById(R.id.pager));
            newProcess();
            // "this time" shows onboarding on the next start, "always" the tabs
            assertEquals(which == DialogInterface.BUTTON_NEUTRAL, launch().isFinishing());
            newProcess();
        }
    }

    @Test
    public void skippingTheConnectScreenOpenedWithoutACallerAsksTheSameQuestion() throws Exception {
        // as the firmware update's notification opens it
        ConnectActivity connect = (ConnectActivity) start(new Intent(app, ConnectActivity.class));
        tap(connect, "Skip");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Back is off on the connect screen of onboarding; opened from elsewhere (the tab's scan), Back leaves it. */
    @Test
    public void backLeavesTheConnectScreenOnlyOutsideOnboarding() throws Exception {
        ConnectActivity connect = connectScreen();
        connect.onBackPressed();
        assertFalse(connect.isFinishing());
        // A caller named in FROM_ACTIVITY marks a scan opened from outside onboarding.
        ConnectActivity scan = (ConnectActivity) start(new Intent(app, ConnectActivity.class).putExtra("FROM_ACTIVITY", AddActivity.class.getName()));
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void theHelpOpensAndATapOnTheScreenClosesIt() throws Exception {
        ConnectActivity connect = connectScreen();
        View help = connect.findViewById(R.id.popUpLayout);
        assertEquals(View.GONE, help.getVisibility());
        tap(connect, "I don't see my Galsafen");
        assertEquals(View.VISIBLE, help.getVisibility());
        // The screen's root view: a tap outside the help closes it.
        tap(((ViewGroup) connect.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void noHandChosenYetKeepsNextOff() throws Exception {
        OnBoardingActivity onBoarding = handScreen();
        View next = onBoarding.findViewById(R.id.btnNext);
        // Next stays disabled until a hand is chosen, so the checked click throws and nothing
        // starts.
        assertThrows(RuntimeException.class, () -> shadowOf(next).checkedPerformClick());
        assertNull(shadowOf(onBoarding).getNextStartedActivity());
        tap(onBoarding.findViewById(R.id.imgLeftHand));
        assertTrue(next.isEnabled());
    }

    @Test
    public void scanningAsksForBluetoothAndLocation() throws Exception {
        ConnectActivity connect = connectScreen();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(connect, "Next");
        ShadowActivity.IntentForResult asked = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // A refused Bluetooth request leaves the screen waiting in PressDevice.
        shadowOf(connect).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Turn on bluetooth on your device.", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectActivity.ScreenState.PressDevice, connect.state);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Bluetooth now on but GPS off: the scan is still refused, this time with the location
        // toast.
        shadowOf(connect).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("Enable the location service to scan for galsafen devices", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectActivity.ScreenState.PressDevice, connect.state);

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(connect, "Next");
        assertEquals(ConnectActivity.ScreenState.Scanning, connect.state);
    }
}
