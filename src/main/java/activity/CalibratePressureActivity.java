/*
 * Runs a fingertip-pressure calibration screen: the user squeezes hard for a maximum reading, then
 * relaxes for a minimum reading, while three live signal traces are drawn on a chart. Steps are
 * driven by both the Next button and the pressure listener, which share calibrationStep and
 * isMinPhase, so a step can be entered from a tap or from a sensor reading. onCreate must run
 * first, since it binds the views, reads galsafen and attaches the listeners to the first
 * connected device. Skipping resets the calibration mode, cancels any countdown and returns to
 * MainActivity, and onDestroy detaches this screen's listeners.
 */
package activity;

import RenvoRia.FingertipPressureCalibrationMode;
import RenvoRia.Galsafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.core.ChartController;
import app.galsafen.AppConstants;
import app.ui.handlers.PressureFinishCountdown;
import app.ui.handlers.PressureStartCountdown;
import app.ui.handlers.SubActivity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import java.util.Arrays;

public class CalibratePressureActivity extends SubActivity {

    public Galsafen galsafen;
    /**
     * -1 means calibration has not started; the first Next tap moves it to 0, and the pressure
     * listener moves it from 0 to 1.
     */
    public int calibrationStep = -1;
    /**
     * Read by the pressure listener so that a relaxed hand only advances step 3 while this is
     * true; case 3 clears it so the advance happens once.
     */
    public Boolean isMinPhase = false;
    public TextView guideText, countDownText;
    public CountDownTimer calibrationTimer;
    public ChartController signalChart;

    /**
     * The chart is created even with no device connected, so the layout always gets its series;
     * only the signal feed depends on the connection.
     */
    public void displaySignals(View view)
    {
        if (isDeviceConnected())
        {
            Galsafen firstDevice = GalsafenInspire.instance.deviceManager.devices.get(0);
            Log.d("CalibratePressure","displayPressure: setOnSncReady");
            firstDevice.setOnSncReady(sncListener);
        }
        signalChart = new ChartController(view);
        // Both axes span -1.1 to 1.1, leaving a margin around data in the -1 to 1 range.
        signalChart.setAxisRange(1.1f, -1.1f, 1.1f, -1.1f);
        signalChart.addSeries("SNC1",AppConstants.colorDark,512,1.0f);
        signalChart.addSeries("SNC2",AppConstants.colorMedium,512,1.0f);
        signalChart.addSeries("SNC3",AppConstants.colorLight,512,1.0f);
    }

    public Galsafen.OnSncReady sncListener = new Galsafen.OnSncReady()
    {
        @Override
        public void run(long timestamp, float[] sncData)
        {
            // Copying the field into a local keeps the null check and the posted lambdas on the
            // same chart instance, even if signalChart is reassigned meanwhile.
            final ChartController chart = signalChart;
            if (chart != null)
            {
                // Each packet is split into three consecutive 18-value blocks, one per series:
                // 0-17, 18-35 and 36-53.
                final float[] snc1 = Arrays.copyOfRange(sncData, 0 , 18);
                final float[] snc2 = Arrays.copyOfRange(sncData, 18 , 36);
                final float[] snc3 = Arrays.copyOfRange(sncData, 36 , 54);
                // chart updates must run on the chart's UI thread
                ((Activity) chart.context).runOnUiThread(() -> chart.updateSeries("SNC1", snc1 ));
                ((Activity) chart.context).runOnUiThread(() -> chart.updateSeries("SNC2", snc2 ));
                ((Activity) chart.context).runOnUiThread(() -> chart.updateSeries("SNC3", snc3 ));
            }
        }
    };

    public Galsafen.OnFingertipPressureReady pressureListener = new Galsafen.OnFingertipPressureReady() {
        @Override
        public void run(float pressure) {
            ((ProgressBar) findViewById(R.id.pressureBar)).setProgress((int) (pressure * 1000));
            // A squeeze reaching 400 on the bar (a pressure of 0.4) starts the maximum phase
            // without a tap, because case 0 disables the Next button.
            if (calibrationStep == 0 && ((ProgressBar) findViewById(R.id.pressureBar)).getProgress() >= 400) {
                calibrationStep = 1;

                onCalibratePressureNextClicked(null);
            }

            if (calibrationStep == 3 && isMinPhase)
            {
                // A progress of 5 or less, meaning a pressure below 0.006, counts as a relaxed
                // hand and starts the minimum countdown.
                if (((ProgressBar) findViewById(R.id.pressureBar)).getProgress() <= 5)
                    onCalibratePressureNextClicked(null);
            }
        }
    };

    /**
     * Called with a null view from the pressure listener, so the body does not depend on the view
     * argument.
     */
    public void onCalibratePressureNextClicked(View view) {

        if (calibrationStep == -1)
        {
            calibrationStep = 0;
        }

        switch (calibrationStep) {
            case 0:
                guideText.setText("press your index against your thumb\nas strong as you can for 3 seconds");
                // Disabled here so the user cannot skip ahead; the next step comes only from the
                // pressure listener.
                findViewById(R.id.btn_next).setEnabled(false);
                findViewById(R.id.btn_next).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_disabled));

