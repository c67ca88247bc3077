package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.Manifest;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import app.core.DataType;
import app.core.MessageDialog;
import app.core.UserEntity;
import app.galsafen.ModelRenderer;
import app.user.CalibrationStore;
import app.user.UserManager;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/** The tabs of MainActivity: Explore, Settings, Galsafen, Features and Debug. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Written with commit rather than apply so that the flag is on disk before the activity
        // reads it, and MainActivity opens on its tabs.
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Statics outlive each test in the same JVM, so every singleton and page the tabs read is
        // reset before a new MainActivity is built.
        Galsafen.mGalsafen = null;
        // The old database is closed before its instance is dropped, so no handle stays open into
        // the next test.
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        MainActivity.currentPage = 0;
        MainActivity.runMode = 2;
        MainActivity.userEmail = null;
        GalsafenFragment.currentTab = DataType.GESTURES;
        // The tabs show this user's name in the Debug and Galsafen tests.
        UserManager.getInstance(app).addUser(new UserEntity("Dana"));
    }

    /** The tabs are let go with their MainActivity. */
    @After
    public void tearDown() {
        // Tests that destroy the activity themselves set controller to null so it is not destroyed
        // twice.
        if (controller != null) controller.pause().stop().destroy();
        MainActivity.currentPage = 0;
    }

    void pass(long ms) {
        // Moves the main looper's clock ahead and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void open(String tab) {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        showTab(tab);
    }

    void showTab(String title) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Selects every tab with this title, so a title that matches none leaves the current
            // tab shown.
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
        pass(100);
    }

    /** A wristband that the app's device manager has connected, as after pairing. */
    GalsafenDevice connectedBand() {
        GalsafenDevice band = new GalsafenDevice("AA:BB:CC:DD:EE:07");
        band.appear();
        // Connecting goes through the app's own device manager, so the tabs find it as the current
        // device once the second has passed.
        GalsafenInspire.instance.deviceManager.getGalsafen(app, band.address);
        pass(1000);
        return band;
    }

    @Test
    public void exploreListsTheAppsAndOpensTheirPage() {
        open("Explore");
        RecyclerView list = main.findViewById(R.id.recyclerViewApps);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Slide Clicker", ((TextView) first.findViewById(R.id.txtAppName)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.imgAppIcon)).getDrawable());

        first.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://store.example.com/apps/slide-clicker", opened.getDataString());
    }

    /** A sideways swipe that starts over a tab's list turns the page. */
    @Test
    public void aSwipeOverATabTurnsThePage() {
        open("Explore");
        View row = ((RecyclerView) main.findViewById(R.id.recyclerViewApps)).getChildAt(0);
        int[] at = new int[2], pager = new int[2];
        row.getLocationInWindow(at);
        main.pager.getLocationInWindow(pager);
        // The row's middle, in the pager's own coordinates: the row's window y, less the pager's,
        // plus half the row's height.
        float y = at[1] - pager[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        main.pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, y, 0));
        // Ten moves of 25 px each 20 ms, from x 280 to 30: a 250 px swipe to the left that ends
        // with the lift at 220 ms.
        for (int i = 1; i <= 10; i++) {
            main.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 280 - 25 * i, y, 0));
        }
        main.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 30, y, 0));
        assertEquals(1, main.pager.getCurrentItem());
    }

    @Test
    public void settingsShowVersionAccountAndDebugSwitch() {
        open("Settings");
        View settings = main.tabs.get(1).getView();
        TextView account = settings.findViewById(R.id.txtEmail);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals("Sign in", account.getText().toString());

        // Switching to another tab and back makes the Settings tab read the token and email again
        // into the same view.
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putString("TOKEN", "token-1").commit();
        MainActivity.userEmail = "dana@example.com";
        showTab("Explore");
        showTab("Settings");
        assertEquals("dana@example.com", account.getText().toString());
        account.performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.switchDebugMode).performClick();
        // The switch toggles runMode between 5 (on) and 2 (off).
        assertEquals(5, MainActivity.runMode);
        settings.findViewById(R.id.switchDebugMode).performClick();
        assertEquals(2, MainActivity.runMode);
    }

    @Test
    public void debugShowsTheWristbandsSignalsGesturesPressureAndOrientation() {
        GalsafenDevice band = connectedBand();
        open("Debug");
        DebugFragment debug = (DebugFragment) main.tabs.get(4);
        assertEquals(1, debug.cubeLayout.getChildCount());   // one cube, though made again when shown
        assertEquals("Dana " + main.getString(R.string.ARROW_DOWN), debug.userText.getText().toString());
        assertEquals("Left Hand", debug.handText.getText().toString());

        band.press(0.8f);
        band.move(0.5f, -0.2f);
        band.gesture(GestureType.Index);
        pass(300);
        assertTrue(debug.signalsChart.getData().getDataSetByLabel("SNC2", false).getEntryCount() > 0);
        // A press of 0.8 shows as about 700 on the bar, within 20.
        assertEquals(700, debug.pressureBar.getProgress(), 20);
        // cos(0.25)·cos(-0.1) ≈ 0.964, with half of each value given to move.
        assertEquals(Math.cos(0.25) * Math.cos(-0.1), debug.cubeRenderer.rotation[0], 1e-3);
        // Only the recognized gesture's image is tinted.
        assertNull(((ImageView) main.findViewById(R.id.dm_recognizeTap_imageView)).getColorFilter());
        assertNotNull(((ImageView) main.findViewById(R.id.dm_recognizeIndex_imageView)).getColorFilter());
    }

    /** A MainActivity started while another stands (back from the accuracy test) has tabs of its own. */
    @Test
    public void debugShowsTheDataInASecondMainActivity() {
        GalsafenDevice band = connectedBand();
        open("Debug");
        showTab("Settings");
        main.findViewById(R.id.txtTestAccuracy).performClick();
        TestAccuracyActivity accuracy = CalibrationTest.next(main, TestAccuracyActivity.class);
        accuracy.onBackPressed();
        // The first activity is stopped but not destroyed, so both stand until it is destroyed at
        // the end.
        ActivityController<MainActivity> first = controller.pause().stop();
        // Built from the intent the accuracy activity started on going back.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(accuracy).getNextStartedActivity()).setup();
        main = controller.get();
        // the Debug tab hears that it is shown once it is attached (no failure is printed), and keeps
        // the data once the pager, drawn as a screen draws it, has scrolled to it
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Anything printed to the error stream while the tab is shown is captured and must be
        // empty.
        System.setErr(new PrintStream(printed));
        try {
            showTab("Debug");
            // Sixty frames of 16 ms, about a second, for the pager to finish its scroll.
            for (int i = 0; i < 60; i++) {
                main.pager.computeScroll();
                pass(16);
            }
        } finally {
            // Restored even if showing the tab throws, so later tests print as usual.
            System.setErr(err);
        }
        band.press(0.6f);
        band.gesture(GestureType.Tap);
        pass(300);
        assertEquals("", printed.toString());
        // A press of 0.6 shows as about 450, within 20.
        assertEquals(450, ((ProgressBar) main.findViewById(R.id.dm_pressureBar)).getProgress(), 20);
        assertNotNull(((ImageView) main.findViewById(R.id.dm_recognizeTap_imageView)).getColorFilter());
        first.destroy();
    }

    /** The settings' debug switch, on then off: only in debug mode does the Debug tab turn its data back on when resumed. */
    @Test
    public void theDebugSwitchDecidesWhetherTheDebugTabTurnsItsDataBackOnWhenResumed() {
        connectedBand();
        Galsafen galsafen = MainActivity.getGalsafen();
        // runMode is static and kept across the loop: the first click turns debug mode on (2 to
        // 5), the second turns it off.
        for (boolean debugMode : new boolean[]{true, false}) {
            open("Settings");
            main.findViewById(R.id.switchDebugMode).performClick();
            showTab("Debug");
            controller.pause().resume();
            // Compared by identity: the callback is the tab's own listener only when debug mode is
            // on.
            assertEquals(debugMode, galsafen.getOnSncCallback() == ((DebugFragment) main.tabs.get(4)).sncListener);
            controller.pause().stop().destroy();
        }
        // Already destroyed in the loop.
        controller = null;
    }

    @Test
    public void aTapOnEachDebugViewTurnsItsDataOffAndOn() {
        connectedBand();
        open("Debug");
        DebugFragment debug = (DebugFragment) main.tabs.get(4);
        Galsafen galsafen = MainActivity.getGalsafen();

        debug.cubeLayout.performClick();
        debug.gestureLayout.performClick();
        debug.pressureBar.performClick();
        debug.signalsChart.performClick();
        assertNull(galsafen.getOnImuQuaternionCallback());
        assertNull(galsafen.getOnGestureCallback());
        assertNull(galsafen.getOnfingertipPressureCallback());
        assertNull(galsafen.getOnSncCallback());
        // The last toast is the pressure bar's although the chart was tapped after it.
        assertEquals("pressure OFF", ShadowToast.getTextOfLatestToast());

        debug.cubeLayout.performClick();
        debug.gestureLayout.performClick();
        debug.pressureBar.performClick();
        debug.signalsChart.performClick();
        assertSame(debug.imuListener, galsafen.getOnImuQuaternionCallback());
        assertSame(debug.gestureListener, galsafen.getOnGestureCallback());
        assertSame(debug.pressureListener, galsafen.getOnfingertipPressureCallback());
        assertSame(debug.sncListener, galsafen.getOnSncCallback());
        assertEquals("pressure ON", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The Debug tab told that it is shown before it has its views listens only once it has them;
     * its gesture feedback, given back to the device once the tab has gone, finds no views.
     */
    @Test
    public void theDebugTabsListenersNeedItsViews() {
        GalsafenDevice band = connectedBand();
        Galsafen galsafen = MainActivity.getGalsafen();
        // This fragment is never attached and has no views, so telling it that it is shown must
        // not set its callbacks.
        new DebugFragment().setUserVisibleHint(true);
        band.gesture(GestureType.Tap);
        pass(300);
        assertNull(galsafen.getOnSncCallback());

        open("Debug");
        DebugFragment debug = (DebugFragment) main.tabs.get(4);
        // Callbacks are taken away, the tab destroyed, and then given back, so the destroyed tab's
        // gesture listener is the device's callback again.
        MainActivity.disableCallbacks();
        controller.pause().stop().destroy();
        controller = null;
        MainActivity.restoreGalsafenCallbacks();
        assertSame(debug.gestureListener, galsafen.getOnGestureCallback());
        // Must run without throwing, although the listener's views are gone.
        band.gesture(GestureType.Tap);
        pass(300);
    }

    /** The cube at rest (the identity) is drawn unturned, and a turn of 90 degrees about z as such. */
    @Test
    public void theCubeIsTurnedByItsQuaternion() {
        List<Float> turns = new ArrayList<>();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            // Every glRotatef call adds four floats: the angle and the x, y, z of its axis.
            if (method.getName().equals("glRotatef")) for (Object arg : args) turns.add((Float) arg);
            return null;
        });
        ModelRenderer renderer = new ModelRenderer();
        // The identity has a zero angle and no axis, so no value passed to glRotatef may be NaN.
        renderer.rotation = new float[]{1f, 0f, 0f, 0f};
        renderer.onDrawFrame(gl);
        // List.contains uses Float.equals, which, unlike ==, treats NaN as equal to NaN.
        assertFalse(turns.contains(Float.NaN));
        // w = cos 45°, z = sin 45°: an angle of 2·acos(w) = 90° about the z axis.
        renderer.rotation = new float[]{(float) Math.cos(Math.PI / 4), 0f, 0f, (float) Math.sin(Math.PI / 4)};
        renderer.onDrawFrame(gl);
        // The last call's angle is four from the end and its z component is last.
        assertEquals(90f, turns.get(turns.size() - 4), 1e-3);
        assertEquals(1f, turns.get(turns.size() - 1), 1e-3);
    }

    @Test
    public void debugWithoutADeviceShowsNothingAndIgnoresTaps() {
        open("Debug");
        DebugFragment debug = (DebugFragment) main.tabs.get(4);
        debug.cubeLayout.performClick();
        debug.gestureLayout.performClick();
        debug.pressureBar.performClick();
        debug.signalsChart.performClick();
        pass(300);
        assertNull(debug.galsafen);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, debug.signalsChart.getData().getDataSetByLabel("SNC1", false).getEntryCount());
        assertEquals(0, debug.pressureBar.getProgress());
    }

    @Test
    public void galsafenShowsUserAndHandAndOpensEachDataView() {
        GalsafenDevice band = connectedBand();
        open("Galsafen");
        // The Galsafen tab's view is read through a static field.
        View tab = GalsafenFragment.rootView;
        assertEquals("Dana " + main.getString(R.string.ARROW_DOWN), ((TextView) tab.findViewById(R.id.txtCurrentUser)).getText().toString());
        assertEquals("Left Hand", ((TextView) tab.findViewById(R.id.txtCurrentHand)).getText().toString());
        band.press(0.8f);
        band.move(0.5f, -0.2f);

        // the gestures view is open first
        band.gesture(GestureType.Index);
        pass(300);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.gesturesContainer).getVisibility());
        assertNotNull(((ImageView) tab.findViewById(R.id.recognizeIndex_imageView)).getColorFilter());

        tab.findViewById(R.id.imgSignals).performClick();
        pass(300);
        assertEquals(View.GONE, tab.findViewById(R.id.gesturesContainer).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.galsafenSignalsChart).getVisibility());
        assertTrue(main.signalsChart.chart.getData().getDataSetByLabel("SNC2", false).getEntryCount() > 0);

        tab.findViewById(R.id.imgPressure).performClick();
        pass(300);
        assertEquals(700, ((ProgressBar) tab.findViewById(R.id.galsafenPressureBar)).getProgress(), 20);

        tab.findViewById(R.id.imgCube).performClick();
        pass(300);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.galsafenCubeLayout).getVisibility());
        assertEquals(Math.cos(0.25) * Math.cos(-0.1), main.cubeRenderer.rotation[0], 1e-3);
        // The last view opened is kept as the tab to show, in place of the gestures view set in
        // setUp.
        assertEquals(DataType.CUBE, GalsafenFragment.currentTab);
    }

    /** One bonded (stored) device, the one known device, disconnected: the tab connects it again. */
    @Test
    public void galsafenConnectsTheBondedDeviceAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        connectedBand();
        Galsafen galsafen = MainActivity.getGalsafen();
        // Disconnected but still stored as bonded.
        galsafen.disconnect();
        pass(1000);
        assertFalse(galsafen.isConnected());

        open("Galsafen");
        pass(1000);
        assertTrue(galsafen.isConnected());
    }

    /** One bonded (stored) device and more than one known device, none connected: the tab leaves them as they are. */
    @Test
    public void galsafenLeavesOneBondedDeviceAndTheKnownDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        connectedBand();
        GalsafenDevice other = new GalsafenDevice("AA:BB:CC:DD:EE:08");
        other.appear();
        GalsafenInspire.instance.deviceManager.getGalsafen(app, other.address);
        pass(1000);
        for (Galsafen galsafen : GalsafenInspire.instance.deviceManager.devices) galsafen.disconnect();
        pass(1000);
        // Only one device is stored as bonded, though two were connected.
        assertEquals(1, Galsafen.getPairedDevices(app).size());

        open("Galsafen");
        pass(1000);
        // Both devices are still known and no dialog asks for a scan.
        assertEquals(2, GalsafenInspire.instance.deviceManager.devices.size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void galsafenWithoutADeviceOffersAScan() {
        open("Galsafen");
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.message.startsWith("No paired galsafen devices."));

        dialog.confirmButton.performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), scan.getComponent().getClassName());
        // The scan is told it was started as from AddActivity, and this activity closes.
        assertEquals(AddActivity.class.getName(), scan.getStringExtra("FROM_ACTIVITY"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void featuresKeepPressureAndGesturesOnAndLockTheRest() {
        open("Features");
        View features = main.tabs.get(3).getView();
        for (int id : new int[]{R.id.switchPressure, R.id.switchGestures}) {
            features.findViewById(id).performClick();
            // These two switches turn on with one click.
            assertTrue(((CompoundButton) features.findViewById(id)).isChecked());
        }
        for (int id : new int[]{R.id.switchCsv, R.id.switchRawData, R.id.switchSnap, R.id.switchTap}) {
            features.findViewById(id).performClick();
            // Locked switches stay off and show the same dialog; cancel closes it.
            assertFalse(((CompoundButton) features.findViewById(id)).isChecked());
            MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("This Feature is locked\nContact us for Advanced Features", dialog.message);
            dialog.cancelButton.performClick();
            assertFalse(dialog.isShowing());
        }

        // Confirming the locked dialog offers a mail app with the support address.
        features.findViewById(R.id.switchTap).performClick();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        dialog.confirmButton.performClick();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // For a mailto URI the scheme-specific part is the address alone.
        assertEquals("support@app.example", email.getData().getSchemeSpecificPart());
    }
}
