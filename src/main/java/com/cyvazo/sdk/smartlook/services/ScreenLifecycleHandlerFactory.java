/*
 * Builds the ScreenLifecycleHandler shared through ServiceLocator, acting as the no-argument
 * initializer that LazyKt.lazy runs when screenLifecycleHandler is first read.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.capture.ScreenLifecycleHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ScreenLifecycleHandlerFactory extends Lambda<ScreenLifecycleHandler> implements Function0<ScreenLifecycleHandler> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final ScreenLifecycleHandlerFactory instance = new ScreenLifecycleHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final ScreenLifecycleHandler create() {
        return new ScreenLifecycleHandler();
    }

    @Override
    public final ScreenLifecycleHandler invoke() {
        // invoke is the Function0 entry point the Lazy calls; it forwards to create, which returns
        // a new handler each time.
        return create();
    }

    public ScreenLifecycleHandlerFactory() {
        super(0);
    }
}
