/*
 * Creates a fill Paint in the configured view fill color with a black shadow around the shape.
 * MaskingRenderer uses it lazily as the first item's paint whenever masking quality is not 0.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen.masking;

import android.graphics.Color;
import android.graphics.Paint;

import com.cyvazo.sdk.smartlook.Config;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FillShadowPaintFactory extends Lambda<Paint> implements Function0<Paint> {

    public static final FillShadowPaintFactory INSTANCE = new FillShadowPaintFactory();

    public FillShadowPaintFactory() {
        super(0);
    }

    public final Paint createPaint() {
        Paint paint = new Paint();
        paint.setColor(Config.INSTANCE.getViewFillColor());
        paint.setStyle(Paint.Style.FILL);
        // With zero x and y offsets the shadow spreads evenly on all sides, by the configured
        // radius.
        paint.setShadowLayer(Config.INSTANCE.getViewShadowRadius(), 0f, 0f, Color.BLACK);
        return paint;
    }

    @Override
    public final Paint invoke() {
        return createPaint();
    }
}
