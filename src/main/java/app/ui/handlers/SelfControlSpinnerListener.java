package app.ui.handlers;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import activity.SelfControlledActivity;

/**
 * Saves the action chosen for one gesture in GLOBAL_SP, where SelfControlledActivity reads it. The
 * gesture index follows the activity's spinners: double tap, mid tap, index, thumb; the item
 * position is the ControlAction ordinal.
 */
public class SelfControlSpinnerListener implements AdapterView.OnItemSelectedListener {
    public static final String[] KEYS = {"INTENTS_CONTROL_DOUBLE_TAP", "INTENTS_CONTROL_MID_TAP", "INTENTS_CONTROL_INDEX", "INTENTS_CONTROL_THUMB"};

    public SelfControlledActivity activity;
    public int index;
    public SharedPreferences.Editor editor;

    public SelfControlSpinnerListener(SelfControlledActivity activity, int index, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.index = index;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        editor.putInt(KEYS[index], position).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
