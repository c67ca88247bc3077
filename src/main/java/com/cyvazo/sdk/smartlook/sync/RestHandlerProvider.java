package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.api.ApiRequests;
import com.cyvazo.sdk.smartlook.services.ApiServiceLocator;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

/**
 * Lazy source of the ApiRequests for RemoteSessionSync; the zero passed to the base is the
 * function arity.
 */
public final class RestHandlerProvider extends Lambda<ApiRequests> implements Function0<ApiRequests> {
    public static final RestHandlerProvider instance = new RestHandlerProvider();

    public RestHandlerProvider() {
        super(0);
    }

    /**
     * Uses ApiServiceLocator, unlike the session and cache providers.
     */
    public final ApiRequests provide() {
        return ApiServiceLocator.INSTANCE.getRestHandler();
    }

    @Override
    public final ApiRequests invoke() {
        return provide();
    }
}
