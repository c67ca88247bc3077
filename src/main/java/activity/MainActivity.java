package activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import RenvoRia.Galsafen;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import util.CustomViewPager;

/**
 * The launcher: a pager of tabs, one fragment each. Its statics hold the state that the tabs and
 * the device screens share.
 */
public class MainActivity extends AppCompatActivity {

    /** connectionState while a device is connected, and otherwise. */
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 2;

    public static int currentPage = 0;
    public static int connectionState = DISCONNECTED;
    /** 5 shows the debug data, 2 hides it (the settings' debug switch). */
    public static int runMode = 2;
    public static String userEmail;

    /** The device callbacks that disableCallbacks took off, for restoreGalsafenCallbacks. */
    public static Galsafen.OnGestureReady savedGestureCallback;
    public static Galsafen.OnSncReady savedSncCallback;
    public static Galsafen.OnFingertipPressureReady savedPressureCallback;
    public static Galsafen.OnImuQuaternionReady savedImuCallback;

    public final ArrayList<Fragment> tabs = new ArrayList<>();
    public final ArrayList<String> tabTitles = new ArrayList<>();
    public CustomViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Explore 0, Settings 1; the Galsafen tab goes in at 2 (currentPage == 2), Debug stays last
        tabs.add(new ExploreFragment());
        tabTitles.add("Explore");
        tabs.add(new SettingsFragment());
        tabTitles.add("Settings");
        tabs.add(DebugFragment.instance);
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
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
        pager.setCurrentItem(currentPage);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        refreshDeviceState();
    }

    public static Galsafen getGalsafen() {
        return GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
    }

    public static void refreshDeviceState() {
        connectionState = getGalsafen() != null ? CONNECTED : DISCONNECTED;
    }

    /** Takes the tabs' callbacks off the current device; returns the device, or null. */
    public static Galsafen disableCallbacks() {
        Galsafen galsafen = getGalsafen();
        if (galsafen == null) return null;
        if (galsafen.getOnGestureCallback() != null || galsafen.getOnSncCallback() != null
                || galsafen.getOnfingertipPressureCallback() != null || galsafen.getOnImuQuaternionCallback() != null) {
            savedGestureCallback = galsafen.getOnGestureCallback();
            savedSncCallback = galsafen.getOnSncCallback();
            savedPressureCallback = galsafen.getOnfingertipPressureCallback();
            savedImuCallback = galsafen.getOnImuQuaternionCallback();
        }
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
        galsafen.setOnGestureReady(savedGestureCallback);
        galsafen.setOnSncReady(savedSncCallback);
        galsafen.setOnFingertipPressureReady(savedPressureCallback);
        galsafen.setOnImuQuaternionReady(savedImuCallback);
    }
}
