/*
 * Wraps construction of an ANRTrackingHandler as a no-argument Kotlin function, so ServiceLocator
 * can pass the shared instance to LazyKt.lazy and build the handler only on first use.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.errors.ANRTrackingHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AnrTrackingHandlerFactory extends Lambda<ANRTrackingHandler> implements Function0<ANRTrackingHandler> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final AnrTrackingHandlerFactory instance = new AnrTrackingHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final ANRTrackingHandler create() {
        return new ANRTrackingHandler();
    }

    @Override
    public final ANRTrackingHandler invoke() {
        return create();
    }

    public AnrTrackingHandlerFactory() {
        // Arity 0 tells Lambda that invoke takes no arguments, matching Function0.
        super(0);
    }
}
