/*
 * Draws every window root onto the given bitmap in list order: each root first darkens everything
 * drawn so far by its window's dim amount, then its views are collected as render items through a
 * subclass-supplied filter and handed to the subclass to draw.
 */
package com.cyvazo.sdk.smartlook.analytics.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import com.cyvazo.sdk.smartlook.util.helpers.LayoutParamsUtils;
import com.cyvazo.sdk.smartlook.util.helpers.ViewIcons;
import com.cyvazo.sdk.smartlook.util.rendering.RenderItem;
import com.cyvazo.sdk.smartlook.util.rendering.ViewFilter;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class BaseRenderer extends ScreenshotHandler {

    @Override
    public Bitmap drawViews(List<? extends NativeScreenshotHandler.ViewRoot> viewRoots, boolean[] rootViewsToDraw, Bitmap bitmap, List<? extends WeakReference<View>> blacklistedViews, List<? extends WeakReference<View>> whitelistedViews, List<Class<Object>> blacklistedClasses) {

        // The canvas wraps the caller's bitmap, so drawing changes it in place and the same bitmap
        // is returned.
        Canvas canvas = new Canvas(bitmap);
        int windowIndex = 0;
        for (NativeScreenshotHandler.ViewRoot windowRoot : viewRoots) {
            int nextWindowIndex = windowIndex + 1;

            // Dimming before this root's items darkens earlier windows only, not this window's own
            // views.
            drawDim(windowRoot, canvas);

            View view = windowRoot.view;
            // A new filter is requested for every root; windowIndex is 0 for the first root.
            drawRenderItems(bitmap, canvas, windowIndex, ViewIcons.collectRenderItems(view, createViewFilter()));

            windowIndex = nextWindowIndex;
        }

        return bitmap;
    }

    // Darkens the canvas by the dim amount of the window's layout params, if it has one.
    private void drawDim(NativeScreenshotHandler.ViewRoot root, Canvas canvas) {
        WindowManager.LayoutParams lp = root.layoutParams;
        Number dim = LayoutParamsUtils.getDimAlpha(lp);
        if (dim != null) {
            // The float is truncated, so 127.9 becomes alpha 127.
            canvas.drawARGB((int) dim.floatValue(), 0, 0, 0);
        }
    }

    public abstract ViewFilter createViewFilter();

    public abstract void drawRenderItems(Bitmap bitmap, Canvas canvas, int rootIndex, List<RenderItem> renderItems);

}
