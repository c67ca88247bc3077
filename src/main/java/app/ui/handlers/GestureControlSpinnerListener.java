package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import RenvoRia.GestureType;
import activity.ControlledDeviceActivity.ClickType;
import activity.ControlledDeviceActivity;

/**
 * Sets the click that one gesture sends to the controlled computer. The gesture index follows
 * ControlledDeviceActivity's spinners: DoubleTap, Tap, Index, Thumb; the item position is the
 * ClickType ordinal.
 */
public class GestureControlSpinnerListener implements AdapterView.OnItemSelectedListener {
    public static final GestureType[] GESTURES = {GestureType.DoubleTap, GestureType.Tap, GestureType.Index, GestureType.Thumb};

    public ControlledDeviceActivity activity;
    public int index;

    public GestureControlSpinnerListener(ControlledDeviceActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.controlledDevice.gesturesDb.put(GESTURES[index], ClickType.values()[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
