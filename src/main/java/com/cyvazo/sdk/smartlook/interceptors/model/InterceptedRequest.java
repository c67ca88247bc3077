package com.cyvazo.sdk.smartlook.interceptors.model;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network request of the app seen by the SDK: when it started and ended, its status code and
 * the screen it was made on.
 */
public final class InterceptedRequest implements JsonSerializable {

    public final long startTimestamp;
    public final long endTimestamp;
    public final int statusCode;
    public final String screenName;
    public long time;

    public InterceptedRequest(long startTimestamp, long endTimestamp, int statusCode, String screenName) {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.statusCode = statusCode;
        this.screenName = screenName;
        this.time = startTimestamp;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final long getStartTimestamp() {
        return startTimestamp;
    }

    public final long getDuration() {
        return endTimestamp - startTimestamp;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getScreenName() {
        return screenName;
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject().put("statusCode", statusCode).put("duration", getDuration()).put("time", time)
                    .put("startTimestamp", startTimestamp).put("screenName", screenName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parser Companion = new Parser();

    public static final class Parser implements JsonDeserializer<InterceptedRequest> {

        @Override
        public InterceptedRequest fromJson(JSONObject json) {
            try {
                long start = json.getLong("startTimestamp");
                InterceptedRequest request = new InterceptedRequest(start, start + json.getLong("duration"), json.getInt("statusCode"),
                        json.optString("screenName", null));
                request.time = json.getLong("time");
                return request;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
