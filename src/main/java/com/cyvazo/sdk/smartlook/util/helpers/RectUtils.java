/*
 * Helpers for android.graphics.Rect: scaling, padding and insetting change the passed rect in
 * place, while intersection and toRectF return new objects.
 */
package com.cyvazo.sdk.smartlook.util.helpers;

import android.graphics.Rect;
import android.graphics.RectF;

import kotlin.jvm.internal.Intrinsics;

public final class RectUtils {
    public static final void scale(Rect rect, float scale) {
        if (rect == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        // Each edge is cast after multiplying, truncating toward zero: left 15 and right 25 scaled
        // by 0.5 become 7 and 12, so the width shrinks from 10 to 5.
        rect.left = (int) (rect.left * scale);
        rect.top = (int) (rect.top * scale);
        rect.right = (int) (rect.right * scale);
        rect.bottom = (int) (rect.bottom * scale);
    }

    public static final Rect intersection(Rect source, Rect rect) {
        if (source == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        Rect result = new Rect(source);
        // A null rect means no clipping and the copy of source is returned; Rect.intersect changes
        // the copy only when the two overlap, and disjoint rects give null.
        boolean disjoint = rect != null && !result.intersect(rect);
        if (disjoint) {
            result = null;
        }
        return result;
    }

    public static final RectF toRectF(Rect rect) {
        if (rect == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        return new RectF(rect);
    }

    public static final void applyPadding(Rect rect, Rect padding) {
        if (rect == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        if (padding == null) {
            Intrinsics.checkNotNullParameter(null, "padding");
            throw null;
        }
        // Edges are moved inward without checks, so padding larger than the rect leaves right less
        // than left or bottom less than top.
        rect.left += padding.left;
        rect.top += padding.top;
        rect.right -= padding.right;
        rect.bottom -= padding.bottom;
    }

    public static final void insetBy(Rect rect, int left, int top, int right, int bottom) {
        if (rect == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        rect.left += left;
        rect.top += top;
        rect.right -= right;
        rect.bottom -= bottom;
    }
}
