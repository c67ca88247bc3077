/*
 * Stand-in for the computer that the HID screens control: a computer bonded to the phone that
 * takes the app as a Bluetooth mouse. It is a Robolectric shadow of the HID device profile
 * (android.bluetooth.BluetoothHidDevice): place() bonds the computer to the phone and makes the
 * profile's proxy, which BluetoothAdapter.getProfileProxy(HID_DEVICE) hands to the app. It accepts
 * the app's registration when its descriptor is a mouse's, accepts the connection, keeps every
 * report it receives ([buttons, x, y, wheel]) and reads them as events: "click left",
 * "press left" / "release left" (a button held while the pointer moves), "move DX DY",
 * "scroll up" / "scroll down". disconnect() drops the link from the computer's side. Each
 * discovery that the phone's Bluetooth adapter runs finds the computer once: the phone broadcasts
 * ACTION_FOUND with the computer and its RSSI (the computer looks every INQUIRY_MS).
 * Register it with @Config(shadows = Computer.class).
 */
package computer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

@Implements(value = BluetoothHidDevice.class, minSdk = Build.VERSION_CODES.P)
public class Computer {

    public static final String[] BUTTONS = {"left", "right", "middle"};
    /** How often the computer looks for the phone's discovery. */
    public static final long INQUIRY_MS = 500;

    public BluetoothDevice device;
    /** The app's registration, null until it registers. */
    public BluetoothHidDeviceAppSdpSettings app;
    public Executor executor;
    public BluetoothHidDevice.Callback callback;
    public int state = BluetoothProfile.STATE_DISCONNECTED;
    public final List<byte[]> reports = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    /** Where each event is printed as it arrives, or null. */
    public PrintStream out;
    public int buttons;
    /** Buttons pressed with no motion since: a release of one of them is a click. */
    public int pressed;
    /** The signal strength at which the phone hears the computer, in dBm. */
    public short rssi = -55;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The phone's discovery that runs has found the computer. */
    public boolean found;

    /** A computer with this address and name, bonded to the phone, offering the HID device profile. */
    public static Computer place(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHidDevice profile = ReflectionHelpers.callConstructor(BluetoothHidDevice.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BluetoothAdapter.class, adapter));
        Computer computer = Shadow.extract(profile);
        computer.device = adapter.getRemoteDevice(address);
        shadowOf(computer.device).setName(name);
        shadowOf(computer.device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(computer.device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, profile);
        computer.answerInquiry();
        return computer;
    }

    /** A discovery of the phone's finds the computer (ACTION_FOUND), once; looked at every INQUIRY_MS. */
    public void answerInquiry() {
        boolean discovering = BluetoothAdapter.getDefaultAdapter().isDiscovering();
        if (discovering && !found) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
        }
        found = discovering;
        handler.postDelayed(this::answerInquiry, INQUIRY_MS);
    }

    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    /** The computer drops the link. */
    public void disconnect() {
        if (!isConnected()) return;
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    public void setState(int newState) {
        state = newState;
        if (callback != null) executor.execute(() -> callback.onConnectionStateChanged(device, newState));
    }

    @Implementation
    protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp, BluetoothHidDeviceAppQosSettings inQos,
            BluetoothHidDeviceAppQosSettings outQos, Executor executor, BluetoothHidDevice.Callback callback) {
        // The platform's BluetoothHidDevice throws IllegalArgumentException on a null sdp,
        // executor or callback; this stub returns false instead.
        if (sdp == null || executor == null || callback == null || app != null) return false;
        byte[] mouse = {0x05, 0x01, 0x09, 0x02};
        if (!Arrays.equals(Arrays.copyOf(sdp.getDescriptors(), 4), mouse)) return false;
        this.app = sdp;
        this.executor = executor;
        this.callback = callback;
        executor.execute(() -> callback.onAppStatusChanged(null, true));
        return true;
    }

    @Implementation
    protected boolean unregisterApp() {
        if (app == null) return false;
        disconnect();
        app = null;
        BluetoothHidDevice.Callback was = callback;
        executor.execute(() -> was.onAppStatusChanged(null, false));
        callback = null;
        return true;
    }

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        if (app == null || !device.equals(this.device)) return false;
        if (state != BluetoothProfile.STATE_DISCONNECTED) return true;
        // The platform only starts the connection here and reports the state changes later; this
        // stub queues both changes on the executor at once, and the computer never refuses.
        setState(BluetoothProfile.STATE_CONNECTING);
        setState(BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        if (!device.equals(this.device)) return false;
        disconnect();
        return true;
    }

    @Implementation
    protected int getConnectionState(BluetoothDevice device) {
        return device.equals(this.device) ? state : BluetoothProfile.STATE_DISCONNECTED;
    }

    @Implementation
    protected List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> connected = new ArrayList<>();
        if (isConnected()) connected.add(device);
        return connected;
    }

    @Implementation
    protected boolean sendReport(BluetoothDevice device, int id, byte[] data) {
        if (!isConnected() || !device.equals(this.device) || id != 0 || data.length != 4) return false;
        receive(data.clone());
        return true;
    }

    /** Reads a report [buttons, x, y, wheel] as events. */
    public void receive(byte[] report) {
        reports.add(report);
        int now = report[0] & 7;
        int down = now & ~buttons, up = buttons & ~now;
        buttons = now;
        if (report[1] != 0 || report[2] != 0) {
            for (int i = 0; i < 3; i++) if ((pressed & 1 << i) != 0) event("press " + BUTTONS[i]);
            pressed = 0;
            event("move " + report[1] + " " + report[2]);
        }
        if (report[3] != 0) event(report[3] > 0 ? "scroll up" : "scroll down");
        for (int i = 0; i < 3; i++) {
            if ((up & 1 << i) != 0) event(((pressed & 1 << i) != 0 ? "click " : "release ") + BUTTONS[i]);
        }
        pressed = (pressed & ~up) | down;
    }

    public void event(String event) {
        events.add(event);
        if (out != null) out.println("computer: " + event);
    }
}
