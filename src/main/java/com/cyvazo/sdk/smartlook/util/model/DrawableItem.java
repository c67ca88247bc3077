package com.cyvazo.sdk.smartlook.util.model;

import android.graphics.drawable.Drawable;

/**
 * A drawable a view shows, its tint colour if it has one, and whether it is scaled into the view
 * (an image) rather than laid out by gravity (a background layer).
 */
public final class DrawableItem {

    public final Drawable drawable;
    /**
     * Null when the drawable is not tinted.
     */
    public final Integer tint;
    public final boolean scaled;

    public DrawableItem(Drawable drawable, Integer tint, boolean scaled) {
        this.drawable = drawable;
        this.tint = tint;
        this.scaled = scaled;
    }

    public final Drawable getDrawable() {
        return drawable;
    }

    public final Integer getTint() {
        return tint;
    }

    public final boolean isScaled() {
        return scaled;
    }
}
