package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.analytics.SessionUploadManager;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

/**
 * Lazy source of the SessionUploadManager for SessionAccessor; the zero passed to the base is the function
 * arity.
 */
public final class CacheHandlerProvider extends Lambda<SessionUploadManager> implements Function0<SessionUploadManager> {
    public static final CacheHandlerProvider instance = new CacheHandlerProvider();

    public CacheHandlerProvider() {
        super(0);
    }

    /**
     * Looked up on each call, so whatever the locator holds at first access is what the delegate
     * keeps.
     */
    public final SessionUploadManager provide() {
        return ServiceLocator.instance.getCacheHandler();
    }

    @Override
    public final SessionUploadManager invoke() {
        return provide();
    }
}
