package RenvoRia;

/**
 * Callbacks for battery, connection, sensor data and firmware version reads.
 */
public interface BleCallbacks {
    void onBatteryLevelChanged(int batteryLevel);

    void onStatusChanged(boolean isConnected);


    void handleSNC(byte[] data);

    void handleIMU(byte[] data);

    void onFirmwareVersionRead(String firmwareString);


}
