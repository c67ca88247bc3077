package com.cyvazo.sdk.smartlook.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.TextView;

/**
 * Draws a text view's text as the view lays it out, at the view's place on the frame.
 */
public final class TextDrawer {

    public static final TextDrawer instance = new TextDrawer();

    public final void drawText(Canvas canvas, TextView view, Rect bounds, Integer color) {
        // Without a layout the view has not been measured yet, so there is no text to draw.
        if (view.getLayout() == null) {
            return;
        }
        // The paint belongs to the view itself, so its colour is put back after drawing.
        int previous = view.getPaint().getColor();
        view.getPaint().setColor(color != null ? color : view.getCurrentTextColor());
        // The save and restore keep the clip and the offset from leaking into what is drawn next
        // on the canvas.
        canvas.save();
        canvas.clipRect(bounds);
        // This places the layout where the view draws it: inside the padding and shifted back by
        // the scroll.
        canvas.translate(bounds.left + view.getTotalPaddingLeft() - view.getScrollX(), bounds.top + view.getExtendedPaddingTop() - view.getScrollY());
        view.getLayout().draw(canvas);
        canvas.restore();
        view.getPaint().setColor(previous);
    }

    /** With the defaults of the parameters whose bit is set in mask: bit 3 the view's own text colour. */
    public static void drawText$default(TextDrawer drawer, Canvas canvas, TextView view, Rect bounds, Integer color, int mask, Object marker) {
        // Parameter i has bit 1 << i, so bit 3 is the colour.
        drawer.drawText(canvas, view, bounds, (mask & 8) != 0 ? null : color);
    }
}
