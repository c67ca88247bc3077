/*
 * Runs a foreground service that ties the notification shade to the Bluetooth HID link. onCreate
 * stores the service as the shared static context. onStartCommand then creates the notification
 * channels, builds four notifications into static fields, goes foreground with the media-off one
 * and initializes the BleManager singleton with this service as its connection listener. After
 * that, onDeviceStateChanged swaps the foreground notification between the connected and
 * disconnected ones and shows a toast. The static notifications and context are only set by
 * onCreate and onStartCommand, so state changes rely on those having run first.
 */
package HID;

import bluetooth.BleManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import il.co.wearabledevices.Galsafen.R;

@RequiresApi(api = Build.VERSION_CODES.P)
public class HidService extends Service implements BleManager.ConnectionListener {

    /**
     * Built in onStartCommand and read by onDeviceStateChanged; being static, they can also be
     * read by other classes through the class name.
     */
    public static Notification connectedNotification;
    public static Notification disconnectedNotification;
    public static Notification mediaOnNotification;
    public static Notification mediaOffNotification;
    /**
     * Set in onCreate to this service and used as the context for the connection toast.
     */
    public static Context serviceContext;

    public HidService() {
    }

    // region Events

    @Override
    public void onProfileConnected(BluetoothProfile profile) {

    }

    @Override
    public void onProfileDisconnected() {

    }


    /**
     * Each call reuses foreground id 1, so a later startForeground replaces the shown notification
     * instead of adding another. Any state other than STATE_CONNECTED, including connecting or
     * disconnecting, counts as disconnected.
     */
    @Override
    public void onDeviceStateChanged(BluetoothDevice device, int state) { //Toast when connection to BluetoothHID lost or established
        if (state == BluetoothProfile.STATE_CONNECTED) {
            startForeground(1, connectedNotification);
        } else {
            startForeground(1, disconnectedNotification);
        }

        // The same two-way test as above picks the word appended to the device name, so a
        // connected device shows its name followed by "connected".
        String connectionStateString;
        if (state == BluetoothProfile.STATE_CONNECTED)
            connectionStateString = "connected";
        else
            connectionStateString = "disconnected";
        Toast.makeText(serviceContext, device.getName() + " " + connectionStateString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returning null means clients cannot bind, so the service can only be started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
        Log.d("HidService", "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("HidService", "onDestroy()");
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("HidService", "onStartCommand()");
        // On API 26 and later a notification is only shown if its channel exists. The four ids
        // here must match the ids passed to the builders below. Only the HID-on channel gets
        // default importance; the others are low.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serverChannelHIDOff = new NotificationChannel("GalsafenInspireHidOff", "Galsafen Inspire Service", NotificationManager.IMPORTANCE_LOW);
            NotificationChannel serverChannelHIDOn = new NotificationChannel("GalsafenInspireHidOn", "Galsafen Inspire Service", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel serverChannelIntentsOff = new NotificationChannel("GalsafenInspireIntentsOff", "Galsafen Inspire Service", NotificationManager.IMPORTANCE_LOW);
            NotificationChannel serverChannelIntentsOn = new NotificationChannel("GalsafenInspireIntentsOn", "Galsafen Inspire Service", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serverChannelHIDOff);
            manager.createNotificationChannel(serverChannelHIDOn);
            manager.createNotificationChannel(serverChannelIntentsOn);
            manager.createNotificationChannel(serverChannelIntentsOff);
        }
        // The OFF notifications use the empty drawable as their icon and the ON ones use the tap
        // icon, so the status bar icon shows the state.
        disconnectedNotification = new NotificationCompat.Builder(this, "GalsafenInspireHidOff")
                .setContentTitle("HID - OFF")
                .setSmallIcon(R.drawable.empty_notification_drawable)
                .setStyle(new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
                .build();

        connectedNotification = new NotificationCompat.Builder(this, "GalsafenInspireHidOn")
                .setContentTitle("HID - ON")
                .setSmallIcon(R.drawable.ic_index_tap_icon)
                .setStyle(new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
                .build();

        mediaOffNotification = new NotificationCompat.Builder(this, "GalsafenInspireIntentsOff")
                .setContentTitle("Media Control - OFF")
                .setSmallIcon(R.drawable.empty_notification_drawable)
                .setStyle(new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
                .build();

        mediaOnNotification = new NotificationCompat.Builder(this, "GalsafenInspireIntentsOn")
                .setContentTitle("Media Control - ON")
                .setSmallIcon(R.drawable.ic_index_tap_icon)
                .setStyle(new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
                .build();

        // Goes foreground right away with the media-off notification under id 1, the same id that
        // state changes later replace.
        startForeground(1, mediaOffNotification);
        // The service is passed both as context and as ConnectionListener, so BleManager's state
        // callbacks arrive at onDeviceStateChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            BleManager.Holder.INSTANCE.initialize(this, this);
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app's task, the service stops itself as well.
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    // endregion

}
