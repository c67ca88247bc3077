/*
 * Drives an on-screen calibration of hand gestures on the current Galsafen device. It calibrates
 * one gesture, or runs a Tap, Index, Thumb sequence when started with the gesture extra None.
 * sncListener streams live signal frames into a three-series chart. calibrationListener receives
 * each captured sample, plots it, beeps and updates progress; when the count reaches the
 * calibration's maximum, it applies and saves the calibration and shows a badge screen. Between
 * samples the live stream is detached, and armCalibration reattaches both listeners 1.5 seconds
 * later; after a finished gesture, advanceGesture runs 3 seconds later or on a badge tap, all
 * through one shared Handler.
 */
package activity;

import RenvoRia.Calibration;
import RenvoRia.GestureType;
import RenvoRia.Galsafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;

import app.core.CalibrationEntity;
import app.core.ChartController;
import app.core.InputDialog;
import app.core.UserEntity;
import app.galsafen.AppConstants;
import app.ui.handlers.SubActivity;
import app.user.CalibrationStore;
import app.user.UserManager;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import java.util.ArrayList;
import java.util.Arrays;

import localDatabase.AppDatabase;

import pl.droidsonroids.gif.GifImageView;

public class CalibrateGesturesActivity extends SubActivity {

    /**
     * Gesture being calibrated. onCreate replaces this default from the intent, and in sequence
     * mode it steps from Tap to Index to Thumb.
     */
    public GestureType currentGesture = GestureType.Tap  ;
    public Handler handler;
    public Galsafen galsafen;
    public TextView instructionsText, gestureNameText;
    /**
     * True when the activity was started with gesture None; the run then walks through Tap, Index
     * and Thumb, and the combined badge and star rating appear after Thumb.
     */
    public boolean sequenceMode = false;
    public Button deleteButton;
    public ProgressBar calibrationProgress;
    public ChartController signalChart;
    public ImageView breadcrumbsView,signalsMaskView;
    public ToneGenerator toneGenerator;
    public String logText = System.lineSeparator();
    /**
     * Holds 306 floats, the per-channel length of a captured sample; each gesture setup zeroes it.
     */
    public float[] signalBuffer = new float[306];
    /**
     * Holds the advanceGesture step posted 3 seconds after a gesture completes.
     */
    public Runnable restartRunnable;
    /**
     * Guards onBadgeClicked against repeated taps; it is set there and cleared when the next
     * gesture layout is built or the screen resumes.
     */
    public boolean busy = false;
    public Switch discardSwitch;
    /**
     * Copy of the discard switch state, needed because every setContentView rebuild creates a new
     * switch that is set from this value.
     */
    public boolean discardEnabled = false;
    public GifImageView imageView;
    /**
     * elapsedRealtime of the last accepted skip click, used for the one-second debounce in
     * onSkipClicked.
     */
    public long lastSkipClickTime;
    /** Whether a sample was being listened for when the screen was last paused. */
    public boolean listeningWhenPaused;

