package com.cyvazo.sdk.smartlook.util;

import android.graphics.Bitmap;

/**
 * Bitmaps the SDK makes itself.
 */
public final class BitmapUtils {

    public static final BitmapUtils INSTANCE = new BitmapUtils();

    /** A bitmap of the given size filled with one colour. */
    public final Bitmap createBitmap(int width, int height, int color) {
        // ARGB_8888 keeps alpha, so a translucent colour fills as translucent; it uses four bytes
        // per pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
