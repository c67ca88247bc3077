/*
 * Holds one recorded session: lists of touch, selector, screen-appearance, orientation, keyboard,
 * request and custom events, plus start time, duration and screen and video sizes. The checked
 * constructor takes raw captured data, measures the duration up to now, reads the video size from
 * SdkSettings and then normalizes the events in place. Normalizing rebases their times and scales
 * their coordinates from screen pixels to video pixels. toJson writes every field under fixed
 * keys, and SessionRecordParser reads those same keys back through the unchecked constructor,
 * which stores values without normalizing again.
 */
package com.cyvazo.sdk.smartlook.analytics.model;

import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.device.orientation.Orientation;
import com.cyvazo.sdk.smartlook.analytics.capture2.Size;
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.DeviceSettings;
import com.cyvazo.sdk.smartlook.util.ErrorLogger;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkSettings;
import com.cyvazo.sdk.smartlook.util.helpers.JsonArrayUtils;

import kotlin.KotlinNullPointerException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionRecord implements JsonSerializable {
    /**
     * Shared parser instance; the nested parser class is static, so it needs no record to exist.
     */
    public static final SessionRecordParser Companion = new SessionRecordParser(null);
    public List<MultiTouchEvent> multiTouches;
    public List<SelectorEvent> selectorEvents;
    public List<ActiveViewEvent> activeViews;
    public List<OrientationEvent> orientationEvents;
    public List<KeyboardEvent> keyboardEvents;
    public List<InterceptedRequest> interceptedRequests;
    /**
     * Milliseconds on the System.currentTimeMillis clock when the session began; active-view,
     * orientation and request times are rebased against it during normalization.
     */
    public long startTimestamp;
    /**
     * Milliseconds from startTimestamp to the moment the checked constructor ran, or the stored
     * value when the record is rebuilt from JSON.
     */
    public long duration;
    public List<? extends Event> customEvents;
    public int videoWidth;
    public int videoHeight;
    /**
     * Screen size used as the source space for coordinate scaling; ScreenRatios compares screenX
     * with screenY to decide which video side each screen side maps to.
     */
    public double screenX;
    public double screenY;

    public SessionRecord() {
    }

    /**
     * Builds one ScreenRatios from the current activity orientation (0 when DeviceSettings has
     * none) and the capture handler's video size, not from the videoWidth and videoHeight fields,
     * then rebases and scales each list. Orientation events are rebased last because
     * orientationAtTime compares raw event times against raw orientation times; rebasing them
     * first would shift every lookup by startTimestamp.
     */
    private final void normalize(long timeOffset) {
        int orientation;

        Integer activityOrientation = DeviceSettings.INSTANCE.getOrientation();
        if (activityOrientation != null) {
            orientation = activityOrientation;
        } else {
            orientation = 0;
        }

        ScreenRatios ratios = new ScreenRatios(orientation, this.screenX, this.screenY,
                ServiceLocator.instance.getVideoCaptureHandler().getVideoWidth(),
                ServiceLocator.instance.getVideoCaptureHandler().getVideoHeight());
        // Active views carry no coordinates here, so only their times change, and they are rebased
        // against startTimestamp rather than timeOffset.
        normalizeActiveViews();
        normalizeSelectors(timeOffset, ratios);
        normalizeMultitouch(timeOffset, ratios);
        normalizeKeyboardEvent(timeOffset, ratios);
        normalizeInterceptedRequests();

        normalizeOrientationEvents();
    }

    /**
     * Each orientation time becomes milliseconds since startTimestamp: an event at startTimestamp
     * + 2500 ends up at 2500.
     */
    private final void normalizeOrientationEvents() {
        for (OrientationEvent orientationEvent : this.orientationEvents) {
            orientationEvent.setTime(orientationEvent.getTime() - this.startTimestamp);
        }
    }

    private final void normalizeInterceptedRequests() {
        for (InterceptedRequest interceptedRequest : this.interceptedRequests) {
            interceptedRequest.setTime(interceptedRequest.getTime() - this.startTimestamp);
        }
    }

    private final void normalizeActiveViews() {
        for (ActiveViewEvent activeViewEvent : this.activeViews) {
            activeViewEvent.setTime(activeViewEvent.getTime() - this.startTimestamp);
        }
    }

    /**
     * For each multi-touch, the orientation is looked up from the raw time before that time is
     * shifted by timeOffset, and every touch in the group is scaled with that orientation's
     * ratios, so a gesture made after a rotation is scaled with the swapped ratios.
     */
    private final void normalizeMultitouch(long timeOffset, SessionRecord.ScreenRatios ratios) {
        for (MultiTouchEvent multiTouchEvent : this.multiTouches) {
            int orientationAtTime = orientationAtTime(multiTouchEvent.getTime());
            multiTouchEvent.setTime(multiTouchEvent.getTime() - timeOffset);
            for (TouchEvent touchEvent : multiTouchEvent.getTouches()) {
                normalizeTouch("NormalizeTouch", ratios.getRatioX(orientationAtTime), ratios.getRatioY(orientationAtTime),
                        touchEvent);
            }
        }
    }

    /**
     * Same order as for multi-touch: orientation from the raw time, then rebase by timeOffset,
     * then scale the selector's view frame in place.
     */
    private final void normalizeSelectors(long timeOffset, SessionRecord.ScreenRatios ratios) {
        for (SelectorEvent selectorEvent : this.selectorEvents) {
            int orientationTime = orientationAtTime(selectorEvent.getTime());
            selectorEvent.setTime(selectorEvent.getTime() - timeOffset);
            normalizeViewFrame("NormalizeSelector", ratios.getRatioX(orientationTime), ratios.getRatioY(orientationTime),
                    selectorEvent.getViewFrame());
        }
    }

    /**
     * Keyboard frames follow the same steps, so a keyboard shown after a rotation is scaled with
     * that orientation's ratios.
     */
    private final void normalizeKeyboardEvent(long timeOffset, SessionRecord.ScreenRatios ratios) {
        for (KeyboardEvent keyboardEvent : this.keyboardEvents) {
            int orientationAtTime = orientationAtTime(keyboardEvent.getTime());
            keyboardEvent.setTime(keyboardEvent.getTime() - timeOffset);
            normalizeViewFrame("NormalizeKeyboardEvent", ratios.getRatioX(orientationAtTime),
                    ratios.getRatioY(orientationAtTime), keyboardEvent.getViewFrame());
        }
    }

    /**
     * Walks orientation events in list order and keeps the simple orientation of the last event at
     * or before time; the early return at the first later event relies on the list being sorted by
     * ascending time. With events at 100 (simple 1) and 200 (simple 0), time 150 gives 1, time 250
     * gives 0, and time 50 or an empty list gives the default 0. The result is used as an index
     * into the length-2 ScreenRatios arrays.
     */
    private final int orientationAtTime(long time) {
        Integer orientation = null;

        for (OrientationEvent orientationEvent : this.orientationEvents) {
            if (orientationEvent.getTime() <= time) {
                orientation = Orientation.Companion.toSimpleOrientation(orientationEvent.getOrientation());
            } else {
                int result;
                if (orientation != null) {
                    result = orientation;
                } else {
                    result = 0;
                }

                return result;
            }
        }

        int result;
        if (orientation != null) {
            result = orientation;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Scales x and width by ratioX and y and height by ratioY, truncating each product toward zero
     * through the int cast; with ratioX 0.5, x 301 becomes 150 and width 99 becomes 49. The frame
     * is changed in place and logged before and after at level -1.
     */
    private final void normalizeViewFrame(String tag, double ratioX, double ratioY, ViewFrame viewFrame) {
        Logger.log(-1, tag, "Before: " + ErrorLogger.INSTANCE.describe(viewFrame));

        viewFrame.setWidth((int) ((float) viewFrame.getWidth() * ratioX));
        viewFrame.setHeight((int) ((float) viewFrame.getHeight() * ratioY));
        viewFrame.setX((int) ((float) viewFrame.getX() * ratioX));
        viewFrame.setY((int) ((float) viewFrame.getY() * ratioY));

        Logger.log(-1, tag, "After: " + ErrorLogger.INSTANCE.describe(viewFrame));
    }

    /**
     * Same truncating scale for a single touch point: with ratioY 0.4, y 1003 becomes 401.
     */
    private final void normalizeTouch(String tag, double ratioX, double ratioY, TouchEvent touchEvent) {
        Logger.log(-1, tag, "Before: " + ErrorLogger.INSTANCE.describe(touchEvent));

        touchEvent.setX((int) ((float) touchEvent.getX() * ratioX));
        touchEvent.setY((int) ((float) touchEvent.getY() * ratioY));

        Logger.log(-1, tag, "After: " + ErrorLogger.INSTANCE.describe(touchEvent));
    }

    /**
     * Throws the given throwable unchanged: the cast to T is erased at runtime, so checked
     * exceptions pass without wrapping or a throws clause. The RuntimeException return type only
     * lets callers write throw rethrow(...); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final long getStartTimestamp() {
        return this.startTimestamp;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("multi_touches", JsonArrayUtils.toJsonArray(this.multiTouches));
            json.put("selector_events", JsonArrayUtils.toJsonArray(this.selectorEvents));
            json.put("vc_appear_events", JsonArrayUtils.toJsonArray(this.activeViews));
            json.put("orientation_events", JsonArrayUtils.toJsonArray(this.orientationEvents));
            json.put("keyboard_events", JsonArrayUtils.toJsonArray(this.keyboardEvents));
            json.put("requests", JsonArrayUtils.toJsonArray(this.interceptedRequests));
            json.put("session_start", this.startTimestamp);
            json.put("session_duration", this.duration);
            json.put("custom_events", JsonArrayUtils.toJsonArray(this.customEvents));
            json.put("videoWidth", this.videoWidth);
            json.put("videoHeight", this.videoHeight);
            json.put("screenX", this.screenX);
            json.put("screenY", this.screenY);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
        return json;
    }

    /**
     * Delegates using the parser's argument order, in which startTimestamp and duration follow
     * interceptedRequests and customEvents comes after them; the marker is ignored, and
     * SessionRecordParser passes null.
     */
    public SessionRecord(List multiTouches, List selectorEvents, List activeViews, List orientationEvents,
            List keyboardEvents, List interceptedRequests, long startTimestamp, long duration, List customEvents,
            int videoWidth, int videoHeight, double screenX, double screenY, DefaultConstructorMarker marker) {
        this(multiTouches, selectorEvents, activeViews, orientationEvents, keyboardEvents, interceptedRequests,
                startTimestamp, duration, customEvents, videoWidth, videoHeight, screenX, screenY);
    }

    /**
     * Takes raw captured data. timeOffset is used only to rebase selector, touch and keyboard
     * times and is not stored, and duration is not a parameter but measured here.
     */
    public SessionRecord(List<MultiTouchEvent> multiTouches,
            List<SelectorEvent> selectorEvents,
            List<ActiveViewEvent> activeViews,
            List<OrientationEvent> orientationEvents,
            List<KeyboardEvent> keyboardEvents,
            List<InterceptedRequest> interceptedRequests,
            List<? extends Event> customEvents,
            long startTimestamp,
            long timeOffset,
            double screenX, double screenY) {

        // Each list is checked before any field is set, so one null list fails the whole
        // construction through Kotlin's parameter check.
        if (multiTouches == null) {
            Intrinsics.checkNotNullParameter(null, "multiTouches");
            throw null;
        }
        if (selectorEvents == null) {
            Intrinsics.checkNotNullParameter(null, "selectorEvents");
            throw null;
        }
        if (activeViews == null) {
            Intrinsics.checkNotNullParameter(null, "activeViews");
            throw null;
        }
        if (orientationEvents == null) {
            Intrinsics.checkNotNullParameter(null, "orientationEvents");
            throw null;
        }
        if (keyboardEvents == null) {
            Intrinsics.checkNotNullParameter(null, "keyboardEvents");
            throw null;
        }
        if (interceptedRequests == null) {
            Intrinsics.checkNotNullParameter(null, "interceptedRequests");
            throw null;
        }
        if (customEvents == null) {
            Intrinsics.checkNotNullParameter(null, "customEvents");
            throw null;
        }

        this.multiTouches = multiTouches;
        this.selectorEvents = selectorEvents;
        this.activeViews = activeViews;
        this.orientationEvents = orientationEvents;
        this.keyboardEvents = keyboardEvents;
        this.interceptedRequests = interceptedRequests;
        // startTimestamp must be assigned before normalize runs, since three of the rebasing steps
        // subtract this field.
        this.startTimestamp = startTimestamp;
        this.customEvents = customEvents;
        this.screenX = screenX;
        this.screenY = screenY;
        // Duration is measured at construction time: a session started at 10000 ms and built at
        // 25000 ms gets a duration of 15000.
        this.duration = System.currentTimeMillis() - this.startTimestamp;

        // Normalization runs only when a video size is configured; otherwise a
        // KotlinNullPointerException is thrown after the lists are stored but before any event is
        // changed.
        Size videoDimensions = SdkSettings.getVideoSize();
        if (videoDimensions != null) {
            this.videoWidth = videoDimensions.getWidth();
            this.videoHeight = videoDimensions.getHeight();
            normalize(timeOffset);
        } else {
            throw new KotlinNullPointerException();
        }
    }

    /**
     * Stores every value as given, with no null checks, no clock read and no normalization; this
     * suits data that has already been processed, such as records rebuilt from JSON.
     */
    public SessionRecord(List<MultiTouchEvent> multiTouches, List<SelectorEvent> selectorEvents,
                                        List<ActiveViewEvent> activeViews, List<OrientationEvent> orientationEvents,
                                        List<KeyboardEvent> keyboardEvents, List<InterceptedRequest> interceptedRequests,
                                        long startTimestamp, long duration, List<? extends Event> customEvents, int videoWidth,
                                        int videoHeight, double screenX, double screenY) {
        this.multiTouches = multiTouches;
        this.selectorEvents = selectorEvents;
        this.activeViews = activeViews;
        this.orientationEvents = orientationEvents;
        this.keyboardEvents = keyboardEvents;
        this.interceptedRequests = interceptedRequests;
        this.startTimestamp = startTimestamp;
        this.duration = duration;
        this.customEvents = customEvents;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.screenX = screenX;
        this.screenY = screenY;
    }

    /**
     * Precomputes screen-to-video scale factors for both simple orientations, with index 1 holding
     * index 0's factors swapped. It is an inner class, so it is created from normalize, which
     * supplies the enclosing record.
     */
    public final class ScreenRatios {
        public final double[] ratioX;
        public final double[] ratioY;

        public ScreenRatios(int activityOrientation, double screenX, double screenY, int videoX, int videoY) {
            this.ratioX = new double[2];
            this.ratioY = new double[2];

            // Index 0 and 1 hold the ratios for the two simple orientations.
            if (activityOrientation == 0 && screenX < screenY) {
                // Portrait case: activity orientation 0 and a screen taller than wide map screen
                // width to video width. With screen 1000x2000 and video 500x800 this gives
                // ratioX[0] 0.5 and ratioY[0] 0.4, so index 1 holds 0.4 and 0.5.
                this.ratioX[0] = ((float) videoX) / screenX;
                this.ratioY[0] = ((float) videoY) / screenY;

                this.ratioX[1] = this.ratioY[0];
                this.ratioY[1] = this.ratioX[0];
            } else {
                // Every other case treats the video as rotated, mapping screen width to video
                // height; with the same sizes, ratioX[0] is 0.8 and ratioY[0] is 0.25.
                this.ratioX[0] = ((float) videoY) / screenX;
                this.ratioY[0] = ((float) videoX) / screenY;

                this.ratioX[1] = this.ratioY[0];
                this.ratioY[1] = this.ratioX[0];
            }
        }

        /**
         * orientation must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
         */
        public final double getRatioX(int orientation) {
            return this.ratioX[orientation];
        }

        public final double getRatioY(int orientation) {
            return this.ratioY[orientation];
        }
    }

    /**
     * Rebuilds a record from the JSON keys written by toJson.
     */
    public final static class SessionRecordParser implements JsonDeserializer<SessionRecord> {
        public SessionRecordParser() {
        }

        public SessionRecordParser(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public SessionRecord fromJson(String jsonString) {
            // Hands string handling to the JsonDeserializer helper, passing this parser.
            return JsonDeserializer.JsonDeserializerHelper.fromNullableJson(this, jsonString);
        }

        @Override
        public SessionRecord fromJson(JSONObject json) {
            // All seven arrays are fetched before any element is parsed, so a missing or non-array
            // key fails with a JSONException before element parsing starts; every failure,
            // including element parsing errors, is rethrown unchanged.
            try {
                if (json == null) {
                    Intrinsics.checkNotNullParameter(null, "json");
                    throw null;
                }
                JSONArray multiTouchesJson = json.getJSONArray("multi_touches");
                JSONArray selectorEventsJson = json.getJSONArray("selector_events");
                JSONArray activeViewsJson = json.getJSONArray("vc_appear_events");
                JSONArray orientationEventsJson = json.getJSONArray("orientation_events");
                JSONArray keyboardEventsJson = json.getJSONArray("keyboard_events");
                JSONArray interceptedRequestsJson = json.getJSONArray("requests");
                JSONArray customEventsJson = json.getJSONArray("custom_events");

                Intrinsics.checkExpressionValueIsNotNull(multiTouchesJson, "multiTouchesJson");
                Iterable multiTouchesObjects = JsonArrayUtils.toJsonObjectList(multiTouchesJson);
                // collectionSizeOrDefault presizes each list to the element count when the source
                // is a Collection, and to 10 otherwise.
                ArrayList multiTouchList = new ArrayList(CollectionsKt.collectionSizeOrDefault(multiTouchesObjects, 10));
                for (JSONObject item : (Iterable<JSONObject>) multiTouchesObjects) {
                    multiTouchList.add(MultiTouchEvent.Companion.fromJson(item));
                }
                Intrinsics.checkExpressionValueIsNotNull(selectorEventsJson, "selectorEventsJson");
                Iterable selectorEventsObjects = JsonArrayUtils.toJsonObjectList(selectorEventsJson);
                ArrayList selectorList = new ArrayList(CollectionsKt.collectionSizeOrDefault(selectorEventsObjects, 10));
                for (JSONObject item : (Iterable<JSONObject>) selectorEventsObjects) {
                    selectorList.add(SelectorEvent.Companion.fromJson(item));
                }
                Intrinsics.checkExpressionValueIsNotNull(activeViewsJson, "activeViewsJson");
                Iterable activeViewsObjects = JsonArrayUtils.toJsonObjectList(activeViewsJson);
                ArrayList activeViewList = new ArrayList(CollectionsKt.collectionSizeOrDefault(activeViewsObjects, 10));
                for (JSONObject item : (Iterable<JSONObject>) activeViewsObjects) {
                    activeViewList.add(ActiveViewEvent.Companion.fromJson(item));
                }
                Intrinsics.checkExpressionValueIsNotNull(orientationEventsJson, "orientationEventsJson");
                Iterable orientationEventsObjects = JsonArrayUtils.toJsonObjectList(orientationEventsJson);
                ArrayList orientationList = new ArrayList(CollectionsKt.collectionSizeOrDefault(orientationEventsObjects, 10));
                for (JSONObject item : (Iterable<JSONObject>) orientationEventsObjects) {
                    orientationList.add(OrientationEvent.Companion.fromJson(item));
                }
                Intrinsics.checkExpressionValueIsNotNull(keyboardEventsJson, "keyboardEventsJson");
                Iterable keyboardEventsObjects = JsonArrayUtils.toJsonObjectList(keyboardEventsJson);
                ArrayList keyboardList = new ArrayList(CollectionsKt.collectionSizeOrDefault(keyboardEventsObjects, 10));
                for (JSONObject item : (Iterable<JSONObject>) keyboardEventsObjects) {
                    keyboardList.add(KeyboardEvent.Companion.fromJson(item));
                }
                Intrinsics.checkExpressionValueIsNotNull(interceptedRequestsJson, "interceptedRequestsJson");
                Iterable interceptedRequestsObjects = JsonArrayUtils.toJsonObjectList(interceptedRequestsJson);
                ArrayList requestList = new ArrayList(CollectionsKt.collectionSizeOrDefault(interceptedRequestsObjects, 10));
                for (JSONObject item : (Iterable<JSONObject>) interceptedRequestsObjects) {
                    requestList.add(InterceptedRequest.Companion.fromJson(item));
                }
                // Times and duration are used exactly as stored; the constructor chosen below
                // applies no normalization.
                long startTimestamp = json.getLong("session_start");
                long duration = json.getLong("session_duration");
                Intrinsics.checkExpressionValueIsNotNull(customEventsJson, "customEventsJson");
                Iterable customEventsObjects = JsonArrayUtils.toJsonObjectList(customEventsJson);
                ArrayList customEventList = new ArrayList(CollectionsKt.collectionSizeOrDefault(customEventsObjects, 10));
                for (JSONObject item : (Iterable<JSONObject>) customEventsObjects) {
                    customEventList.add(Event.Companion.fromJson(item));
                }
                // Passing null as the marker selects the delegating constructor, which fixes the
                // argument order; getInt and getDouble throw a JSONException if a size key is
                // missing.
                return new SessionRecord(multiTouchList, selectorList, activeViewList, orientationList, keyboardList, requestList, startTimestamp, duration, customEventList,
                        json.getInt("videoWidth"),
                        json.getInt("videoHeight"),
                        json.getDouble("screenX"), json.getDouble("screenY"), null);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Rethrows unchanged, the same way as the outer class's helper.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
