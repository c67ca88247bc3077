package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import h.j.c.g;

/**
 * Supplies the screen lifecycle handler from the service locator for lazy lookup on first use.
 */
public final class ScreenLifecycleHandlerProvider extends g implements h.j.b.a_2<ScreenLifecycleHandler> {
    public static final ScreenLifecycleHandlerProvider INSTANCE = new ScreenLifecycleHandlerProvider();

    public final ScreenLifecycleHandler provide() {
        return ServiceLocator.INSTANCE.getScreenLifecycleHandler();
    }

    @Override
    public final Object invoke() {
        return this.provide();
    }

    public ScreenLifecycleHandlerProvider() {
        super(0);
    }
}
