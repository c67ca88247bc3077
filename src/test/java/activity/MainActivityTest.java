package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentOpensTheTabs() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, before MainActivity reads it. With the flag set,
        // the launcher opens the tabs instead of onboarding.
        context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Static, so it resets the page left by another test.
        MainActivity.currentPage = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertNotNull(main.findViewById(R.id.pager));
        assertEquals(MainActivity.DISCONNECTED, MainActivity.connectionState);
        // No wristband is known on a fresh start.
        assertEquals(0, GalsafenInspire.instance.deviceManager.getDeviceCount());
    }
}
