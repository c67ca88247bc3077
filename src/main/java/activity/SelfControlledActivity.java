/*
 * Turns gesture, air-mouse and fingertip-pressure callbacks from the wearable into media, volume
 * and call control on this phone. onCreate sets up views, sounds and system services, restores
 * each gesture's chosen action from the GLOBAL_SP preferences, and registers the three listeners.
 * onDestroy clears those listeners and hands callbacks back to MainActivity. The listeners share
 * state that decides whether a tap counts: pressure and pressed come from the pressure callback,
 * slide and movement tracking from the air-mouse callback, and volumeChanging from adjustVolume.
 * Actions run only while controlSwitch is on, and a long horizontal slide under pressure toggles
 * it through setControlEnabled.
 */
package activity;

import HID.HidService;

import RenvoRia.GestureType;
import RenvoRia.Galsafen;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.ui.handlers.SelfControlSpinnerListener;
import app.ui.handlers.SubActivity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.P)
public class SelfControlledActivity extends SubActivity {

    /**
     * lockSoundPool plays the lock sound and a fixed-volume tick. tickSoundPool plays a second
     * tick whose loudness follows the volume bar.
     */
    public SoundPool tickSoundPool;
    public SoundPool lockSoundPool;
    public int lockSoundId;
    public int tickSoundId, volumeTickSoundId;
    public ImageView statusImage;
    public TextView deviceNameText;
    public ProgressBar batteryBar;
    public Toast toast;
    public ImageView mediaIcon;
    public Handler toastHandler = new Handler();
    public Handler delayHandler, gestureHandler, mouseHandler;

    /**
     * True for 500 ms after a volume step that actually changed the level. While it is set, slides
     * don't toggle control and gestures are rejected.
     */
    public boolean volumeChanging = false;
    /**
     * Stays true until 200 ms after the last air-mouse sample with a delta above 0.02 on either
     * axis. Gestures arriving meanwhile are rejected.
     */
    public boolean mouseMoving = false;

    public ProgressBar pressureBar;
    /**
     * pressed latches at pressure 0.99 and clears only below 0.85. The gap keeps a press held near
     * full force from flickering on and off.
     */
    public boolean pressed = false;
    public float pressure = 0;
    public double pressureCopy = 0;
    public Spinner[] tapSpinners;
    public TextView batteryText;
    public Galsafen galsafen;
    public AudioManager audioManager;
    public SeekBar volumeBar;
    public TextToSpeech tts;
    /**
     * sampleCounter spaces volume steps five samples apart. slideDistance accumulates horizontal
     * motion, scaled by 100, toward the control toggle.
     */
    public int sampleCounter = 0,moveCounter = 0, slideDistance = 0;
    public float lastDx = 0, lastDy = 0;
    public TelecomManager telecomManager;
    public TelephonyManager telephonyManager;
    /**
     * Package name passed by the launching intent. After the first launch, onResume replaces it
     * with a marker, so a later resume returns to MainActivity instead of launching again.
     */
    public String packageToLaunch = null;

