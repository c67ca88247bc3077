/*
 * Constructs the RemoteSessionSync stored lazily in ServiceLocator.recorderApiHandler; the
 * singleton instance serves as the initializer passed to LazyKt.lazy.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.sync.RemoteSessionSync;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RecorderApiHandlerFactory extends Lambda<RemoteSessionSync> implements Function0<RemoteSessionSync> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final RecorderApiHandlerFactory instance = new RecorderApiHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final RemoteSessionSync create() {
        // A new RemoteSessionSync per call; the Lazy keeps the first one and does not call this
        // again once construction succeeds.
        return new RemoteSessionSync();
    }

    @Override
    public final RemoteSessionSync invoke() {
        return create();
    }

    public RecorderApiHandlerFactory() {
        super(0);
    }
}
