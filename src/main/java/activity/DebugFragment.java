/*
 * Debug tab that plots three SNC signal channels, spins a GL cube from IMU quaternions, shows
 * fingertip pressure and flashes recognized gestures, all driven by callbacks set on the Galsafen
 * object returned by MainActivity.getGalsafen(). All four callbacks are attached together by
 * enableAllCallbacks when the fragment resumes while MainActivity is connected or when the tab
 * becomes visible, and are cleared through MainActivity.disableCallbacks when it is hidden.
 * Tapping the cube, gesture row, pressure bar or chart toggles one callback at a time. The
 * listeners use the chart controller, renderer and GL view made in onCreateView, so that must run
 * before data arrives. The fragment also receives user changes as an ActionCallback and redraws
 * the user and hand labels.
 */
package activity;

import RenvoRia.GestureType;
import RenvoRia.Galsafen;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import app.core.ActionCallback;
import app.core.ChartController;

import java.util.Arrays;

import app.user.CalibrationStore;
import app.user.UserManager;

import app.galsafen.AppConstants;
import app.galsafen.ModelRenderer;

public class DebugFragment extends Fragment implements ActionCallback {
    /**
     * One static instance is created when the class loads; rootView is static as well, so it
     * refers to the last view inflated by any instance.
     */
    public static final DebugFragment instance = new DebugFragment();
    /**
     * Null until onCreateView runs; pressureListener checks it before looking up the bar.
     */
    public static View rootView = null;
    public TextView handText;
    public TextView userText;
    public LineChart signalsChart;
    public ProgressBar pressureBar;
    public LinearLayout gestureLayout;
    public ConstraintLayout cubeLayout;

    public ChartController chartManager;
    public ModelRenderer cubeRenderer;
    public GLSurfaceView cubeView;

