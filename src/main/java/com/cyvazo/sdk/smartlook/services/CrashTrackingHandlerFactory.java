/*
 * Creates the CrashTrackingHandler that ServiceLocator holds in crashTrackingHandler; LazyKt.lazy
 * calls invoke on the first getCrashTrackingHandler or requireCrashTrackingHandler call.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.errors.CrashTrackingHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CrashTrackingHandlerFactory extends Lambda<CrashTrackingHandler> implements Function0<CrashTrackingHandler> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final CrashTrackingHandlerFactory instance = new CrashTrackingHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final CrashTrackingHandler create() {
        return new CrashTrackingHandler();
    }

    @Override
    public final CrashTrackingHandler invoke() {
        // create allocates a new handler each time, so calling the factory directly outside
        // ServiceLocator gives an object distinct from the shared one.
        return create();
    }

    public CrashTrackingHandlerFactory() {
        super(0);
    }
}
