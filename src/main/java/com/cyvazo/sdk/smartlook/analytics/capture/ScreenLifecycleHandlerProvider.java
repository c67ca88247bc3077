/*
 * Zero-argument function returning the screen lifecycle handler from ServiceLocator.instance;
 * VideoCaptureManager hands INSTANCE to LazyKt.lazy, which calls invoke once, and invoke forwards
 * to provide.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ScreenLifecycleHandlerProvider extends Lambda<ScreenLifecycleHandler> implements Function0<ScreenLifecycleHandler> {
    public static final ScreenLifecycleHandlerProvider INSTANCE = new ScreenLifecycleHandlerProvider();

    public final ScreenLifecycleHandler provide() {
        return ServiceLocator.instance.getScreenLifecycleHandler();
    }

    @Override
    public final ScreenLifecycleHandler invoke() {
        return this.provide();
    }

    public ScreenLifecycleHandlerProvider() {
        super(0);
    }
}
