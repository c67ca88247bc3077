package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.event.TrackingHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import h.j.c.g;

/**
 * Supplies the tracking handler from the service locator for lazy lookup on first use.
 */
public final class TrackingHandlerProvider extends g implements h.j.b.a_2<TrackingHandler> {
    public static final TrackingHandlerProvider INSTANCE = new TrackingHandlerProvider();

    public final TrackingHandler provide() {
        return ServiceLocator.INSTANCE.getTrackingHandler();
    }

    @Override
    public final Object invoke() {
        return this.provide();
    }

    public TrackingHandlerProvider() {
        super(0);
    }
}
