package com.cyvazo.sdk.smartlook.util.drawing;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * One layer of a view's background reduced to a drawable of its colour, with the gravity it is
 * laid out by (null: it fills the view) and whether it is scaled.
 */
public final class ColorLayer {

    public final Drawable drawable;
    /**
     * Not final: setGravity can change it after the layer is built.
     */
    public Integer gravity;
    public final boolean scaled;

    public ColorLayer(Drawable drawable, Integer gravity, boolean scaled) {
        this.drawable = drawable;
        this.gravity = gravity;
        this.scaled = scaled;
    }

    /** With the defaults of the parameters whose bit is set in mask: bit 1 no gravity, bit 2 not scaled. */
    public ColorLayer(Drawable drawable, Integer gravity, boolean scaled, int mask, DefaultConstructorMarker marker) {
        // Parameter i has bit 1 << i; the drawable, at bit 0, has no default.
        this(drawable, (mask & 2) != 0 ? null : gravity, (mask & 4) != 0 ? false : scaled);
    }

    public final void setGravity(Integer gravity) {
        this.gravity = gravity;
    }
}
