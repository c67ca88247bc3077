package il.co.wearabledevices.Galsafen;

import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.widget.ImageView;

import RenvoRia.GestureType;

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

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        deviceManager = new DeviceManager();
        connectionStateChecker = new ConnectionStateChecker(deviceManager);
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
            default: return;
        }
        if (index >= views.length || views[index] == null) return;
        ImageView view = views[index];
        handler.post(() -> view.setColorFilter(success ? Color.GREEN : Color.RED));
        handler.postDelayed(view::clearColorFilter, FEEDBACK_MS);
    }
}
