package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvazo.sdk.smartlook.Config;
import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.services.CrashTrackingHandlerFactory;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import activity.AccountActivity;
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

    @AfterClass
    public static void stopServer() {
        // the app's other tests run without the SDK
        System.clearProperty("analytics.host");
        System.clearProperty("analytics.key");
        server.stop();
    }

    ActivityController<MainActivity> app;
    Button button;
    EditText field;

    @Before
    public void reset() {
        // each test is a new run of the app; Robolectric keeps the SDK's singletons
        SessionTracker sessions = ServiceLocator.requireSessionHandler();
        // Cleared so that the first session of every test again gets key "0", which startApp waits
        // for.
        sessions.currentSession = null;
        sessions.pastSessions.clear();
        // Marked uninitialized so the next start sets the cache up as a new launch; the crash test
        // does the same before its second run.
        ServiceLocator.requireCacheHandler().initialized = false;
        // Dropped so that a listener from the previous test's screen is not carried into this one.
        ServiceLocator.requireScreenLifecycleHandler().orientationListener = null;
        // Zero width and height so that no video size carries over from the previous test.
        ServiceLocator.requireVideoCaptureHandler().setVideoWidth(0);
        ServiceLocator.requireVideoCaptureHandler().setVideoHeight(0);
        // commit(), not apply(), so the value is on disk before this test's app is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        // By default the server accepts requests and allows recordings of up to 600000 ms; the
        // maximum-length test lowers this to 1500.
        server.ok = true;
        server.maxRecordDuration = 600000;
        // The server's lock is held while these lists are changed directly, as
        // framesAreDrawnInEachRenderingMode also does.
        synchronized (server) {
            server.received.clear();
            server.recordings.clear();
        }
    }

    /**
     * Polls up to 1000 times, 10 ms apart, so about 10 s plus looper time. Each round runs the
     * main looper so that posted work proceeds. On timeout the message lists everything the server
     * received.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(server.received().toString(), condition.getAsBoolean());
    }

    /** Runs the main looper until the capture has saved this many more frames of its recording. */
    void frames(int count) throws InterruptedException {
        // The target is taken from the counter now, so frames saved earlier don't count: with the
        // counter at 5 and count 2, this waits for 7.
        int saved = ServiceLocator.requireVideoCaptureHandler().frameCounter.get() + count;
        waitFor(() -> ServiceLocator.requireVideoCaptureHandler().frameCounter.get() >= saved);
    }

    /** The app's first screen with a button and a text field (a sensitive view) added to it. */
    void startApp() throws InterruptedException {
        // setup() runs create, start, resume and visible, so the window is laid out before the
        // views are added.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = app.get();
        LinearLayout row = new LinearLayout(activity);
        button = new Button(activity);
        button.setText("Pair");
        button.setBackgroundColor(Color.BLUE);
        button.setOnClickListener(v -> { });
        field = new EditText(activity);
        field.setBackgroundColor(Color.GREEN);
        // The fixed 150x100 sizes keep the two views side by side, so a pixel sampled at one
        // view's position falls only on that view.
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
            // Each MOVE is shifted right by 30 px times its index so that the finger travels:
            // moves at indices 1, 2 and 3 land 30, 60 and 90 px right of the centre. DOWN and UP
            // stay at the centre.
            float x = at[0] + view.getWidth() / 2f + (actions[i] == MotionEvent.ACTION_MOVE ? 30 * i : 0);
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], x, at[1] + view.getHeight() / 2f, 0);
            // Dispatched from the root, so the touch goes through the whole window hierarchy as a
            // real one does.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    AnalyticsServer.Recording closeAndGetRecording() throws InterruptedException {
        // Closing the only screen ends the recording; the first recording the server got is
        // returned.
        app.pause().stop();
        waitFor(() -> !server.recordings().isEmpty());
        return server.recordings().get(0);
    }

    static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            // optString gives "" for a missing key, so an object without the key never matches a
            // non-empty value.
            if (array.getJSONObject(i).optString(key).equals(value)) return array.getJSONObject(i);
        }
        throw new AssertionError("no " + key + "=" + value + " in " + array);
    }

    /** Near the view's left edge, halfway down: its background, not its text. */
    static int pixelAt(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The sample is 8 px in from the left edge at half height: a view at (150, 40) with height
        // 100 is sampled at (158, 90).
        return frame.getPixel(at[0] + 8, at[1] + view.getHeight() / 2);
    }

    static boolean near(int expected, int actual) {
        // Each channel may differ by up to 39 because of JPEG loss in the frames; alpha is not
        // compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    /** The last frame of the recording where the view shows the colour. */
    static Bitmap frameShowing(AnalyticsServer.Recording recording, View view, int color) {
        Bitmap found = null;
        // The last matching frame in the map's iteration order is the one returned.
        for (byte[] jpeg : recording.frames.values()) {
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (near(color, pixelAt(frame, view))) found = frame;
        }
        if (found != null) return found;
        throw new AssertionError("no frame shows " + view + " in " + Integer.toHexString(color));
    }

    @Test
    public void aUseOfTheAppIsUploadedAsARecordingWithItsTouchesAndScreens() throws Exception {
        startApp();
        // Two frames are saved before the touches, so the screen is in the recording before they
        // happen.
        frames(2);
        touch(button, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        touch(field, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        frames(2);
        AnalyticsServer.Recording recording = closeAndGetRecording();

        assertFalse(recording.frames.isEmpty());
        assertTrue(recording.frameList, recording.frameList.contains("fileName '0.jpg'"));
        assertTrue(Long.parseLong(recording.query.get("duration")) > 0);
        // The first recording of a session has index 0; the next one after the length limit has
        // index 1.
        assertEquals(0, new JSONObject(recording.recordData).getInt("index"));
        JSONObject record = new JSONObject(recording.eventData);
        find(record.getJSONArray("vc_appear_events"), "name", "MainActivity");
        find(record.getJSONArray("multi_touches"), "type", "tap");
        find(record.getJSONArray("multi_touches"), "type", "move");
        assertEquals("Button", find(record.getJSONArray("selector_events"), "type", "click").getString("view"));
        // the button is drawn as it is, the text field (a sensitive view) is masked
        Bitmap frame = frameShowing(recording, button, Color.BLUE);
        // In the frame where the button shows blue, the field's background sample must be black,
        // not its own green.
        assertTrue(near(Color.BLACK, pixelAt(frame, field)));
    }

    @Test
    public void aNewScreenGoesOnInTheSameRecording() throws Exception {
        startApp();
        frames(2);
        // a screen opened over the first, as the app opens one: the first pauses, the new one comes up, the first stops
        app.pause();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        // The first screen stops only after the second is set up, so the recording never loses its
        // screen in between.
        app.stop();
        frames(2);
        account.pause().stop();
        waitFor(() -> !server.recordings().isEmpty());

        assertEquals(1, server.recordings().size());
        // A single init means the second screen did not start a new recording.
        assertEquals(1, server.received("rec/init/mobile/").size());
        JSONArray screens = new JSONObject(server.recordings().get(0).eventData).getJSONArray("vc_appear_events");
        find(screens, "name", "MainActivity");
        find(screens, "name", "AccountActivity");
    }

    @Test
    public void aRecordingStartedAgainOnTheSameScreenKeepsOneCapture() throws Exception {
        startApp();
        frames(2);
        Thread.sleep(1100);  // past the recording timeout
        // as the session starts the shown screen's recording once the server allows it
        ServiceLocator.requireScreenLifecycleHandler().startRecording();
        frames(2);
        // A second start on the same screen must not add a capture; 2 would mean each frame is
        // taken twice.
        assertEquals(1, ServiceLocator.requireVideoCaptureHandler().activeCaptureCount.get());
    }

    @Test
    public void aFrameTakenBeforeTheScreenIsLaidOutLeavesCaptureGoingOn() throws Exception {
        // the screen resumes, and its recording starts, before its window is shown and laid out
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        waitFor(() -> ServiceLocator.requireSessionHandler().hasSessionKey("0"));
        Thread.sleep(600);  // past a frame of the window that has no size yet
        // visible() attaches and lays out the window; two more frames show that capture carried on
        // after the size-less frame.
        app.visible();
        frames(2);
    }

    @Test
    public void framesAreDrawnInEachRenderingMode() throws Exception {
        // Expected button colour for each mode, by index: the SDK's fill colour, white at the
        // icon's centre, and the button's own blue.
        int[] buttonColor = {Config.getViewFillColor(), Color.WHITE, Color.BLUE};
        String[] modes = {"blueprint", "icon_blueprint", "wireframe"};
        for (int i = 0; i < modes.length; i++) {
            SdkSettings.setRenderingMode(modes[i]);
            // Each pass starts and closes its own app, and the recordings are cleared, so the next
            // pass reads only its own recording.
            startApp();
            frames(2);
            AnalyticsServer.Recording recording = closeAndGetRecording();
            synchronized (server) {
                server.recordings.clear();
            }
            // blueprint: boxes; icon blueprint: the button's icon at its centre; wireframe: its colour
            if (i == 1) centreShowing(recording, button, buttonColor[i]);
            else frameShowing(recording, button, buttonColor[i]);
        }
    }

    /**
     * Like frameShowing, but sampled at the view's centre: (225, 90) for a 150x100 view at (150,
     * 40).
     */
    static Bitmap centreShowing(AnalyticsServer.Recording recording, View view, int color) {
        Bitmap found = null;
        for (byte[] jpeg : recording.frames.values()) {
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            if (near(color, frame.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2))) found = frame;
        }
        if (found != null) return found;
        throw new AssertionError("no frame shows " + view + " in " + Integer.toHexString(color));
    }

    @Test
    public void aWireframeFrameLeavesAVectorBackgroundAtItsViewsSize() throws Exception {
        SdkSettings.setRenderingMode("wireframe");
        startApp();
        // A vector drawable set as background, with its own intrinsic size, which differs from the
        // button's.
        button.setBackground(app.get().getDrawable(androidx.appcompat.R.drawable.abc_ic_ab_back_material));
        shadowOf(Looper.getMainLooper()).idle();
        // the button draws itself once, as the screen shows it
        button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
        frames(2);
        // no frame is drawn while paused, so none is under way when the bounds are read
        app.pause();
        frames(1);
        // The background's bounds must stay at the view's full size, or the button would draw it
        // shrunk.
        assertEquals(new Rect(0, 0, button.getWidth(), button.getHeight()), button.getBackground().getBounds());
    }

    @Test
    public void aWireframeFrameLeavesAnImageWhereItsViewPutIt() throws Exception {
        SdkSettings.setRenderingMode("wireframe");
        startApp();
        ImageView image = new ImageView(app.get());
        image.setImageDrawable(app.get().getDrawable(androidx.appcompat.R.drawable.abc_ic_ab_back_material));
        ((LinearLayout) button.getParent()).addView(image, new LinearLayout.LayoutParams(100, 100));
        frames(2);
        // Paused first so that no frame is drawing when the bounds are read.
        app.pause();
        frames(1);
        Drawable drawable = image.getDrawable();
        // An ImageView keeps its drawable's bounds at the intrinsic size; a frame that changed
        // them would move or resize the image on screen.
        assertEquals(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), drawable.getBounds());
    }

    @Test
    public void focusTheKeyboardAndTurnsOfTheDeviceAreRecorded() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before startApp, so the sensor is there when the screen registers for sensors.
        shadowOf(sensors).addSensor(accelerometer);
        startApp();
        frames(1);
        field.requestFocus();
        // the keyboard takes the lower part of the window: the window's visible frame is shorter than its root
        View root = field.getRootView();
        int height = root.getHeight();
        // A root taller than the visible frame reads as the keyboard shown; restoring the height
        // and laying out again reads as hidden.
        root.layout(0, 0, root.getWidth(), height * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // the device turns to landscape
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // 9.8 on x alone is gravity along the device's x axis, as when it is held on its side.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.8f, 0, 0}).build());
        frames(1);
        JSONObject record = new JSONObject(closeAndGetRecording().eventData);

        assertEquals("EditText", find(record.getJSONArray("selector_events"), "type", "focus_start").getString("view"));
        find(record.getJSONArray("keyboard_events"), "visibility", "show");
        find(record.getJSONArray("keyboard_events"), "visibility", "hide");
        assertEquals(Surface.ROTATION_90, record.getJSONArray("orientation_events").getJSONObject(0).getInt("orientation"));
    }

    @Test
    public void anIgnoredViewIsMaskedAndATrackedOneIsNot() throws Exception {
        startApp();
        // These override the defaults: the button, normally drawn, is masked, and the field,
        // normally masked, is drawn.
        ServiceLocator.requireSessionHandler().addIgnoredView(button);
        ServiceLocator.requireSessionHandler().addTrackedView(field);
        frames(2);
        AnalyticsServer.Recording recording = closeAndGetRecording();

        Bitmap frame = frameShowing(recording, field, Color.GREEN);
        assertTrue(near(Color.BLACK, pixelAt(frame, button)));
    }

    @Test
    public void captureIsPausedWhileTheAppIsInTheBackground() throws Exception {
        startApp();
        frames(2);
        app.pause();
        frames(2);
        app.resume();
        frames(2);
        AnalyticsServer.Recording recording = closeAndGetRecording();

        // shown, then blank while paused, then shown again
        String seen = "";
        for (byte[] jpeg : recording.frames.values()) {
            // Each frame gives S if the button shows blue and B otherwise; repeated letters
            // collapse, so SSBBBSS becomes SBS.
            char now = near(Color.BLUE, pixelAt(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), button)) ? 'S' : 'B';
            if (seen.isEmpty() || seen.charAt(seen.length() - 1) != now) seen += now;
        }
        // A leading B allows for frames saved before the screen was first drawn.
        assertTrue(seen, seen.startsWith("SBS") || seen.startsWith("BSBS"));
    }

    @Test
    public void aRecordingOverItsMaximumLengthIsUploadedAndANewOneStarts() throws Exception {
        server.maxRecordDuration = 1500;
        startApp();
        ServiceLocator.requireTracker().track("paired");
        // The first recording is uploaded on reaching the limit while the screen is still shown;
        // the custom event must be in it.
        waitFor(() -> !server.recordings().isEmpty());
        touch(button, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        frames(1);
        // Closing the screen uploads the second recording, which holds the tap.
        app.pause().stop();
        waitFor(() -> server.recordings().size() >= 2);

        List<AnalyticsServer.Recording> recordings = server.recordings();
        assertEquals(0, new JSONObject(recordings.get(0).recordData).getInt("index"));
        assertEquals(1, new JSONObject(recordings.get(1).recordData).getInt("index"));
        assertTrue(Long.parseLong(recordings.get(0).query.get("duration")) >= 1500);
        // each recording is uploaded under the ids of its own init
        assertEquals(2, server.received("rec/init/mobile/").size());
        assertNotEquals(recordings.get(0).query.get("rid"), recordings.get(1).query.get("rid"));
        find(new JSONObject(recordings.get(0).eventData).getJSONArray("custom_events"), "name", "paired");
        find(new JSONObject(recordings.get(recordings.size() - 1).eventData).getJSONArray("multi_touches"), "type", "tap");
    }

    @Test
    public void aCrashWhileRecordingIsUploadedWithItsRecordingOnTheNextStart() throws Exception {
        startApp();
        frames(1);
        IllegalStateException crash = new IllegalStateException("wristband lost");
        // the SDK's handler as the locator builds it, in front of a harmless one that stands for the
        // platform's (which would end the app); the SDK builds its own once, at the first session of
        // whichever test class started it, so that one's predecessor is not known here
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> chained = new ArrayList<>();
        // Collects whatever the SDK's handler passes on, instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> chained.add(e));
        try {
            // Called directly rather than thrown, so that no thread actually dies.
            CrashTrackingHandlerFactory.instance.create().uncaughtException(new Thread("worker"), crash);
        } finally {
            // Restored in finally, so later tests keep the previous default even if the handler
            // throws.
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        // The crash is passed on exactly once, as the same object.
        assertEquals(List.of(crash), chained);
        app.pause().stop();
        // Nothing is uploaded in this run; the crash waits for the next start.
        assertTrue(server.received("rec/events/mobile/").isEmpty());

        ServiceLocator.requireCacheHandler().initialized = false;
        startApp();
        waitFor(() -> !server.recordings().isEmpty() && !server.received("rec/events/mobile/").isEmpty());
        // The first events upload carries the crash as an error event, on the screen that was
        // shown.
        JSONObject crashEvent = find(new JSONArray(server.received("rec/events/mobile/").get(0).body), "type", "error");
        assertEquals("MainActivity", crashEvent.getString("pageUrl"));
        assertTrue(crashEvent.getString("value").contains("wristband lost"));
        // the second run closes with a recording of its own, uploaded before the next test
        frames(1);
        app.pause().stop();
        waitFor(() -> server.recordings().size() >= 2);
    }
}
