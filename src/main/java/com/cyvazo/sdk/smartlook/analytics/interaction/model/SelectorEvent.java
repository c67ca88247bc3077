package com.cyvazo.sdk.smartlook.analytics.interaction.model;

import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame;
import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A view the user acted on: its frame on the screen, its selector, view and screen names, the kind
 * of action (click, focus_start, focus_exit), when, and how long the action took.
 */
public final class SelectorEvent implements JsonSerializable {

    /**
     * One parser instance, shared through Companion.
     */
    public static final Parser Companion = new Parser();

    public final ViewFrame viewFrame;
    public final String id;
    public final String activityName;
    public final String viewName;
    public final String selectorName;
    /**
     * time is the only field that can change after construction.
     */
    public long time;
    public final long duration;

    public SelectorEvent(ViewFrame viewFrame, String id, String activityName, String viewName, String selectorName, long time, long duration) {
        this.viewFrame = viewFrame;
        this.id = id;
        this.activityName = activityName;
        this.viewName = viewName;
        this.selectorName = selectorName;
        this.time = time;
        this.duration = duration;
    }

    /** With the defaults of the parameters whose bit is set in mask (bit 7: the last one, unused here). */
    public SelectorEvent(ViewFrame viewFrame, String id, String activityName, String viewName, String selectorName, long time, long duration, Object unused, int mask, DefaultConstructorMarker marker) {
        // Every value is taken as given. mask and marker change nothing here.
        this(viewFrame, id, activityName, viewName, selectorName, time, duration);
    }

    public final ViewFrame getViewFrame() {
        return viewFrame;
    }

    public final String getId() {
        return id;
    }

    public final String getActivityName() {
        return activityName;
    }

    public final String getViewName() {
        return viewName;
    }

    public final String getSelectorName() {
        return selectorName;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final long getDuration() {
        return duration;
    }

    @Override
    public JSONObject toJson() {
        try {
            // selectorName goes out as "type" and activityName as "activity", and the parser reads
            // the same keys back. Renaming a key on one side breaks events already stored. A null
            // string field drops its key, because put with null removes it, and parsing then
            // fails.
            return new JSONObject().put("frame", viewFrame.toJson()).put("id", id).put("activity", activityName)
                    .put("view", viewName).put("type", selectorName).put("time", time).put("duration", duration);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so toJson needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static final class Parser implements JsonDeserializer<SelectorEvent> {

        @Override
        public SelectorEvent fromJson(JSONObject json) {
            try {
                // Every key is required. A missing or wrongly typed one throws
                // IllegalStateException; no defaults are used.
                return new SelectorEvent(ViewFrame.Companion.fromJson(json.getJSONObject("frame")), json.getString("id"),
                        json.getString("activity"), json.getString("view"), json.getString("type"), json.getLong("time"),
                        json.getLong("duration"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
