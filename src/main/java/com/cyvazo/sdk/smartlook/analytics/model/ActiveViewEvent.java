package com.cyvazo.sdk.smartlook.analytics.model;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen of the app appeared: its name and when.
 */
public final class ActiveViewEvent implements JsonSerializable {

    public static final Parser Companion = new Parser();

    public final String name;
    /**
     * The clock time at creation. The parser overwrites it with the stored time.
     */
    public long time = System.currentTimeMillis();

    public ActiveViewEvent(String name) {
        this.name = name;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    @Override
    public JSONObject toJson() {
        try {
            // A null name drops the "name" key, and the parser then throws on it.
            return new JSONObject().put("name", name).put("time", time);
        } catch (JSONException e) {
            // Rethrown unchecked, so toJson needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static final class Parser implements JsonDeserializer<ActiveViewEvent> {

        @Override
        public ActiveViewEvent fromJson(JSONObject json) {
            try {
                // The constructor takes only the name. time is set afterwards, replacing the
                // creation time with the stored one.
                ActiveViewEvent event = new ActiveViewEvent(json.getString("name"));
                event.time = json.getLong("time");
                return event;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
