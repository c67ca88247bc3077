package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.services.ServiceLocator2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import activity.MainActivity;

/** Screen recording and interaction tracking of the analytics SDK as the app starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    static AnalyticsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before the first test's app starts, so that the app finds the settings
        server = new AnalyticsServer();
        System.setProperty("analytics.host", server.url());
        System.setProperty("analytics.key", "test-project");
    }

    ActivityController<MainActivity> app;
    Button button;
    EditText field;

    @Before
    public void reset() {
        // each test is a new run of the app; Robolectric keeps the SDK's singletons
        SessionTracker sessions = ServiceLocator.requireSessionHandler();
        sessions.currentSession = null;
        sessions.pastSessions.clear();
        ServiceLocator.requireCacheHandler().initialized = false;
        ServiceLocator.requireScreenLifecycleHandler().orientationListener = null;
        ServiceLocator2.INSTANCE.reset();
        server.ok = true;
        server.maxRecordDuration = 600000;
        synchronized (server) {
            server.received.clear();
            server.recordings.clear();
        }
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(server.received().toString(), condition.getAsBoolean());
    }

    void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The app's first screen with a button and a text field (a sensitive view) added to it. */
    void startApp() throws InterruptedException {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = app.get();
        LinearLayout row = new LinearLayout(activity);
        button = new Button(activity);
        button.setText("Pair");
        button.setBackgroundColor(Color.BLUE);
        button.setOnClickListener(v -> { });
        field = new EditText(activity);
        field.setBackgroundColor(Color.GREEN);
        row.addView(button, new LinearLayout.LayoutParams(150, 100));
        row.addView(field, new LinearLayout.LayoutParams(150, 100));
        activity.addContentView(row, new LinearLayout.LayoutParams(-1, -2));
        waitFor(() -> ServiceLocator.requireSessionHandler().hasSessionKey("0"));
    }

    void touch(View view, int... actions) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            float x = at[0] + view.getWidth() / 2f + (actions[i] == MotionEvent.ACTION_MOVE ? 30 * i : 0);
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], x, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    AnalyticsServer.Recording closeAndGetRecording() throws InterruptedException {
        app.pause().stop();
        waitFor(() -> !server.recordings().isEmpty());
        return server.recordings().get(0);
    }

    static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) return array.getJSONObject(i);
        }
        throw new AssertionError("no " + key + "=" + value + " in " + array);
    }

    /** Near the view's left edge, halfway down: its background, not its text. */
    static int pixelAt(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return frame.getPixel(at[0] + 8, at[1] + view.getHeight() / 2);
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    /** The first frame of the recording where the view's centre shows the colour. */
    static Bitmap frameShowing(AnalyticsServer.Recording recording, View view, int color) {
        for (byte[] jpeg : recording.frames.values()) {
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (near(color, pixelAt(frame, view))) return frame;
        }
        throw new AssertionError("no frame shows " + view + " in " + Integer.toHexString(color));
    }

    @Test
    public void aUseOfTheAppIsUploadedAsARecordingWithItsTouchesAndScreens() throws Exception {
        startApp();
        pass(1200);
        touch(button, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        touch(field, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        pass(1200);
        AnalyticsServer.Recording recording = closeAndGetRecording();

        assertFalse(recording.frames.isEmpty());
        assertTrue(recording.frameList, recording.frameList.contains("fileName '0.jpg'"));
        assertTrue(Long.parseLong(recording.query.get("duration")) > 0);
        assertEquals(0, new JSONObject(recording.recordData).getInt("index"));
        JSONObject record = new JSONObject(recording.eventData);
        find(record.getJSONArray("vc_appear_events"), "name", "MainActivity");
        find(record.getJSONArray("multi_touches"), "type", "tap");
        find(record.getJSONArray("multi_touches"), "type", "move");
        assertEquals("Button", find(record.getJSONArray("selector_events"), "type", "click").getString("view"));
        // the button is drawn as it is, the text field (a sensitive view) is masked
        Bitmap frame = frameShowing(recording, button, Color.BLUE);
        assertTrue(near(Color.BLACK, pixelAt(frame, field)));
    }
}
