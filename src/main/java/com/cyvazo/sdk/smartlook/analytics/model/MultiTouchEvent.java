package com.cyvazo.sdk.smartlook.analytics.model;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;
import com.cyvazo.sdk.smartlook.util.helpers.JsonArrayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A touch gesture of one or more fingers: its kind (tap, move, down, up), when it happened and
 * where each finger was.
 */
public final class MultiTouchEvent implements JsonSerializable {

    public static final Parser Companion = new Parser();

    public final List<TouchEvent> touches;
    public long time = System.currentTimeMillis();
    /**
     * Empty until setType is called, and then serialized as "".
     */
    public String type = "";

    public MultiTouchEvent(List<TouchEvent> touches) {
        this.touches = touches;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final List<TouchEvent> getTouches() {
        return touches;
    }

    public final void setType(String type) {
        this.type = type;
    }

    @Override
    public JSONObject toJson() {
        try {
            // Touches are written in list order, and the parser rebuilds them in the same order.
            return new JSONObject().put("type", type).put("time", time).put("touches", JsonArrayUtils.toJsonArray(touches));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Parser implements JsonDeserializer<MultiTouchEvent> {

        @Override
        public MultiTouchEvent fromJson(JSONObject json) {
            try {
                List<TouchEvent> touches = new ArrayList<>();
                // An empty array gives an event with no touches. A missing "touches" key throws.
                JSONArray array = json.getJSONArray("touches");
                for (int i = 0; i < array.length(); i++) {
                    // TouchEvent.fromJson throws a checked JSONException, which is turned into
                    // IllegalStateException below.
                    touches.add(TouchEvent.fromJson(array.getJSONObject(i)));
                }
                MultiTouchEvent event = new MultiTouchEvent(touches);
                event.time = json.getLong("time");
                // type and time are not constructor arguments, so they are set on the built event.
                event.type = json.getString("type");
                return event;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
