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

import k.a.a.a.g0;
import k.a.a.a.j0;
import k.a.a.a.r0;
import k.a.a.a.u0.b_2;
import k.a.a.a.v0.a_2;
import k.a.a.a.y;
import k.a.a.a.z;

/**
 * GalsafenBleManager class performs Ble Galsafen device related communication, extends {@link y}
 *
 * @see y
 */
public class GalsafenBleManager extends y<BleGalsafenManagerCallbacks> {

    public static final UUID DATA_SERVICE_UUID = UUID.fromString("");
    public static final UUID SNC_CHARACT_UUID = UUID.fromString("");
    public static final UUID IMU_CHARACT_UUID = UUID.fromString("");
    public static final UUID CONFIG_CHARACT_UUID = UUID.fromString("");

    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("");

    /**
     * This member holds the requested MTU of the connection
     */
    public static int DEVICE_REQUESTED_MTU = 247;

    public BluetoothGattCharacteristic mNotifyCharacteristicSNC, mNotifyCharacteristicIMU, mNotifyCharacteristicBattery;
    public BluetoothGattCharacteristic mConfigCharacteristic;
    public BleCallbacks mBleCallbacks;

    public String mFirmwareVersion = "";
    public String mSoftDeviceVersion = "";
    public String mFirmwareVersionBugFix = "";
    public String mNordicSdkVersion = "";
    public String mHardwareVersion = "";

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

    public enum ReadType {
        Firmware(0, new byte[]{0}),
        FirmwareBugFix(5, new byte[]{5}),
        SoftDevice(2, new byte[]{2}),
        NordicSdk(3, new byte[]{3}),
        Hardware(4, new byte[]{4});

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
        if (!mFirmwareVersion.equals("") && !mFirmwareVersionBugFix.equals("")) {
            return true;
        } else {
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
        final j0 writeRequest = writeCharacteristic(mConfigCharacteristic, bytes);
        writeRequest.a.enqueue(writeRequest);
        final g0 readRequest = readCharacteristic(mConfigCharacteristic);
        readRequest.h = onDataRead;
        readRequest.a.enqueue(readRequest);
    }

    public GalsafenBleManager(@NonNull final Context context, BleCallbacks bleCallbacks) {
        super(context);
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
     * <p>b_2 implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see b_2
     */
    public b_2 onDataRead = new b_2() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull a_2 data) {
            final byte[] dataBytes = data.a;
            if (dataBytes == null) {
                Log.d("BLE Reading Error", "Error while reading device data");
                return;
            }

            final byte requestType = dataBytes[0];

            if (requestType == ReadType.Firmware.id) { // firmware version
                if (dataBytes.length == ReadType.BYTES_SIZE) {
                    String version = getVersion(dataBytes);
                    if (version.equals("0.0")) {
                        readAgain(ReadType.Firmware.bytes);
                    } else {
                        mFirmwareVersion = version;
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
                    if (isFirmwareRead()) {
                        mBleCallbacks.onFirmwareVersionRead(mFirmwareVersion + "." + mFirmwareVersionBugFix);
                    }
                } else {
                    readAgain(ReadType.Firmware.bytes);
                }
            } else if (requestType == ReadType.SoftDevice.id) {
                if (dataBytes.length == ReadType.BYTES_SIZE) {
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
     * <p>b_2 implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see b_2
     */
    public b_2 onBatteryDataReceived = new b_2() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull a_2 data) {
            final byte[] dataBytes = data.a;
            if (dataBytes != null) {
                mBleCallbacks.onBatteryLevelChanged(dataBytes[0]);
            }
        }
    };

    /**
     * <p>b_2 implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see b_2
     */
    public b_2 onIMUDataReceived = new b_2() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull a_2 data) {
            final byte[] dataBytes = data.a;
            if (dataBytes != null) {
                mBleCallbacks.handleIMU(dataBytes);
            }
        }
    };

