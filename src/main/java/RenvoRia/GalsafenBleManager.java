/*
 * Drives one BLE connection to the device through the Nordic BLE library. On connect it looks up
 * the data, config and battery characteristics, queues a fixed series of requests, and then hands
 * incoming notifications to a BleCallbacks listener. Version information is fetched by writing a
 * one-byte selector to the config characteristic and reading back a three-byte reply, which
 * onDataRead parses into the version string fields; a reply of the wrong length, or a firmware
 * value of "0.0", causes the pair to be queued again. The firmware bug-fix part is requested only
 * after the main firmware reply arrives, and the listener hears about the firmware only once both
 * parts are stored. The same config characteristic also carries command writes from setTXpower and
 * set_HID_func, while connection state changes reach the listener through bleManagerCallbacks.
 */
package RenvoRia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.UUID;

import no.nordicsemi.android.ble.LegacyBleManager;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.ble.ValueChangedCallback;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * GalsafenBleManager class performs Ble Galsafen device related communication, extends {@link LegacyBleManager}
 *
 * @see LegacyBleManager
 */
public class GalsafenBleManager extends LegacyBleManager<BleGalsafenManagerCallbacks> {

    /**
     * The SNC and IMU characteristics are subscribed for notifications, while the config
     * characteristic is written and read for version queries and commands.
     */
    public static final UUID DATA_SERVICE_UUID = UUID.fromString("9be90001-b080-4248-a452-18f85c5ce7d2");
    public static final UUID SNC_CHARACT_UUID = UUID.fromString("9be90002-b080-4248-a452-18f85c5ce7d2");
    public static final UUID IMU_CHARACT_UUID = UUID.fromString("9be90003-b080-4248-a452-18f85c5ce7d2");
    public static final UUID CONFIG_CHARACT_UUID = UUID.fromString("9be90004-b080-4248-a452-18f85c5ce7d2");

    /**
     * Battery service and level characteristic; the level is read once and then subscribed to in
     * initialize.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * This member holds the requested MTU of the connection
     */
    public static int DEVICE_REQUESTED_MTU = 247;

    /**
     * Filled in by isRequiredServiceSupported during service discovery; initialize and the command
     * methods use them directly.
     */
    public BluetoothGattCharacteristic mNotifyCharacteristicSNC, mNotifyCharacteristicIMU, mNotifyCharacteristicBattery;
    public BluetoothGattCharacteristic mConfigCharacteristic;
    /**
     * Listener that receives connection status, firmware version, battery level and raw sensor
     * payloads; it is assigned in the constructor after setGattCallbacks.
     */
    public BleCallbacks mBleCallbacks;

    /**
     * Each holds a "z.y" string produced by getVersion; the empty string means not read yet, which
     * isFirmwareRead and getFirmwareVersion rely on.
     */
    public String mFirmwareVersion = "";
    public String mSoftDeviceVersion = "";
    public String mFirmwareVersionBugFix = "";
    public String mNordicSdkVersion = "";
    public String mHardwareVersion = "";

    /**
     * Each constant carries two bytes that setTXpower writes in reverse order after its command
     * byte.
     */
    public enum TXPowerType {
        n40dBm(new byte[]{}),
        n20dBm(new byte[]{}),
        n16dBm(new byte[]{}),
        n12dBmp(new byte[]{}),
        n8dBM(new byte[]{}),
        n4dBm(new byte[]{}),
        p0dBm(new byte[]{0x00, 0x00}),
        p3dBm(new byte[]{0x00, 0x03}),
        p4dBm(new byte[]{0x00, 0x04});

        public byte[] TXpower;


        TXPowerType(byte[] TXpower) {
            this.TXpower = TXpower;
        }
    }

    /**
     * Each constant pairs the id expected in byte 0 of the config reply with the one-byte selector
     * written to request it; in every constant both hold the same number.
     */
    public enum ReadType {
        Firmware(0, new byte[]{0}),
        FirmwareBugFix(5, new byte[]{5}),
        SoftDevice(2, new byte[]{2}),
        NordicSdk(3, new byte[]{3}),
        Hardware(4, new byte[]{4});

        /**
         * Exact reply length accepted by onDataRead: the id byte plus two version bytes; any other
         * length makes onDataRead queue the request again.
         */
        public static final int BYTES_SIZE = 3;
        public int id;
        public byte[] bytes;

        ReadType(int id, byte[] bytes) {
            this.id = id;
            this.bytes = bytes;
        }
    }

