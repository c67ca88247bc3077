/*
 * Provides the NetworkInterceptor held by ServiceLocator.interceptHandler, built lazily when
 * getInterceptHandler or requireInterceptHandler is first called.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.interceptors.network.NetworkInterceptor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InterceptHandlerFactory extends Lambda<NetworkInterceptor> implements Function0<NetworkInterceptor> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final InterceptHandlerFactory instance = new InterceptHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final NetworkInterceptor create() {
        return new NetworkInterceptor();
    }

    @Override
    public final NetworkInterceptor invoke() {
        // Delegating to create keeps construction in one place; the Lazy wrapper, not this class,
        // is what keeps a single interceptor in use.
        return create();
    }

    public InterceptHandlerFactory() {
        super(0);
    }
}
