package com.cyvazo.sdk.smartlook.analytics.event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Event that holds data about the application not responding error.
 *
 * @param stackTrace Stack trace.
 * @param properties Properties.
 */
public final class ApplicationNotRespondingEvent extends Event {

    public static final String ANR_EVENT_NAME = "ApplicationNotResponding";

    public static final class ApplicationNotRespondingEventCompanion {

        public ApplicationNotRespondingEventCompanion() {
        }
    }

    public static final ApplicationNotRespondingEventCompanion Companion = new ApplicationNotRespondingEventCompanion();

    /**
     * The name is fixed to ANR_EVENT_NAME and the type to "error". The stack trace is carried in
     * value.
     */
    public ApplicationNotRespondingEvent(@NotNull String stackTrace, @Nullable JSONObject properties) {
        super(ANR_EVENT_NAME, properties);
        setType("error");
        setValue(stackTrace);
    }
}
