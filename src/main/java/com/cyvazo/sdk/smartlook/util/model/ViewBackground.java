package com.cyvazo.sdk.smartlook.util.model;

import android.graphics.Rect;

/**
 * The solid colour behind a view and the rectangle it fills.
 */
public final class ViewBackground {

    /**
     * An ARGB colour, as ColorDrawable reports it.
     */
    public final int color;
    public final Rect rect;

    public ViewBackground(int color, Rect rect) {
        this.color = color;
        this.rect = rect;
    }

    public final int getColor() {
        return color;
    }

    public final Rect getRect() {
        return rect;
    }
}
