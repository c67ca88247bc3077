package app.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.EnumMap;
import java.util.Map;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import activity.ControlledDeviceActivity.ClickType;
import bluetooth.BleManager;

/**
 * A computer (the host device) that a wristband controls: the wristband's gestures click, its
 * air mouse moves the pointer, and fingertip pressure holds the left button down.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class DeviceConnection {
    /** Pointer steps for a turn of the hand by pi radians, at full velocity. */
    public static final float MOUSE_SPAN = 2000;

    public final Galsafen galsafen;
    public final BluetoothDevice bluetoothDevice;
    /** Also told of each gesture, e.g. for the screen's feedback. */
    public Galsafen.OnGestureReady gestureReadyListener;
    /** The pointer speed, 0..1. */
    public float currentVelocity = 0.5f;
    /** The fingertip pressure, 0..1, from which the left button is held; 0 never holds it. */
    public float pressure = 0.5f;
    /** The click each gesture sends. */
    public final Map<GestureType, ClickType> gesturesDb = new EnumMap<>(GestureType.class);
    /**
     * Whether the left button was last sent as held.
     */
    public boolean holding;

    public DeviceConnection(Galsafen galsafen, BluetoothDevice host) {
        this.galsafen = galsafen;
        this.bluetoothDevice = host;
        // The default mapping. A gesture with no entry sends no click but still reaches
        // gestureReadyListener.
        gesturesDb.put(GestureType.Tap, ClickType.LEFT_CLICK);
        gesturesDb.put(GestureType.DoubleTap, ClickType.RIGHT_CLICK);
        gesturesDb.put(GestureType.Index, ClickType.SCROLL_DOWN);
        gesturesDb.put(GestureType.Thumb, ClickType.SCROLL_UP);
    }

    public Galsafen.OnGestureReady onGestureReady = new Galsafen.OnGestureReady() {
        @Override
        public void run(GestureType type) {
            ClickType click = gesturesDb.get(type);
            if (click != null) BleManager.Holder.INSTANCE.click(bluetoothDevice, click);
            if (gestureReadyListener != null) gestureReadyListener.run(type);
        }
    };

    public Galsafen.OnFingertipPressureReady onFingertipPressureReady = new Galsafen.OnFingertipPressureReady() {
        @Override
        public void run(float level) {
            // pressure is the threshold. With 0.5, a level of 0.6 holds and 0.4 releases; a
            // threshold of 0 never holds.
            boolean hold = pressure > 0 && level >= pressure;
            // Only changes are sent, so a steady level sends one hold, not one per reading.
            if (hold != holding) {
                holding = hold;
                BleManager.Holder.INSTANCE.hold(bluetoothDevice, hold);
            }
        }
    };

    /** The air mouse step (a fraction of a half turn per axis) becomes pointer steps. */
    public Galsafen.OnAirMousePositionChanged onAirMousePositionChanged = new Galsafen.OnAirMousePositionChanged() {
        @Override
        public void run(float[] pos) {
            // For example, pos[0] 0.01 at velocity 0.5 gives 0.01 * 2000 * 0.5 = 10 steps.
            // Rounding turns moves under half a step into 0.
            BleManager.Holder.INSTANCE.move(bluetoothDevice, Math.round(pos[0] * MOUSE_SPAN * currentVelocity),
                    Math.round(pos[1] * MOUSE_SPAN * currentVelocity));
        }
    };

    public boolean isConnected() {
        return BleManager.Holder.INSTANCE.isConnected(bluetoothDevice);
    }

    public void disconnect() {
        BleManager.Holder.INSTANCE.disconnect(bluetoothDevice);
    }
}
