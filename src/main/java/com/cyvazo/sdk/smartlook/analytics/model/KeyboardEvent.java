package com.cyvazo.sdk.smartlook.analytics.model;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The keyboard shown or hidden on a screen: "show" or "hide", when, and the keyboard's frame.
 */
public final class KeyboardEvent implements JsonSerializable {

    public static final Parser Companion = new Parser();

    public final String visibility;
    public final ViewFrame viewFrame;
    /**
     * The clock time at creation. The parser replaces it with the stored value.
     */
    public long time = System.currentTimeMillis();

    public KeyboardEvent(String visibility, ViewFrame viewFrame) {
        this.visibility = visibility;
        this.viewFrame = viewFrame;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final ViewFrame getViewFrame() {
        return viewFrame;
    }

    @Override
    public JSONObject toJson() {
        try {
            // viewFrame must not be null, since its toJson is called unconditionally.
            return new JSONObject().put("visibility", visibility).put("time", time).put("frame", viewFrame.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Parser implements JsonDeserializer<KeyboardEvent> {

        @Override
        public KeyboardEvent fromJson(JSONObject json) {
            try {
                // All three keys are required. A missing one throws IllegalStateException.
                KeyboardEvent event = new KeyboardEvent(json.getString("visibility"), ViewFrame.Companion.fromJson(json.getJSONObject("frame")));
                event.time = json.getLong("time");
                return event;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
