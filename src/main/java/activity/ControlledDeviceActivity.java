/*
 * Shows one device connection, chosen by the Bluetooth address passed in the intent, and lets the
 * user toggle its link, set its velocity and pressure, and map an action to each of four gestures.
 * onCreate finds the matching DeviceConnection in the shared device manager, installs a
 * gesture-flash listener on it, fills the widgets from its fields and wires listeners that write
 * user changes back into that same connection object. BleManager reports state changes through
 * onDeviceStateChanged, which updates the status icon only for this device's address. onDestroy
 * undoes both registrations made in onCreate. Back navigation reopens DeviceActivity at this
 * device's index among the connected devices.
 */
package activity;

import RenvoRia.GestureType;
import RenvoRia.Galsafen;

import bluetooth.BleManager;
import app.connection.DeviceConnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.ui.handlers.GestureControlSpinnerListener;
import app.ui.handlers.SubActivity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

/**
 * Registered with BleManager as a connection listener at the end of onCreate and removed in
 * onDestroy, so state callbacks arrive only while the screen exists.
 */
public class ControlledDeviceActivity extends SubActivity
        implements BleManager.ConnectionListener {
    public TextView nameText;
    public TextView batteryText;
    public ProgressBar batteryBar;
    public ImageView statusImage;
    /**
     * Fixed slots: 0 double tap, 1 mid tap, 2 index, 3 thumb. The same index is passed to
     * GestureControlSpinnerListener and used by the four click handlers, so all of them must keep
     * this order.
     */
    public Spinner[] gestureSpinners;
    public Handler handler;

    /**
     * Shared with the device manager rather than owned here; the seek bars, spinners and switch
     * all change this object directly.
     */
    public DeviceConnection controlledDevice;
    public ImageView indexImage;
    public ImageView thumbImage;
    public ImageView midTapImage;
    public ImageView doubleTapImage;
    public Switch controlSwitch;
    public SeekBar velocitySeekBar;
    public SeekBar pressureSeekBar;

    // Flashes the image of the recognized gesture
    public Galsafen.OnGestureReady gestureListener = new Galsafen.OnGestureReady() {
        @Override
        public void run(GestureType type) {
            // This order (mid tap, index, thumb, double tap) differs from the spinner order and is
            // handed unchanged to showGestureFeedback.
            ImageView views[] = {midTapImage, indexImage, thumbImage, doubleTapImage};
            GalsafenInspire.showGestureFeedback(type, handler, views, true);
        }
    };

    @Override
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void onBackPressed() {
        // Defaults to 0 when the current device's address is not in connectedDevices, so
        // DeviceActivity then opens the first entry.
        int position = 0;
        for (int i = 0; i < GalsafenInspire.instance.connectionStateChecker.connectedDevices.size(); i++) {
            // Matching is by address string, not by object identity, because the connected-devices
            // list holds different objects from controlledDevice.
            if (GalsafenInspire.instance.connectionStateChecker.connectedDevices.get(i).getBluetoothDevice().getAddress()
                    .equals(controlledDevice.galsafen.getBluetoothDevice().getAddress())) {
                position = i;
                break;
            }
        }

        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("position", position);
        startActivity(intent);
        // Finishing keeps this screen from staying on the back stack under the new DeviceActivity.
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controlled_device);

        gestureSpinners = new Spinner[4]; // cell per gesture

        handler = new Handler();
        nameText = findViewById(R.id.txtControlledDeviceName);
        batteryText = findViewById(R.id.txtControlledDeviceBattery);
        batteryBar = findViewById(R.id.progressBarBattery);
        statusImage = findViewById(R.id.imgControlledDeviceStatus);
        gestureSpinners[0] = findViewById(R.id.doubleTapSpinner);
        gestureSpinners[1] = findViewById(R.id.midTapSpinner);
        gestureSpinners[2] = findViewById(R.id.indexSpinner);
        gestureSpinners[3] = findViewById(R.id.thumbSpinner);

        controlSwitch = findViewById(R.id.controlSwitch);

        velocitySeekBar = findViewById(R.id.seekBarVelocity);
        pressureSeekBar = findViewById(R.id.seekBarPressure);

        doubleTapImage = findViewById(R.id.imgDoubleTap);
        midTapImage = findViewById(R.id.imgMidTap);
        indexImage = findViewById(R.id.imgIndex);
        thumbImage = findViewById(R.id.imgThumb);

        // Finds the connection whose address matches the "address" extra. If none matches,
        // controlledDevice stays null and the next line throws.
        for (DeviceConnection connection : GalsafenInspire.instance.deviceManager.connections) {
            if (connection.bluetoothDevice.getAddress().equals(getIntent().getStringExtra("address"))) {
                controlledDevice = connection;
                connection.gestureReadyListener = gestureListener;
                break;
            }
        }
        nameText.setText(controlledDevice.bluetoothDevice.getName());
        batteryText.setText("85%");
        batteryBar.setProgress(85);
        // Seek bars use a 0 to 100 scale for fractional values; velocity 0.5 becomes progress 50,
        // and the int cast truncates, so 0.257 becomes 25.
        velocitySeekBar.setProgress((int)(controlledDevice.currentVelocity * 100));
        pressureSeekBar.setProgress((int)(controlledDevice.pressure * 100));

        velocitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { controlledDevice.currentVelocity = (float)seekBar.getProgress() / 100; }
        });

        pressureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { controlledDevice.pressure = (float)seekBar.getProgress() / 100; }
        });

        // A spinner's position is the ordinal of the action mapped to that gesture, so the spinner
        // entries must follow the action enum's declaration order, and gesturesDb must hold all
        // four gesture keys.
        gestureSpinners[0].setSelection(controlledDevice.gesturesDb.get(GestureType.DoubleTap).ordinal());
        gestureSpinners[1].setSelection(controlledDevice.gesturesDb.get(GestureType.Tap).ordinal());
        gestureSpinners[2].setSelection(controlledDevice.gesturesDb.get(GestureType.Index).ordinal());
        gestureSpinners[3].setSelection(controlledDevice.gesturesDb.get(GestureType.Thumb).ordinal());

        for (int i = 0; i < gestureSpinners.length; i++)
            gestureSpinners[i].setOnItemSelectedListener(new GestureControlSpinnerListener(this, i));


        // The switch state is set before its change listener is attached below, so this initial
        // setChecked does not trigger a connect or disconnect.
        if (controlledDevice.isConnected()) {
            statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_connected));
            controlSwitch.setChecked(true);
        }
        else {
            statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_not_connected));
            controlSwitch.setChecked(false);
        }

        // Turning on requests a BLE connection and re-attaches the connection's own three handlers
        // to its Galsafen; turning off disconnects and clears those same three handlers.
        controlSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (isChecked) {
                BleManager.Holder.INSTANCE.connect(controlledDevice.bluetoothDevice);
                Galsafen galsafen = controlledDevice.galsafen;
                // galsafen can be null before the device has connected. In that case connect is still
                // requested, but no callbacks are attached.
                if (galsafen != null) {
                    galsafen.setOnGestureReady(controlledDevice.onGestureReady);
                    controlledDevice.galsafen.setOnFingertipPressureReady(controlledDevice.onFingertipPressureReady);
                    controlledDevice.galsafen.setOnAirMousePositionChanged(controlledDevice.onAirMousePositionChanged);
                }
            }
            else {
                controlledDevice.disconnect();
                Galsafen galsafen = controlledDevice.galsafen;
                if (galsafen != null) {
                    galsafen.setOnGestureReady(null);
                    controlledDevice.galsafen.setOnFingertipPressureReady(null);
                    controlledDevice.galsafen.setOnAirMousePositionChanged(null);
                }
            }

        });

        BleManager.Holder.INSTANCE.addConnectionListener(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection outlives this screen; its flashes go with the screen.
        if (controlledDevice.gestureReadyListener == gestureListener) controlledDevice.gestureReadyListener = null;

        // Guarded by API level because the listener was only added from onCreate, which requires
        // API P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            BleManager.Holder.INSTANCE.removeConnectionListener(this, this);
    }

    /**
     * Each constant stores a hyphenated label in mLabel, set once by the constructor.
     */
    public enum ClickType {
        LEFT_CLICK("left-click"),
        RIGHT_CLICK("right-click"),
        MID_CLICK("mid-click"),
        SCROLL_DOWN("scroll-down"),
        SCROLL_UP("scroll-up");

        public String mLabel;

        ClickType(String label) {
            mLabel = label;
        }
    }

    /**
     * The four handlers open the spinner at the fixed slot for their gesture, so a tap anywhere on
     * the row opens its dropdown.
     */
    public void onDoubleTapSpinnerClicked(View view) {
        gestureSpinners[0].performClick();
    }

    public void onMidTapSpinnerClicked(View view) {
        gestureSpinners[1].performClick();
    }

    public void onIndexSpinnerClicked(View view) {
        gestureSpinners[2].performClick();
    }

    public void onThumbSpinnerClicked(View view) {
        gestureSpinners[3].performClick();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void onDeviceStateChanged(BluetoothDevice device, int state)
    {
        // The listener is told about every device BleManager tracks; changes to other addresses
        // are ignored here.
        if (!device.getAddress().equals(controlledDevice.bluetoothDevice.getAddress())) return;

        // The drawable change is posted to the UI thread, since views may only be touched there.
        runOnUiThread(() -> {
            switch (state)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_not_connected));
                    break;

                case BluetoothProfile.STATE_CONNECTED:
                    statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_connected));
                    break;

                // Transitional states leave the icon showing its last settled state.
                case BluetoothProfile.STATE_CONNECTING:
                case BluetoothProfile.STATE_DISCONNECTING:
                    break;
            }
        });

    }

    /**
     * Not needed by this screen; left empty to satisfy the listener interface.
     */
    @Override
    public void onProfileConnected(BluetoothProfile profile) { }

    @Override
    public void onConnectionReady() { }
}
