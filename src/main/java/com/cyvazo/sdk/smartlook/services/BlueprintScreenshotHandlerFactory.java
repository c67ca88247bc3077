package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.video.capture.masking.BlueprintScreenshotHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the plain blueprint handler for ServiceLocator. It differs from the icon variant only
 * in the constructor flag.
 */
public final class BlueprintScreenshotHandlerFactory extends Lambda<BlueprintScreenshotHandler> implements Function0<BlueprintScreenshotHandler> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final BlueprintScreenshotHandlerFactory instance = new BlueprintScreenshotHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final BlueprintScreenshotHandler create() {
        // False selects the non-icon variant. The icon factory passes true to the same
        // constructor.
        return new BlueprintScreenshotHandler(false);
    }

    @Override
    public final BlueprintScreenshotHandler invoke() {
        return create();
    }

    public BlueprintScreenshotHandlerFactory() {
        super(0);
    }
}
