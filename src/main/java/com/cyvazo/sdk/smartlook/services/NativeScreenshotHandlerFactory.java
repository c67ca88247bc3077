/*
 * Supplies NativeScreenshotHandler instances to ServiceLocator, where LazyKt.lazy runs this
 * function and caches the result for getNativeScreenshotHandler and
 * requireNativeScreenshotHandler.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.masking.NativeScreenshotHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NativeScreenshotHandlerFactory extends Lambda<NativeScreenshotHandler> implements Function0<NativeScreenshotHandler> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final NativeScreenshotHandlerFactory instance = new NativeScreenshotHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final NativeScreenshotHandler create() {
        return new NativeScreenshotHandler();
    }

    @Override
    public final NativeScreenshotHandler invoke() {
        // Every invoke builds a new handler; repeated reads of the same instance rely on the Lazy
        // in ServiceLocator.
        return create();
    }

    public NativeScreenshotHandlerFactory() {
        // Arity 0 matches the no-argument Function0.
        super(0);
    }
}
