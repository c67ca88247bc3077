package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import h.j.c.g;

/**
 * Lazy source of the SessionHandler for SessionAccessor; the zero passed to the base is the
 * function arity.
 */
public final class SessionHandlerProvider extends g implements h.j.b.a_2<SessionHandler> {
    public static final SessionHandlerProvider instance = new SessionHandlerProvider();

    public SessionHandlerProvider() {
        super(0);
    }

    /**
     * Looked up on each call, so whatever the locator holds at first access is what the delegate
     * keeps.
     */
    public final SessionHandler provide() {
        return ServiceLocator.instance.getSessionHandler();
    }

    @Override
    public final Object invoke() {
        return provide();
    }
}
