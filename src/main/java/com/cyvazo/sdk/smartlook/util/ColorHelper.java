package com.cyvazo.sdk.smartlook.util;

import android.graphics.Color;

/**
 * The colour a wireframe draws over a view of the given colour: black over light views, white over
 * dark ones, so that it shows.
 */
public final class ColorHelper {

    public static final ColorHelper instance = new ColorHelper();

    public final int toRenderColor(int color) {
        // This is weighted brightness on a 0..1 scale, and alpha is ignored. Grey 128 gives 0.502,
        // so black; grey 127 gives 0.498, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
