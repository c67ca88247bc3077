package RenvoRia;

/**
 * Callbacks for battery, charging, sensor data and firmware version reads.
 */
public interface BleCallbacks {
    void onBatteryLevelChanged(int batteryLevel);

    void onStatusChanged(boolean charging);


    void handleSNC(byte[] data);

    void handleIMU(byte[] data);

    void onFirmwareVersionRead(String firmwareString);


}