    public ImageView doubleTapImage, midTapImage, indexImage, thumbImage;
    public Switch controlSwitch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_controlled);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.mediaIcon = new ImageView(this);

        // Each pool is created with maxStreams 1, so at most one sound plays per pool at a time.
        this.tickSoundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
        this.lockSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.lockSoundId = this.lockSoundPool.load(this, R.raw.lock, 1);
        // tickSoundId is loaded into lockSoundPool, so it has to be played through that pool, not
        // tickSoundPool.
        this.tickSoundId = this.lockSoundPool.load(this, R.raw.tick, 1);
        this.tickSoundPool.load(this, R.raw.lock, 1);
        // volumeTickSoundId belongs to tickSoundPool on the alarm stream, so its loudness doesn't
        // depend on the music volume being changed.
        this.volumeTickSoundId = this.tickSoundPool.load(this, R.raw.tick, 1);

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        this.delayHandler = new Handler();
        this.gestureHandler = new Handler();
        this.mouseHandler = new Handler();

        this.deviceNameText = findViewById(R.id.txtControlledDeviceName);
        this.pressureBar = findViewById(R.id.roundPressureBar);
        this.batteryText = findViewById(R.id.txtControlledDeviceBattery);
        this.batteryBar = findViewById(R.id.progressBarBattery);
        this.statusImage = findViewById(R.id.imgControlledDeviceStatus);
        this.volumeBar = findViewById(R.id.seekBarVolume);
        this.doubleTapImage = findViewById(R.id.imgDoubleTap);
        this.midTapImage = findViewById(R.id.imgMidTap);
        this.indexImage = findViewById(R.id.imgIndex);
        this.thumbImage = findViewById(R.id.imgThumb);

        tapSpinners = new Spinner[4];
        tapSpinners[0] = findViewById(R.id.doubleTapSpinner);
        tapSpinners[1] = findViewById(R.id.midTapSpinner);
        tapSpinners[2] = findViewById(R.id.indexSpinner);
        tapSpinners[3] = findViewById(R.id.thumbSpinner);

        this.controlSwitch = findViewById(R.id.controlSwitch);

        this.galsafen = MainActivity.getGalsafen();
        // The US locale is set only when TTS initialisation didn't report ERROR.
        tts = new TextToSpeech(getApplicationContext(), (status) -> {
            if(status != TextToSpeech.ERROR){
                tts.setLanguage(Locale.US);
            }
        });
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                vibrateFor(SelfControlledActivity.this, 10);
                // Progress is treated as a 0–15 scale for the tick loudness: progress 9 gives rate
                // 0.6, and 15 gives full loudness.
                float rate = (float) progress / 15;
                lockSoundPool.stop(3);
                lockSoundPool.play(tickSoundId, 1.0F, 1.0F, 0, 0, 1.3F);
                tickSoundPool.stop(4);
                tickSoundPool.play(volumeTickSoundId, rate, rate, 0, 0, 1.3F);
                // Flags 0 sets the music volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-applies the final position when the finger lifts.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
            }
        });
        deviceNameText.setText("Self");
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);

        // Shows this phone's own battery, since the controlled device here is the phone itself
        // ("Self").
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        batteryText.setText(batLevel + "%");
        batteryBar.setProgress(batLevel);


        // Defaults are double tap 3 (answer/end call), mid tap 0 (play/pause), index 1 (next) and
        // thumb 2 (back), matching the cases in performTapAction.
        SharedPreferences sp = getSharedPreferences("GLOBAL_SP", MODE_PRIVATE);
        this.tapSpinners[0].setSelection(sp.getInt("INTENTS_CONTROL_DOUBLE_TAP", 3));
        this.tapSpinners[1].setSelection(sp.getInt("INTENTS_CONTROL_MID_TAP", 0));
        this.tapSpinners[2].setSelection(sp.getInt("INTENTS_CONTROL_INDEX", 1));
        this.tapSpinners[3].setSelection(sp.getInt("INTENTS_CONTROL_THUMB", 2));

        SharedPreferences.Editor editor = getSharedPreferences("GLOBAL_SP", MODE_PRIVATE).edit();

        for (int i = 0; i < tapSpinners.length; i++) {
            // Each listener gets its spinner index and the shared editor, so a new choice is
            // persisted under that gesture's key.
            tapSpinners[i].setOnItemSelectedListener(new SelfControlSpinnerListener(this, i, editor));
        }

        packageToLaunch = getIntent().getStringExtra("packageName");

        // The request's result isn't handled here. performTapAction and adjustVolume check
        // READ_PHONE_STATE each time they run instead.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE}, 1);

        // Listeners are registered last, so no callback can arrive before the views, sounds and
        // services they use exist.
        this.galsafen.setOnGestureReady(gestureListener);
        this.galsafen.setOnAirMousePositionChanged(airMouseListener);
        this.galsafen.setOnFingertipPressureReady(pressureListener);
    }

    public static void vibrateFor(SelfControlledActivity activity, int millis) {
        activity.vibrate(millis);
    }

    /**
     * Simulates a key click by dispatching DOWN then UP with the same timestamp through
     * AudioManager, so the active media player receives a complete press.
     */
    public final void sendMediaButton(final int keyCode) {

        final long eventTime = SystemClock.uptimeMillis();

        this.audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0));

        this.audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0));
        Log.d("sendMediaButton", KeyEvent.keyCodeToString(keyCode));
    }

    /**
     * newPos carries the x and y deltas of the latest air-mouse sample. The same sample feeds
     * three independent checks: slide-to-toggle, movement tracking and volume stepping.
     */
    public Galsafen.OnAirMousePositionChanged airMouseListener = new Galsafen.OnAirMousePositionChanged() {
        @Override
        public void run(float[] newPos) {

            float dx = newPos[0];
            float dy = newPos[1];
            Log.d("onAirMousePosition", "pressure: " + pressure + ", slideDistance: " + slideDistance + ", dx: " + dx);
            double slideThreshold = 0.01;
            // A sample counts as slide motion only when |dx| is at least 0.01 and |dy| is at most
            // 0.03. Any other sample resets slideDistance, so the slide has to be continuous.
            if (!(Math.abs(dx) < slideThreshold) && !(Math.abs(dy) > slideThreshold * 3)) {
                if (!volumeChanging && pressure > 0.3) {
                    // The compound assignment truncates to int, so dx 0.05 adds about 5. Roughly
                    // 20 such samples under pressure above 0.3 reach 100 and enable control, and
                    // an equal slide the other way reaching -100 disables it.
                    slideDistance += dx * 100;
                    // Toggles only when the switch is in the opposite state. Resetting the
                    // distance means another full slide is needed for the next toggle.
                    if (slideDistance >= 100 && !controlSwitch.isChecked()) {
                        setControlEnabled(true);
                        slideDistance = 0;
                    } else if (slideDistance <= -100 && controlSwitch.isChecked()) {
                        setControlEnabled(false);
                        slideDistance = 0;
                    }
                }
            } else {
                slideDistance = 0;
            }
            // A delta above 0.02 on either axis cancels the pending reset and restarts the 200 ms
            // timer, so mouseMoving clears only after 200 ms without such a sample.
            if(Math.abs(dx) > 0.02 || Math.abs(dy) > 0.02) {
                mouseHandler.removeCallbacksAndMessages(null);
                mouseMoving = true;
                mouseHandler.postDelayed(() -> mouseMoving = false,200);
            }

            if (controlSwitch.isChecked()) {
                int volumeStep;
                // A volume step needs pressure of at least 0.4 and nearly vertical motion (|dx| <
                // 1/60 ≈ 0.0167, |dy| ≥ 0.01) on a sample where the counter is a multiple of five.
                // Positive dy lowers the volume: dy 0.015 gives -1, and dy -0.025 gives +1 doubled
                // to +2.
                if (pressure >= 0.4 && Math.abs(dx) < 1 / (double) 60 && Math.abs(dy) >= 0.01 && sampleCounter % 5 == 0) {
                    if (dy >= 0.01) {
                        volumeStep = -1;
                    } else if (dy <= -0.01) {
                        volumeStep = 1;
                    } else {
                        volumeStep = 0;
                    }

                    if (Math.abs(dy) >= 0.02) {
                        volumeStep *= 2;
                    }

                    adjustVolume(SelfControlledActivity.this, volumeStep);
                    sampleCounter = 0;
                }

                // Counts every sample while control is on, qualifying or not. After a step resets
                // it to 0 and this makes it 1, the next step can happen four samples later, when
                // the counter reaches 5.
                sampleCounter++;
                moveCounter++;
            }
            // The last deltas are kept for the gesture listener's double-tap movement check.
            lastDx = dx;
            lastDy = dy;

        }
    };
    /**
     * A gesture is rejected while the hand is moving, when it is a double tap whose last delta
     * exceeds 0.1 on either axis, or while volume is changing or the finger is pressed. A rejected
     * gesture still gets feedback but runs no action.
     */
    public Galsafen.OnGestureReady gestureListener = new Galsafen.OnGestureReady() {
        @Override
        public void run(GestureType gesture) {
            boolean successful = true;
            if(mouseMoving) {
                Log.d("onGestureReady", "failed double tap(in movement)  -  dx="+lastDx+" , dy="+lastDy);
                successful = false;
            }
            else if(gesture == GestureType.DoubleTap && (Math.abs(lastDx) > 0.1f || Math.abs(lastDy) > 0.1f)) {
                Log.d("onGestureReady", "failed double tap  -  dx="+lastDx+" , dy="+lastDy);
                successful = false;
            }
            else if (volumeChanging || pressed) {
                Log.d("onGestureReadyCallback", gesture.name() + " failed  -  isVolumeChanging: " + volumeChanging + " ,mPressure: " + pressure);
                successful = false;
            }
            Log.d("onGestureReadyCallback", gesture.name() + " , pressure: " + pressure);
            // Deltas are cleared so the next gesture's double-tap check sees only motion since
            // this one.
            lastDx = 0;
            lastDy = 0;

            try {
                // Feedback is shown for both outcomes, and `successful` tells it which one. The
                // images are passed in the order mid tap, index, thumb, double tap.
                GalsafenInspire.showGestureFeedback(gesture, gestureHandler, new ImageView[]{midTapImage,indexImage,thumbImage,doubleTapImage},successful);
                if(controlSwitch.isChecked() && successful) {
                    // Gesture ordinals 1-4 use the thumb, index, mid-tap and double-tap spinners
                    switch (gesture.ordinal()) {
                        case 1:
                            SelfControlledActivity.performTapAction(SelfControlledActivity.this,tapSpinners[3].getSelectedItemPosition());
                            break;
                        case 2:
                            SelfControlledActivity.performTapAction(SelfControlledActivity.this,tapSpinners[2].getSelectedItemPosition());
                            break;
                        case 3:
                            SelfControlledActivity.performTapAction(SelfControlledActivity.this,tapSpinners[1].getSelectedItemPosition());
                            break;
                        case 4:
                            SelfControlledActivity.performTapAction(SelfControlledActivity.this,tapSpinners[0].getSelectedItemPosition());
                            break;
                    }
                }

            } catch (Exception e) {
                // Exceptions from the feedback or the action are logged, not rethrown, so the
                // callback returns normally.
                Log.e("MainActivity", e.getMessage());
            }
        }
    };
    /**
     * Records the latest fingertip level for the other listeners and mirrors it on the round bar.
     */
    public Galsafen.OnFingertipPressureReady pressureListener = new Galsafen.OnFingertipPressureReady() {
        @Override
        public void run(float level) {
            pressure = level;
            if(pressure >= 0.99) pressed = true;
            if(pressed && pressure <= 0.85f) {
                pressed = false;
            }
            // A level of 0 to 1 maps to a bar of 0 to 100; for example, 0.5 shows 50.
            pressureBar.setProgress((int)(pressure * 100));
        }
    };

    /**
     * The labels are in the same order as performTapAction's cases 0 to 3.
     */
    public static enum ControlAction {
        PLAY_PAUSE("play/pause"), NEXT("next"), BACK("back"), ANSWER_END_CALL("answer/end call");
        public String label;

        private ControlAction(String label) {
            this.label = label;
        }
    }


    /**
     * Picks play or pause by whether music is currently active. It sets mediaIcon before showToast
     * because the toast displays that view.
     */
    public final void togglePlayPause() {
        if (!this.audioManager.isMusicActive()) {
            showToast("play");
            mediaIcon.setImageDrawable(getDrawable(R.drawable.play_arrow));
            sendMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        } else {
            showToast("pause");
            mediaIcon.setImageDrawable(getDrawable(R.drawable.pause));
            sendMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens DeviceActivity and finishes this activity, instead of returning to whatever
        // was below it.
        startActivity(new Intent(this, DeviceActivity.class));
        finish();
    }

    @Override
    public void onConnected() {
        Log.d("MainActivity", "onConnected: ");
        // The connected icon appears only after a 1350 ms delay.
        delayHandler.postDelayed(() -> {
            statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_connected));
        }, 1350);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // setControlEnabled(false) runs before the sound pools are released because it plays the
        // lock sound. It also switches the HID service notification to its off state.
        galsafen.setOnGestureReady(null);
        galsafen.setOnAirMousePositionChanged(null);
        galsafen.setOnFingertipPressureReady(null);
        setControlEnabled(false);

        this.lockSoundPool.release();
        this.tickSoundPool.release();
        tts.shutdown();
        // Callbacks are handed back only if MainActivity still holds a device.
        if (MainActivity.getGalsafen() != null) {
            MainActivity.restoreGalsafenCallbacks();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d("MainActivity", "onDisconnected: ");
        statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_not_connected));
    }


    public void onDoubleTapSpinnerClicked(View view) {
        tapSpinners[0].performClick();
    }

    public void onMidTapSpinnerClicked(View view) {
        tapSpinners[1].performClick();
    }

    public void onIndexSpinnerClicked(View view) {
        tapSpinners[2].performClick();
    }

    public void onThumbSpinnerClicked(View view) {
        tapSpinners[3].performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (galsafen.isConnected()) {
            statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_connected));
        } else {
            statusImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_not_connected));
        }
        // On the first resume with a package, control is enabled, the app is launched in a new
        // task, and the field is marked "second time". On a later resume, when the user comes
        // back, this opens MainActivity with openLauncher and finishes.
        if(packageToLaunch != null && !packageToLaunch.equals("second time")) {
            setControlEnabled(true);
            Intent appIntent =  getPackageManager().getLaunchIntentForPackage(packageToLaunch);
            packageToLaunch = "second time";
            // The launch intent is null when the package has no launcher activity; then nothing is
            // launched.
            if (appIntent != null) {
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appIntent);
            }
        }
        else if(packageToLaunch != null) {
            Intent i = new Intent(SelfControlledActivity.this, MainActivity.class);
            i.putExtra("openLauncher", true);
            startActivity(i);
            finish();
        }
    }

    /**
     * The custom view replaces the toast's text layout, so what shows is mediaIcon. Callers set
     * its drawable first. The 30 ms vibration gives tactile confirmation.
     */
    public final void showToast(String text) {
        vibrate(30);

        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        mediaIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        toast.setView(mediaIcon);
        toast.show();
        // Cancels after 500 ms, shorter than LENGTH_SHORT. It cancels whichever toast the field
        // holds when the delay runs out.
        toastHandler.postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, 500);
    }

    public final void vibrate(int millis) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // API 26 and later take a one-shot effect at maximum amplitude; older versions fall back
        // to a plain duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.MAX_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }

    /**
     * Maps a spinner position to an action: 0 play/pause, 1 next track, 2 previous track, 3 call
     * or play/pause. Any other value does nothing.
     */
    public static void performTapAction(SelfControlledActivity activity, int tapAction) {
        switch (tapAction) {
            case 0:
                activity.togglePlayPause();
                break;
            case 1:
                activity.mediaIcon.setImageDrawable(activity.getDrawable(R.drawable.skip_next));
                activity.showToast("next");
                activity.sendMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case 2:
                activity.mediaIcon.setImageDrawable(activity.getDrawable(R.drawable.skip_previous));
                activity.showToast("back");
                activity.sendMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case 3:

                // Call state can't be read without READ_PHONE_STATE, so the action stops with a
                // message instead.
                if (activity.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "READ_PHONE_STATE permission not granted", Toast.LENGTH_SHORT).show();
                    return;
                }
                // In a call, a ringing call is accepted and any other call is ended. With no call,
                // the action falls back to play/pause.
                if (activity.telecomManager.isInCall()) {
                    if (activity.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        activity.mediaIcon.setImageDrawable(activity.getDrawable(R.drawable.call));
                        activity.telecomManager.acceptRingingCall();
                    } else {
                        activity.mediaIcon.setImageDrawable(activity.getDrawable(R.drawable.call_end));
                        activity.telecomManager.endCall();
                    }
                } else {

                    activity.togglePlayPause();
                }
                break;
        }
    }

    /**
     * Steps the volume by direction, clamped to 0–15. For example, current 14 with direction +2
     * gives 16, which is clamped to 15.
     */
    public static void adjustVolume(SelfControlledActivity activity, int direction) {
        int vol_new;
        AudioManager audioManager = activity.audioManager;
        int vol_current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int vol_max = 15;

        vol_new = vol_current + direction;

        if (vol_new > vol_max) {
            vol_new = vol_max;
        } else if (vol_new < 0) {
            vol_new = 0;
        }

        int streamType = AudioManager.STREAM_MUSIC;
        // During a call the same gesture changes call volume instead of music; telling a call
        // needs READ_PHONE_STATE, and without it the music volume is set.
        if (activity.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && activity.telecomManager.isInCall()) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        audioManager.setStreamVolume(streamType, vol_new, 0);
        // Moving the bar to a new value fires its listener, so each step also plays the tick and
        // vibrates.
        activity.volumeBar.setProgress(vol_new);
        // Only a real change blocks gestures and slides. A new change cancels the pending clear,
        // so the 500 ms restarts from the latest step.
        if (vol_current != vol_new) {
            activity.delayHandler.removeCallbacksAndMessages(null);
            activity.volumeChanging = true;
            Log.d("mIsVolumeTunning", "true");
            activity.delayHandler.postDelayed(() -> activity.clearVolumeChanging(), 500);
        }
    }

    public void clearVolumeChanging() {
        this.volumeChanging = false;
        Log.d("mIsVolumeTunning", "false");
    }

    /**
     * Sets the switch, clears the deltas, plays the lock sound and cuts it off after 350 ms,
     * vibrates for 150 ms, and swaps the HID service's foreground notification (id 2) between its
     * on and off versions. HidService.serviceContext must hold a running Service.
     */
    public final void setControlEnabled(boolean controlable) {
        Log.d("enableControl", controlable + "");
        controlSwitch.setChecked(controlable);
        lastDx = 0;
        lastDy = 0;

        int lockStreamId = lockSoundPool.play(this.lockSoundId, 1, 1, 0, 0, 1);
        this.delayHandler.postDelayed(() -> {
            lockSoundPool.stop(lockStreamId);
        }, 350);
        this.vibrate(150);
        if(controlable)
            ((Service)HidService.serviceContext).startForeground(2, HidService.mediaOnNotification);
        else
            ((Service)HidService.serviceContext).startForeground(2, HidService.mediaOffNotification);
    }
}
