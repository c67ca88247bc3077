/*
 * Creates a solid fill Paint in the configured view fill color. As a zero-argument Kotlin function
 * singleton, it is handed to LazyKt.lazy in MaskingRenderer, so each renderer builds the Paint
 * once, on first use.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen.masking;

import android.graphics.Paint;

import com.cyvazo.sdk.smartlook.Config;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FillPaintFactory extends Lambda<Paint> implements Function0<Paint> {

    public static final FillPaintFactory INSTANCE = new FillPaintFactory();

    public FillPaintFactory() {
        // Arity 0 matches Function0: invoke takes no arguments.
        super(0);
    }

    public final Paint createPaint() {
        Paint paint = new Paint();
        paint.setColor(Config.INSTANCE.getViewFillColor());
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    @Override
    public final Paint invoke() {
        return createPaint();
    }
}
