package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import h.j.c.g;

/**
 * Supplies the session handler from the service locator for lazy lookup on first use.
 */
public final class SessionHandlerProvider extends g implements h.j.b.a_2<SessionHandler> {
    public static final SessionHandlerProvider INSTANCE = new SessionHandlerProvider();

    public final SessionHandler provide() {
        return ServiceLocator.INSTANCE.getSessionHandler();
    }

    @Override
    public final Object invoke() {
        return this.provide();
    }

    public SessionHandlerProvider() {
        super(0);
    }
}
