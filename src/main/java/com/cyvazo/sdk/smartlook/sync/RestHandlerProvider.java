package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.api.RestHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator2;

import h.j.c.g;

/**
 * Lazy source of the RestHandler for RemoteSessionSync; the zero passed to the base is the
 * function arity.
 */
public final class RestHandlerProvider extends g implements h.j.b.a_2<RestHandler> {
    public static final RestHandlerProvider instance = new RestHandlerProvider();

    public RestHandlerProvider() {
        super(0);
    }

    /**
     * Uses ServiceLocator2, unlike the session and cache providers.
     */
    public final RestHandler provide() {
        return ServiceLocator2.instance.getRestHandler();
    }

    @Override
    public final Object invoke() {
        return provide();
    }
}
