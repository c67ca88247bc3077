/*
 * Creates the VideoCaptureManager for ServiceLocator.videoCaptureHandler, acting as the
 * initializer LazyKt.lazy runs when that field is first read.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.capture.VideoCaptureManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VideoCaptureHandlerFactory extends Lambda<VideoCaptureManager> implements Function0<VideoCaptureManager> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final VideoCaptureHandlerFactory instance = new VideoCaptureHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final VideoCaptureManager create() {
        return new VideoCaptureManager();
    }

    @Override
    public final VideoCaptureManager invoke() {
        // Forwards to create, which allocates a new manager on each call; the Lazy keeps only the
        // first one built.
        return create();
    }

    public VideoCaptureHandlerFactory() {
        super(0);
    }
}
