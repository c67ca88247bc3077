package app.ui.handlers;

import RenvoRia.FingertipPressureCalibrationMode;

import android.os.CountDownTimer;
import android.view.View;

import activity.CalibratePressureActivity;

import il.co.wearabledevices.Galsafen.R;

/**
 * Counts down the maximum-pressure phase (step 1). At the end the device stops calibrating, the
 * relax prompt of step 2 is shown and isMinPhase lets the pressure listener start the minimum
 * phase once the hand is relaxed.
 */
public class PressureStartCountdown extends CountDownTimer {
    public CalibratePressureActivity activity;

    public PressureStartCountdown(CalibratePressureActivity activity, long millisInFuture, long countDownInterval) {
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
        activity.findViewById(R.id.imgCheckMark).setVisibility(View.VISIBLE);
        activity.calibrationStep = 2;
        activity.onCalibratePressureNextClicked(null);
        activity.isMinPhase = true;
    }
}
