/*
 * Wraps one wearable BLE device: it finds candidates by scanning or from an address remembered on
 * external storage, connects through GalsafenBleManager, and passes raw IMU and SNC packets into a
 * native library that is loaded in a static block. The native side calls back into the public
 * on...Ready methods, which forward results to whichever listener interfaces the app has set. Each
 * setter for a stream that the native code produces also reports to the native library, through
 * setCallBack and a FunctionType ordinal, whether that stream now has a listener. The scan state,
 * the list of discovered devices and the singleton are static, so all instances share them. The
 * constructor depends on its order of steps: it initializes the native library before the BLE
 * manager is created and connects, and it creates Calibration last.
 */
package RenvoRia;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class Galsafen implements BleCallbacks {

    /**
     * Matched as a substring of the lower-cased advertised name by isGalsafenDevice, so the
     * constant itself must stay lower case for a match to be possible.
     */
    public static final String GALSAFEN_DEVICE_NAME = "galsafen";
    public static final String DFU_TARG_NAME = "dfutarg";

    public static final String LOG_TAG = "GalsafenSDK";

    /**
     * Filled by the current scan's batch callback and handed to the listener by reference, so the
     * listener receives the same list object, which is cleared and refilled on every later batch.
     */
    public static ArrayList<ScanResult> resultsArray = new ArrayList<>();
    public static OnDeviceDiscovered mOnDeviceDiscoveredCallback;
    /**
     * A single static callback covers the whole process; stopScan stops whatever scan this field
     * refers to.
     */
    public static ScanCallback scanCallback;

    public String mName;
    public Context mContext;
    public boolean mIsTxPower = false;
    public boolean mIsConnected = false;
    public int mBatteryLevel = 0;
    public Calibration mCalibration;
    public GalsafenBleManager galsafenBleManager;
    /**
     * Passed verbatim to initLib by each new instance and parsed again by getQuaternionSize, so a
     * change made before construction affects both.
     */
    public static String mConfiguration = "{\n" +
            "  \"IsAsync\": false,\n" +
            "  \"UseOnlyFirstQuaternion\": true\n" +
            "}";

    /**
     * Only autoConnectPaired assigns this; instances built directly through the constructor are
     * not cached here.
     */
    public static Galsafen mGalsafen = null;

    public BluetoothDevice bluetoothDevice;

    /* Calbacks */
    public OnImuAccNormReady mOnImuAccNormCallback;
    public OnGestureReady mOnGestureCallback;
    public OnImuQuaternionReady mOnImuQuaternionCallback;
    public OnSncReady mOnSncCallback;
    public OnAirMousePositionChanged mOnAirMousePositionChangedCallback;
    public OnFingertipPressureReady mOnfingertipPressureCallback;
    public OnBatteryLevelChanged mOnBatteryLevelChanged;
    public OnDeviceStatusChanged mOnDeviceStatusChanged;
    public OnFimwareVersionRead mOnFimwareVersionRead;
    public OnTensorFlowDataReady mOnTensorFlowCallback;

    static {
        // Runs once, when the class is first initialized, so every native method below has its
        // library before any instance exists.
        System.loadLibrary("GalsafenAndroid");
    }

    public Galsafen(Context context, BluetoothDevice device) {
        // An ongoing scan is stopped first so that discovery callbacks do not keep arriving once a
        // device has been chosen.
        stopScan();
        mContext = context;
        bluetoothDevice = device;
        saveAddressInStorage(device.getAddress(), context);
        // The native library is configured before the BLE manager exists, so packets that the
        // manager later routes to handleImu and handleSnc reach an initialized library.
        initLib(mConfiguration, context.getAssets(), context);
        galsafenBleManager = new GalsafenBleManager(context, this);
        // The connect is only enqueued, so the constructor returns before the link is up; the
        // connection result arrives later through onStatusChanged.
        connect();
        // The default name is the last five characters of the MAC address, e.g.
        // "AA:BB:CC:DD:EE:FF" becomes "EE:FF".
        mName = device.getAddress().substring(device.getAddress().length() - 5);
        mCalibration = new Calibration(mContext, this);
    }

    /*----------Constructor Tools------------*/

    /**
     * Connect to the Galsafen that paired to your phone
     *
     * @param context of the activity that perform the command (example - MainActivity.this)
     * @return Galsafen device that is Paired to the phone
     */
    public static Galsafen autoConnectPaired(Context context) {

        // Only the first successful call builds an instance; later calls return the cached one
        // even with a different context, and a call that finds no device returns null and leaves
        // the next call free to try again.
        if (mGalsafen == null) {
            ArrayList<BluetoothDevice> resultList = getPairedDevices(context);

            if (resultList.size() > 0) {
                // getPairedDevices yields at most one address, so index 0 is the remembered
                // device.
                mGalsafen = new Galsafen(context, resultList.get(0));
            } else {
                Log.i(LOG_TAG, "Could not connect. No paired devices.");

            }
        }
        return mGalsafen;

    }

    /**
     * @param context of the activity that perform the command (example - MainActivity.this)
     * @return array contains Galsafen device that is Paired to the phone
     */
    public static ArrayList<BluetoothDevice> getPairedDevices(Context context) {

        // Nothing is read from the system's list of bonded devices; the result is either empty or
        // holds the one address remembered by saveAddressInStorage.
        ArrayList<BluetoothDevice> resultsList = new ArrayList<>();

        boolean writeExternalStoragePermission = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        File lastPairedDevice;
        String path, savedGalsafen;
        path = Environment.getExternalStorageDirectory() + "/Galsafen/lastAddress/";

        // Without the storage permission the directory is never touched and an empty list is
        // returned.
        if (writeExternalStoragePermission) {
            lastPairedDevice = new File(path);
            if (!lastPairedDevice.exists()) {
                boolean success = lastPairedDevice.mkdirs();
            }
            if (lastPairedDevice.exists() && lastPairedDevice.listFiles().length > 0) {
                // The remembered address is stored as the name of the first entry in the
                // directory, not as file contents.
                savedGalsafen = lastPairedDevice.listFiles()[0].getName();
                BluetoothAdapter mBluetoothGalsafenAdapter = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice only accepts a well-formed MAC string, which holds here because
                // saveAddressInStorage names entries with device addresses.
                resultsList.add(mBluetoothGalsafenAdapter.getRemoteDevice(savedGalsafen));

            }
        }
        return resultsList;
    }

    /**
     * Gives the number of floats per quaternion callback, based on the shared configuration.
     */
    public static int getQuaternionSize() {
        try {
            JSONObject JO = new JSONObject(mConfiguration);
            boolean UseOnlyFirstQuaternion = JO.getBoolean("UseOnlyFirstQuaternion");
            // With the default configuration ("UseOnlyFirstQuaternion": true) this returns 4; with
            // false it returns 16.
            if (UseOnlyFirstQuaternion) return 4;
            return 16;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the configuration cannot be parsed or lacks the key, because getBoolean
        // throws JSONException for a missing key.
        return -1;
    }

    public static boolean isDfuTarg(BluetoothDevice device) {
        // A device with no advertised name never matches; otherwise the match ignores case, so
        // "DfuTarg" and "DFUTARG_1" both count.
        return device.getName() != null && device.getName().toLowerCase().contains(DFU_TARG_NAME);
    }

    public static boolean isGalsafenDevice(BluetoothDevice device) {
        return device.getName() != null && device.getName().toLowerCase().contains(GALSAFEN_DEVICE_NAME);
    }

    public static void onDeviceDiscovered(ArrayList<ScanResult> results) {
        // No null check is made, so a listener must already have been stored, which scan does.
        mOnDeviceDiscoveredCallback.run(results);
    }

    /**
     * scann all the Galsafen that the Galsafen App scans and filter them to an array list
     *
     * @param onDeviceDiscoveedcallbacker creates instance of callback that contains the array list after filtering
     */
    public static void scan(OnDeviceDiscovered onDeviceDiscoveedcallbacker) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null when the device has no Bluetooth support; the method then
        // returns without storing the listener or starting a scan.
        if (mBluetoothAdapter == null) {
            Log.d(LOG_TAG, "Turn on bluetooth on your device.");
            return;
        }

        // Results from an earlier scan are dropped before the new one begins.
        resultsArray.clear();

        mOnDeviceDiscoveredCallback = onDeviceDiscoveedcallbacker;

        // A scan still running from an earlier call is stopped before its callback is replaced.
        if (scanCallback != null) {
            stopScan();
        }

        // Only batched results are acted on; individual results and scan failures are ignored.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {}
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Each batch replaces the list instead of adding to it, so the listener always
                // sees just the devices in the latest batch.
                resultsArray.clear();
                if (results.size() > 0) {
                    for (ScanResult scanResult : results) {
                        // Keeps only connectable devices whose name marks them as either the
                        // product or a DFU target.
                        if (scanResult.isConnectable() && (Galsafen.isGalsafenDevice(scanResult.getDevice())
                                || Galsafen.isDfuTarg(scanResult.getDevice()))) {
                            resultsArray.add(scanResult);
                        }
                    }
                }
                // The listener is called even when nothing matched, and then gets an empty list.
                mOnDeviceDiscoveredCallback.run(resultsArray);
            }
            @Override
            public void onScanFailed(int errorCode) {}
        };

        BluetoothLeScannerCompat bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(Constants.SCAN_REPORT_DELAY)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        ArrayList<ScanFilter> filterlist = new ArrayList<>();
        // A filter built with no criteria matches every device, so all narrowing happens by name
        // in onBatchScanResults.
        filterlist.add(new ScanFilter.Builder().build());
        // The Handler ties the scan callbacks, and with them the listener, to the main thread.
        bluetoothLeScanner.startScan(filterlist, settings, scanCallback, new Handler(Looper.getMainLooper()));
    }


    /**
     * stops a running scan
     */
    public static void stopScan() {
        try {
            // Any exception from stopping, for example when no scan was ever started, is logged
            // and swallowed; scanCallback keeps its value afterward.
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        }
        catch(Exception e){
            System.out.println("You must start scanning before stopping");
            Log.d("stopScan","You must start scanning before stopping");
            Log.e("stopScan","You must start scanning before stopping");
        }
    }

    /**
     * @param context of the activity that perform the command (example - MainActivity.this)
     */

    public static void requestAccessLocationPermissions(final Context context){
        // The context must really be an Activity, otherwise this cast throws ClassCastException.
        final Activity activity = (Activity) context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Storage permissions are requested along with location because both
                // getPairedDevices and saveAddressInStorage skip all file work without
                // WRITE_EXTERNAL_STORAGE.
                final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                final int requestCode = 1;
                // The outcome arrives in the activity's onRequestPermissionsResult under request
                // code 1; this method does not wait for it.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        });
    }

    /**
     * Remembers the given address as the name of a directory under the lastAddress folder, so that
     * the folder ends up describing a single device.
     */
    private void saveAddressInStorage(String address, Context appContext) {
        File lastPairedDevice;
        String path, savedGalsafen;
        path = Environment.getExternalStorageDirectory() + "/Galsafen/lastAddress/";

        Log.d("sharedPref", "tried to save " + address);
        boolean writeExternalStoragePermission = (ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        if (writeExternalStoragePermission) {
            lastPairedDevice = new File(path);
            if (!lastPairedDevice.exists()) {
                boolean success = lastPairedDevice.mkdirs();
            }
            if (lastPairedDevice.exists()) {
                // An empty folder gets a new entry named after the address.
                if (lastPairedDevice.listFiles().length == 0) {
                    lastPairedDevice = new File(path +address);
                    if (!lastPairedDevice.exists()) {
                        boolean success = lastPairedDevice.mkdirs();
                    }
                } else if (lastPairedDevice.listFiles().length > 1) {
                    Log.d("saveAddressInStorage", "more the one paired device");

                    // With more than one entry, each is deleted before the new one is created;
                    // File.delete fails on a directory that is not empty, and such entries stay.
                    File[] savedMudras = lastPairedDevice.listFiles();
                    for (File savedFolder : savedMudras) {
                        if (savedFolder.delete()) {
                            Log.d("saveAddressInStorage", "deleted unpaired :" + savedFolder.getName());
                        }
                    }
                    lastPairedDevice = new File(path + address);
                    if (!lastPairedDevice.exists()) {
                        if (!lastPairedDevice.mkdirs()) {
                            Log.d("saveAddressInStorage", "paired(saved) " + lastPairedDevice.getName());
                        }
                    }

                } else {
                    // With exactly one entry, that entry is renamed to the new address, e.g. an
                    // entry "AA:BB:CC:DD:EE:01" becomes "AA:BB:CC:DD:EE:02" when connecting to the
                    // second device.
                    File saveGalsafen = new File(path + address);
                    lastPairedDevice.listFiles()[0].renameTo(saveGalsafen);
                    Log.d("saveAddressInStorage", "no paired devices");
                }
            }
        }
    }

    /* ----------------------------------------------- */

    /**
     * function to connect manually what you saved to the phone
     */
    public void connect() {
        ConnectRequest connectRequest = galsafenBleManager.connect(bluetoothDevice);
        // With autoConnect the link is made whenever the device comes into range, instead of
        // failing straight away when it is absent.
        connectRequest.useAutoConnect(true);
        // The retry count and delay come from Constants.
        connectRequest.retry(Constants.NUMBER_OF_CONNECT_RETRY, Constants.CONNECT_RETRY_DELAY);
        connectRequest.enqueue();
    }

    /**
     * function to disconnect what you saved to the phone
     */
    public void disconnect() {
        // The disconnect is queued behind any pending BLE requests rather than run at once.
        galsafenBleManager.disconnect().enqueue();
    }

    /**
     * function to close what you saved to the phone
     */
    public void close() {
        galsafenBleManager.close();
    }

    /*---------------OnDataReady Callbacks------------*/

    // called by bleManager

    @Override
    public void handleIMU(byte[] buffer) {
        // Raw IMU packets from the BLE manager go straight to the native library, which reports
        // its results through the on...Ready methods below.
        handleImu(buffer);
    }

    @Override
    public void handleSNC(byte[] buffer) {
        // Raw SNC packets take the same route into the native library as the IMU packets.
        handleSnc(buffer);
    }
 
    @Override
    public void onFirmwareVersionRead(String firmwareVersion) {
        if (mOnFimwareVersionRead != null) {
            mOnFimwareVersionRead.run(firmwareVersion);
        }
    }

    @Override
    public void onStatusChanged(boolean status) {
        // The field is updated before the listener runs, so a listener that calls isConnected sees
        // the new value.
        mIsConnected = status;
        if (mOnDeviceStatusChanged != null) {
            mOnDeviceStatusChanged.run(status);
        }
    }

    @Override
    public void onBatteryLevelChanged(int batteryLevel) {
        // The field is updated before notification, as in onStatusChanged, so getBatteryLevel
        // agrees with the value being reported.
        mBatteryLevel = batteryLevel;
        if (mOnBatteryLevelChanged != null) {
            mOnBatteryLevelChanged.run(batteryLevel);
        }
    }

    /* sets your device name */
    public void setName(String name) {
        mName = name;
    }

    /**
     * function to obtain what you saved to the phone
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
    public Calibration getCalibration() {
        return mCalibration;
    }
    public String getFirmwareVersion() {
        // The value comes from the BLE manager each time and is not cached here;
        // onFirmwareVersionRead separately pushes the version to a listener.
        return galsafenBleManager.getFirmwareVersion();
    }
    public String getHardwareVersion() {
        return galsafenBleManager.getHardwareVersion();
    }
    public String getName() { return mName; }
    public OnGestureReady getOnGestureCallback() {
        return mOnGestureCallback;
    }
    public OnImuQuaternionReady getOnImuQuaternionCallback() {
        return mOnImuQuaternionCallback;
    }
    public OnSncReady getOnSncCallback() {
        return mOnSncCallback;
    }
    public OnTensorFlowDataReady getOnTensorFlowDataReady() {return mOnTensorFlowCallback;}
    public OnFingertipPressureReady getOnfingertipPressureCallback() { return mOnfingertipPressureCallback;}
    public int getBatteryLevel() { return mBatteryLevel;}
    public String getSoftDeviceVersion() {return galsafenBleManager.getSoftDeviceVersion();}
    public String getmNordicSdkVersion() {return galsafenBleManager.getmNordicSdkVersion();}

    public interface OnTensorFlowDataReady {
        public void run(float[] prob);
    }
    public interface OnSncReady {
        public void run(long ts, float[] dataArray);
    }
    public interface OnImuQuaternionReady {
        public void run(long ts, float[] dataArray);
    }
    public interface OnImuAccNormReady {
        public void run(long ts, float[] NormAcc);
    }
    public interface OnFingertipPressureReady {
        public void run(float level);
    }
    public interface OnGestureReady {
        public void run(GestureType gestureType);
    }
    public interface OnAirMousePositionChanged {
        public void run(float[] pos);
    }
    public interface OnBatteryLevelChanged {
        public void run(int level);
    }
    public interface OnDeviceDiscovered {
        public void run(ArrayList<ScanResult> resultsArray);
    }
    public interface OnDeviceStatusChanged {
        public void run(boolean isConnected);
    }
    public interface OnFimwareVersionRead {
        public void run(String firmwareVersion);
    }

    /**
     * sets your preferred action when the Galsafen is disconnected
     *
     * @param callback instance of callback to run
     */
    public void setOnDeviceStatusChanged(OnDeviceStatusChanged callback) {
        // No setCallBack call is made here, because status changes come from the BLE manager, not
        // from the native library; the same holds for the firmware and battery setters.
        this.mOnDeviceStatusChanged = callback;
    }
    public void setOnFirmwareVersionRead(OnFimwareVersionRead callback) {
        this.mOnFimwareVersionRead = callback;
    }

    /**
     * sets your preferred action when the IMU Normalized Acceleration is changed values
     *
     * @param callback instance of callback to run
     */
    public void setOnImuAccNormReady(OnImuAccNormReady callback) {
        mOnImuAccNormCallback = callback;
        // The native side receives a plain int, so the declaration order of FunctionType is part
        // of the contract with it; passing null turns this stream off in the native library as
        // well.
        setCallBack(FunctionType.OnImuAccNormDataReady.ordinal(), callback != null);
    }

    /**
     * sets your preferred action when a gesture is detected
     *
     * @param callback instance of callback to run
     */
    public void setOnGestureReady(OnGestureReady callback) {
        mOnGestureCallback = callback;
        setCallBack(FunctionType.OnGestureReady.ordinal(), callback != null);
    }

    /**
     * sets your preferred action when the quaternion values are changed
     *
     * @param callback instance of callback to run
     */
    public void setOnImuQuaternionReady(OnImuQuaternionReady callback) {
        mOnImuQuaternionCallback = callback;
        setCallBack(FunctionType.OnImuQuaternionDataReady.ordinal(), callback != null);
    }

    /**
     * sets your preferred action when SNC data is ready
     *
     * @param callback instance of callback to run
     */
    public void setOnSncReady(OnSncReady callback) {
        mOnSncCallback = callback;
        setCallBack(FunctionType.OnSNCReady.ordinal(), callback != null);
    }

    /*---------------------- AirMouse ---------------------*/
    // Set Galsafen Mouse //

    /**
     * Use this function to set screen size for AirMouse feature
     *
     * @param x screen width
     * @param y screen height
     */
    public native void setAirMouseScreenSize(int x, int y);

    /**
     * sets your preferred action when the AirMouse position is changed
     *
     * @param callback instance of callback to run
     */
    public void setOnAirMousePositionChanged(OnAirMousePositionChanged callback) {
        mOnAirMousePositionChangedCallback = callback;
        // The native code sends positions only after this registration, and the screen size set
        // through setAirMouseScreenSize applies to them.
        setCallBack(FunctionType.OnAirMousePositionChanged.ordinal(), callback != null);
    }

    /**
     * Passes the new AirMouse position to the Java callback
     *
     * @param mousePosition mouse X and Y position
     */
    public void onAirMousePositionChanged(float[] mousePosition) {
        // Called from native code; a null listener makes this do nothing, though the native side
        // has already been told through setCallBack that nobody is listening.
        if (mOnAirMousePositionChangedCallback != null) {
            mOnAirMousePositionChangedCallback.run(mousePosition);
        }
    }

    /*-----------------------Proportional-------------------------*/
    public void setTXpower(GalsafenBleManager.TXPowerType txPowerType) {
        // The level is passed to the manager and then recorded locally without waiting for
        // confirmation from the device.
        galsafenBleManager.setTXpower(txPowerType);
        // Only p4dBm counts as on; any other level records false.
        mIsTxPower = txPowerType == GalsafenBleManager.TXPowerType.p4dBm;
    }
    public boolean isTxPowerOn() {
        return mIsTxPower;}
    public boolean isConnected() {return mIsConnected;}

    public void set_HID_func(byte first, byte second) {
        galsafenBleManager.set_HID_func(first, second);
    }


    /**
     * activate proportional and sets proportional mode
     *
     * @param mode mode to set
     */
    public native void setProportionalCalibrationMode(int mode);

    /**
     * activate proportional and sets proportional mode
     *
     * @param low     low number
     * @param scaling high number
     */
    public native void setProportionalCalibration(float low, float scaling);

    /**
     * activate proportional and sets proportional values
     *
     * @return low and high values
     */
    public native float[] getProportionalCalibration();

    public void setOnFingertipPressureReady(OnFingertipPressureReady callback) {
        this.mOnfingertipPressureCallback = callback;
        // Fingertip pressure is registered under the OnProportionalReady function type, and
        // onProportionalReady delivers it.
        setCallBack(FunctionType.OnProportionalReady.ordinal(), callback != null);
    }

    // called in jni
    public void onProportionalReady(float proportional) {
        if (mOnfingertipPressureCallback != null) {
            mOnfingertipPressureCallback.run(proportional);
        }
    }


    public void setOnBatteryLevelChanged(OnBatteryLevelChanged callback) {
        // Battery updates come from the BLE manager through onBatteryLevelChanged, so nothing is
        // reported to the native library here.
        this.mOnBatteryLevelChanged = callback;
    }

    public void setOnTensorFlowDataReady(OnTensorFlowDataReady callback) {
        mOnTensorFlowCallback = callback;
        // Registers the native stream of class probabilities; passing null turns it off.
        setCallBack(FunctionType.OnTensorFlowDataReady.ordinal(), callback != null);
    }

    // Called in JNI
    public void onSncDataReady(long timestamp, float[] data) {
        if (mOnSncCallback != null) {
            mOnSncCallback.run(timestamp, data);
        }
    }

    // Called in JNI
    public void onImuQuaternionDataReady(long timestamp, float[] data) {
        // The array length follows getQuaternionSize, 4 or 16 floats, according to the
        // configuration that initLib received.
        if (mOnImuQuaternionCallback != null) {
            mOnImuQuaternionCallback.run(timestamp, data);
        }
    }

    // Called in JNI
    public void onImuAccNormDataReady(long timestamp, float[] accNorm) {
        if (mOnImuAccNormCallback != null) {
            mOnImuAccNormCallback.run(timestamp, accNorm);
        }
    }

    /**
     * Maps the gesture index to a GestureType and passes it to the Java callback
     *
     * @param gestureType index of the detected gesture
     */
    public void onGestureReady(int gestureType) {
        if (mOnGestureCallback != null) {
            // The native index is taken as a position in GestureType's declaration order, e.g. 0
            // maps to the first declared constant; an index outside that range throws
            // ArrayIndexOutOfBoundsException.
            mOnGestureCallback.run(GestureType.values()[gestureType]);
        }
    }

    // Called in JNI
    public void onTensorFlowDataReady(float[] probabilities) {
        if (mOnTensorFlowCallback != null) {
            mOnTensorFlowCallback.run(probabilities);
        }
    }

    /**
     * Passes the calibration result to the Calibration object
     */
    public void onCalibrationReady(int gestureIndex, float[] matrix, int qualityIndex, float[] embedding, float gestureWidth, float maxProportional, float minProportional) {
        // Embedding data is forwarded only for quality 0, and it must reach Calibration before the
        // general calibration result.
        if (qualityIndex == 0) {
            // For this call the gesture index is converted to a GestureType, so it must lie inside
            // that enum's range.
            mCalibration.onEmbeddingReadyConfigure(GestureType.values()[gestureIndex], embedding);
        }
        // Here the raw index is passed on, together with the quality and the proportional range,
        // for every quality value.
        mCalibration.onCalibrationReadyConfigure(gestureIndex, matrix, qualityIndex, gestureWidth, maxProportional, minProportional);
    }

    /*------------------------------------Set & Native------------------------------*/

    private native void initLib(String configuration, AssetManager assetManager, Context context);


    public native void setHand(int hand);

    /**
     * passes raw IMU data to the native library
     */
    private native void handleImu(byte[] imu);

    /**
     * passes raw SNC data to the native library
     */
    private native void handleSnc(byte[] SNC);

    public native void setCallBack(int functionType, boolean newValue);
    public native float setCalibration(int gestureIndex, float[] matrix);
    public native void calibrateGesture(int gestureType);
    public native void setIsCalibrationReady(boolean isCalibrationReady);

    private native void setLicense(int licenseFeature, String license);

    public void setLicense(Feature licenseFeature, String license) {
        // Like setCallBack, the native side sees only the ordinal, so the order of Feature is part
        // of the native contract.
        setLicense(licenseFeature.ordinal(), license);
    }

    private native boolean hasLicense(int licenseFeature);

    public boolean hasLicense(Feature licenseFeature) {
        // The check is made with the same ordinal mapping that setLicense uses, so both must
        // follow the same Feature order.
        return hasLicense(licenseFeature.ordinal());
    }

    private native void setLoggingSeverity(int loggingSeverity);

    public void setLoggingSeverity(LoggingSeverity loggingSeverity) {
        // The severity is sent as its ordinal, which ties the order of LoggingSeverity to the
        // native library's numbering.
        setLoggingSeverity(loggingSeverity.ordinal());
    }

    /*-----------------------Downloads-------------------------*/

    public Calibration downloadCalibrationsFromCloud() {
        return null;
    }

}