    /**
     * Builds calibrationListener here because the lambda uses instance fields and methods; nothing
     * in it runs until the listener is attached to the device calibration.
     */
    public CalibrateGesturesActivity() {

        calibrationListener = (gesture, signals, quality, width, doubleShape, normForce) -> {
            Log.d("gesture width", String.valueOf(width));
            Log.d("gesture energy", String.valueOf(normForce));
            // Also drops any pending armCalibration or advanceGesture post, so only the rearm
            // queued below survives.
            handler.removeCallbacksAndMessages(null); // Stop timeout
            // The live stream stays off while the captured sample is shown, so live frames don't
            // overwrite the plotted sample.
            galsafen.setOnSncReady(null); // Stop Energy update
            // If this sample completes the set, the queue clear in the completion branch cancels
            // this rearm before it fires.
            handler.postDelayed(this::armCalibration, 1500); // Restart calibration after "non-gesture" time

            // Progress 1 means the first accepted sample, so the progress bar and delete button
            // that completion hides are shown again.
            if(galsafen.getCalibration().getProgress() == 1)
                runOnUiThread(() -> {
                    calibrationProgress.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                });

            // View work is posted with runOnUiThread so it runs on the UI thread whatever thread
            // delivers the callback.
            runOnUiThread(() -> {
                signalsMaskView.setImageAlpha(255); // set mask to opaque to show states
                ChartController chart1 = signalChart;
                // signals holds three channels of 306 values back to back: indices 0-305, 306-611
                // and 612-917 feed SNC1, SNC2 and SNC3.
                float[] snc1 = Arrays.copyOfRange(signals, 0, 306);
                ((Activity) chart1.context).runOnUiThread(() -> chart1.updateSeries("SNC1", snc1));
                ChartController chart2 = signalChart;
                float[] snc2 = Arrays.copyOfRange(signals, 306, 612);
                ((Activity) chart2.context).runOnUiThread(() -> chart2.updateSeries("SNC2", snc2));
                ChartController chart3 = signalChart;
                float[] snc3 = Arrays.copyOfRange(signals, 612, 918);
                ((Activity) chart3.context).runOnUiThread(() -> chart3.updateSeries("SNC3", snc3));
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
                calibrationProgress.setProgress(galsafen.getCalibration().getProgress());
                signalsMaskView.setImageDrawable(getDrawable(R.drawable.ic_bio_green));
                // Mask opacity follows normForce scaled to 0-255 and truncated; for example, 0.4
                // gives alpha 102.
                signalsMaskView.setImageAlpha((int) (normForce * 255));

                Log.d("calibration progress", String.valueOf(galsafen.getCalibration().getProgress()));
            });

            // Only ordinals 0 and 1 change the mask; any other quality keeps the green mask set
            // above.
            switch (quality.ordinal()) {
                case 1:
                    runOnUiThread(() -> signalsMaskView.setImageDrawable(getDrawable(R.drawable.ic_bio_transparent)));
                    // With the discard switch on, a sample of ordinal 1 is removed at once;
                    // passing null skips the rearm inside deleteGesture, because a rearm is
                    // already queued above.
                    if (discardSwitch.isChecked())
                        deleteGesture(null);

                    break;

                case 0:
                    runOnUiThread(() -> {
                        signalsMaskView.setImageDrawable(getDrawable(R.drawable.ic_bio_green));
                        signalsMaskView.setImageAlpha((int) (normForce * 255));
                    });

                    break;
            }

            // Calibration Is Done
            if (galsafen.getCalibration().getProgress() == galsafen.getCalibration().getMaxProgress()) {

                // The completion check follows the discard step, so it sees the progress left
                // after any deletion. Both listeners are detached so no further sample arrives
                // while the result is shown.
                galsafen.setOnSncReady(null); // Stop SNC update
                galsafen.getCalibration().setOnCalibrationReady(null); // Stop calibration state checks

                runOnUiThread(() -> { // Wait for result screen
                    calibrationProgress.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                });

                // updateCalibration returns a score for the gesture, which sets the star rating
                // below.
                float gestureScore = galsafen.getCalibration().updateCalibration(gesture); // Apply calibration

                CalibrationStore.getInstance(getApplicationContext()).saveCalibrationLocally(galsafen); // Save to DB

                runOnUiThread(() -> {
                    // A non-negative score is scaled by 7 for the rating bar, so 0.5 gives 3.5
                    // stars; a negative score gives 0.
                    float rating = !(gestureScore < 0) ? 7 * gestureScore : 0f;
                    GestureType lastGesture = currentGesture;
                    String label = null;
                    int badgeImageId = 0;
                    int stageImageId = 0;
                    // Replaces the whole layout, so the calibration views bound earlier are gone
                    // until a gesture setup calls setContentView and bindViews again.
                    setContentView(R.layout.badge_screen);

                    View rate = findViewById(R.id.txtRate);
                    View starBar = findViewById(R.id.ratingBar);
                    // The rating row starts hidden and is shown only at the end of a sequence.
                    rate.setVisibility(View.GONE);
                    starBar.setVisibility(View.GONE);
                    // Picks label, badge and breadcrumb image by the gesture's ordinal; an
                    // unlisted ordinal leaves the label null and both image ids 0.
                    switch (lastGesture.ordinal()) {
                        case 2:
                            label = getString(R.string.INDEX_TEXT);
                            badgeImageId = R.drawable.ic_index_badge_v1;
                            stageImageId = R.drawable.breadcrumbs_index;
                            break;
                        case 1:
                            label = getString(R.string.THUMB_TEXT);
                            // In sequence mode Thumb is the last step, so its badge is the
                            // three-gesture one.
                            badgeImageId = sequenceMode ? R.drawable.ic_3gestures_badge_v1 : R.drawable.ic_thumb_badge_v1;
                            stageImageId = R.drawable.breadcrumbs_thumb;
                            break;
                        case 3:
                            label = getString(R.string.MID_TAP_TEXT);
                            badgeImageId = R.drawable.ic_mid_tap_badge_v1;
                            stageImageId = R.drawable.breadcrumbs_midtap;

                            break;
                    }

                    ImageView imgBadge = ((ImageView) findViewById(R.id.imgBadge));
                    ImageView imgStage = ((ImageView) findViewById(R.id.imgStage));

                    imgBadge.setImageResource(badgeImageId);
                    imgStage.setImageResource(stageImageId);


                    ((TextView) findViewById(R.id.txtBadge)).setText(label);
                    // The star rating appears only when the Thumb step of a sequence completes.
                    if (sequenceMode && lastGesture == GestureType.Thumb) {
                        rate.setVisibility(View.VISIBLE);
                        starBar.setVisibility(View.VISIBLE);
                        ((RatingBar) findViewById(R.id.ratingBar)).setRating(rating);
                    }
                });

                // onCreate creates the handler; this guard builds one if it is still null.
                if (handler == null)
                    handler = new Handler();
                handler.removeCallbacksAndMessages(null);
                // advanceGesture runs 3 seconds after the badge appears, unless onBadgeClicked
                // clears the queue first and advances at once.
                restartRunnable = this::advanceGesture;
                handler.postDelayed(restartRunnable, 3000);
            }

            logText += System.lineSeparator();
        };
    }

