package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.model.ActiveViewEvent;
import com.cyvazo.sdk.smartlook.analytics.model.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.model.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.model.OrientationEvent;
import com.cyvazo.sdk.smartlook.analytics.model.SessionRecord;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.FileStorage;
import com.cyvazo.sdk.smartlook.util.IdGenerator;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One run of the app from start to close: its name (the folder its files are kept in), the
 * server's check answer and an init answer per recording order (the one of its own order lets the
 * recording of the shown screen start), the current screen and what
 * happened on it, kept for the recording being captured until it closes. Starting it starts the handshake and the upload of sessions left from earlier
 * runs.
 */
public class Session {

    public final String name = IdGenerator.generateId();
    /** The order of the recording being captured (its index): its frames, events and init answer are kept under it. */
    public String recordingOrder = "0";
    public boolean background;
    public long timestamp;
    public CheckResponse checkResponse;
    public final Map<String, InitResponse> initResponses = new HashMap<>();
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /** Recordings of this session closed so far; the one being captured has this index. */
    public int frameCount;
    public final List<SelectorEvent> selectorEvents = new ArrayList<>();
    public final List<KeyboardEvent> keyboardEvents = new ArrayList<>();
    public final List<MultiTouchEvent> multiTouchEvents = new ArrayList<>();
    public final List<InterceptedRequest> interceptedRequests = new ArrayList<>();
    public final List<ActiveViewEvent> activeViewEvents = new ArrayList<>();
    public final List<OrientationEvent> orientationEvents = new ArrayList<>();
    public final Set<Integer> readyFrames = new HashSet<>();
    public final Set<Integer> enqueuedFrames = new HashSet<>();
    public long lastTouchTime;

    public Session(boolean background) {
        this.background = background;
    }

    public void start() {
        timestamp = System.currentTimeMillis();
        ServiceLocator.requireApplicationTimeInfoHandler().start();
        ServiceLocator.requireRecorderApiHandler().initSession(false);
        ServiceLocator.requireCacheHandler().checkCachedSessions();
        // built once: they watch the app for crashes and a blocked main thread from then on
        ServiceLocator.requireCrashTrackingHandler();
        ServiceLocator.instance.getAnrTrackingHandler();
    }

    /** Asks the server again after a failed handshake: check when there is no answer to it yet, else init. */
    public void retryHandshake(String recordingOrder) {
        if (checkResponse == null) {
            ServiceLocator.requireRecorderApiHandler().initSession(false);
        } else {
            ServiceLocator.requireRecorderApiHandler().startRecordingWithOrder(false, recordingOrder);
        }
    }

    public String getName() {
        return name;
    }

    public String getRecordingOrder() {
        return recordingOrder;
    }

    public int getIndex() {
        return Integer.parseInt(recordingOrder);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return System.currentTimeMillis() - timestamp;
    }

    public boolean isBackground() {
        return background;
    }

    public void onActivityResumed(Activity activity, long time) {
        currentActivity = new WeakReference<>(activity);
        background = false;
        ServiceLocator.requireApplicationTimeInfoHandler().resume();
    }

