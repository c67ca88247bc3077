package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import HID.HidService;
import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import app.user.CalibrationStore;
import app.user.HostDeviceStore;
import app.user.UserManager;
import bluetooth.BleManager;
import computer.Computer;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import localDatabase.AppDatabase;
import phone.Calls;

/**
 * Gesture control of the phone itself: SelfControlledActivity, opened from the device screen,
 * with HidService started as MainActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Computer.class, Calls.class})
public class SelfControlTest {

    Application app;
    GalsafenDevice band;
    HidService service;
    AudioManager audio;
    // A process-wide singleton, so setUp resets its listeners and registration state by hand.
    BleManager manager = BleManager.Holder.INSTANCE;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Galsafen.mGalsafen = null;
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        HostDeviceStore.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        MainActivity.currentPage = 0;
        manager.listeners.clear();
        manager.activeListener = null;
        manager.hidDevice = null;
        manager.requested = manager.registered = false;
        manager.pendingDevice = null;
        // The call events would otherwise collect across tests.
        Calls.events.clear();
        audio = app.getSystemService(AudioManager.class);
        Computer.place("5C:F3:70:8A:21:07", "Office PC");
        band = new GalsafenDevice("AA:BB:CC:DD:EE:31");
        band.appear();
        GalsafenInspire.instance.deviceManager.getGalsafen(app, band.address);
        // A second for the wristband to connect before any screen looks for it.
        pass(1000);
        // the service that MainActivity starts, once onboarding is skipped
        app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Fails when the first service MainActivity starts is not HidService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HidService.class.getName(), started.getComponent().getClassName());
        // MainActivity is ended before the service is built, so only the service remains.
        main.pause().stop().destroy();
        service = Robolectric.buildService(HidService.class, started).create().startCommand(0, 1).get();
    }

    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen as the device screen's "Control this phone" opens it; the user answers its permission request. */
    SelfControlledActivity open(boolean allow) {
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        device.onSelfControlledClicked(null);
        Intent intent = shadowOf(device).getNextStartedActivity();
        assertEquals(SelfControlledActivity.class.getName(), intent.getComponent().getClassName());
        SelfControlledActivity screen = Robolectric.buildActivity(SelfControlledActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The permission is set app-wide as well as passed in the result, so later checks by the
        // service or screen see the same answer.
        if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pass(100);
        return screen;
    }

    /** A sideways slide of the hand under light pressure. */
    void slide(float yaw) {
        band.press(0.52f);  // a fingertip pressure of about 0.35
        band.move(yaw, 0f);
        // 400 ms held under pressure, then 400 ms released: one slide.
        pass(400);
        band.press(0f);
        pass(400);
    }

    String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The media keys the phone received, one per press. */
    List<Integer> mediaKeys() {
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent event : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            // Only key-downs are counted, so a press and its release give one entry.
            if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(event.getKeyCode());
        }
        return keys;
    }

    void gesture(GestureType type) {
        band.gesture(type);
        pass(300);
    }

    @Test
    public void aSidewaysSlideTurnsControlOnAndOff() {
        SelfControlledActivity screen = open(true);
        // Control stays off until the first slide.
        assertFalse(screen.controlSwitch.isChecked());
        slide(4f);
        assertTrue(screen.controlSwitch.isChecked());
        // The service's foreground notification follows the switch.
        assertEquals("Media Control - ON", title(shadowOf(service).getLastForegroundNotification()));
        slide(-4f);
        assertFalse(screen.controlSwitch.isChecked());
        assertEquals("Media Control - OFF", title(shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void eachGestureTriggersTheActionChosenForIt() {
        SelfControlledActivity screen = open(true);
        slide(4f);
        // index: next, by default; thumb: chosen to be play/pause
        screen.tapSpinners[3].setSelection(SelfControlledActivity.ControlAction.PLAY_PAUSE.ordinal());
        pass(10);
        gesture(GestureType.Tap);
        gesture(GestureType.Index);
        gesture(GestureType.Thumb);
        // Tap keeps its default play/pause and index its default next. Play/pause arrives here as
        // KEYCODE_MEDIA_PLAY.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY), mediaKeys());

        // the choice is kept for the next time
        screen.finish();
        assertEquals(SelfControlledActivity.ControlAction.PLAY_PAUSE.ordinal(), open(true).tapSpinners[3].getSelectedItemPosition());
    }

    @Test
    public void anAppWithoutALauncherScreenIsNotLaunched() {
        PackageInfo widget = new PackageInfo();
        widget.packageName = "com.example.widget";
        shadowOf(app.getPackageManager()).installPackage(widget);
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        device.onSelfControlledClicked(null);
        // The package named is installed without a launcher activity.
        Intent intent = shadowOf(device).getNextStartedActivity().putExtra("packageName", widget.packageName);
        SelfControlledActivity screen = Robolectric.buildActivity(SelfControlledActivity.class, intent).setup().get();
        // Opening with a package to launch turns control on at once.
        assertTrue(screen.controlSwitch.isChecked());
        shadowOf(screen).getNextStartedActivity();  // its permission request
        // The app without a launcher activity is not started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aDoubleTapAnswersARingingCallAndEndsIt() {
        open(true);
        slide(4f);
        Calls.ring();
        gesture(GestureType.DoubleTap);
        gesture(GestureType.DoubleTap);
        assertEquals(List.of("call answered", "call ended"), Calls.events);
        // Double taps during a call go to the call, not to media keys.
        assertTrue(mediaKeys().isEmpty());
    }

    @Test
    public void pressingAndMovingUpOrDownSetsTheVolume() {
        SelfControlledActivity screen = open(true);
        slide(4f);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        band.press(0.64f);  // a fingertip pressure of about 0.5
        band.move(0f, -0.5f);
        pass(400);
        // A -0.5 move under that pressure raises the music volume by two steps, and the screen's
        // bar follows.
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 2, screen.volumeBar.getProgress());
    }

    /** Without the phone permission calls are left alone; the volume gesture sets the music volume. */
    @Test
    public void withThePhonePermissionRefusedCallsAreLeftAloneAndTheVolumeIsSet() {
        open(false);
        slide(4f);
        Calls.ring();
        gesture(GestureType.DoubleTap);
        // The refusal is reported with a toast instead of touching the call.
        assertEquals("READ_PHONE_STATE permission not granted", ShadowToast.getTextOfLatestToast());
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        band.press(0.64f);
        band.move(0f, -0.5f);
        pass(400);
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // No call was answered or ended.
        assertTrue(Calls.events.isEmpty());
    }
}
