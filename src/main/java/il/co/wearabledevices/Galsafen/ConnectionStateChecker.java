package il.co.wearabledevices.Galsafen;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;

import RenvoRia.Galsafen;
import activity.MainActivity;
import app.ui.handlers.SubActivity;

/**
 * Follows the connection of the known devices. connectedDevices always lists the ones connected
 * now; while a screen is shown, a change is checked every INTERVAL_MS and reported to it.
 */
public class ConnectionStateChecker implements Runnable {

    public static final long INTERVAL_MS = 1000;

    public final List<Galsafen> connectedDevices;
    /**
     * The main looper, so the screen callbacks run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SubActivity screen;
    public boolean wasConnected;

    public ConnectionStateChecker(DeviceManager deviceManager) {
        // A live view of the device list: size and get count again on every call, so the list is
        // never stale and never a copy.
        connectedDevices = new AbstractList<Galsafen>() {
            @Override
            public Galsafen get(int index) {
                for (Galsafen galsafen : deviceManager.devices) {
                    // index counts down over connected devices only, so get(i) is the i-th
                    // connected device in list order.
                    if (galsafen.isConnected() && index-- == 0) return galsafen;
                }
                // index is past the number of connected devices.
                throw new IndexOutOfBoundsException();
            }

            @Override
            public int size() {
                int size = 0;
                for (Galsafen galsafen : deviceManager.devices) {
                    if (galsafen.isConnected()) size++;
                }
                return size;
            }
        };
    }

    public void start(SubActivity shown) {
        screen = shown;
        // The state at start is the baseline, so only a later change is reported.
        wasConnected = !connectedDevices.isEmpty();
        // Removes a pending check so that repeated starts never schedule two.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop(SubActivity shown) {
        // A screen that stops after another has started leaves the newer screen's checks running.
        if (screen != shown) return;
        screen = null;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        boolean connected = !connectedDevices.isEmpty();
        if (connected != wasConnected) {
            wasConnected = connected;
            MainActivity.refreshDeviceState();
            if (connected) screen.onConnected();
            else screen.onDisconnected();
        }
        // Reschedules itself every time; only stop ends the loop.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
