/*
 * Walks a new user through layouts that are swapped on one activity with setContentView: welcome,
 * device placement, live signals and hand selection. Buttons lead out to ConnectActivity,
 * LoginActivity or CalibrateGesturesActivity, and each of these exits finishes this activity. A
 * start with any FROM_ACTIVITY extra goes straight to the signals screen. There, the last device
 * in the manager's list streams frames into a chart with three series until Next detaches the
 * listeners. Skip returns to the activity named in FROM_ACTIVITY, or otherwise asks whether to
 * skip only this time or always.
 */
package activity;

import RenvoRia.GestureType;
import RenvoRia.HandType;
import RenvoRia.Galsafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.core.ChartController;
import app.galsafen.AppConstants;
import app.ui.handlers.SubActivity;
import app.user.CalibrationStore;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import java.util.Arrays;

public class OnBoardingActivity extends SubActivity {

    /**
     * Ties each onboarding step to the layout that setContentView loads for it.
     */
    public enum Screen {
        Welcome(R.layout.welcome_screen),
        PlaceDevice(R.layout.place_device_screen),
        Signals(R.layout.signals_screen),
        Pressure(R.layout.pressure_screen),
        SelectHand(R.layout.select_hand_screen);

        public int layoutResId;

        Screen(int layoutResId) {
            this.layoutResId = layoutResId;
        }
    }

    public Galsafen galsafen;
    public ChartController signalsChart;

    /**
     * Splits each frame into three slices of 18 values: indices 0 to 17 go to SNC1, 18 to 35 to
     * SNC2 and 36 to 53 to SNC3. The frame must therefore hold at least 54 floats. Each update is
     * posted with runOnUiThread on the chart's context, which has to be an Activity.
     */
    public Galsafen.OnSncReady sncListener = new Galsafen.OnSncReady() {
        @Override
        public void run(long time, float[] snc) {
            ChartController chart1 = signalsChart;
            float[] snc1 = Arrays.copyOfRange(snc, 0, 18);
            ((Activity) chart1.context).runOnUiThread(() -> chart1.updateSeries("SNC1", snc1));

            ChartController chart2 = signalsChart;
            float[] snc2 = Arrays.copyOfRange(snc, 18, 36);
            ((Activity) chart2.context).runOnUiThread(() -> chart2.updateSeries("SNC2", snc2));

            ChartController chart3 = signalsChart;
            float[] snc3 = Arrays.copyOfRange(snc, 36, 54);
            ((Activity) chart3.context).runOnUiThread(() -> chart3.updateSeries("SNC3", snc3));
        }
    };

    /**
     * Left empty so that back does nothing on any onboarding screen.
     */
    @Override
    public void onBackPressed() {
    }

    public void openPlaceDevice(View view) {
        setContentView(Screen.PlaceDevice.layoutResId);
    }

    public void displaySignals(View view) {
        // The chart is made before the listener is set, as the device's frames can come at once.
        signalsChart = new ChartController(view);
        signalsChart.setAxisRange(1.1f, -1.1f, 1.1f, -1.1f);
        signalsChart.addSeries("SNC1", AppConstants.colorDark, 512, 1f);
        signalsChart.addSeries("SNC2", AppConstants.colorMedium, 512, 1f);
        signalsChart.addSeries("SNC3", AppConstants.colorLight, 512, 1f);

        if (isDeviceConnected()) {
            // Only when isDeviceConnected() is true, this takes the device at index
            // getDeviceCount() - 1; with two devices listed, that is index 1.
            galsafen = GalsafenInspire.instance.deviceManager.devices.get(GalsafenInspire.instance.deviceManager.getDeviceCount() - 1);
            galsafen.setOnSncReady(sncListener);
            Log.d("getFirmwareVersion", galsafen.getFirmwareVersion());
            Log.e("getFirmwareVersion", galsafen.getFirmwareVersion());
        }
    }

