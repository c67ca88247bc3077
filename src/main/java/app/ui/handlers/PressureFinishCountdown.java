package app.ui.handlers;

import RenvoRia.FingertipPressureCalibrationMode;

import android.os.CountDownTimer;
import android.view.View;

import activity.CalibratePressureActivity;

import app.user.CalibrationStore;

import il.co.wearabledevices.Galsafen.R;

/**
 * Counts down the minimum-pressure phase (step 3). At the end the device stops calibrating, the
 * new scale and bias are read back and saved with the current user's calibration, and the screen
 * closes.
 */
public class PressureFinishCountdown extends CountDownTimer {
    public CalibratePressureActivity activity;

    public PressureFinishCountdown(CalibratePressureActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds left, rounded up: 3, 2, 1.
        activity.countDownText.setText(String.valueOf((millisUntilFinished + 999) / 1000));
    }

    @Override
    public void onFinish() {
        activity.galsafen.getCalibration().setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.None);
        activity.galsafen.getCalibration().updateProportionalCalibration();
        CalibrationStore.getInstance(activity).saveCalibrationLocally(activity.galsafen);
        activity.findViewById(R.id.imgCheckMark).setVisibility(View.VISIBLE);
        activity.finish();
    }
}
