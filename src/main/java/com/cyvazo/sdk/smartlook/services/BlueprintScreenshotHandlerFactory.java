/*
 * Builds the plain blueprint MaskingRenderer for ServiceLocator's blueprintScreenshotHandler,
 * invoked through LazyKt.lazy on the first read of that field.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.capture.screen.masking.MaskingRenderer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BlueprintScreenshotHandlerFactory extends Lambda<MaskingRenderer> implements Function0<MaskingRenderer> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final BlueprintScreenshotHandlerFactory instance = new BlueprintScreenshotHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final MaskingRenderer create() {
        // Passes false, whereas the icon blueprint factory passes true; each call yields a new
        // renderer, so the two Lazy fields never share an instance.
        return new MaskingRenderer(false);
    }

    @Override
    public final MaskingRenderer invoke() {
        return create();
    }

    public BlueprintScreenshotHandlerFactory() {
        super(0);
    }
}
