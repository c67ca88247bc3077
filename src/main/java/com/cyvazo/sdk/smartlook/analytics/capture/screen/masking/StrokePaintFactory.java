/*
 * Creates an outline Paint with the configured stroke color and width. It serves as the lazy
 * factory for the rectangle borders MaskingRenderer draws over each item.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen.masking;

import android.graphics.Paint;

import com.cyvazo.sdk.smartlook.Config;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StrokePaintFactory extends Lambda<Paint> implements Function0<Paint> {
    public static final StrokePaintFactory INSTANCE = new StrokePaintFactory();

    public StrokePaintFactory() {
        super(0);
    }

    public final Paint createPaint() {
        Paint paint = new Paint();
        paint.setColor(Config.INSTANCE.getViewStrokeColor());
        // STROKE draws only the edges, so the fill drawn first stays visible inside the border.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Config.INSTANCE.getViewStrokeWidth());
        return paint;
    }

    @Override
    public final Paint invoke() {
        return createPaint();
    }
}
