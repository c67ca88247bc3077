package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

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

import RenvoRia.Galsafen;
import app.core.MessageDialog;
import app.core.UserEntity;
import app.user.CalibrationStore;
import app.user.HostDeviceStore;
import app.user.UserManager;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/** DeviceActivity, opened from the Galsafen tab's device entry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    Application app;
    ActivityController<MainActivity> main;
    ActivityController<DeviceActivity> controller;
    DeviceActivity screen;
    GalsafenDevice band;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Keeps onboarding from opening over MainActivity.
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Galsafen.mGalsafen = null;
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        HostDeviceStore.instance = null;
        // The tab page is static and would carry over between tests.
        MainActivity.currentPage = 0;
        UserManager.getInstance(app).addUser(new UserEntity("Dana"));
        // Each test decides whether the band appears, so that the device-away case can be tested.
        band = new GalsafenDevice("AA:BB:CC:DD:EE:07");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // openDeviceScreen already destroys main. Destroying it twice is avoided.
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        MainActivity.currentPage = 0;
    }

    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app's device manager has the band, as after pairing; the device screen is opened from the tabs. */
    void openDeviceScreen() {
        GalsafenInspire.instance.deviceManager.getGalsafen(app, band.address);
        pass(1000);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        // Tab 2 is the Galsafen tab.
        tabs.getTabAt(2).view.performClick();
        pass(100);
        GalsafenFragment.rootView.findViewById(R.id.txtDevice).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(main.get().isFinishing());
        // The tabs finish as the device screen opens. They are destroyed before that screen is
        // built.
        main.pause().stop().destroy();
        controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        screen = controller.get();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The first view below this one of this class, with this text when one is given. */
    static View first(View view, Class<?> type, String... text) {
        // Depth-first, parent before children. When a text is given, the matching view must be a
        // TextView. Returns null if nothing matches.
        if (type.isInstance(view) && (text.length == 0 || text[0].contentEquals(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void tap(String text) {
        first(screen.getWindow().getDecorView(), TextView.class, text).performClick();
    }

    Intent nextStarted() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void showsTheDeviceAndRenamesIt() {
        band.appear();
        openDeviceScreen();
        assertEquals("87%", text(R.id.txtBattery));
        assertEquals(87, ((ProgressBar) screen.findViewById(R.id.progressBarBattery)).getProgress());
        // The last two octets of AA:BB:CC:DD:EE:07.
        assertEquals("EE:07", text(R.id.txtDeviceNumber));
        assertEquals("1.4.0.2", text(R.id.txtFirmwareVersion));
        assertEquals("1.0", text(R.id.txtAppVersion));

        tap("Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) first(dialog.getWindow().getDecorView(), EditText.class)).setText("Desk band");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
        assertEquals("Desk band", text(R.id.txtDeviceName));
        assertEquals("Desk band", MainActivity.getGalsafen().getName());

        screen.txPowerSwitch.performClick();
        pass(500);
        assertEquals(4, band.txPower());
    }

    @Test
    public void itsEntriesOpenTheFirmwareUpdateAndThePhoneControl() {
        band.appear();
        openDeviceScreen();
        // Both update tests switch the GPS provider on first. Only Bluetooth differs between them.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap("Update firmware");
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm firmware update.", confirm.message);
        confirm.confirmButton.performClick();
        Intent update = nextStarted();
        assertEquals(FirmWareUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("fw_full", update.getStringExtra("FIRMWARE_ACTION"));

        tap("Control this phone");
        assertEquals(SelfControlledActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** With Bluetooth off, the update asks the user to turn it on, and goes on once it is on. */
    @Test
    public void withBluetoothOffTheUpdateAsksForIt() {
        band.appear();
        openDeviceScreen();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap("Update firmware");
        // With Bluetooth off, the screen asks for it to be turned on, and the confirmation waits
        // for the result.
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once Bluetooth is on, RESULT_OK makes the update go on to its confirmation.
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals("Confirm firmware update.", ((MessageDialog) ShadowDialog.getLatestDialog()).message);
    }

    /** Opened from the Galsafen tab with no device known, the screen goes back to the tabs. */
    @Test
    public void withNoDeviceTheScreenGoesBackToTheTabs() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        tabs.getTabAt(2).view.performClick();
        pass(100);
        ((MessageDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick();
        GalsafenFragment.rootView.findViewById(R.id.txtDevice).performClick();
        // Only create() is run, because the screen finishes while it is being created.
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main.get()).getNextStartedActivity()).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheDeviceAwayTheUpdateIsRefusedAndTheVersionShowsWhenItArrives() {
        openDeviceScreen();
        // The band has not appeared, so no version has arrived yet.
        assertEquals("", text(R.id.txtFirmwareVersion));
        tap("Update firmware");
        assertEquals("connect first your galsafen device", ShadowToast.getTextOfLatestToast());

        band.appear();
        // Once the band appears, the version and battery level arrive within this wait.
        pass(2000);
        assertEquals("1.4.0.2", text(R.id.txtFirmwareVersion));
        assertEquals("87%", text(R.id.txtBattery));
    }
}
