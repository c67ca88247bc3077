package com.cyvazo.sdk.smartlook.analytics.capture.screen.masking;

import android.graphics.Paint;

import com.cyvazo.sdk.smartlook.Config;

import h.j.b.a_2;
import h.j.c.g;

/**
 * Lazy initializer for the outline drawn around each masked item.
 */
public final class StrokePaintFactory extends g implements a_2<Paint> {
    public static final StrokePaintFactory INSTANCE = new StrokePaintFactory();

    public StrokePaintFactory() {
        super(0);
    }

    public final Paint createPaint() {
        Paint paint = new Paint();
        paint.setColor(Config.INSTANCE.getViewStrokeColor());
        paint.setStyle(Paint.Style.STROKE);
        // Color and width are read from Config only once, when the paint is first created.
        paint.setStrokeWidth(Config.INSTANCE.getViewStrokeWidth());
        return paint;
    }

    @Override
    public final Object invoke() {
        return createPaint();
    }
}
