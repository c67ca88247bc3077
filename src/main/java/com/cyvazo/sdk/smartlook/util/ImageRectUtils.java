package com.cyvazo.sdk.smartlook.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Where an image view draws its image: the image's size mapped through the view's image matrix,
 * within the view's bounds, cut to what is visible.
 */
public final class ImageRectUtils {

    public static final ImageRectUtils instance = new ImageRectUtils();

    public final Rect getImageRect(int imageWidth, int imageHeight, Rect clipBounds, Rect bounds, ImageView view) {
        RectF rect = new RectF(0, 0, imageWidth, imageHeight);
        Matrix matrix = view.getImageMatrix();
        // An image with no size fills the view's bounds instead, and the matrix is not applied.
        if (imageWidth <= 0 || imageHeight <= 0) {
            rect.set(0, 0, bounds.width(), bounds.height());
        } else if (matrix != null) {
            matrix.mapRect(rect);
        }
        Rect result = new Rect();
        rect.round(result);
        // Moves the rect past the padding into the bounds' coordinates. For example, bounds.left
        // 10 with padding 4 shifts x by 14.
        result.offset(bounds.left + view.getPaddingLeft(), bounds.top + view.getPaddingTop());
        // intersect trims result to clipBounds in place; no overlap gives null.
        if (!result.intersect(clipBounds)) {
            return null;
        }
        return result;
    }
}
