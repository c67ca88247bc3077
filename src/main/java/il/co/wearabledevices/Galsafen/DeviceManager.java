package il.co.wearabledevices.Galsafen;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;

import RenvoRia.Galsafen;
import app.connection.DeviceConnection;

/**
 * The Galsafen devices the app has paired with in this run, and the computers they control.
 */
public class DeviceManager {

    public final ArrayList<Galsafen> devices = new ArrayList<>();
    /** The computers that the devices control. */
    public final ArrayList<DeviceConnection> connections = new ArrayList<>();

    public int getDeviceCount() {
        return devices.size();
    }

    /** The first connected device, or null when none is connected. */
    public Galsafen getCurrentGalsafen() {
        for (Galsafen galsafen : devices) {
            // The first connected device in the order the devices were added.
            if (galsafen.isConnected()) return galsafen;
        }
        return null;
    }

    public Galsafen findDevice(String address) {
        for (Galsafen galsafen : devices) {
            // Addresses are compared exactly, so the case must match what getAddress returns.
            if (galsafen.getBluetoothDevice().getAddress().equals(address)) return galsafen;
        }
        return null;
    }

    /** The device with this address; a new one is created, added and connected. */
    public Galsafen getGalsafen(Context context, String address) {
        Galsafen galsafen = findDevice(address);
        if (galsafen == null) {
            // getRemoteDevice throws IllegalArgumentException for an invalid address.
            galsafen = new Galsafen(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            devices.add(galsafen);
        }
        return galsafen;
    }

    /** Connects the device with this address, creating it when it is not known yet. */
    public void connect(Context context, String address) {
        Galsafen galsafen = findDevice(address);
        if (galsafen == null) {
            getGalsafen(context, address);
        } else if (!galsafen.isConnected()) {
            galsafen.connect();
        }
    }
}
