/*
 * Screen event built with an id, type and duration supplied by the caller. Its companion maps a
 * view state to an event type and wraps a view type in a small JSON object.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen event.
 */
public final class ScreenEvent extends Event {

    public static final class ScreenEventCompanion {

        public ScreenEventCompanion() {
        }

        @NotNull
        public final String viewStateToEventType(@NotNull String viewState) {
            // Only the exact string "start" yields "url"; any other state, including null, yields
            // "url_exit".
            return Intrinsics.areEqual(viewState, "start") ? "url" : "url_exit";
        }

        @NotNull
        public final JSONObject generateViewTypeJson(@NotNull String viewType) {
            JSONObject json = new JSONObject();
            // A JSONException is swallowed here, leaving the returned object without the type key.
            try {
                json.put("type", viewType);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    public ScreenEvent(@NotNull String id, @NotNull String screenName, long duration, @NotNull String type, @Nullable JSONObject properties) {
        super("Screen", properties);
        setType(type);
        setId(id);
        setScreenName(screenName);
        // Replaces the base timestamp with the current time minus the session start, with no check
        // for an unset start.
        setTime(System.currentTimeMillis() - ServiceLocator.instance.getSessionHandler().getStartTimestamp());
        setDuration(duration);
    }

    public static final ScreenEventCompanion Companion = new ScreenEventCompanion();
}
