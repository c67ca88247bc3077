package com.cyvazo.sdk.smartlook.interceptors.model;

import android.app.Activity;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.analytics.capture2.ActivityViewFinder;
import com.cyvazo.sdk.smartlook.interceptors.parser.RequestParser;
import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network request of the app seen by the SDK: when it started and how long it took, whether it
 * ended "ok" or in an "error", its url, method and status code, and the screen it was made on.
 * Its time starts as the request's start timestamp; the session record makes it relative.
 */
public final class InterceptedRequest implements JsonSerializable {

    public static final class InterceptedRequestCompanion implements JsonDeserializer<InterceptedRequest> {

        @Override
        public final InterceptedRequest fromJson(JSONObject json) {
            try {
                // Only screenName is optional on read, and a record without it gets an empty
                // string. A missing field of any other kind throws.
                return new InterceptedRequest(json.getLong("time"), json.getLong("duration"), json.getString("status"),
                        json.getString("url"), json.getString("method"), json.getInt("statusCode"), json.optString("screenName"));
            } catch (JSONException e) {
                // A malformed record fails at once instead of yielding a partial request.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final InterceptedRequestCompanion Companion = new InterceptedRequestCompanion();

    /**
     * This is the only mutable field, so setTime can make it relative. After that,
     * getStartTimestamp no longer returns the absolute start.
     */
    public long time;
    public final long duration;
    public final String status;
    public final String url;
    public final String method;
    public final int statusCode;
    public final String screenName;

    public InterceptedRequest(long startTimestamp, long endTimestamp, String status, RequestParser requestParser) {
        SessionTracker sessions = ServiceLocator.instance.getSessionHandler();
        // The activity is only looked up while a session is open; otherwise screenName is empty.
        Activity activity = sessions.currentSession == null ? null : sessions.getCurrentActivity();
        this.time = startTimestamp;
        // The duration is in the timestamps' own unit: start 1000 and end 1250 give 250. If end
        // comes before start, the negative value is kept.
        this.duration = endTimestamp - startTimestamp;
        this.status = status;
        this.url = requestParser.getUrl();
        this.method = requestParser.getMethod();
        // Reading the status code may wait for the server's answer, and gives -1 when none came.
        this.statusCode = requestParser.getStatusCode();
        this.screenName = activity == null ? "" : ActivityViewFinder.getActivityName(activity);
    }

    private InterceptedRequest(long time, long duration, String status, String url, String method, int statusCode, String screenName) {
        this.time = time;
        this.duration = duration;
        this.status = status;
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.screenName = screenName;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    /**
     * This reads the same field as getTime, so it is absolute only until setTime is called.
     */
    public final long getStartTimestamp() {
        return time;
    }

    public final long getDuration() {
        return duration;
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
            // Writes the same keys that fromJson reads, so a record survives a save and reload.
            return new JSONObject().put("time", time).put("duration", duration).put("status", status).put("url", url)
                    .put("method", method).put("statusCode", statusCode).put("screenName", screenName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