    /**
     * <p>A helper function to create a string version number (z.y)
     * from the gatt characteristic raw data.</p>
     * <p>The raw data is performed as 3 Bytes
     * - with z in the third byte, y in the second byte; the first byte identifies the request.</p>
     *
     * @param rawData byte array of 3 elements where the sub-versions
     * @return a string representing the version
     */
    private String getVersion(byte[] rawData) {
        // Byte 2 comes first, so a reply {0, 3, 1} yields "1.3"; byte 0, the request id, is not
        // used.
        String out = String.valueOf(rawData[2]);
        out += ".";
        out += String.valueOf(rawData[1]);

        return out;
    }

    /**
     * <p>Utility function, check device read values of firmware version and firmware bugfix version.</p>
     * <p>If not yet loaded update them, if still not updated return false.</p>
     *
     * @return true if both firmware version parts have been read
     */
    private boolean isFirmwareRead() {
        // Both parts set means done; otherwise the branch below also queues fresh requests for
        // whichever part is still missing, so calling this has side effects.
        if (!mFirmwareVersion.equals("") && !mFirmwareVersionBugFix.equals("")) {
            return true;
        } else {
            // Because onDataRead stores the firmware part before calling here, the first firmware
            // reply usually leads only to the bug-fix request below; initialize never asks for the
            // bug-fix part itself.
            if (mFirmwareVersion.equals("") || mFirmwareVersion.equals("0.0")) {
                readAgain(ReadType.Firmware.bytes);
            }
            if (mFirmwareVersionBugFix.equals("")) {
                readAgain(ReadType.FirmwareBugFix.bytes);
            }
            return false;
        }
    }

    /**
     * <p>readAgain function, utility function to read again firmware versions if needed.</p>
     *
     * @param bytes bytes array identifying the request
     */
    private void readAgain(byte[] bytes) {
        // The write must come before the read because it selects what the config characteristic
        // returns; both are queued, so the library runs them one after another behind anything
        // already queued, and the reply lands in onDataRead.
        final Request writeRequest = writeCharacteristic(mConfigCharacteristic, bytes);
        writeRequest.enqueue();
        final ReadRequest readRequest = readCharacteristic(mConfigCharacteristic);
        readRequest.with(onDataRead);
        readRequest.enqueue();
    }

    public GalsafenBleManager(@NonNull final Context context, BleCallbacks bleCallbacks) {
        super(context);
        // Field initializers have run once super(context) returns, so bleManagerCallbacks is
        // already built at this point.
        setGattCallbacks(bleManagerCallbacks);
        mBleCallbacks = bleCallbacks;
    }

    public String getFirmwareVersion() {
        if (!mFirmwareVersion.equals("") && !mFirmwareVersionBugFix.equals("")) {
            return mFirmwareVersion + "." + mFirmwareVersionBugFix;
        } else {
            return "";
        }
    }

    public String getSoftDeviceVersion() {
        return mSoftDeviceVersion;
    }