    /**
     * Detaches listeners from the most recently added device, the one displaySignals listens to.
     */
    public void onSiganlsNextClicked(View view) {
        if (isDeviceConnected()) {
            GalsafenInspire.instance.deviceManager.devices.get(GalsafenInspire.instance.deviceManager.getDeviceCount() - 1).setOnSncReady(null);
        }
        if (isDeviceConnected()) {
            GalsafenInspire.instance.deviceManager.devices.get(GalsafenInspire.instance.deviceManager.getDeviceCount() - 1).setOnFingertipPressureReady(null);
        }

        // Calibration starts with gesture None and FROM_ACTIVITY set to this class.
        Intent intent = new Intent(this, CalibrateGesturesActivity.class);
        intent.putExtra("FROM_ACTIVITY", OnBoardingActivity.class.getName());
        intent.putExtra("gesture", GestureType.None.name());
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");
        // Without FROM_ACTIVITY the flow starts at the welcome screen. Any non-null value,
        // whatever it is, opens the signals screen and starts charting.
        if (fromActivity == null) {
            setContentView(Screen.Welcome.layoutResId);
        } else {
            setContentView(Screen.Signals.layoutResId);
            displaySignals(findViewById(R.id.signalsChart));
        }
    }

    public void openSelectHand(View view) {
        setContentView(Screen.SelectHand.layoutResId);
    }

    public void onNextClicked(View view) {
        Intent intent = new Intent(this, ConnectActivity.class);
        intent.putExtra("FROM_ACTIVITY", OnBoardingActivity.class.getName());
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        ConstraintLayout bottomLayout = findViewById(R.id.bottomLayout);
        // The lookup returns null on layouts that have no bottomLayout, and then no animation is
        // started.
        if (bottomLayout != null) {
            Animation iconsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_500);
            bottomLayout.startAnimation(iconsAnimation);
        }
    }

    public void onSigninClicked(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("callingClass", OnBoardingActivity.class.getSimpleName());
        startActivity(intent);
        finish();
    }

    public void onHandClicked(View view) {
        ((ImageView) findViewById(R.id.imgLeftHand)).setImageResource(R.drawable.left_hand_grey_1);
        ((ImageView) findViewById(R.id.imgRightHand)).setImageResource(R.drawable.right_hand_grey_1);
        // Any view other than the left-hand image is treated as the right hand.
        if (view.getId() == R.id.imgLeftHand) {
            ((ImageView) view).setImageResource(R.drawable.left_hand_blue_1);
            CalibrationStore.getInstance(getApplicationContext()).setCurrentHand(HandType.Left);
        } else {
            ((ImageView) view).setImageResource(R.drawable.right_hand_blue_1);
            CalibrationStore.getInstance(getApplicationContext()).setCurrentHand(HandType.Right);
        }
        // Next is usable only after a hand has been picked and stored in CalibrationStore.
        findViewById(R.id.btnNext).setEnabled(true);
        findViewById(R.id.btnNext).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.button_no_border));
    }

    /**
     * A static flag set by the "this time" choice. It is not saved, unlike the
     * SKIP_ONBOARDING_ALWAYS preference.
     */
    public static boolean skipOnBoarding = false;

    public void onSkipClicked(View view) {
        Log.d("OnBoardingActivity", "onSkipClicked");

        if (getIntent() == null) {
            return;
        }
        String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");
        // AddActivity and RecordActivity get their own screen back with no dialog; every other
        // caller, including none, gets the skip dialog.
        if (fromActivity != null && fromActivity.equals(AddActivity.class.getName())) {
            Intent intent = new Intent(getApplicationContext(), AddActivity.class);
            startActivity(intent);
            finish();
        } else if (fromActivity != null && fromActivity.equals(RecordActivity.class.getName())) {
            Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("FROM_ACTIVITY", OnBoardingActivity.class.getName());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.skip_dialog_message)
                    .setTitle(R.string.skip_dialog_title);
            builder.setNeutralButton(R.string.dialog_this_time_btn_text, (dialog, id) -> {
                skipOnBoarding = true;
                startActivity(intent);
                finish();
            });
            builder.setPositiveButton(R.string.dialog_always_btn_text, (dialog, id) -> {
                SharedPreferences sp = getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The "always" choice is saved under GLOBAL_SP, the same preferences file that
                // GalsafenFragment opens.
                editor.putBoolean("SKIP_ONBOARDING_ALWAYS", true);
                editor.apply();
                startActivity(intent);
                finish();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
