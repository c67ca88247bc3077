/*
 * Supplies the WireframeRenderer behind ServiceLocator.wireframeScreenshotHandler, which has no
 * static require method and is reached through getWireframeScreenshotHandler, where LazyKt.lazy
 * calls invoke on first read.
 */
package com.cyvazo.sdk.smartlook.services;


import com.cyvazo.sdk.smartlook.analytics.masking.WireframeRenderer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WireframeScreenshotHandlerFactory extends Lambda<WireframeRenderer> implements Function0<WireframeRenderer> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final WireframeScreenshotHandlerFactory instance = new WireframeScreenshotHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final WireframeRenderer create() {
        return new WireframeRenderer();
    }

    @Override
    public final WireframeRenderer invoke() {
        // Each call builds a new renderer; reuse comes from the Lazy that wraps this function.
        return create();
    }

    public WireframeScreenshotHandlerFactory() {
        // Arity 0 for the no-argument invoke.
        super(0);
    }
}
