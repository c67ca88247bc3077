/*
 * Stand-in for the Galsafen wristband. It plays the peripheral behind Robolectric's Bluetooth
 * shadows, so that the SDK's own code (Galsafen, GalsafenBleManager and Nordic's libraries under
 * them) runs unchanged:
 *   appear()     advertise: every ADVERTISE_MS, while not connected, each scan registered with
 *                the platform BluetoothLeScanner gets a connectable scan result with the name
 *   disappear()  stop advertising and drop the link (the app sees a disconnect)
 *   connecting   when the app calls connectGatt, the device offers the data service (SNC and IMU
 *                notify, CONFIG read and write) and the battery service (level read and notify;
 *                each notify characteristic has a CCCD), and connects as soon as it is present;
 *                an app that connects while it is away waits, as with autoConnect. MTU,
 *                priority and discovery are answered by ShadowBluetoothGatt; every callback
 *                reaches the app later, posted on the main looper (see Link)
 *   CONFIG       a write of [id] picks what the next read returns: [id, y, z] for version "z.y".
 *                Ids: FIRMWARE 0, FIRMWARE_BUG_FIX 5, SOFT_DEVICE 2, NORDIC_SDK 3, HARDWARE 4;
 *                versions: firmware 1.4 with bug fix 0.2 (the SDK shows "1.4.0.2"), soft device
 *                7.2, Nordic SDK 17.1, hardware 2.0 (setVersion changes them). shortReplyOnce()
 *                and zeroFirmwareOnce() spoil the next reply once. [0x40, lo, hi] sets the TX
 *                power (txPower(), dBm); [0x50, second, first] the HID function (hidFunction()).
 *   battery      87 % at first; setBattery(level) serves it on read and notifies the change
 *   streams      while connected, every SensorPackets.PACKET_MS, one SNC and one IMU packet from
 *                a SignalSource (signals(), or gesture/press/move) go out as notifications on
 *                the characteristics whose notifications are on
 *   links        each BluetoothGatt that the app opens (the SDK's, the DFU service's) is a link of
 *                its own, with its own notifications, over the one radio link
 *   firmware     the device also offers Nordic's experimental buttonless DFU service (SDK 12): a
 *                write of [0x01] is answered [0x20, 0x01, 0x01], then the device restarts into its
 *                bootloader: it drops its links and the bootloader (bootloader(), a GalsafenDevice
 *                named "DfuTarg" at the address + 1) advertises and runs Secure DFU (DfuTarget).
 *                An update that the bootloader validates restarts the device with the new
 *                version; enterBootloader() restarts it there at once; bootloader().dfu().dropAfter(n)
 *                drops the link once n bytes of the image have come, and the device stays there
 * All of it runs on the main looper: tests in PAUSED looper mode drive it with
 * shadowOf(Looper.getMainLooper()).idleFor(...). The last device made with a Galsafen name is
 * GalsafenDevice.current.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import RenvoRia.GalsafenBleManager;
import RenvoRia.GestureType;

public class GalsafenDevice {

    public static final int FIRMWARE = 0, SOFT_DEVICE = 2, NORDIC_SDK = 3, HARDWARE = 4, FIRMWARE_BUG_FIX = 5;
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int ADVERTISE_MS = 100;
    /** Nordic's experimental buttonless DFU service; its one characteristic has the same UUID. */
    public static final UUID BUTTONLESS_UUID = UUID.fromString("8e400001-f315-4f60-9fb8-838830daea50");

    /** The last device made whose name contains "galsafen". */
    public static GalsafenDevice current;

    public final String address;
    public final String name;
    public final BluetoothDevice device;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService dataService = new BluetoothGattService(
            GalsafenBleManager.DATA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService = new BluetoothGattService(
            GalsafenBleManager.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService buttonlessService = new BluetoothGattService(
            BUTTONLESS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic snc, imu, config, battery, buttonless;
    private final String[] versions = {"1.4", null, "7.2", "17.1", "2.0", "0.2"};   // by id
    private final SignalSource signals = new SignalSource();

    private boolean present;
    private final List<Link> links = new ArrayList<>();   // one for each BluetoothGatt of the app
    private final GalsafenDevice wristband;   // for a bootloader: the device it belongs to
    private GalsafenDevice bootloader;        // for the device: its bootloader, made on first use
    private DfuTarget dfu;                    // for a bootloader: the update it takes
    private int request = FIRMWARE;
    private boolean shortReplyOnce, zeroFirmwareOnce;
    private int txPower;
    private byte[] hidFunction = new byte[2];
    private int batteryLevel = 87;

    /** A Galsafen wristband named after its address, e.g. "Galsafen EE:01". */
    public GalsafenDevice(String address) {
        this(address, "Galsafen " + address.substring(address.length() - 5));
    }

    /** Any advertiser; the SDK's scan keeps only names containing "galsafen" or "dfutarg". */
    public GalsafenDevice(String address, String name) {
        this(address, name, null);
    }

    private GalsafenDevice(String address, String name, GalsafenDevice wristband) {
        this.address = address;
        this.wristband = wristband;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        int read = BluetoothGattCharacteristic.PROPERTY_READ, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        snc = characteristic(dataService, GalsafenBleManager.SNC_CHARACT_UUID, notify);
        imu = characteristic(dataService, GalsafenBleManager.IMU_CHARACT_UUID, notify);
        config = characteristic(dataService, GalsafenBleManager.CONFIG_CHARACT_UUID,
                read | BluetoothGattCharacteristic.PROPERTY_WRITE);
        battery = characteristic(batteryService, GalsafenBleManager.BATTERY_LEVEL_CHARACTERISTIC_UUID, read | notify);
        battery.setValue(new byte[]{(byte) batteryLevel});
        buttonless = characteristic(buttonlessService, BUTTONLESS_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | notify);
        if (wristband != null) dfu = new DfuTarget(wristband::fwVersion);
        if (name.toLowerCase().contains("galsafen")) current = this;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /*---------------- advertising and the link ----------------*/

    public void appear() {
        if (present) return;
        present = true;
        handler.post(advertise);
        handler.post(this::accept);
    }

    public void disappear() {
        present = false;
        handler.removeCallbacks(advertise);
        for (Link link : new ArrayList<>(links)) {
            if (link.connected && !shadowOf(link.gatt).isClosed()) shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        for (Link link : links) {
            if (link.connected) return true;
        }
        return false;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) advertiseOnce();
            handler.postDelayed(this, ADVERTISE_MS);
        }
    };

    /** Hands one scan result to each scan that the platform scanner runs and whose filters match. */
    private void advertiseOnce() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;   // Bluetooth is off
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[]{2, 0x01, 0x06}, 0, 3);              // flags: LE general discoverable
        data.write(1 + nameBytes.length);
        data.write(0x09);                                          // complete local name
        data.write(nameBytes, 0, nameBytes.length);
        // event type 0x11: connectable (bit 0), legacy (bit 4), as an ADV_IND is reported
        ScanResult result = new ScanResult(device, 0x11, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, -55,
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, ScanRecord.parseFromBytes(data.toByteArray()),
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan, result)) {
                // Every result goes out as CALLBACK_TYPE_ALL_MATCHES through onScanResult,
                // whatever the scan's ScanSettings ask for. On Android the platform follows the
                // settings: a scan with a report delay gets its results through
                // onBatchScanResults, and a first-match or match-lost callback type is reported as
                // that type.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) return true;
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /** Runs inside BluetoothDevice.connectGatt, before the app holds the new BluetoothGatt. */
    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        if (dfu != null) {
            shadow.addDiscoverableService(dfu.service);
            shadow.allowCharacteristicNotification(dfu.controlPoint);
        } else {
            shadow.addDiscoverableService(dataService);
            shadow.addDiscoverableService(batteryService);
            shadow.addDiscoverableService(buttonlessService);
            for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{snc, imu, battery, buttonless}) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setRequestConnectionPriorityResult(true);
        links.removeIf(link -> shadowOf(link.gatt).isClosed());
        Link link = new Link(newGatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        links.add(link);
        handler.post(this::accept);
    }

    /** Completes the links that the app asked for, once the device is present. */
    private void accept() {
        for (Link link : new ArrayList<>(links)) {
            if (present && link.wanted && !link.connected && !shadowOf(link.gatt).isClosed()) {
                shadowOf(link.gatt).notifyConnection(address);
            }
        }
    }

    /*---------------- what the device answers ----------------*/

    private void onConfigWrite(byte[] value) {
        if (value == null) return;
        if (value.length == 1) {
            request = value[0];
        } else if (value.length == 3 && value[0] == 0x40) {
            txPower = (short) ((value[1] & 0xff) | (value[2] << 8));
        } else if (value.length == 3 && value[0] == 0x50) {
            hidFunction = new byte[]{value[2], value[1]};
        }
    }

    /** The reply to a CONFIG read: the version asked for by the last [id] write. */
    private byte[] configReply() {
        String version = request >= 0 && request < versions.length && versions[request] != null
                ? versions[request] : "0.0";
        if (request == FIRMWARE && zeroFirmwareOnce) {
            zeroFirmwareOnce = false;
            version = "0.0";
        }
        String[] zy = version.split("\\.");
        byte[] reply = {(byte) request, Byte.parseByte(zy[1]), Byte.parseByte(zy[0])};
        if (shortReplyOnce) {
            shortReplyOnce = false;
            return new byte[]{reply[0], reply[1]};
        }
        return reply;
    }

    /** Sets the version that request id answers, as "z.y", e.g. setVersion(HARDWARE, "2.1"). */
    public void setVersion(int id, String version) { versions[id] = version; }

    /** The next CONFIG reply is two bytes long instead of three. */
    public void shortReplyOnce() { shortReplyOnce = true; }

    /** The next firmware reply is "0.0". */
    public void zeroFirmwareOnce() { zeroFirmwareOnce = true; }

    /** The TX power last written, in dBm. */
    public int txPower() { return txPower; }

    /** The HID function last written, as {first, second} of Galsafen.set_HID_func. */
    public byte[] hidFunction() { return hidFunction.clone(); }

    public void setBattery(int level) {
        if (level == batteryLevel) return;
        batteryLevel = level;
        battery.setValue(new byte[]{(byte) level});
        sendNotification(battery, battery.getValue());
    }

    /*---------------- firmware update ----------------*/

    /** The firmware version as the init packet's fw_version: one byte for each of "a.b" and "c.d". */
    long fwVersion() {
        String[] ab = versions[FIRMWARE].split("\\."), cd = versions[FIRMWARE_BUG_FIX].split("\\.");
        return (Long.parseLong(ab[0]) << 24) | (Long.parseLong(ab[1]) << 16)
                | (Long.parseLong(cd[0]) << 8) | Long.parseLong(cd[1]);
    }

    /** The device's bootloader, "DfuTarg" at the address + 1, made on first use. */
    public GalsafenDevice bootloader() {
        if (wristband != null) return this;
        if (bootloader == null) {
            int last = Integer.parseInt(address.substring(address.length() - 2), 16);
            String next = address.substring(0, address.length() - 2) + String.format(Locale.US, "%02X", (last + 1) & 0xff);
            bootloader = new GalsafenDevice(next, "DfuTarg", this);
        }
        return bootloader;
    }

    /** The update that this bootloader takes (null for the device itself). */
    public DfuTarget dfu() { return dfu; }

    /** The device restarts into its bootloader, which advertises and waits for an update. */
    public void enterBootloader() {
        disappear();
        bootloader().appear();
    }

    /** The bootloader has validated the new image: the device restarts with its version. */
    private void restartWith(long version) {
        disappear();
        wristband.versions[FIRMWARE] = (version >> 24 & 0xff) + "." + (version >> 16 & 0xff);
        wristband.versions[FIRMWARE_BUG_FIX] = (version >> 8 & 0xff) + "." + (version & 0xff);
        wristband.appear();
    }

    /** A write on the buttonless characteristic: [0x01] is Enter Bootloader. */
    private void onButtonlessWrite(byte[] value) {
        if (value == null || value.length == 0) return;
        if (value[0] != 0x01) {
            sendNotification(buttonless, new byte[]{0x20, value[0], 0x02});   // op code not supported
            return;
        }
        sendNotification(buttonless, new byte[]{0x20, 0x01, 0x01});
        handler.postDelayed(this::enterBootloader, 100);
    }

    /** A write on the bootloader's control point or packet characteristic. */
    private void onDfuWrite(BluetoothGattCharacteristic c, byte[] value) {
        byte[] reply = c == dfu.controlPoint ? dfu.controlPoint(value) : dfu.packet(value);
        if (reply != null) sendNotification(dfu.controlPoint, reply);
        if (dfu.dropNow()) {
            disappear();
            handler.postDelayed(this::appear, 500);   // the bootloader waits for the next try
        } else if (dfu.completed()) {
            long version = dfu.version();
            handler.postDelayed(() -> restartWith(version), 100);
        }
    }

    /*---------------- streams ----------------*/

    public SignalSource signals() { return signals; }
    public void gesture(GestureType type) { signals.gesture(type); }
    public void press(float force) { signals.press(force); }
    public void move(float yaw, float pitch) { signals.move(yaw, pitch); }

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            sendNotification(snc, signals.nextSnc());
            sendNotification(imu, signals.nextImu());
            handler.postDelayed(this, SensorPackets.PACKET_MS);
        }
    };

    /**
     * Delivers a notification as BluetoothGatt does, on each connected link that has turned it
     * on: the value is set, then the callback runs.
     */
    private void sendNotification(BluetoothGattCharacteristic c, byte[] value) {
        for (Link link : new ArrayList<>(links)) {
            if (link.connected && link.notifying.contains(c)) {
                c.setValue(value);
                link.app.onCharacteristicChanged(link.gatt, c, value);
            }
        }
    }

    /**
     * Sits between ShadowBluetoothGatt and the app's callback: it sees the app's writes, answers
     * CONFIG reads, follows the CCCDs and the link state, and passes each callback on. The shadow
     * calls back at once, inside the app's request; a real stack answers later, and Nordic counts
     * on that (after gatt.disconnect() it would report the disconnect twice), so each callback is
     * posted to the main looper.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
        boolean connected;
        boolean wanted = true;   // the app has asked for a link that is not up yet

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && !present) {
                // ShadowBluetoothGatt.connect() answers at once; away, the device stays silent
                // and accept() answers when it appears.
                wanted = true;
                return;
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                wanted = false;
                if (dfu != null && !isConnected()) dfu.reset();   // the first link: a fresh update
                connected = true;
                handler.removeCallbacks(stream);
                handler.postDelayed(stream, SensorPackets.PACKET_MS);
            } else {
                wanted = false;
                connected = false;
                notifying.clear();
                if (!isConnected()) handler.removeCallbacks(stream);
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] reply = c == config ? configReply() : value;
            c.setValue(reply);
            handler.post(() -> app.onCharacteristicRead(g, c, reply, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == config) onConfigWrite(c.getValue());
            // DFU writes come from the DFU service's own thread: the device takes them on the
            // main looper, after the write is confirmed
            byte[] value = c.getValue() == null ? null : c.getValue().clone();
            handler.post(() -> {
                if (dfu != null && !connected) return;   // dropped: the write never completes
                app.onCharacteristicWrite(g, c, status);
                if (c == buttonless) onButtonlessWrite(value);
                else if (dfu != null && connected) onDfuWrite(c, value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue();
            if (CCCD_UUID.equals(d.getUuid()) && value != null && value.length > 0) {
                if (value[0] != 0) notifying.add(d.getCharacteristic());
                else notifying.remove(d.getCharacteristic());
            }
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        // the others are passed on as they are
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            handler.post(() -> app.onDescriptorRead(g, d, status, value));
        }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(g, mtu, status));
        }
        @Override public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            handler.post(() -> app.onConnectionUpdated(g, interval, latency, timeout, status));
        }
        @Override public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            handler.post(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }
        @Override public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            handler.post(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            handler.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            handler.post(() -> app.onReliableWriteCompleted(g, status));
        }
    }
}
