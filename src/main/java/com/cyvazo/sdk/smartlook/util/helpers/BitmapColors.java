package com.cyvazo.sdk.smartlook.util.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.ColorInt;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapColors {

    /**
     * Get average color from bitmap crop area, sample count and area padding
     * @param bitmap original (not for crop) bitmap object
     * @param cropRect single crop area
     * @param sampleCount function samples 2D image of sampleCount x sampleCount
     * @param areaPadding given area deflated by areaPadding for sampling
     * @return average color in integer format, or null if no sampled pixel is visible
     */
    @ColorInt
    public static final Integer getAverageColor(Bitmap bitmap, Rect cropRect, int sampleCount, int areaPadding) {
        // A null bitmap is rejected by throwing; the helper call only reports the parameter name.
        if (bitmap == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        int width = cropRect != null ? cropRect.width() : bitmap.getWidth();
        int adjWidth = width - 2 * areaPadding;
        // Integer division spreads samples evenly, e.g. a width of 100 with padding 5 and 10
        // samples gives a step of 9.
        int xStep = adjWidth / sampleCount;
        // Narrow areas would give a step of 0 and sample one pixel repeatedly, so the step is
        // clamped to 1; samples may then run past the area.
        if (xStep < 1) {
            xStep = 1;
        }
        int height = cropRect != null ? cropRect.height() : bitmap.getHeight();
        int adjHeight = height - 2 * areaPadding;
        int yStep = adjHeight / sampleCount;
        if (yStep < 1) {
            yStep = 1;
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        int avgColorsCount = 0;

        for (int yOff = 0; yOff < sampleCount; yOff++) {
            for (int xOff = 0; xOff < sampleCount; xOff++) {
                int x = (xOff * xStep + (cropRect != null ? cropRect.left : 0)) + areaPadding;
                int y = (yOff * yStep + (cropRect != null ? cropRect.top : 0)) + areaPadding;
                int pixel;
                try {
                    // Sample points outside the bitmap make getPixel throw, so those points are
                    // skipped rather than failing the whole average.
                    pixel = bitmap.getPixel(x, y);
                } catch (Exception e) {
                    continue;
                }
                // Fully transparent pixels are left out so they do not pull the average toward
                // black.
                if (Color.alpha(pixel) != 0) {
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                    avgColorsCount++;
                }
            }
        }
        // Returns null when every sample was skipped or transparent; this also avoids dividing by
        // zero.
        if (avgColorsCount == 0) {
            return null;
        }

        // Each channel average stays within 0..255 because every summand does; alpha in the result
        // is always opaque.
        return Color.rgb(red/avgColorsCount, green/avgColorsCount, blue/avgColorsCount);
    }

    // Default parameters for getAverageColor
    @ColorInt
    public static /* synthetic */ Integer getAverageColor$default(Bitmap bitmap, Rect rect, int sampleCount, int areaPadding, int defaultMask, Object marker) {
        // Each mask bit selects one default: 1 means no crop, 2 means ten samples per axis, 4
        // means no padding.
        if ((defaultMask & 1) != 0) {
            rect = null;
        }
        if ((defaultMask & 2) != 0) {
            sampleCount = 10;
        }
        if ((defaultMask & 4) != 0) {
            areaPadding = 0;
        }
        return getAverageColor(bitmap, rect, sampleCount, areaPadding);
    }
}
