package HID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import RenvoRia.Galsafen;
import app.connection.DeviceConnection;
import bluetooth.BleManager;
import computer.Computer;
import device.GalsafenDevice;

/**
 * Gesture control of a computer: HidService registers the app as a Bluetooth mouse, and a
 * DeviceConnection turns the wristband's gestures, air mouse and pressure into the reports that
 * the computer stand-in receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Computer.class)
public class HidControlTest {

    Application context;
    Computer computer;
    HidService service;
    GalsafenDevice band;
    BleManager manager = BleManager.Holder.INSTANCE;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A static, so a Galsafen left by an earlier test would otherwise carry into this one.
        Galsafen.mGalsafen = null;
        // the manager is one for the whole run: it starts each test with no profile
        manager.listeners.clear();
        manager.activeListener = null;
        manager.hidDevice = null;
        manager.requested = manager.registered = false;
        manager.pendingDevice = null;
        manager.buttons = 0;
        // The name must match the lookup in bondedComputer and the "Office PC connected" and
        // "Office PC disconnected" toasts.
        computer = Computer.place("5C:F3:70:8A:21:07", "Office PC");
        // Registration runs on the main looper, so the 10 ms pass is needed before any test reads
        // computer.app or manager.registered.
        service = Robolectric.buildService(HidService.class).create().startCommand(0, 1).get();
        pass(10);
    }

    /**
     * Advances the main looper's clock by ms. Posted and delayed work runs only when this is
     * called, so every step that expects a callback must be followed by a pass.
     */
    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The computer as ConnectActivity picks it: from the phone's bonded devices. */
    BluetoothDevice bondedComputer() {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getName().equals("Office PC")) return device;
        }
        throw new AssertionError("the computer is not bonded");
    }

    /** A wristband connected as the app connects it, controlling the computer as the control switch does. */
    DeviceConnection control() {
        band = new GalsafenDevice("AA:BB:CC:DD:EE:01");
        band.appear();
        Galsafen galsafen = new Galsafen(context, band.device);
        // One second for the SDK to connect the band before the connection is built on top of it.
        pass(1000);
        // The computer is taken from the bonded list, the same way the app picks it, not from the
        // Computer object itself.
        DeviceConnection connection = new DeviceConnection(galsafen, bondedComputer());
        manager.connect(connection.bluetoothDevice);
        galsafen.setOnGestureReady(connection.onGestureReady);
        galsafen.setOnFingertipPressureReady(connection.onFingertipPressureReady);
        galsafen.setOnAirMousePositionChanged(connection.onAirMousePositionChanged);
        pass(10);
        return connection;
    }

    String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void startedServiceRegistersAsAMouseAndShowsItsNotification() {
        assertNotNull(computer.app);
        assertEquals(BluetoothHidDevice.SUBCLASS1_MOUSE, computer.app.getSubclass());
        assertTrue(manager.registered);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(4, context.getSystemService(NotificationManager.class).getNotificationChannels().size());
    }

    @Test
    public void connectingABondedComputerTurnsHidOn() {
        DeviceConnection connection = control();
        assertTrue(computer.isConnected());
        assertTrue(connection.isConnected());
        assertEquals("HID - ON", title(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Office PC connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theComputerDisconnectingTellsTheListeners() {
        DeviceConnection connection = control();
        List<Integer> states = new ArrayList<>();
        // The listener is added after control() has connected. That is why only the disconnect is
        // recorded, and the list holds exactly one state.
        manager.addConnectionListener(context, new BleManager.ConnectionListener() {
            @Override
            public void onDeviceStateChanged(BluetoothDevice device, int state) {
                states.add(state);
            }
        });
        computer.disconnect();
        pass(10);
        assertEquals(List.of(BluetoothProfile.STATE_DISCONNECTED), states);
        assertFalse(connection.isConnected());
        assertEquals("HID - OFF", title(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Office PC disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingControlOffDisconnectsTheComputer() {
        DeviceConnection connection = control();
        // Switching control off goes through the connection, not the computer. Both sides must
        // then report disconnected.
        connection.disconnect();
        pass(10);
        assertFalse(computer.isConnected());
        assertFalse(connection.isConnected());
    }
}
