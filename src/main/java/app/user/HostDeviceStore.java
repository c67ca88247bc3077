/*
 * Answers three lookups used for device connections. It finds a host device row by its address and
 * parent device address, and a device's stored name by its address. Both are read from the Room
 * database through the generated DAOs' database handles. It also finds a live connection among
 * those held by GalsafenInspire's device manager. The store is a singleton that keeps the context
 * of its first getInstance call and holds no other state.
 */
package app.user;

import app.connection.DeviceConnection;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.storage.dao.DeviceDaoImpl;
import app.storage.dao.HostDeviceDaoImpl;

import app.core.HostDeviceEntity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;

import java.util.ArrayList;

import localDatabase.AppDatabase;

public class HostDeviceStore {
    public static HostDeviceStore instance;
    public Context context;

    public HostDeviceStore(Context context) {
        this.context = context;
    }

    public static HostDeviceStore getInstance(Context context) {
        if (instance == null) {
            instance = new HostDeviceStore(context);
        }
        return instance;
    }

    /**
     * Returns the first row that matches both addresses, or null. A null argument binds SQL NULL,
     * which equality never matches, so it gives null.
     */
    public HostDeviceEntity findHostDevice(String address, String parentAddress) {
        HostDeviceDaoImpl hostDeviceDao = (HostDeviceDaoImpl) AppDatabase.getInstance(context).getHostDeviceDao();
        HostDeviceEntity hostDevice = null;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM hostDevice WHERE address=? AND parentDeviceAddress=?",
                2);
        if (address == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, address);
        }
        if (parentAddress == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, parentAddress);
        }
        hostDeviceDao.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(hostDeviceDao.__db, query, false, null);
        try {
            int addressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "address");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int parentAddressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parentDeviceAddress");
            if (cursor.moveToFirst()) {
                hostDevice = new HostDeviceEntity(cursor.getString(addressIndex), cursor.getString(nameIndex),
                        cursor.getString(parentAddressIndex));
            }
        } finally {
            cursor.close();
            query.release();
        }
        return hostDevice;
    }

    /**
     * Reads the single selected column at index 0 and returns null when no device has this
     * address.
     */
    public String findDeviceName(String address) {
        DeviceDaoImpl deviceDao = (DeviceDaoImpl) AppDatabase.getInstance(context).getDeviceDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT name FROM device WHERE address=?", 1);
        if (address == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, address);
        }
        deviceDao.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(deviceDao.__db, query, false, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Scans the connections in order and returns the first one whose host and Galsafen Bluetooth
     * addresses both equal the arguments, or null when none match.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public DeviceConnection findDeviceConnection(String hostAddress, String deviceAddress) {
        ArrayList<DeviceConnection> deviceConnections = GalsafenInspire.instance.deviceManager.connections;
        for (int i = 0; i < deviceConnections.size(); i++) {
            if (deviceConnections.get(i).bluetoothDevice.getAddress().equals(hostAddress) &&
                    deviceConnections.get(i).galsafen.getBluetoothDevice().getAddress().equals(deviceAddress)) {
                return deviceConnections.get(i);
            }
        }
        return null;
    }
}
