/*
 * Supplies the EventTracker for ServiceLocator.tracker, built lazily on the first getTracker or
 * requireTracker call.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TrackerFactory extends Lambda<EventTracker> implements Function0<EventTracker> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final TrackerFactory instance = new TrackerFactory();

    /**************************************** METHODS ****************************************/

    public final EventTracker create() {
        return new EventTracker();
    }

    @Override
    public final EventTracker invoke() {
        // The Lazy calls invoke, which forwards to create; a new EventTracker is allocated per
        // call, so sharing depends on the Lazy.
        return create();
    }

    public TrackerFactory() {
        super(0);
    }
}