    /**
     * <p>b_2 implementation, his interface defines methods for the callback from ble manager.</p>
     *
     * @see b_2
     */
    public b_2 onSNCDataReceived = new b_2() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull a_2 data) {
            final byte[] dataBytes = data.a;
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
        public void a(@NonNull BluetoothDevice device, @IntRange(from = 0L, to = 100L) int batteryLevel) {
            z.a(this, device, batteryLevel);
        }

        @Override
        @Deprecated
        public boolean a(@NonNull BluetoothDevice device) {
            return z.a(this, device);
        }

        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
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
     * <p>Implementation of {@link y.d_2} callback</p>
     */
    public d_2 mGattCallback = new d_2() {
        /**
         * Connection status
         * @param gatt The GATT database object
         * @return status of required service found
         */
        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {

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
            return mNotifyCharacteristicSNC != null;
        }

        @Override
        public void initialize() {
            super.initialize();

            j0 priorityRequest = requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            priorityRequest.a.enqueue(priorityRequest);

            j0 mtuRequest = requestMtu(DEVICE_REQUESTED_MTU);
            mtuRequest.a.enqueue(mtuRequest);

            // read device information
            j0 writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.Firmware.bytes);
            writeRequest.a.enqueue(writeRequest);

            g0 readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.h = onDataRead;
            readRequest.a.enqueue(readRequest);

            writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.SoftDevice.bytes);
            writeRequest.a.enqueue(writeRequest);

            readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.h = onDataRead;
            readRequest.a.enqueue(readRequest);

            writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.NordicSdk.bytes);
            writeRequest.a.enqueue(writeRequest);

            readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.h = onDataRead;
            readRequest.a.enqueue(readRequest);

            writeRequest = writeCharacteristic(mConfigCharacteristic, ReadType.Hardware.bytes);
            writeRequest.a.enqueue(writeRequest);

            readRequest = readCharacteristic(mConfigCharacteristic);
            readRequest.h = onDataRead;
            readRequest.a.enqueue(readRequest);

            r0 notificationCallback = setNotificationCallback(mNotifyCharacteristicSNC);
            notificationCallback.b = onSNCDataReceived;
            j0 notificationRequest = enableNotifications(mNotifyCharacteristicSNC);
            notificationRequest.a.enqueue(notificationRequest);

            notificationCallback = setNotificationCallback(mNotifyCharacteristicIMU);
            notificationCallback.b = onIMUDataReceived;
            notificationRequest = enableNotifications(mNotifyCharacteristicIMU);
            notificationRequest.a.enqueue(notificationRequest);

            readRequest = readCharacteristic(mNotifyCharacteristicBattery);
            readRequest.h = onBatteryDataReceived;
            readRequest.a.enqueue(readRequest);

            notificationCallback = setNotificationCallback(mNotifyCharacteristicBattery);
            notificationCallback.b = onBatteryDataReceived;
            notificationRequest = enableNotifications(mNotifyCharacteristicBattery);
            notificationRequest.a.enqueue(notificationRequest);

        }

        @Override
        public void onDeviceDisconnected() {
            // no op
        }
    };

    public void set_HID_func(byte b0, byte b1) {
        byte[] payload = new byte[3];
        payload[0] = 0x50;
        payload[1] = b1;
        payload[2] = b0;
        j0 writeRequest = writeCharacteristic(mConfigCharacteristic, payload);
        writeRequest.a.enqueue(writeRequest);
    }

    public void setTXpower(TXPowerType pow) {
        byte[] payload = new byte[3];
        payload[0] = 0x40;
        byte[] txPower = pow.TXpower;
        payload[1] = txPower[1];
        payload[2] = txPower[0];
        j0 writeRequest = writeCharacteristic(mConfigCharacteristic, payload);
        writeRequest.a.enqueue(writeRequest);
    }

    @Override
    public d_2 getGattCallback() {
        return mGattCallback;
    }
}
