package com.cyvazo.sdk.smartlook.analytics.model;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen turned: the new rotation (a Surface.ROTATION_* value) and when.
 */
public final class OrientationEvent implements JsonSerializable {

    public static final Parser Companion = new Parser();

    /**
     * Stored as given, with no check of its range.
     */
    public final int orientation;
    /**
     * The clock time at creation. The parser replaces it with the stored value.
     */
    public long time = System.currentTimeMillis();

    public OrientationEvent(int orientation) {
        this.orientation = orientation;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final int getOrientation() {
        return orientation;
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject().put("orientation", orientation).put("time", time);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Parser implements JsonDeserializer<OrientationEvent> {

        @Override
        public OrientationEvent fromJson(JSONObject json) {
            try {
                // Both keys are required. A missing or non-numeric one throws
                // IllegalStateException.
                OrientationEvent event = new OrientationEvent(json.getInt("orientation"));
                event.time = json.getLong("time");
                return event;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
