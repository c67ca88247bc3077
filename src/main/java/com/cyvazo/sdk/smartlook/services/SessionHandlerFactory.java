/*
 * Creates the SessionTracker behind ServiceLocator.sessionHandler; LazyKt.lazy calls this function
 * when getSessionHandler or requireSessionHandler is first used.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionHandlerFactory extends Lambda<SessionTracker> implements Function0<SessionTracker> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final SessionHandlerFactory instance = new SessionHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final SessionTracker create() {
        // Each call yields a new tracker.
        return new SessionTracker();
    }

    @Override
    public final SessionTracker invoke() {
        return create();
    }

    public SessionHandlerFactory() {
        // Lambda records arity 0 because invoke takes no arguments, as Function0 requires.
        super(0);
    }
}
