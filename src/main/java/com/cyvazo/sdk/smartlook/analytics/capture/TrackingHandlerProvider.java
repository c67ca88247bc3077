/*
 * Zero-argument function that returns the event tracker from ServiceLocator.instance;
 * VideoCaptureManager wraps INSTANCE in LazyKt.lazy, so the tracker is fetched only when first
 * used.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TrackingHandlerProvider extends Lambda<EventTracker> implements Function0<EventTracker> {
    public static final TrackingHandlerProvider INSTANCE = new TrackingHandlerProvider();

    public final EventTracker provide() {
        return ServiceLocator.instance.getTracker();
    }

    @Override
    public final EventTracker invoke() {
        return this.provide();
    }

    public TrackingHandlerProvider() {
        super(0);
    }
}
