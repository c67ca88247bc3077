package helper.base.app.core.common.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

/**
 * Phone-side helpers: network state, Bluetooth bonds and short messages.
 */
public class DeviceUtils {

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info when no network is up.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Removes the phone's bond with the device through the hidden BluetoothDevice.removeBond. */
    public static void unpair(BluetoothDevice device) {
        try {
            // removeBond is not in the public API, so it is found by reflection; any failure is
            // only logged.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e("DeviceUtils", "unpair: " + e.getMessage());
        }
    }

    public static void showMessage(Context context, String message) {
        // Toast needs a thread that has a Looper.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Bonds the device before a firmware update, which keeps the bond (setKeepBond); a no-op when already bonded. */
    public static void prepareDevice(BluetoothDevice device) {
        // Bonding runs asynchronously; the bond exists only once the system reports it, not when
        // this returns.
        device.createBond();
    }
}
