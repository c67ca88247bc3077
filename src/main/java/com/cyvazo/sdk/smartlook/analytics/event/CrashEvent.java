package com.cyvazo.sdk.smartlook.analytics.event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Event that holds data about the crash.
 *
 * @param crashStackTrace Stack trace
 * @param screenName Screen name where crash occurred.
 * @param properties Properties
 */
public final class CrashEvent extends Event {

    /**
     * The event name is left empty. Crash events are told apart by type "error" plus a stack trace
     * in value. Screen name and trace are set after super, so they override the defaults.
     */
    public CrashEvent(@NotNull String crashStackTrace, @NotNull String screenName, @Nullable JSONObject properties) {
        super("", properties);
        setType("error");
        setScreenName(screenName);
        setValue(crashStackTrace);
    }
}
