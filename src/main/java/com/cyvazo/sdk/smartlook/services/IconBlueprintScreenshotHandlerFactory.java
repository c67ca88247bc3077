package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.video.capture.masking.BlueprintScreenshotHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the icon blueprint handler, a second BlueprintScreenshotHandler that is kept apart from
 * the plain one.
 */
public final class IconBlueprintScreenshotHandlerFactory extends Lambda<BlueprintScreenshotHandler> implements Function0<BlueprintScreenshotHandler> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final IconBlueprintScreenshotHandlerFactory instance = new IconBlueprintScreenshotHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final BlueprintScreenshotHandler create() {
        // True selects the icon variant. Changing it would make this indistinguishable from the
        // plain blueprint handler.
        return new BlueprintScreenshotHandler(true);
    }

    @Override
    public final BlueprintScreenshotHandler invoke() {
        return create();
    }

    public IconBlueprintScreenshotHandlerFactory() {
        super(0);
    }
}
