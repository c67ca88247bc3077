/*
 * Supplies a new TimeTracker through Function0.invoke, which ServiceLocator hands to LazyKt.lazy
 * so the tracker is constructed only when applicationTimeInfoHandler is first read.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.capture.TimeTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ApplicationTimeInfoHandlerFactory extends Lambda<TimeTracker> implements Function0<TimeTracker> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final ApplicationTimeInfoHandlerFactory instance = new ApplicationTimeInfoHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final TimeTracker create() {
        return new TimeTracker();
    }

    @Override
    public final TimeTracker invoke() {
        // invoke delegates to create, so both paths return a fresh TimeTracker on every call;
        // caching happens only in the Lazy that wraps this function.
        return create();
    }

    public ApplicationTimeInfoHandlerFactory() {
        super(0);
    }
}
