package activity;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import app.core.UserEntity;
import app.user.CalibrationStore;
import app.user.UserManager;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/** The Explore, Settings and Debug tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Galsafen.mGalsafen = null;
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        MainActivity.currentPage = 0;
        MainActivity.runMode = 2;
        MainActivity.userEmail = null;
    }

    /** DebugFragment is one instance for every MainActivity: it is let go with the activity. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void open(String tab) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        showTab(tab);
    }

    void showTab(String title) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
        pass(100);
    }

    /** A wristband that the app's device manager has connected, as after pairing. */
    GalsafenDevice connectedBand() {
        GalsafenDevice band = new GalsafenDevice("AA:BB:CC:DD:EE:07");
        band.appear();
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

    @Test
    public void settingsShowVersionAccountAndDebugSwitch() {
        open("Settings");
        View settings = main.tabs.get(1).getView();
        TextView account = settings.findViewById(R.id.txtEmail);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals("Sign in", account.getText().toString());

        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putString("TOKEN", "token-1").commit();
        MainActivity.userEmail = "dana@example.com";
        showTab("Explore");
        showTab("Settings");
        assertEquals("dana@example.com", account.getText().toString());

        settings.findViewById(R.id.switchDebugMode).performClick();
        assertEquals(5, MainActivity.runMode);
        settings.findViewById(R.id.switchDebugMode).performClick();
        assertEquals(2, MainActivity.runMode);
    }

    @Test
    public void debugShowsTheWristbandsSignalsGesturesPressureAndOrientation() {
        UserManager.getInstance(app).addUser(new UserEntity("Dana"));
        GalsafenDevice band = connectedBand();
        open("Debug");
        DebugFragment debug = DebugFragment.instance;
        assertEquals("Dana " + main.getString(R.string.ARROW_DOWN), debug.userText.getText().toString());
        assertEquals("Left Hand", debug.handText.getText().toString());

        band.press(0.8f);
        band.move(0.5f, -0.2f);
        band.gesture(GestureType.Index);
        pass(300);
        assertTrue(debug.signalsChart.lines.get("SNC2").values.length > 0);
        assertEquals(700, debug.pressureBar.getProgress(), 20);
        assertEquals(Math.cos(0.25) * Math.cos(-0.1), debug.cubeRenderer.rotation[0], 1e-3);
        assertNull(((ImageView) main.findViewById(R.id.dm_recognizeTap_imageView)).getColorFilter());
        assertNotNull(((ImageView) main.findViewById(R.id.dm_recognizeIndex_imageView)).getColorFilter());
    }

    @Test
    public void aTapOnEachDebugViewTurnsItsDataOffAndOn() {
        connectedBand();
        open("Debug");
        DebugFragment debug = DebugFragment.instance;
        Galsafen galsafen = MainActivity.getGalsafen();

        debug.cubeLayout.performClick();
        debug.gestureLayout.performClick();
        debug.pressureBar.performClick();
        debug.signalsChart.performClick();
        assertNull(galsafen.getOnImuQuaternionCallback());
        assertNull(galsafen.getOnGestureCallback());
        assertNull(galsafen.getOnfingertipPressureCallback());
        assertNull(galsafen.getOnSncCallback());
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

    @Test
    public void debugWithoutADeviceShowsNothingAndIgnoresTaps() {
        open("Debug");
        DebugFragment debug = DebugFragment.instance;
        debug.cubeLayout.performClick();
        debug.gestureLayout.performClick();
        debug.pressureBar.performClick();
        debug.signalsChart.performClick();
        pass(300);
        assertNull(debug.galsafen);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, debug.signalsChart.lines.get("SNC1").values.length);
        assertEquals(0, debug.pressureBar.getProgress());
    }
}
