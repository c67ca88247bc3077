package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.analytics.capture.screen.masking.MaskingRenderer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the icon blueprint handler, a second MaskingRenderer that is kept apart from
 * the plain one.
 */
public final class IconBlueprintScreenshotHandlerFactory extends Lambda<MaskingRenderer> implements Function0<MaskingRenderer> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final IconBlueprintScreenshotHandlerFactory instance = new IconBlueprintScreenshotHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final MaskingRenderer create() {
        // True selects the icon variant. Changing it would make this indistinguishable from the
        // plain blueprint handler.
        return new MaskingRenderer(true);
    }

    @Override
    public final MaskingRenderer invoke() {
        return create();
    }

    public IconBlueprintScreenshotHandlerFactory() {
        super(0);
    }
}