    public MainActivity mainActivity;
    /**
     * Re-read in onCreate, onResume and when the tab becomes visible; it can be null, which every
     * tap handler checks before toggling.
     */
    public Galsafen galsafen;
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        mainActivity = (MainActivity) getActivity();
        mainActivity.getApplicationContext();
        galsafen = MainActivity.getGalsafen();
    }

    // Each packet holds 18 values per SNC channel
    public Galsafen.OnSncReady sncListener = new Galsafen.OnSncReady() {
        @Override
        public void run(long date, float[] data) {
            ChartController chart1 = chartManager;
            // Slices [0,18), [18,36) and [36,54) go to SNC1, SNC2 and SNC3. Each slice is copied
            // so the posted lambda keeps its own array; copyOfRange pads with zeros when data is
            // shorter than an end index.
            float[] snc1 = Arrays.copyOfRange(data, 0, 18);
            ((Activity) chart1.context).runOnUiThread(() -> chart1.addEntries("SNC1", snc1));
            ChartController chart2 = chartManager;
            float[] snc2 = Arrays.copyOfRange(data, 18, 36);
            ((Activity) chart2.context).runOnUiThread(() -> chart2.addEntries("SNC2", snc2));
            ChartController chart3 = chartManager;
            float[] snc3 = Arrays.copyOfRange(data, 36, 54);
            ((Activity) chart3.context).runOnUiThread(() -> chart3.addEntries("SNC3", snc3));
        }
    };

    public Galsafen.OnImuQuaternionReady imuListener = new Galsafen.OnImuQuaternionReady() {
        @Override
        public void run(long date, float[] data) {
            // The quaternion array is handed to the renderer by reference; requestRender is needed
            // because the view only draws on request (RENDERMODE_WHEN_DIRTY).
            cubeRenderer.rotation = data;
            cubeView.requestRender();
        }
    };

    public Galsafen.OnGestureReady gestureListener = new Galsafen.OnGestureReady() {
        @Override
        public void run(GestureType type) {
            Log.d("Debug:onGestureReady", type.name());

            // The order tap, index, thumb is the order showGestureFeedback expects for the views
            // array. The activity is the one the fragment was created in: getActivity() is null
            // once the fragment is detached, and a detached tab's views are not found (null).
            ImageView views[] = {
                    mainActivity.findViewById(R.id.dm_recognizeTap_imageView),
                    mainActivity.findViewById(R.id.dm_recognizeIndex_imageView),
                    mainActivity.findViewById(R.id.dm_recognizeThumb_imageView)
            };
            GalsafenInspire.showGestureFeedback(type, handler, views, true);
        }
    };

    public Galsafen.OnFingertipPressureReady pressureListener = new Galsafen.OnFingertipPressureReady() {
        @Override
        public void run(float value) {
            mainActivity.runOnUiThread(() -> {
                // The value is scaled by 1000, so 0.42 gives progress 420. The bar is looked up
                // through the static rootView each time, and nothing happens before a view has
                // been inflated.
                if (rootView != null) { ((ProgressBar) rootView.findViewById(R.id.dm_pressureBar)).setProgress((int) (value * 1000)); }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DebugFragment.class.getSimpleName(), "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_debug, container, false);

        userText = rootView.findViewById(R.id.db_txtCurrentUser);
        handText = rootView.findViewById(R.id.db_txtCurrentHand);

        cubeLayout = rootView.findViewById(R.id.dm_cubeLayout);
        gestureLayout = rootView.findViewById(R.id.dm_layoutGestures);
        pressureBar = rootView.findViewById(R.id.dm_pressureBar);
        signalsChart = rootView.findViewById(R.id.dm_signalsChart);

        // Series names must match the names sncListener passes to addEntries, or its points have
        // nowhere to go.
        chartManager = new ChartController(signalsChart);
        chartManager.setAxisRange(1.1f, -1.1f, 1.1f, -1.1f);
        chartManager.addSeries("SNC1", AppConstants.colorDark, 512, 1.0f);
        chartManager.addSeries("SNC2", AppConstants.colorMedium, 512, 1.0f);
        chartManager.addSeries("SNC3", AppConstants.colorLight, 512, 1.0f);

        // Must follow the lookup of cubeLayout, which initCube adds the GL view to.
        initCube();
        // The static field holds a single listener, so this replaces any earlier one; UserManager
        // then calls perform on user changes.
        UserManager.usersListener = this;
        displayCurrentUser();

        // Each tap handler treats any non-null callback as on, even one set by another screen, and
        // clears it; only a null callback is replaced with this fragment's listener.
        cubeLayout.setOnClickListener((View view) ->
        {
            if (galsafen == null) return;

            if(galsafen.getOnImuQuaternionCallback() == null) {
                galsafen.setOnImuQuaternionReady(imuListener);
                Toast.makeText(getContext(), "imu ON", Toast.LENGTH_LONG).show();
            }
            else {
                galsafen.setOnImuQuaternionReady(null);
                Toast.makeText(getContext(), "imu OFF", Toast.LENGTH_LONG).show();
            }
        });

        gestureLayout.setOnClickListener((View view) ->
        {
            if (galsafen == null) return;

            if(galsafen.getOnGestureCallback() == null) {
                Log.d(DebugFragment.class.getSimpleName() + ":setOnClickListener", "setOnGestureReady");
                galsafen.setOnGestureReady(gestureListener);
                Toast.makeText(getContext(), "gestures ON", Toast.LENGTH_LONG).show();
            }
            else {
                galsafen.setOnGestureReady(null);
                Toast.makeText(getContext(), "gestures OFF", Toast.LENGTH_LONG).show();
            }
        });

        pressureBar.setOnClickListener((View view) ->
        {
            if (galsafen == null) return;

            if(galsafen.getOnfingertipPressureCallback() == null) {
                galsafen.setOnFingertipPressureReady(pressureListener);
                Toast.makeText(getContext(), "pressure ON", Toast.LENGTH_LONG).show();
            }
            else {
                galsafen.setOnFingertipPressureReady(null);
                Toast.makeText(getContext(), "pressure OFF", Toast.LENGTH_LONG).show();
            }
        });

        // Unlike the other three toggles, this one shows no toast.
        signalsChart.setOnClickListener((View view) ->
        {
            if (galsafen == null) return;

            if(galsafen.getOnSncCallback() == null)
                galsafen.setOnSncReady(sncListener);
            else
                galsafen.setOnSncReady(null);
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(DebugFragment.class.getSimpleName(), "onResume");

        // The Galsafen reference is refreshed because MainActivity may have connected a different
        // one while the fragment was paused.
        galsafen = MainActivity.getGalsafen();
        if (MainActivity.connectionState == MainActivity.CONNECTED) enableAllCallbacks();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("DebugFragment", "setUserVisibleHint: " + isVisibleToUser);

        // Becoming visible replaces the GL view and attaches all callbacks, once the fragment's
        // view exists (its chart and cube are made with it). Becoming hidden clears callbacks
        // through MainActivity.
        if (isVisibleToUser) {
            // Before onCreateView, cubeLayout and the chart are still null, so initCube and the
            // listeners could not work yet.
            if (getView() == null) return;
            initCube();
            galsafen = MainActivity.getGalsafen();
            if (galsafen != null) {
                Log.d(DebugFragment.class.getSimpleName()+":isVisibleToUser", "set all callbacks on");
                enableAllCallbacks();
            }
            displayCurrentUser();
        }
        else {
            Log.d("DebugFragment", "callbacks - disableCallbacks3");
            // Clearing goes through MainActivity's static method rather than resetting each
            // callback here.
            MainActivity.disableCallbacks();
        }
    }

    /**
     * Precondition: galsafen must be non-null.
     */
    public final void enableAllCallbacks() {
        Log.d("DebugFragment", "callbacks - setAllCallbacksOn");
        // Overwrites whatever gesture, SNC, pressure and IMU callbacks were set before, from any
        // screen.
        galsafen.setOnGestureReady(gestureListener);
        galsafen.setOnSncReady(sncListener);
        galsafen.setOnFingertipPressureReady(pressureListener);
        galsafen.setOnImuQuaternionReady(imuListener);
    }

    @Override
    public void perform() {
        Log.d(DebugFragment.class.getSimpleName(), "onChanged()");
        displayCurrentUser();
    }

    public final void initCube() {
        Log.d(DebugFragment.class.getSimpleName(), "initCube()");
        // getContext() is null while the fragment is detached, so no view is created then. Each
        // call replaces the GLSurfaceView in cubeLayout; the one taken out stops its GL thread.
        if(getContext() != null) {
            cubeLayout.removeView(cubeView);
            cubeView = new GLSurfaceView(getContext());
            cubeRenderer = new ModelRenderer();
            // The renderer draws with an OpenGL ES 1.x context, and the view draws only on
            // requestRender, which imuListener calls per packet.
            cubeView.setEGLContextClientVersion(1);
            cubeView.setRenderer(cubeRenderer);
            cubeView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            cubeLayout.addView(cubeView);
        }
    }

    public final void displayCurrentUser() {
        Log.d(DebugFragment.class.getSimpleName(), "displayCurrentUser()");
        // Any exception from the lookups, such as a null current user or hand, is printed and
        // leaves the labels as they were.
        try {
            String userTxt = UserManager.getInstance(getContext()).currentUser.userName + " ";
            String handTxt = CalibrationStore.getInstance(getContext()).currentHand.name();
            // The down-arrow string is appended after the user name, which already ends in a
            // space.
            userText.setText(userTxt + getString(R.string.ARROW_DOWN));
            handText.setText(handTxt + " Hand");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
