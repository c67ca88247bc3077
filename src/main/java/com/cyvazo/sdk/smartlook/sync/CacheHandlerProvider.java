package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.analytics.CacheHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import h.j.c.g;

/**
 * Lazy source of the CacheHandler for SessionAccessor; the zero passed to the base is the function
 * arity.
 */
public final class CacheHandlerProvider extends g implements h.j.b.a_2<CacheHandler> {
    public static final CacheHandlerProvider instance = new CacheHandlerProvider();

    public CacheHandlerProvider() {
        super(0);
    }

    /**
     * Looked up on each call, so whatever the locator holds at first access is what the delegate
     * keeps.
     */
    public final CacheHandler provide() {
        return ServiceLocator.instance.getCacheHandler();
    }

    @Override
    public final Object invoke() {
        return provide();
    }
}
