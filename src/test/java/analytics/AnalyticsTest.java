package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.cyvazo.sdk.smartlook.analytics.errors.ANRTrackingHandler;
import com.cyvazo.sdk.smartlook.analytics.event.ApplicationNotRespondingEvent;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.interceptors.parser.RequestParser;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.FileStorage;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import activity.MainActivity;

/** The analytics SDK as the app starts it, against the analytics server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * One server for the whole class; its port is kept in the host setting.
     */
    static AnalyticsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before the first test's app starts, so that the app finds the settings
        server = new AnalyticsServer();
        // Read by the app when it starts the SDK.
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

    @Before
    public void reset() throws Exception {
        // Robolectric keeps the SDK's singletons between tests: each test is a new run of the app
        SessionTracker sessions = ServiceLocator.requireSessionHandler();
        // The session, past sessions and cache state are cleared so the next app start runs the
        // handshake again.
        sessions.currentSession = null;
        sessions.pastSessions.clear();
        ServiceLocator.requireCacheHandler().initialized = false;
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL_SP", android.content.Context.MODE_PRIVATE).edit().putBoolean("SKIP_ONBOARDING_ALWAYS", true).commit();
        // Each test starts with a server that answers OK and does not ask for network recording.
        server.ok = true;
        server.recordNetwork = false;
        // The list is cleared while holding the server's monitor, since requests reach it from the
        // server's threads.
        synchronized (server) {
            server.received.clear();
        }
    }

    @After
    public void stop() {
        // A test that points the host at another socket and fails before setting it back would
        // leave later tests without the server.
        System.setProperty("analytics.host", server.url());
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, running main looper tasks each round; a failure
        // lists every request received.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(server.received().toString(), condition.getAsBoolean());
    }

    void startApp() throws InterruptedException {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The handshake is done once the session holds key "0".
        waitFor(() -> ServiceLocator.requireSessionHandler().hasSessionKey("0"));
    }

    JSONArray uploadedEvents() throws Exception {
        JSONArray all = new JSONArray();
        for (AnalyticsServer.Received r : server.received("rec/events/mobile/")) {
            // Each upload's body is a JSON array; the batches are joined in the order they
            // arrived.
            JSONArray batch = new JSONArray(r.body);
            for (int i = 0; i < batch.length(); i++) all.put(batch.get(i));
        }
        return all;
    }

    JSONObject event(String name) throws Exception {
        JSONArray events = uploadedEvents();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals(name)) return events.getJSONObject(i);
        }
        throw new AssertionError("no event " + name + " in " + events);
    }

    @Test
    public void sessionStartsWithTheHandshakeAndItsEventsAreUploadedWhenItCloses() throws Exception {
        startApp();
        List<AnalyticsServer.Received> requests = server.received();
        // The check request, with the project key, comes before init.
        assertEquals("rec/check/mobile/", requests.get(0).path);
        assertEquals("test-project", new JSONObject(requests.get(0).body).getString("key"));
        assertEquals("rec/init/mobile/", requests.get(1).path);

        ServiceLocator.requireTracker().track("paired", new JSONObject().put("hand", "left"));
        // Stopping the app closes the session and uploads its events.
        app.pause().stop();
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty());

        JSONObject paired = event("paired");
        assertEquals("left", paired.getJSONObject("props").getString("hand"));
        // The key also goes in the upload's query string.
        assertEquals("test-project", server.received("rec/events/mobile/").get(0).query.get("key"));
        assertTrue(ServiceLocator.requireSessionHandler().currentSession == null);
    }

    @Test
    public void timedEventsAreSentWithTheirDurationWhenStoppedOrCanceled() throws Exception {
        startApp();
        EventTracker tracker = ServiceLocator.requireTracker();
        String calibration = tracker.startTimedCustomEvent("calibration");
        String test = tracker.startTimedCustomEvent("test");
        // The calibration event runs at least 50 ms before it is stopped.
        Thread.sleep(50);
        tracker.stopTimedCustomEvent(calibration);
        tracker.cancelTimedCustomEvent(test, "abandoned");
        app.pause().stop();
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty());

        assertTrue(event("calibration").getLong("duration") >= 50);
        assertEquals("abandoned", event("test").getJSONObject("internalProps").getString("canceledReason"));
    }

    @Test
    public void userIsIdentifiedAndPropertiesGoWithEventsAndUpdate() throws Exception {
        // Set before the app starts, so the user is identified during the handshake.
        SdkSettings.setVisitorId("user-7");
        startApp();
        assertEquals("user-7", new JSONObject(server.received("rec/identify/").get(0).body).getString("uid"));

        EventTracker tracker = ServiceLocator.requireTracker();
        tracker.updateProperties(new JSONObject().put("plan", "pro"), true);
        tracker.updateProperties(new JSONObject().put("device", "wristband"), false);
        tracker.track("connected");
        app.pause().stop();
        waitFor(() -> !server.received("rec/update/").isEmpty() && !server.received("rec/events/mobile/").isEmpty());

        JSONObject props = event("connected").getJSONObject("props");
        assertEquals("pro", props.getString("plan"));
        assertEquals("wristband", props.getString("device"));
    }

    /** Names (with their type, value and target) of the uploaded events. */
    List<String> uploadedNames() throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray events = uploadedEvents();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject props = event.optJSONObject("props");
            // Missing parts become empty strings: a custom event without props gives "recording0
            // custom  ", with an empty value and target.
            names.add(event.getString("name") + " " + event.optString("type") + " " + event.optString("value") + " " + (props == null ? "" : props.optString("target")));
        }
        return names;
    }

    @Test
    public void eachBatchOfEventsIsUploadedWhetherItWasWrittenWhileRecordingOrNot() throws Exception {
        startApp();
        EventTracker tracker = ServiceLocator.requireTracker();
        // past 100 pending events they are flushed: while recording only written, in the background also uploaded
        for (int i = 0; i <= 100; i++) tracker.track("recording" + i);
        app.pause();
        for (int i = 0; i <= 100; i++) tracker.track("background" + i);
        // the background batch is sent, then its file is deleted
        File written = FileStorage.getAnalyticsFolder(false, false, ServiceLocator.requireSessionHandler().getSessionName());
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty()
                && FileStorage.readEvents(written).stream().noneMatch(event -> event.getName().startsWith("background")));
        app.stop();
        // The batch written while recording goes up when the app stops, as a second upload.
        waitFor(() -> server.received("rec/events/mobile/").size() >= 2);

        List<String> names = uploadedNames();
        for (int i = 0; i <= 100; i++) {
            assertTrue("recording" + i, names.contains("recording" + i + " custom  "));
            assertTrue("background" + i, names.contains("background" + i + " custom  "));
        }
    }

    @Test
    public void screensFragmentsAndClicksInTheAppsWindowsAreTracked() throws Exception {
        startApp();
        // shown again once the handshake has allowed analytics
        app.pause().resume();
        // A dialog has its own window; a click in it must be tracked as well.
        CheckBox box = new CheckBox(app.get());
        Dialog dialog = new Dialog(app.get());
        dialog.setContentView(box);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        box.getLocationOnScreen(at);
        // A down and an up at the box's centre, in screen coordinates, sent to the dialog window's
        // root.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(0, 0, action, at[0] + box.getWidth() / 2f, at[1] + box.getHeight() / 2f, 0);
            box.getRootView().dispatchTouchEvent(touch);
        }
        app.pause().stop();
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty());

        List<String> names = uploadedNames();
        assertTrue(names.toString(), names.contains("Screen url  "));
        assertTrue(names.toString(), names.contains("Screen url_exit  "));
        assertTrue(names.toString(), names.contains("resumed custom  ExploreFragment"));
        assertTrue(names.toString(), names.contains("Selector click CheckBox "));
    }

    @Test
    public void serverAnsweringNotOkStopsTheHandshakeAndNoEventIsTaken() throws Exception {
        server.ok = false;
        app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !server.received("rec/check/mobile/").isEmpty());
        ServiceLocator.requireTracker().track("dropped");
        // Time for an init request to go out if the SDK were to send one.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received("rec/init/mobile/").isEmpty());
        assertTrue(!ServiceLocator.requireSessionHandler().isAnalyticsEnabled());
    }

    @Test
    public void eventsKeptWhileTheServerIsUnreachableAreSentOnTheNextStart() throws Exception {
        startApp();
        ServiceLocator.requireTracker().track("offline");
        // Stopped before the app stops, so the closing upload cannot reach it and the events are
        // kept.
        server.stop();
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // A new server on the same port, so the host the app reads still points at it.
        server = new AnalyticsServer(server.port());
        // Lets the next start run the SDK's setup again.
        ServiceLocator.requireCacheHandler().initialized = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty());
        assertEquals("offline", event("offline").getString("name"));
    }

    @Test
    public void anInitWhoseConnectionDropsIsAskedAgainForItsOwnRecording() throws Exception {
        startApp();
        // the session asks for the ids of its next recording, as when one closes at its maximum
        // length, and the connection drops before an answer
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dropping.setSoTimeout(10000);
            System.setProperty("analytics.host", "http://127.0.0.1:" + dropping.getLocalPort() + "/");
            ServiceLocator.requireRecorderApiHandler().startRecordingWithOrder(false, "1");
            // The connection is closed unanswered, so the init request fails.
            dropping.accept().close();
        }
        System.setProperty("analytics.host", server.url());
        // the fallback asks again after its delay, on the app's clock
        for (int i = 0; i < 200 && !ServiceLocator.requireSessionHandler().hasSessionKey("1"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(server.received().toString(), ServiceLocator.requireSessionHandler().hasSessionKey("1"));
    }

    List<JSONObject> requestEvents() throws Exception {
        List<JSONObject> requests = new ArrayList<>();
        JSONArray events = uploadedEvents();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("type").equals("request")) requests.add(events.getJSONObject(i));
        }
        return requests;
    }

    /** A request of the app, handed to the SDK's interceptor as an app would after it ended. */
    void request(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Taken before the request so the recorded duration covers all of it.
        long start = System.currentTimeMillis();
        try {
            // Sends the request; a refused connection throws IOException and is handed over as an
            // error.
            connection.getResponseCode();
            ServiceLocator.requireInterceptHandler().interceptOk(start, System.currentTimeMillis(), new RequestParser(connection));
        } catch (IOException e) {
            ServiceLocator.requireInterceptHandler().interceptError(start, System.currentTimeMillis(), new RequestParser(connection));
        }
    }

    /** Whether the tracker has taken an ANR event (its pending events are written and sent later). */
    static boolean anrTaken() throws Exception {
        Field pending = EventTracker.class.getDeclaredField("pendingEvents");
        pending.setAccessible(true);
        // Read over a copy from toArray rather than the live list, which the tracker may change
        // meanwhile.
        for (Object event : ((List<?>) pending.get(ServiceLocator.requireTracker())).toArray()) {
            if (event instanceof ApplicationNotRespondingEvent) return true;
        }
        return false;
    }

    @Test
    public void mainThreadBlockedPastTheLimitIsRecordedAsNotResponding() throws Exception {
        startApp();
        // the main looper runs nothing while the app's clock goes on, faster than real time, until the
        // watchdog takes the main thread as not responding (its last tick may be of an earlier test)
        for (int i = 0; i < 150 && !anrTaken(); i++) {
            // Each round moves the app's clock half an interval while only a fifth passes in real
            // time: 2.5 times faster.
            ShadowSystemClock.advanceBy(Duration.ofMillis(ANRTrackingHandler.CHECK_INTERVAL_MILLIS / 2));
            Thread.sleep(ANRTrackingHandler.CHECK_INTERVAL_MILLIS / 5);
        }
        assertTrue(anrTaken());
        app.pause().stop();
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty());

        JSONObject anr = event(ApplicationNotRespondingEvent.ANR_EVENT_NAME);
        assertEquals("error", anr.getString("type"));
        // In Robolectric the test runs on the main thread, so the blocked thread's stack names
        // this test method.
        assertTrue(anr.getString("value"), anr.getString("value").contains("mainThreadBlockedPastTheLimitIsRecordedAsNotResponding"));
    }

    @Test
    public void interceptedRequestsAreRecordedWhenTheServerAsksForThem() throws Exception {
        server.recordNetwork = true;
        startApp();
        request(server.url() + "received");
        int closedPort;
        // A port opened and at once closed, so nothing listens on it and the second request fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        request("http://127.0.0.1:" + closedPort + "/");
        app.pause().stop();
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty());

        List<JSONObject> requests = requestEvents();
        // One ok and one error event, in the order of the requests.
        assertEquals(2, requests.size());
        assertEquals("200", requests.get(0).getString("value"));
        assertEquals("ok", requests.get(0).getJSONObject("props").getString("status"));
        assertEquals(server.url() + "received", requests.get(0).getJSONObject("props").getString("url"));
        assertEquals("error", requests.get(1).getJSONObject("props").getString("status"));
    }

    @Test
    public void interceptedRequestsAreLeftOutWhenNetworkRecordingIsOff() throws Exception {
        startApp();
        request(server.url() + "received");
        app.pause().stop();
        waitFor(() -> !server.received("rec/events/mobile/").isEmpty());
        // With network recording off, the intercepted request leaves no event.
        assertTrue(requestEvents().isEmpty());
    }
}