    public String getmNordicSdkVersion() {
        return mNordicSdkVersion;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    /**
     * <p>DataReceivedCallback implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see DataReceivedCallback
     */
    public DataReceivedCallback onDataRead = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            // A null value is only logged; no new request is queued for it.
            final byte[] dataBytes = data.getValue();
            if (dataBytes == null) {
                Log.d("BLE Reading Error", "Error while reading device data");
                return;
            }

            // Byte 0 echoes the selector that was written, so it decides which field the reply
            // fills; an id matching no ReadType is ignored.
            final byte requestType = dataBytes[0];

            if (requestType == ReadType.Firmware.id) { // firmware version
                if (dataBytes.length == ReadType.BYTES_SIZE) {
                    String version = getVersion(dataBytes);
                    // A "0.0" firmware reply is treated as not ready and requested again instead
                    // of being stored.
                    if (version.equals("0.0")) {
                        readAgain(ReadType.Firmware.bytes);
                    } else {
                        mFirmwareVersion = version;
                        // Besides checking, isFirmwareRead queues the bug-fix request when that
                        // part is still empty; the listener is notified only once both parts
                        // exist.
                        if (isFirmwareRead()) {
                            mBleCallbacks.onFirmwareVersionRead(mFirmwareVersion + "." + mFirmwareVersionBugFix);
                        }
                    }
                } else {
                    readAgain(ReadType.Firmware.bytes);
                }
            } else if (requestType == ReadType.FirmwareBugFix.id) {// firmware version bug fix
                if (dataBytes.length == ReadType.BYTES_SIZE) {
                    mFirmwareVersionBugFix = getVersion(dataBytes);
                    // The firmware part is normally stored by now, so this completes the pair and
                    // reports the joined four-part string to the listener.
                    if (isFirmwareRead()) {
                        mBleCallbacks.onFirmwareVersionRead(mFirmwareVersion + "." + mFirmwareVersionBugFix);
                    }
                } else {
                    readAgain(ReadType.Firmware.bytes);
                }
            } else if (requestType == ReadType.SoftDevice.id) {
                if (dataBytes.length == ReadType.BYTES_SIZE) {
                    // Stored without notifying the listener; callers fetch it later through
                    // getSoftDeviceVersion, and likewise for the Nordic SDK and hardware values
                    // below.
                    mSoftDeviceVersion = getVersion(dataBytes);
                } else {
                    readAgain(ReadType.SoftDevice.bytes);
                }
            } else if (requestType == ReadType.NordicSdk.id) {
                if (dataBytes.length == ReadType.BYTES_SIZE) {
                    mNordicSdkVersion = getVersion(dataBytes);
                } else {
                    readAgain(ReadType.NordicSdk.bytes);
                }
            } else if (requestType == ReadType.Hardware.id) { // hardware version
                if (dataBytes.length == ReadType.BYTES_SIZE) {
                    mHardwareVersion = getVersion(dataBytes);
                } else {
                    readAgain(ReadType.Hardware.bytes);
                }
            }
        }
    };

    /**
     * <p>DataReceivedCallback implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see DataReceivedCallback
     */
    public DataReceivedCallback onBatteryDataReceived = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            final byte[] dataBytes = data.getValue();
            if (dataBytes != null) {
                // Only the first byte is passed on as the level; this handler serves both the
                // initial read and later notifications.
                mBleCallbacks.onBatteryLevelChanged(dataBytes[0]);
            }
        }
    };

    /**
     * <p>DataReceivedCallback implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see DataReceivedCallback
     */
    public DataReceivedCallback onIMUDataReceived = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            final byte[] dataBytes = data.getValue();
            if (dataBytes != null) {
                // The raw notification payload is forwarded unparsed; the SNC handler below does
                // the same.
                mBleCallbacks.handleIMU(dataBytes);
            }
        }
    };

    /**
     * <p>DataReceivedCallback implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see DataReceivedCallback
     */
    public DataReceivedCallback onSNCDataReceived = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            final byte[] dataBytes = data.getValue();
            if (dataBytes != null) {
                mBleCallbacks.handleSNC(dataBytes);
            }
        }
    };

    /**
     * <p>BleGalsafenManagerCallbacks implementation.</p>
     * <p>Reports connection state changes to {@link BleCallbacks}.</p>
     *
     * @see BleGalsafenManagerCallbacks
     */
    public BleGalsafenManagerCallbacks bleManagerCallbacks = new BleGalsafenManagerCallbacks() {

        @Override
        @Deprecated
        public void onBatteryValueReceived(@NonNull BluetoothDevice device, @IntRange(from = 0L, to = 100L) int batteryLevel) {
            // Both deprecated overrides defer to the interface defaults, keeping their behaviour
            // unchanged.
            BleGalsafenManagerCallbacks.super.onBatteryValueReceived(device, batteryLevel);
        }

        @Override
        @Deprecated
        public boolean shouldEnableBatteryLevelNotifications(@NonNull BluetoothDevice device) {
            return BleGalsafenManagerCallbacks.super.shouldEnableBatteryLevelNotifications(device);
        }

        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            // Connection reports true, while both disconnection and link loss report false, so the
            // listener sees only a boolean state.
            mBleCallbacks.onStatusChanged(true);
            Log.d("GalsafenBleManager", "bluetooth - onDeviceConnected: " + device.getAddress() );
        }

        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            // no op
        }

        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
            mBleCallbacks.onStatusChanged(false);
            Log.d("GalsafenBleManager", "bluetooth - onDeviceDisconnected: " + device.getAddress() );
        }

        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
            // no op
        }

        @Override
        public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
            mBleCallbacks.onStatusChanged(false);
            Log.d("GalsafenBleManager", "bluetooth - onLinkLossOccurred: " + device.getAddress() );
        }

        @Override
        public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
            Log.d("GalsafenBleManager", "bluetooth - onServicesDiscovered: " + device.getAddress());
        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            // no op
        }

        @Override
        public void onBondingRequired(@NonNull BluetoothDevice device) {
            // no op
        }

        @Override
        public void onBonded(@NonNull BluetoothDevice device) {
            // no op
        }

        @Override
        public void onBondingFailed(@NonNull BluetoothDevice device) {
            // no op
        }

        @Override
        public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
            // no op
        }

        @Override
        public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
            // no op
        }
    };

    /**
     * <p>Implementation of {@link BleManagerGattCallback} callback</p>
     */
    public BleManagerGattCallback mGattCallback;

    /**
     * <p>BleManager's constructor asks for the callback before the fields of this class are set,
     * so it is made on the first request.</p>
     */
    @Override
    public BleManagerGattCallback getGattCallback() {
        // Because mGattCallback has no field initializer, a value assigned while the super
        // constructor runs is not overwritten afterwards, and later calls return the same
        // instance.
        if (mGattCallback == null) mGattCallback = new BleManagerGattCallback() {
        /**
         * Connection status
         * @param gatt The GATT database object
         * @return status of required service found
         */
        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {

            // The result is true whatever is found, so which characteristics exist shows only
            // through these fields.
            final BluetoothGattService dataService = gatt.getService(DATA_SERVICE_UUID);
            if (dataService != null) {
                mNotifyCharacteristicSNC = dataService.getCharacteristic(SNC_CHARACT_UUID);
                mNotifyCharacteristicIMU = dataService.getCharacteristic(IMU_CHARACT_UUID);
                mConfigCharacteristic = dataService.getCharacteristic(CONFIG_CHARACT_UUID);
            }

            final BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
            if (batteryService != null) {
                mNotifyCharacteristicBattery = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
            }
            return true;
        }

        @Override
        public boolean isOptionalServiceSupported(@NonNull final BluetoothGatt gatt) {
            super.isOptionalServiceSupported(gatt);
            // Reports optional support only when the SNC characteristic was found; the base result
            // is discarded.
            return mNotifyCharacteristicSNC != null;
        }

        @Override
        public void initialize() {
            super.initialize();

            // Connection priority and MTU are queued before the version reads, so those reads run
            // after both requests; the MTU asked for is DEVICE_REQUESTED_MTU, 247 unless changed
            // beforehand.
            Request priorityRequest = requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            priorityRequest.enqueue();

            Request mtuRequest = requestMtu(DEVICE_REQUESTED_MTU);
            mtuRequest.enqueue();

            // read device information
            Request writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.Firmware.bytes);
            // Each write/read pair asks for one value; firmware, soft device, Nordic SDK and
            // hardware are queued in that order, and every reply goes to onDataRead.
            writeRequest.enqueue();

            ReadRequest readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.with(onDataRead);
            readRequest.enqueue();

            writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.SoftDevice.bytes);
            writeRequest.enqueue();

            readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.with(onDataRead);
            readRequest.enqueue();

            writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.NordicSdk.bytes);
            writeRequest.enqueue();

            readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.with(onDataRead);
            readRequest.enqueue();

            writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.Hardware.bytes);
            writeRequest.enqueue();

            readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.with(onDataRead);
            readRequest.enqueue();

            // The handler is registered before notifications are enabled, so the first notified
            // value already has somewhere to go.
            ValueChangedCallback notificationCallback = setNotificationCallback(mNotifyCharacteristicSNC);
            notificationCallback.with(onSNCDataReceived);
            Request notificationRequest = enableNotifications(mNotifyCharacteristicSNC);
            notificationRequest.enqueue();

            notificationCallback = setNotificationCallback(mNotifyCharacteristicIMU);
            notificationCallback.with(onIMUDataReceived);
            notificationRequest = enableNotifications(mNotifyCharacteristicIMU);
            notificationRequest.enqueue();

            // The battery level is read once for an initial value, then notifications deliver
            // later changes to the same handler.
            readRequest = readCharacteristic(mNotifyCharacteristicBattery);
            readRequest.with(onBatteryDataReceived);
            readRequest.enqueue();

            notificationCallback = setNotificationCallback(mNotifyCharacteristicBattery);
            notificationCallback.with(onBatteryDataReceived);
            notificationRequest = enableNotifications(mNotifyCharacteristicBattery);
            notificationRequest.enqueue();

        }

        @Override
        public void onDeviceDisconnected() {
            // no op
        }
    };
        return mGattCallback;
    }

    public void set_HID_func(byte firstByte, byte secondByte) {
        // Command byte 0x50 leads, then the two argument bytes in reverse order: firstByte 0x01
        // and secondByte 0x02 give {0x50, 0x02, 0x01}.
        byte[] payload = new byte[3];
        payload[0] = 0x50;
        payload[1] = secondByte;
        payload[2] = firstByte;
        Request writeRequest = writeCharacteristic(mConfigCharacteristic, payload);
        // The command is only queued; nothing is read back to confirm it, and setTXpower below
        // behaves the same way.
        writeRequest.enqueue();
    }

    public void setTXpower(TXPowerType pow) {
        // Command byte 0x40 leads, then the power bytes swapped: p3dBm {0x00, 0x03} is written as
        // {0x40, 0x03, 0x00}.
        byte[] payload = new byte[3];
        payload[0] = 0x40;
        byte[] txPower = pow.TXpower;
        payload[1] = txPower[1];
        payload[2] = txPower[0];
        Request writeRequest = writeCharacteristic(mConfigCharacteristic, payload);
        writeRequest.enqueue();
    }
}
