/*
 * Shows six feature switches. Pressure and gestures are held on, so turning either off flips it
 * straight back. CSV, raw data, snap and tap are held off, and trying to turn one on flips it back
 * and opens a locked-feature dialog. In that dialog, Contact goes to FeaturesConfirmListener and
 * Cancel to DialogDismissListener, both given the fragment and the dialog. sendEmail opens a
 * chooser for an email with an empty subject and body.
 */
package activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import app.ui.handlers.FeaturesConfirmListener;
import app.ui.handlers.DialogDismissListener;

import il.co.wearabledevices.Galsafen.R;

import app.core.MessageDialog;

public class FeaturesFragment extends Fragment {
    public Switch rawDataSwitch;
    public Switch csvSwitch;
    public Switch snapSwitch;
    public Switch tapSwitch;
    public Switch pressureSwitch;
    public Switch gesturesSwitch;

    /**
     * Static, with the fragment passed in, so the listener classes can be built from it.
     */
    public static void showLockedDialog(FeaturesFragment featuresFragment) {

        final MessageDialog dialog = new MessageDialog(featuresFragment.getActivity(),
                "This Feature is locked\nContact us for Advanced Features", "Cancel", "Contact");
        dialog.show();

        dialog.confirmButton.setOnClickListener(new FeaturesConfirmListener(featuresFragment, dialog));
        dialog.cancelButton.setOnClickListener(new DialogDismissListener(featuresFragment, dialog));

        // The window is styled after show(): a transparent background, a 75% dim behind it, and
        // full width with height fitting the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = dialog.getWindow();
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.75f;
        dialog.getWindow().setAttributes(params);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
     */
    public static void sendEmail(FeaturesFragment featuresFragment) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        featuresFragment.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_features, container, false);
        csvSwitch = view.findViewById(R.id.switchCsv);
        rawDataSwitch = view.findViewById(R.id.switchRawData);
        snapSwitch = view.findViewById(R.id.switchSnap);
        tapSwitch = view.findViewById(R.id.switchTap);
        gesturesSwitch = view.findViewById(R.id.switchGestures);
        pressureSwitch = view.findViewById(R.id.switchPressure);
        pressureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning it off sets it back on; that set fires this listener again with true,
                // which does nothing, so it does not loop.
                if (!isChecked) {
                    pressureSwitch.setChecked(true);
                }
            }
        });
        gesturesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same as pressure: an attempt to turn it off is undone at once.
                if (!isChecked) {
                    gesturesSwitch.setChecked(true);
                }
            }
        });
        csvSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked(false) fires this listener again with false, which is ignored, and
                // then the locked dialog opens once.
                if (isChecked) {
                    csvSwitch.setChecked(false);
                    showLockedDialog(FeaturesFragment.this);
                }
            }
        });
        rawDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as CSV: the switch stays off and the locked dialog is shown.
                if (isChecked) {
                    rawDataSwitch.setChecked(false);
                    showLockedDialog(FeaturesFragment.this);
                }
            }
        });
        snapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as CSV for snap.
                if (isChecked) {
                    snapSwitch.setChecked(false);
                    showLockedDialog(FeaturesFragment.this);
                }
            }
        });
        tapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as CSV for tap.
                if (isChecked) {
                    tapSwitch.setChecked(false);
                    showLockedDialog(FeaturesFragment.this);
                }
            }
        });
        return view;
    }
}