    /**
     * Removes the last captured sample and steps the progress bar back. With a View it also
     * cancels pending posts, such as the queued rearm, and reattaches both listeners at once. With
     * null, as from the discard path in calibrationListener, listener state is left to the caller.
     */
    public void deleteGesture(View v) {

        if(v != null) {
            handler.removeCallbacksAndMessages(null);
            runOnUiThread(() -> signalsMaskView.setImageDrawable(getDrawable(R.drawable.ic_bio_energy)));

            galsafen.setOnSncReady(sncListener);
            galsafen.getCalibration().setOnCalibrationReady(calibrationListener);
        }

        // Progress is read again after the delete, so the bar matches the calibration's own count.
        galsafen.getCalibration().deleteLastGesture();
        calibrationProgress.setProgress(galsafen.getCalibration().getProgress());
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150);
        Log.d("deleteGesture", "deleteGesture");
    }

    /**
     * Looks up views in whatever layout is current, so it must follow every setContentView of the
     * calibration layout; it also sets the bar maximum from the calibration.
     */
    public final void bindViews() {
        gestureNameText = findViewById(R.id.txtGesture);
        signalsMaskView = findViewById(R.id.imgSignalsMask);
        instructionsText = findViewById(R.id.txtInstructions);
        calibrationProgress = findViewById(R.id.calibrateProgressBar);
        calibrationProgress.setMax(galsafen.getCalibration().getMaxProgress());
        imageView = findViewById(R.id.imgGesture);
        GifImageView gestureView = findViewById(R.id.gestureGif);
        deleteButton = findViewById(R.id.deleteCalibrationGestureButton);
        LineChart signalChart = findViewById(R.id.calibrate_signalsChart);
        breadcrumbsView = findViewById(R.id.imgBreadcrumbs);
        discardSwitch = findViewById(R.id.discardSwitch);
    }

    @SuppressLint("SetTextI18n")
    public final void advanceGesture() {
        if(sequenceMode && currentGesture != GestureType.Thumb) {
            switch (currentGesture) {
                case None: break;
                case Thumb:
                    break;
                case Index:
                    currentGesture = GestureType.Thumb;
                    break;
                case Tap:
                    currentGesture = GestureType.Index;
                    break;
            }

            runOnUiThread(() -> {
                busy = false;
                // The badge screen replaced the layout, so it is inflated and bound again, and the
                // discard switch gets its stored state.
                setContentView(R.layout.activity_calibrate_gestures);
                bindViews();
                discardSwitch.setChecked(discardEnabled);
                    if (currentGesture == GestureType.Tap) {
                        gestureNameText.setText("middle tap");
                        instructionsText.setText(R.string.MID_TAP_INSTRUCTION);
                        imageView.setImageResource(R.drawable.mid_tap_gif);
                        breadcrumbsView.setImageResource(R.drawable.breadcrumbs_midtap);

                    }else if (currentGesture == GestureType.Index) {
                        gestureNameText.setText("index");
                        instructionsText.setText(R.string.INDEX_INSTRUCTION);
                        imageView.setImageResource(R.drawable.index_gif);
                        breadcrumbsView.setImageResource(R.drawable.breadcrumbs_index);
                    } else if (currentGesture == GestureType.Thumb) {
                        gestureNameText.setText("thumb");
                        instructionsText.setText(R.string.THUMB_INSTRUCTION);
                        imageView.setImageResource(R.drawable.thumb_gif);
                        breadcrumbsView.setImageResource(R.drawable.breadcrumbs_thumb);
                    }

                // Each setup starts a fresh chart with three 306-point series on a ±1.2 axis
                // range, matching the captured sample length.
                calibrationProgress.setProgress(0);
                signalChart = new ChartController(findViewById(R.id.calibrate_signalsChart));
                signalChart.setAxisRange(1.2f, -1.2f, 1.2f, -1.2f);
                signalChart.addSeries("SNC1", AppConstants.colorDark, 306, 1.2f);
                signalChart.addSeries("SNC2", AppConstants.colorMedium, 306, 1.2f);
                signalChart.addSeries("SNC3", AppConstants.colorLight, 306, 1.2f);
                // The live stream is turned on and pending posts are cleared; the listener is
                // attached before calibration starts for the new gesture.
                galsafen.setOnSncReady(sncListener);

                handler.removeCallbacksAndMessages(null);
                galsafen.getCalibration().setOnCalibrationReady(calibrationListener);
                galsafen.getCalibration().calibrateGesture(currentGesture);
                Arrays.fill(signalBuffer, 0);

            });
        } else if(sequenceMode && UserManager.getInstance(this).currentUser.userName.toLowerCase().equals("default")) {
            // Reached after Thumb in a sequence: a user named default, in any letter case, is
            // asked for a name before leaving.
            handler.removeCallbacksAndMessages(null);
            showNameDialog();
        }else {
            // A single-gesture run, or a sequence with a named user, ends here and returns to
            // MainActivity.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * The empty body ignores the back button, so the screen is left only through skip, the name
     * dialog or the end of calibration.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Called 1.5 seconds after each sample and from onResume when a sample was being listened for.
     */
    public final void armCalibration() {
        // Restart energy update and calibration state notification
        runOnUiThread(() -> signalsMaskView.setImageDrawable(getDrawable(R.drawable.ic_bio_energy))); // Signals are now opaque to show current state
        galsafen.setOnSncReady(sncListener);
        galsafen.getCalibration().setOnCalibrationReady(calibrationListener);
    }

    /**
     * Asks for a user name in a dialog that back and outside taps can't dismiss. Save with a
     * non-empty name renames the current user, stores it through addUser, saves the calibration
     * again and returns to MainActivity. An empty name does nothing, and the Cancel button has an
     * empty handler.
     */
    public final void showNameDialog() {
        InputDialog dialog = new InputDialog(CalibrateGesturesActivity.this, 0,
                "Enter Username", "Cancel", "Save Name");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.rightButton.setOnClickListener(view -> {
            String enteredName = dialog.inputField.getText().toString();
            if (!enteredName.equals("")) {
                UserEntity userEntity = UserManager.getInstance(getApplicationContext()).currentUser;
                userEntity.userName = dialog.inputField.getText().toString();
                UserManager.getInstance(getApplicationContext()).addUser(userEntity);
                CalibrationStore.getInstance(getApplicationContext()).saveCalibrationLocally(galsafen);
                dialog.dismiss();
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });

        dialog.leftButton.setOnClickListener(view -> {
        });

        // Gives the dialog a transparent background and a 75% dim behind it, at full screen width
        // with height fitting the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.dimAmount = 0.75f;
        dialog.getWindow().setAttributes(windowParams);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Handles a tap on the badge screen, advancing at once instead of waiting for the 3-second
     * post. busy blocks repeat taps until the next gesture layout is built or onResume clears it.
     */
    public void onBadgeClicked(View view) {
        if(!busy) {
            busy = true;
            handler.removeCallbacksAndMessages(null);
            if (currentGesture == GestureType.Thumb) {
                // Reads all stored calibrations on the calling thread. If the table is empty at
                // the Thumb step, the user is sent to the name dialog and the method returns with
                // busy still set.
                ArrayList<CalibrationEntity> calibrations = (ArrayList<CalibrationEntity>) AppDatabase.getInstance(CalibrationStore.getInstance(getApplicationContext()).context).getCalibrationDao().loadAllCalibrationsDAO();
                if (calibrations.size() == 0) {
                    showNameDialog();
                    return;
                }
            }

            // From here the steps match advanceGesture.
            if (sequenceMode && currentGesture != GestureType.Thumb) {
                switch (currentGesture) {
                    case None:
                        break;
                    case Thumb:
                        break;
                    case Index:
                        currentGesture = GestureType.Thumb;
                        break;
                    case Tap:
                        currentGesture = GestureType.Index;
                        break;
                }

                runOnUiThread(() -> {
                    busy = false;
                    setContentView(R.layout.activity_calibrate_gestures);
                    bindViews();
                    discardSwitch.setChecked(discardEnabled);
                    if (currentGesture == GestureType.Tap) {
                        gestureNameText.setText("middle tap");
                        instructionsText.setText(R.string.MID_TAP_INSTRUCTION);
                        imageView.setImageResource(R.drawable.mid_tap_gif);
                        breadcrumbsView.setImageResource(R.drawable.breadcrumbs_midtap);

                    } else if (currentGesture == GestureType.Index) {
                        gestureNameText.setText("index");
                        instructionsText.setText(R.string.INDEX_INSTRUCTION);
                        imageView.setImageResource(R.drawable.index_gif);
                        breadcrumbsView.setImageResource(R.drawable.breadcrumbs_index);
                    } else if (currentGesture == GestureType.Thumb) {
                        gestureNameText.setText("thumb");
                        instructionsText.setText(R.string.THUMB_INSTRUCTION);
                        imageView.setImageResource(R.drawable.thumb_gif);
                        breadcrumbsView.setImageResource(R.drawable.breadcrumbs_thumb);
                    }

                    calibrationProgress.setProgress(0);
                    signalChart = new ChartController(findViewById(R.id.calibrate_signalsChart));
                    signalChart.setAxisRange(1.2f, -1.2f, 1.2f, -1.2f);
                    signalChart.addSeries("SNC1", AppConstants.colorDark, 306, 1.2f);
                    signalChart.addSeries("SNC2", AppConstants.colorMedium, 306, 1.2f);
                    signalChart.addSeries("SNC3", AppConstants.colorLight, 306, 1.2f);
                    galsafen.setOnSncReady(sncListener);

                    handler.removeCallbacksAndMessages(null);
                    galsafen.getCalibration().setOnCalibrationReady(calibrationListener);
                    galsafen.getCalibration().calibrateGesture(currentGesture);
                    Arrays.fill(signalBuffer, 0);

                });
            } else if (sequenceMode && UserManager.getInstance(this).currentUser.userName.toLowerCase().equals("default")) {
                handler.removeCallbacksAndMessages(null);
                showNameDialog();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_calibrate_gestures);

        // Keeps the screen on during calibration.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If no current device is set, the first device in the list is used.
        galsafen = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
        if (galsafen == null) // should never happen
            galsafen = GalsafenInspire.instance.deviceManager.devices.get(0);

        handler = new Handler();

        String gestureStr = getIntent().getStringExtra("gesture");
        // The gesture extra must be a GestureType name; Enum.valueOf throws for null or an unknown
        // name.
        currentGesture = GestureType.valueOf(gestureStr);
        // None selects sequence mode, which starts at Tap.
        if(currentGesture == GestureType.None) {
            sequenceMode = true;
            currentGesture = GestureType.Tap;
        }

        // Binds early so the progress bar exists for setMax below.
        bindViews();

        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        calibrationProgress.setMax(galsafen.getCalibration().getMaxProgress());

        // On the UI thread runOnUiThread runs the block at once, so the gesture screen is built
        // before onCreate returns; it is the same setup advanceGesture uses.
        runOnUiThread(() -> {
            busy = false;
            setContentView(R.layout.activity_calibrate_gestures);
            bindViews();
            discardSwitch.setChecked(discardEnabled);
            if (currentGesture == GestureType.Tap) {
                gestureNameText.setText("middle tap");
                instructionsText.setText(R.string.MID_TAP_INSTRUCTION);
                imageView.setImageResource(R.drawable.mid_tap_gif);
                breadcrumbsView.setImageResource(R.drawable.breadcrumbs_midtap);
            } else if (currentGesture == GestureType.Index) {
                gestureNameText.setText("index");
                instructionsText.setText(R.string.INDEX_INSTRUCTION);
                imageView.setImageResource(R.drawable.index_gif);
                breadcrumbsView.setImageResource(R.drawable.breadcrumbs_index);
            } else if (currentGesture == GestureType.Thumb) {
                gestureNameText.setText("thumb");
                instructionsText.setText(R.string.THUMB_INSTRUCTION);
                imageView.setImageResource(R.drawable.thumb_gif);
                breadcrumbsView.setImageResource(R.drawable.breadcrumbs_thumb);
            }

            calibrationProgress.setProgress(0);
            signalChart = new ChartController(findViewById(R.id.calibrate_signalsChart));
            signalChart.setAxisRange(1.2f, -1.2f, 1.2f, -1.2f);
            signalChart.addSeries("SNC1", AppConstants.colorDark, 306, 1.2f);
            signalChart.addSeries("SNC2", AppConstants.colorMedium, 306, 1.2f);
            signalChart.addSeries("SNC3", AppConstants.colorLight, 306, 1.2f);
            galsafen.setOnSncReady(sncListener);

            handler.removeCallbacksAndMessages(null);
            galsafen.getCalibration().setOnCalibrationReady(calibrationListener);
            galsafen.getCalibration().calibrateGesture(currentGesture);
            Arrays.fill(signalBuffer, 0);

        });

        galsafen.setOnSncReady(sncListener);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resets the shared device: no calibration listener, gesture None, calibration marked
        // ready, and no live stream.
        galsafen.getCalibration().setOnCalibrationReady(null);
        galsafen.getCalibration().calibrateGesture(GestureType.None);
        galsafen.getCalibration().setIsCalibrationReady(true);
        galsafen.setOnSncReady(null);
        // Steps still pending would set this screen up again on the shared device.
        handler.removeCallbacksAndMessages(null);
        // Frees the tone generator created in onCreate.
        toneGenerator.release();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Listeners are detached while hidden; onResume attaches them again if they were on.
        listeningWhenPaused = galsafen.getOnSncCallback() == sncListener;
        galsafen.getCalibration().setOnCalibrationReady(null);
        galsafen.setOnSncReady(null);
    }

    @Override
    public void onResume(){
        super.onResume();
        // busy is cleared so a badge tap works again after returning.
        busy = false;
        if (listeningWhenPaused) armCalibration();
    }

    /**
     * Ignores clicks within 1000 ms of the last accepted one: after an accepted click at 5000 ms,
     * a click at 5600 ms returns early and one at 6100 ms is handled.
     */
    public void onSkipClicked(View v) {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - lastSkipClickTime < 1000){
                return;
            }
            lastSkipClickTime = SystemClock.elapsedRealtime();

            Log.d("CalibrateActivity", "onSkipClicked");

            // Skip button from Onboarding
            if (getIntent().getStringExtra("FROM_ACTIVITY") != null &&
                    getIntent().getStringExtra("FROM_ACTIVITY").equals(OnBoardingActivity.class.getName())) {

                // Started from onboarding, the user chooses to skip this time or always; the
                // MainActivity intent carries RecordActivity as its FROM_ACTIVITY extra.
                Intent intentToMain = new Intent(getApplicationContext(), MainActivity.class);

                intentToMain.putExtra("FROM_ACTIVITY", RecordActivity.class.getName());

                // Display Skip Onboarding Dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(R.string.skip_dialog_message)
                        .setTitle(R.string.skip_dialog_title);

                alertDialogBuilder.setNeutralButton(R.string.dialog_this_time_btn_text,
                        (dialog, id) -> {
                            // Detaches the calibration listener and clears posts before leaving,
                            // so no queued step runs after the choice.
                            galsafen.getCalibration().setOnCalibrationReady(null);
                            handler.removeCallbacksAndMessages(null);

                            // Skip Onboarding and go to Main Activity
                            OnBoardingActivity.skipOnBoarding = true;
                            startActivity(intentToMain);
                            finish();
                        });

                alertDialogBuilder.setPositiveButton(R.string.dialog_always_btn_text,
                        (dialog, id) -> {

                            SharedPreferences globalPref =
                                    getSharedPreferences("GLOBAL_SP", MODE_PRIVATE);
                            SharedPreferences.Editor globalPrefEdit = globalPref.edit();
                            // The flag goes into GLOBAL_SP so the choice outlasts this process;
                            // apply writes it asynchronously.
                            globalPrefEdit.putBoolean("SKIP_ONBOARDING_ALWAYS", true);
                            globalPrefEdit.apply();

                            galsafen.getCalibration().setOnCalibrationReady(null);
                            handler.removeCallbacksAndMessages(null);

                            startActivity(intentToMain);
                            finish();
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
            // Skip button from any other screen
            else {

                // Any other caller goes straight to MainActivity without a dialog.
                galsafen.getCalibration().setOnCalibrationReady(null);
                handler.removeCallbacksAndMessages(null);

                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }

    }

    /**
     * Stores the switch state so it survives the layout rebuild before each gesture.
     */
    public void onToggled(View v){
        if(discardSwitch.isChecked()){
            discardEnabled = true;
        }else {
            discardEnabled = false;
        }
    }


    /**
     * Assigned in the constructor; it is attached to the device calibration during setup, by
     * armCalibration and by deleteGesture with a View.
     */
    public Calibration.OnCalibrationReady calibrationListener;

    /**
     * Live frames hold 54 values, three channels of 18: indices 0-17, 18-35 and 36-53 go to SNC1,
     * SNC2 and SNC3. signalChart is read on each frame, so a chart replaced during setup receives
     * frames from then on.
     */
    public Galsafen.OnSncReady sncListener = (id, signals) -> {
        ChartController chart1 = signalChart;
        float[] snc1 = Arrays.copyOfRange(signals, 0, 18);
        ((Activity) chart1.context).runOnUiThread(() -> chart1.updateSeries("SNC1", snc1));
        ChartController chart2 = signalChart;
        float[] snc2 = Arrays.copyOfRange(signals, 18, 36);
        ((Activity) chart2.context).runOnUiThread(() -> chart2.updateSeries("SNC2", snc2));
        ChartController chart3 = signalChart;
        float[] snc3 = Arrays.copyOfRange(signals, 36, 54);
        ((Activity) chart3.context).runOnUiThread(() -> chart3.updateSeries("SNC3", snc3));
    };
}
