/*
 * Zero-argument function returning the native screenshot handler from ServiceLocator.instance;
 * VideoCaptureManager passes INSTANCE to LazyKt.lazy, so the lookup runs on first use and invoke
 * just forwards to provide.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.masking.NativeScreenshotHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NativeScreenshotHandlerProvider extends Lambda<NativeScreenshotHandler> implements Function0<NativeScreenshotHandler> {
    public static final NativeScreenshotHandlerProvider INSTANCE = new NativeScreenshotHandlerProvider();

    public final NativeScreenshotHandler provide() {
        return ServiceLocator.instance.getNativeScreenshotHandler();
    }

    @Override
    public final NativeScreenshotHandler invoke() {
        return this.provide();
    }

    public NativeScreenshotHandlerProvider() {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
    }
}
