package activity;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

import HID.HidService;
import RenvoRia.Galsafen;
import app.core.ChartController;
import app.core.DataType;
import app.galsafen.AppConstants;
import app.galsafen.ModelRenderer;
import app.user.UserManager;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import util.CustomViewPager;

/**
 * The launcher: a pager of tabs, one fragment each. Its statics hold the state that the tabs and
 * the device screens share.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * connectionState while a device is connected in debug mode (the Debug tab then turns its data
     * back on when resumed), and otherwise.
     */
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 2;

    /**
     * This is static, so a new MainActivity reopens the last tab shown. setPrimaryItem keeps it
     * current.
     */
    public static int currentPage = 0;
    public static int connectionState = DISCONNECTED;
    /** 5 shows the debug data, 2 hides it (the settings' debug switch). */
    public static int runMode = 2;
    /**
     * The signed-in e-mail that AccountActivity shows.
     */
    public static String userEmail;

    /** The device callbacks that disableCallbacks took off, for restoreGalsafenCallbacks. */
    public static Galsafen.OnGestureReady savedGestureCallback;
    public static Galsafen.OnSncReady savedSncCallback;
    public static Galsafen.OnFingertipPressureReady savedPressureCallback;
    public static Galsafen.OnImuQuaternionReady savedImuCallback;

    /**
     * tabs and tabTitles run in parallel: the same index is the same page.
     */
    public final ArrayList<Fragment> tabs = new ArrayList<>();
    public final ArrayList<String> tabTitles = new ArrayList<>();
    public CustomViewPager pager;
    public final Handler handler = new Handler();
    /** The Galsafen tab's signals chart and cube, made when their view is first opened. */
    public ChartController signalsChart;
    public GLSurfaceView cubeView;
    public ModelRenderer cubeRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a first run (no user stored yet) starts at the onboarding's welcome, unless it was skipped
        if (!OnBoardingActivity.skipOnBoarding && !getSharedPreferences("GLOBAL_SP", MODE_PRIVATE).getBoolean("SKIP_ONBOARDING_ALWAYS", false)
                && UserManager.getInstance(this).getUsers().isEmpty()) {
            // This finishes and returns before setContentView, so no tab is made on a first run.
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Explore 0, Settings 1, the Galsafen tab at 2 (currentPage == 2), Debug last
        tabs.add(new ExploreFragment());
        tabTitles.add("Explore");
        tabs.add(new SettingsFragment());
        tabTitles.add("Settings");
        tabs.add(new GalsafenFragment());
        tabTitles.add("Galsafen");
        tabs.add(new FeaturesFragment());
        tabTitles.add("Features");
        tabs.add(new DebugFragment());
        tabTitles.add("Debug");
        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs.get(position);
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }

            // the Galsafen tab stays attached once made: detached at the end of a scroll past it, it
            // would pause and take the device's callbacks off the tab shown by then
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                if (position != 2) super.destroyItem(container, position, object);
            }

            // the page is current, the device state and debug mode read, and its fragment attached,
            // before the fragment hears that it is visible
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                currentPage = position;
                refreshDeviceState();
                finishUpdate(container);
                super.setPrimaryItem(container, position, object);
            }
        });
        // Reopens the tab that was current before: 0, Explore, on the first launch.
        pager.setCurrentItem(currentPage);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // Read here as well, not only when the pager makes a page primary.
        refreshDeviceState();
        // HidService keeps the computers' HID link and the phone's media control notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) startForegroundService(new Intent(this, HidService.class));
    }

    /**
     * Null when no device is current. It reads GalsafenInspire.instance, so that instance must
     * exist first.
     */
    public static Galsafen getGalsafen() {
        return GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
    }

    public static void refreshDeviceState() {
        // CONNECTED needs both a device and debug mode (runMode 5). A device without debug mode
        // counts as DISCONNECTED.
        connectionState = getGalsafen() != null && runMode == 5 ? CONNECTED : DISCONNECTED;
    }

    /** Takes the tabs' callbacks off the current device; returns the device, or null. */
    public static Galsafen disableCallbacks() {
        Galsafen galsafen = getGalsafen();
        if (galsafen == null) return null;
        // The callbacks are saved only when at least one is set. A second call, after the first
        // has cleared them, keeps the saved set rather than overwriting it with nulls.
        if (galsafen.getOnGestureCallback() != null || galsafen.getOnSncCallback() != null
                || galsafen.getOnfingertipPressureCallback() != null || galsafen.getOnImuQuaternionCallback() != null) {
            savedGestureCallback = galsafen.getOnGestureCallback();
            savedSncCallback = galsafen.getOnSncCallback();
            savedPressureCallback = galsafen.getOnfingertipPressureCallback();
            savedImuCallback = galsafen.getOnImuQuaternionCallback();
        }
        // Cleared in every case, so no tab's listener keeps getting data.
        galsafen.setOnGestureReady(null);
        galsafen.setOnSncReady(null);
        galsafen.setOnFingertipPressureReady(null);
        galsafen.setOnImuQuaternionReady(null);
        return galsafen;
    }

    /** Gives the current device back the callbacks that disableCallbacks took off. */
    public static void restoreGalsafenCallbacks() {
        Galsafen galsafen = getGalsafen();
        if (galsafen == null) return;
        // The saved callbacks stay saved, so a later restore gives them back again.
        galsafen.setOnGestureReady(savedGestureCallback);
        galsafen.setOnSncReady(savedSncCallback);
        galsafen.setOnFingertipPressureReady(savedPressureCallback);
        galsafen.setOnImuQuaternionReady(savedImuCallback);
    }

    /**
     * Shows the Galsafen tab's data view of this type, alone, marks its tab image and keeps it as
     * the tab to reopen. Returns the current device with its callbacks taken off, or null.
     */
    public final Galsafen showDataView(DataType type) {
        // Needs GalsafenFragment's rootView and images to be made already. Each click handler
        // below calls this first.
        GalsafenFragment.currentTab = type;
        View root = GalsafenFragment.rootView;
        root.findViewById(R.id.gesturesContainer).setVisibility(type == DataType.GESTURES ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.galsafenSignalsChart).setVisibility(type == DataType.SIGNALS ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.galsafenPressureBar).setVisibility(type == DataType.PRESSURE ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.galsafenCubeLayout).setVisibility(type == DataType.CUBE ? View.VISIBLE : View.GONE);
        GalsafenFragment.gesturesImage.setSelected(type == DataType.GESTURES);
        GalsafenFragment.signalsImage.setSelected(type == DataType.SIGNALS);
        root.findViewById(R.id.imgPressure).setSelected(type == DataType.PRESSURE);
        GalsafenFragment.cubeImage.setSelected(type == DataType.CUBE);
        // Every view starts with all callbacks off, and the clicked view then sets only its own.
        return disableCallbacks();
    }

    /** The gestures view: the image of each recognised gesture lights up. */
    public void onGesturesClicked(View v) {
        Galsafen galsafen = showDataView(DataType.GESTURES);
        View root = GalsafenFragment.rootView;
        ImageView[] views = {
                root.findViewById(R.id.recognizeTap_imageView),
                root.findViewById(R.id.recognizeIndex_imageView),
                root.findViewById(R.id.recognizeThumb_imageView),
                root.findViewById(R.id.recognizeDouble_Tap_imageView)
        };
        // Without a device the view is shown, but nothing feeds it.
        if (galsafen != null) galsafen.setOnGestureReady(type -> GalsafenInspire.showGestureFeedback(type, handler, views, true));
    }

    /** The signals view: the three SNC channels on a chart, 18 values each per packet. */
    public void onSignalsClicked(View v) {
        Galsafen galsafen = showDataView(DataType.SIGNALS);
        View chart = GalsafenFragment.rootView.findViewById(R.id.galsafenSignalsChart);
        // A new controller is made when the fragment's view was remade, so the series belong to
        // the chart on screen.
        if (signalsChart == null || signalsChart.chart != chart) {
            signalsChart = new ChartController(chart);
            // Fixed axes keep the scale steady as points come and go.
            signalsChart.setAxisRange(1.1f, -1.1f, 1.1f, -1.1f);
            // Each series keeps its newest 512 values, about 28 packets of 18.
            signalsChart.addSeries("SNC1", AppConstants.colorDark, 512, 1.0f);
            signalsChart.addSeries("SNC2", AppConstants.colorMedium, 512, 1.0f);
            signalsChart.addSeries("SNC3", AppConstants.colorLight, 512, 1.0f);
        }
        // Kept in a local, so this callback keeps feeding this controller even if signalsChart is
        // replaced later.
        ChartController controller = signalsChart;
        // Chart updates are posted to the UI thread. data holds 54 values: SNC1 at 0..17, SNC2 at
        // 18..35 and SNC3 at 36..53.
        if (galsafen != null) galsafen.setOnSncReady((ts, data) -> runOnUiThread(() -> {
            controller.addEntries("SNC1", Arrays.copyOfRange(data, 0, 18));
            controller.addEntries("SNC2", Arrays.copyOfRange(data, 18, 36));
            controller.addEntries("SNC3", Arrays.copyOfRange(data, 36, 54));
        }));
    }

    /** The pressure view: the fingertip pressure on a bar, scaled by 1000. */
    public void onPressureClicked(View v) {
        Galsafen galsafen = showDataView(DataType.PRESSURE);
        ProgressBar bar = GalsafenFragment.rootView.findViewById(R.id.galsafenPressureBar);
        // For example, a level of 0.25 sets 250. The cast cuts off the fraction rather than
        // rounding it.
        if (galsafen != null) galsafen.setOnFingertipPressureReady(value -> runOnUiThread(() -> bar.setProgress((int) (value * 1000))));
    }

    /** The cube view: a cube turned by the device's orientation quaternion. */
    public void onCubeClicked(View v) {
        Galsafen galsafen = showDataView(DataType.CUBE);
        ViewGroup cubeLayout = GalsafenFragment.rootView.findViewById(R.id.galsafenCubeLayout);
        // Made again when the fragment's layout was remade, so the GL view lives in the layout on
        // screen.
        if (cubeView == null || cubeView.getParent() != cubeLayout) {
            cubeView = new GLSurfaceView(this);
            cubeRenderer = new ModelRenderer();
            // An OpenGL ES 1 context for ModelRenderer. In this mode it draws only when
            // requestRender asks.
            cubeView.setEGLContextClientVersion(1);
            cubeView.setRenderer(cubeRenderer);
            cubeView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            cubeLayout.addView(cubeView);
        }
        GLSurfaceView view = cubeView;
        ModelRenderer renderer = cubeRenderer;
        // This runs on the device's callback thread. requestRender may be called from any thread,
        // and it draws the new rotation.
        if (galsafen != null) galsafen.setOnImuQuaternionReady((ts, data) -> {
            renderer.rotation = data;
            view.requestRender();
        });
    }
}
