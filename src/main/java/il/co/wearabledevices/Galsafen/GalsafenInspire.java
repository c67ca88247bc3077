package il.co.wearabledevices.Galsafen;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.widget.ImageView;

import RenvoRia.GestureType;

import com.cyvazo.sdk.smartlook.Config;
import com.cyvazo.sdk.smartlook.analytics.capture2.BaseActivityLifecycleCallbacks;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

/**
 * The application: it holds the devices the app knows and the state of their connections for
 * every screen.
 */
public class GalsafenInspire extends Application {

    public static GalsafenInspire instance;

    /** How long a recognised gesture stays highlighted. */
    public static final long FEEDBACK_MS = 500;

    public DeviceManager deviceManager;
    public ConnectionStateChecker connectionStateChecker;

    /** The setting that holds the analytics project key; without it the analytics SDK stays off. */
    public static final String ANALYTICS_KEY_SETTING = "analytics.key";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run from the steps below can already reach the application.
        instance = this;
        deviceManager = new DeviceManager();
        connectionStateChecker = new ConnectionStateChecker(deviceManager);
        startAnalytics();
    }

    /**
     * Starts the analytics SDK: an analytics session runs while a screen of the app is started, and
     * is closed when the last one stops; the SDK records the screens while they are shown.
     */
    private void startAnalytics() {
        String key = System.getProperty(ANALYTICS_KEY_SETTING);
        // Without the key the SDK is never set up and no callbacks are registered.
        if (key == null) return;
        Config.setContext(this);
        SdkSettings.setApiKey(key);
        registerActivityLifecycleCallbacks(new BaseActivityLifecycleCallbacks() {
            // The number of started screens minus stopped ones.
            int started;

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the first start opens the session, since started is 0 before it is counted.
                if (started++ == 0) ServiceLocator.requireSessionHandler().startSession();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ServiceLocator.requireSessionHandler().onActivityResumed(activity);
                // The event is tracked after the handler learns of the resume, and the paused
                // event before it learns of the pause, so both fall while the screen counts as
                // resumed.
                ServiceLocator.requireSessionHandler().trackActivityEvent(activity, "resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ServiceLocator.requireSessionHandler().trackActivityEvent(activity, "paused");
                ServiceLocator.requireSessionHandler().onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The last stop closes the session.
                if (--started == 0) ServiceLocator.requireSessionHandler().closeSession("closed");
            }
        });
        // the SDK's own hooks into the screens, after the session is started above
        registerActivityLifecycleCallbacks(ServiceLocator.requireScreenLifecycleHandler());
    }

    /**
     * Highlights the image of the recognised gesture, green when it was taken and red when it was
     * rejected, for FEEDBACK_MS. The views are {tap, index, thumb} with an optional double tap.
     */
    public static void showGestureFeedback(GestureType type, Handler handler, ImageView[] views, boolean success) {
        int index;
        switch (type) {
            case Tap: index = 0; break;
            case Index: index = 1; break;
            case Thumb: index = 2; break;
            case DoubleTap: index = 3; break;
            // Other gestures have no image.
            default: return;
        }
        // An array without a double-tap image, or an empty slot, means no feedback.
        if (index >= views.length || views[index] == null) return;
        ImageView view = views[index];
        // Posted, so the change runs on the handler's thread.
        handler.post(() -> view.setColorFilter(success ? Color.GREEN : Color.RED));
        // The clear is posted now, so it runs FEEDBACK_MS after this call.
        handler.postDelayed(view::clearColorFilter, FEEDBACK_MS);
    }
}
