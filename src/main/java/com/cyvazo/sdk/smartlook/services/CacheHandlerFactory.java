/*
 * Produces the SessionUploadManager behind ServiceLocator's cacheHandler; the shared instance is
 * the Function0 that LazyKt.lazy calls the first time getCacheHandler or requireCacheHandler runs.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.SessionUploadManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CacheHandlerFactory extends Lambda<SessionUploadManager> implements Function0<SessionUploadManager> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final CacheHandlerFactory instance = new CacheHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final SessionUploadManager create() {
        return new SessionUploadManager();
    }

    @Override
    public final SessionUploadManager invoke() {
        return create();
    }

    public CacheHandlerFactory() {
        // Zero is the arity Lambda reports, since invoke takes no arguments.
        super(0);
    }
}
