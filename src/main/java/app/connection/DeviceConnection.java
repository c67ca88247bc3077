package app.connection;

import android.bluetooth.BluetoothDevice;

import RenvoRia.Galsafen;

/**
 * A computer (the host device) that a wristband controls.
 */
public class DeviceConnection {
    public final Galsafen bluetoothConnection;
    public final BluetoothDevice device;

    public DeviceConnection(Galsafen galsafen, BluetoothDevice host) {
        this.bluetoothConnection = galsafen;
        this.device = host;
    }
}
