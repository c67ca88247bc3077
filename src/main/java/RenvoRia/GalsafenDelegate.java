/*
 * Listener interface whose implementers receive float arrays, single values, gesture codes and
 * discovered Bluetooth devices, one method per kind of result.
 */
package RenvoRia;

import android.bluetooth.BluetoothDevice;

public interface GalsafenDelegate {
    void onGalsafenDataReady(int status, float[] data);
    void onSncDataReady(float[] dataSnc);
    void onImuQuaternionDataReady(float[] dataQ);
    void onImuAccNormDataReady(float[] dataAccNorm);
    void onProportionalReady(float proportional);
    void onGestureReady(int gesture);
    void onDeviceDiscovered(BluetoothDevice device);
}
