package app.ui.handlers;

import androidx.appcompat.app.AppCompatActivity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;

/**
 * Base of the screens opened from the tabs: while shown, it hears when the device connects or
 * disconnects.
 */
public class SubActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        GalsafenInspire.instance.connectionStateChecker.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GalsafenInspire.instance.connectionStateChecker.stop(this);
    }

    public boolean isDeviceConnected() {
        return !GalsafenInspire.instance.connectionStateChecker.connectedDevices.isEmpty();
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }
}
