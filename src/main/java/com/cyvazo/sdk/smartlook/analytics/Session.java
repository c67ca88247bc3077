package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.model.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.model.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.FileStorage;
import com.cyvazo.sdk.smartlook.util.IdGenerator;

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
 * server's check answer and an init answer per recording order, the current screen and what
 * happened on it. Starting it starts the handshake and the upload of sessions left from earlier
 * runs.
 */
public class Session {

    public final String name = IdGenerator.generateId();
    public final String recordingOrder = "0";
    public boolean background;
    public long timestamp;
    public CheckResponse checkResponse;
    public final Map<String, InitResponse> initResponses = new HashMap<>();
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    public int eventCount;
    public final List<SelectorEvent> selectorEvents = new ArrayList<>();
    public final List<KeyboardEvent> keyboardEvents = new ArrayList<>();
    public final List<MultiTouchEvent> multiTouchEvents = new ArrayList<>();
    public final List<InterceptedRequest> interceptedRequests = new ArrayList<>();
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
    public void logEvent(String recordingOrder) {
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

    public InitResponse getRecording(String recordingOrder) {
        return getInitResponse(recordingOrder);
    }

    public void setInitResponse(InitResponse initResponse, String recordingOrder) {
        initResponses.put(recordingOrder, initResponse);
        FileStorage.writeJson(initResponse.toJson(), FileStorage.getInitResponseFile(true, name, recordingOrder));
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
        return checkResponse != null && checkResponse.isRecordingAllowed() && hasKey(recordingOrder) && !background;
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

    public int getEventCount() {
        return eventCount;
    }

    /** A custom event on a screen: the event named customValue, with its target and kind as properties. */
    public void logCustomEvent(String target, String eventType, String customValue) {
        eventCount++;
        try {
            ServiceLocator.requireTracker().track(customValue, new JSONObject().put("target", target).put("type", eventType));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void recordEvent(SelectorEvent event) {
        addSelectorEvent(event);
    }

    public void addSelectorEvent(SelectorEvent event) {
        eventCount++;
        selectorEvents.add(event);
    }

    public void removeEvent(SelectorEvent event) {
        if (selectorEvents.remove(event)) {
            eventCount--;
        }
    }

    public void addKeyboardEvent(KeyboardEvent event) {
        eventCount++;
        keyboardEvents.add(event);
    }

    public void addMultiTouchEvent(MultiTouchEvent event) {
        eventCount++;
        multiTouchEvents.add(event);
    }

    /** Kept for the session's record, and sent as a request event. */
    public void addInterceptedRequest(InterceptedRequest request) {
        eventCount++;
        interceptedRequests.add(request);
        ServiceLocator.requireTracker().trackInterceptedRequest(request);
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
