package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

/**
 * Lazy source of the SessionTracker for SessionAccessor; the zero passed to the base is the
 * function arity.
 */
public final class SessionHandlerProvider extends Lambda<SessionTracker> implements Function0<SessionTracker> {
    public static final SessionHandlerProvider instance = new SessionHandlerProvider();

    public SessionHandlerProvider() {
        super(0);
    }

    /**
     * Looked up on each call, so whatever the locator holds at first access is what the delegate
     * keeps.
     */
    public final SessionTracker provide() {
        return ServiceLocator.instance.getSessionHandler();
    }

    @Override
    public final SessionTracker invoke() {
        return provide();
    }
}