                break;
            case 1:
                // If there is no device, the step stays at 1 and the toast is shown again on each
                // later trigger.
                if (galsafen == null) {
                    Toast.makeText(this, "Please fill the fields.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The listener may call this off the UI thread, so view changes and timer creation
                // are wrapped in runOnUiThread, which runs at once when already on that thread.
                runOnUiThread(() -> {
                    countDownText.setVisibility(View.VISIBLE);
                    findViewById(R.id.imgCheckMark).setVisibility(View.INVISIBLE);
                    guideText.setText("press your index against your thumb\nas strong as you can for 3 seconds");
                    galsafen.getCalibration().setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.Max);

                    // A 3000 ms countdown with 1000 ms ticks, so the user holds the squeeze for
                    // about three ticks.
                    calibrationTimer = new PressureStartCountdown(this, 3000, 1000).start();
                });


                break;
            case 2:
                countDownText.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.count_down_background));
                countDownText.setVisibility(View.INVISIBLE);
                guideText.setText("Now relax your hand for 3 seconds\n" +
                        "try to keep your hand as relaxed as you can ");
                // The step is moved to 3 without starting anything; the minimum phase begins on
                // the next trigger.
                calibrationStep = 3;
                break;
            case 3:
                isMinPhase = false;
                runOnUiThread(() -> {
                    countDownText.setVisibility(View.VISIBLE);
                    findViewById(R.id.imgCheckMark).setVisibility(View.INVISIBLE);

                    // Unlike case 1, this step has no null check on galsafen before use.
                    galsafen.getCalibration().setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.Min);

                    calibrationTimer = new PressureFinishCountdown(this, 3000, 1000).start();
                });
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate_pressure);
        // Keeps the display awake so the countdowns and chart stay visible during calibration.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.btn_next).setEnabled(true);
        guideText = (TextView) findViewById(R.id.txtPressureGuide);
        countDownText = (TextView) findViewById(R.id.txtCountDown);
        countDownText.setVisibility(View.INVISIBLE);

        // Read before the listener is attached, because the pressure listener can call into steps
        // that use galsafen.
        galsafen = MainActivity.getGalsafen();
        if (isDeviceConnected())
        {
            Galsafen firstDevice = GalsafenInspire.instance.deviceManager.devices.get(0);
            Log.d("CalibratePressure","displayPressure: setOnFingertipPressureReady");
            firstDevice.setOnFingertipPressureReady(pressureListener);
        }

        displaySignals(findViewById(R.id.signalsChart));


    }

    public void onSkipClicked(View view)
    {
        Log.d("CalibratePressure", "onSkipClicked");
        Intent intent;
        Intent openMain;
        // getStringExtra returns null when the extra is absent, so each equals is guarded by a
        // null check first.
        if (getIntent().getStringExtra("FROM_ACTIVITY") != null && getIntent().getStringExtra("FROM_ACTIVITY").equals(RecordActivity.class.getName()))
        {
            if (galsafen != null)
            {
                galsafen.getCalibration().setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.None);
            }

            if (calibrationTimer != null)
            {
                calibrationTimer.cancel();
            }

            openMain = new Intent(getApplicationContext(), MainActivity.class);
            // Both direct-return branches tag the MainActivity launch as coming from onboarding,
            // not from this screen.
            openMain.putExtra("FROM_ACTIVITY", OnBoardingActivity.class.getName());
            startActivity(openMain);

            finish();

        } else if (getIntent().getStringExtra("FROM_ACTIVITY") != null && getIntent().getStringExtra("FROM_ACTIVITY").equals(MainActivity.class.getName()))
        {
            if (galsafen != null)
            {
                galsafen.getCalibration().setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.None);
            }

            if (calibrationTimer != null)
            {
                calibrationTimer.cancel();
            }
            openMain = new Intent(getApplicationContext(), MainActivity.class);
            openMain.putExtra("FROM_ACTIVITY", OnBoardingActivity.class.getName());
            startActivity(openMain);

            finish();

        } else
        {
            // With no recognised origin, the user is asked whether to skip onboarding this time
            // only or always.
            intent = new Intent(getApplicationContext(), MainActivity.class);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

            mBuilder.setMessage(R.string.skip_dialog_message).setTitle(R.string.skip_dialog_title);
            mBuilder.setNeutralButton(R.string.dialog_this_time_btn_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (galsafen != null)
                    {
                        galsafen.getCalibration().setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.None);
                    }
                    if (calibrationTimer != null)
                    {
                        calibrationTimer.cancel();
                    }

                    // A static flag skips onboarding only for the current process; the other
                    // button persists the choice instead.
                    OnBoardingActivity.skipOnBoarding = true;
                    startActivity(intent);

                    finish();
                }
            });
            mBuilder.setPositiveButton(R.string.dialog_always_btn_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The "always" choice is stored under SKIP_ONBOARDING_ALWAYS in the private
                    // GLOBAL_SP preferences, so it survives restarts.
                    SharedPreferences sp = getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("SKIP_ONBOARDING_ALWAYS", true);
                    editor.apply();

                    if (galsafen != null)
                    {
                        galsafen.getCalibration().setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.None);
                    }
                    if (calibrationTimer != null)
                    {
                        calibrationTimer.cancel();
                    }
                    startActivity(intent);

                    finish();
                }
            });


            Dialog dialog = mBuilder.create();
            dialog.show();
        }
    }

    public void openPlaceDevice(View view) {
        // Replaces the whole view hierarchy, so views looked up by id afterwards come from the
        // place-device layout.
        setContentView(OnBoardingActivity.Screen.PlaceDevice.layoutResId);
    }

    @Override
    public void onBackPressed() {
        // Swallows the back key without calling super, so the screen can only be left through
        // skip.
        return;
    }

    /**
     * The device outlives this screen, however it is left: its listeners go with the screen,
     * unless another screen's have replaced them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every known device is checked, not only index 0 where the listeners were attached.
        for (Galsafen knownDevice : GalsafenInspire.instance.deviceManager.devices) {
            // Reference equality means a listener installed later by another screen is left
            // untouched.
            if (knownDevice.getOnSncCallback() == sncListener) knownDevice.setOnSncReady(null);
            if (knownDevice.getOnfingertipPressureCallback() == pressureListener) knownDevice.setOnFingertipPressureReady(null);
        }
    }

}