    public void onActivityPaused(Activity activity) {
        background = true;
        ServiceLocator.requireApplicationTimeInfoHandler().pause();
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public View getCurrentView() {
        Activity activity = currentActivity.get();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** Events of this session are still on disk, not yet uploaded. */
    public boolean hasPendingData() {
        return FileStorage.hasFiles(FileStorage.getAnalyticsFolder(false, false, name));
    }

    // --- server answers

    public CheckResponse getCheckResponse() {
        return checkResponse;
    }

    /** Kept in the session's folder too, so that a session left unsent is sent on a later start. */
    public void setCheckResponse(CheckResponse checkResponse) {
        this.checkResponse = checkResponse;
        FileStorage.writeJson(checkResponse.toJson(), FileStorage.getCheckResponseFile(true, name));
    }

    public InitResponse getInitResponse(String recordingOrder) {
        return initResponses.get(recordingOrder);
    }

    /** The server's answer for the session's recording with this index: the ids it is uploaded under. */
    public InitResponse getRecording(String index) {
        return getInitResponse(index);
    }

    public void setInitResponse(InitResponse initResponse, String recordingOrder) {
        initResponses.put(recordingOrder, initResponse);
        FileStorage.writeJson(initResponse.toJson(), FileStorage.getInitResponseFile(true, name, recordingOrder));
        // the first answer lets the recording of the shown screen start; later ones are the ids of the recordings after it
        if (initResponses.size() == 1 && isRecording()) {
            ServiceLocator.requireScreenLifecycleHandler().startRecording();
        }
    }

    public boolean hasKey(String recordingOrder) {
        return initResponses.containsKey(recordingOrder);
    }

    public String getSid() {
        InitResponse initResponse = getInitResponse(recordingOrder);
        return initResponse == null ? null : initResponse.getSid();
    }

    public boolean isAnalyticsEnabled() {
        return checkResponse != null && checkResponse.isAnalyticsAllowed();
    }

    public boolean isRecording() {
        return checkResponse != null && checkResponse.isRecordingAllowed() && !initResponses.isEmpty() && !background;
    }

    public boolean isRecordingPaused() {
        return !isRecording();
    }

    public boolean isFrameReady(int frame) {
        return readyFrames.contains(frame);
    }

    public boolean isFrameEnqueued(int frame) {
        return enqueuedFrames.contains(frame);
    }

    // --- what happened

    /** The index of the recording being captured, that its frames are kept under. */
    public int getEventCount() {
        return frameCount;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /** A recording can be kept: the server takes recordings of this session and a frame has set the video's size. */
    public boolean isReadyToSave() {
        return checkResponse != null && checkResponse.isRecordingAllowed() && !initResponses.isEmpty() && SdkSettings.getVideoSize() != null;
    }

    /** The recording with this index has closed and has its ids; one still waiting for them is left for the next start's cache pass. */
    public boolean shouldUpdateSessionEvent(int index) {
        return isReadyToSave() && hasKey(String.valueOf(index)) && index < frameCount;
    }

    public boolean shouldRemoveSession(int index) {
        return !isReadyToSave();
    }

    /**
     * Closes the recording being captured: what happened since it started goes into its record, with
     * times from its start and positions scaled to its video, and the next recording starts empty,
     * with an order of its own; unless the session ends, its ids are asked for.
     */
    public synchronized void finish(boolean isFinal, float screenWidth, float screenHeight) {
        SessionRecord record = new SessionRecord(new ArrayList<>(multiTouchEvents), new ArrayList<>(selectorEvents),
                new ArrayList<>(activeViewEvents), new ArrayList<>(orientationEvents), new ArrayList<>(keyboardEvents),
                new ArrayList<>(interceptedRequests), ServiceLocator.requireTracker().getWholeSessionEventsStack(name, frameCount),
                timestamp, timestamp, screenWidth, screenHeight);
        FileStorage.writeJson(record.toJson(), FileStorage.getClosedRecordFile(true, name, recordingOrder));
        multiTouchEvents.clear();
        selectorEvents.clear();
        activeViewEvents.clear();
        orientationEvents.clear();
        keyboardEvents.clear();
        interceptedRequests.clear();
        frameCount++;
        recordingOrder = String.valueOf(frameCount);
        if (!isFinal) {
            ServiceLocator.requireRecorderApiHandler().startRecordingWithOrder(false, recordingOrder);
        }
    }

    /** A custom event on a screen: the event named customValue, with its target and kind as properties. */
    public void logCustomEvent(String target, String eventType, String customValue) {
        try {
            ServiceLocator.requireTracker().track(customValue, new JSONObject().put("target", target).put("type", eventType));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What happens on screen is kept for the recordings unless the server refuses them. */
    private boolean keepsRecordData() {
        return checkResponse == null || checkResponse.isRecordingAllowed();
    }

    public synchronized void recordEvent(SelectorEvent event) {
        addSelectorEvent(event);
    }

    public synchronized void addSelectorEvent(SelectorEvent event) {
        if (keepsRecordData()) selectorEvents.add(event);
    }

    public synchronized void removeEvent(SelectorEvent event) {
        if (selectorEvents.remove(event)) {
        }
    }

    public synchronized void addKeyboardEvent(KeyboardEvent event) {
        if (keepsRecordData()) keyboardEvents.add(event);
    }

    public synchronized void addMultiTouchEvent(MultiTouchEvent event) {
        if (keepsRecordData()) multiTouchEvents.add(event);
    }

    /** Kept for the session's record, and sent as a request event. */
    public synchronized void addInterceptedRequest(InterceptedRequest request) {
        if (keepsRecordData()) interceptedRequests.add(request);
        ServiceLocator.requireTracker().trackInterceptedRequest(request);
    }

    public synchronized void addActiveViewEvent(ActiveViewEvent event) {
        if (keepsRecordData()) activeViewEvents.add(event);
    }

    public synchronized void addOrientationEvent(OrientationEvent event) {
        if (keepsRecordData()) orientationEvents.add(event);
    }

    public void onActivityTouch(Activity activity, int action, long time) {
        currentActivity = new WeakReference<>(activity);
        lastTouchTime = time;
    }

    public void onTouch(boolean isDown, float x, float y) {
        lastTouchTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Session(name=" + name + ", timestamp=" + timestamp + ", initResponses=" + initResponses.keySet() + ")";
    }
}
