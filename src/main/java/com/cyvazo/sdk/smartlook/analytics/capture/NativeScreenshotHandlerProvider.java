package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.masking.NativeScreenshotHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import h.j.c.g;

/**
 * Supplies the native screenshot handler from the service locator for lazy lookup on first use.
 */
public final class NativeScreenshotHandlerProvider extends g implements h.j.b.a_2<NativeScreenshotHandler> {
    public static final NativeScreenshotHandlerProvider INSTANCE = new NativeScreenshotHandlerProvider();

    public final NativeScreenshotHandler provide() {
        return ServiceLocator.INSTANCE.getNativeScreenshotHandler();
    }

    @Override
    public final Object invoke() {
        return this.provide();
    }

    public NativeScreenshotHandlerProvider() {
        super(0);
    }
}
