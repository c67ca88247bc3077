package com.cyvazo.sdk.smartlook.util.rendering;

import android.graphics.Rect;
import android.view.View;

/**
 * A view to draw: its bounds on the screen and the part of them its parents leave visible.
 */
public final class RenderItem {

    public final View view;
    public final Rect bounds;
    /**
     * For items made by ViewIcons.collect this is the part of bounds inside the parents' clip, and
     * it is never empty.
     */
    public final Rect clipBounds;

    public RenderItem(View view, Rect bounds, Rect clipBounds) {
        this.view = view;
        this.bounds = bounds;
        this.clipBounds = clipBounds;
    }

    public final View getView() {
        return view;
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final Rect getClipBounds() {
        return clipBounds;
    }
}
