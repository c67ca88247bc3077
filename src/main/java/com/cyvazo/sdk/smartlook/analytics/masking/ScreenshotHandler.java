/*
 * Chooses and runs the screenshot handler for the configured rendering mode. Factory, reached
 * through Companion, reads the mode from SdkSettings on each createHandler call and returns the
 * matching handler from ServiceLocator. render checks its arguments and allocates an ARGB_8888
 * bitmap that reaches the furthest right and bottom edge of the view roots. It passes that bitmap
 * to the subclass's drawViews, and the shared static rendering flag stays raised for the length of
 * that call.
 */
package com.cyvazo.sdk.smartlook.analytics.masking;

import android.graphics.Bitmap;
import android.view.View;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.SdkSettings;
import com.cyvazo.sdk.smartlook.analytics.capture2.Size;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ScreenshotHandler {
    /**
     * Built with a null marker, which the second Factory constructor ignores.
     */
    public static final Factory Companion = new Factory(null);
    /**
     * Static, so every handler instance shares this one flag, read through Factory.isRendering or
     * getRendering.
     */
    public static final AtomicBoolean rendering = new AtomicBoolean(false);

    public static final class Factory {
        public Factory() {
        }

        /**
         * The match is exact and case-sensitive against four mode names; a null or unknown mode
         * reaches the exception below, so callers must handle it.
         */
        public final ScreenshotHandler createHandler() throws Exception {
            String renderingMode = SdkSettings.INSTANCE.getRenderingMode();
            if (Intrinsics.areEqual(renderingMode, "native")) {
                return ServiceLocator.instance.getNativeScreenshotHandler();
            }
            if (Intrinsics.areEqual(renderingMode, "blueprint")) {
                return ServiceLocator.instance.getBlueprintScreenshotHandler();
            }
            if (Intrinsics.areEqual(renderingMode, "icon_blueprint")) {
                return ServiceLocator.instance.getIconBlueprintScreenshotHandler();
            }
            if (Intrinsics.areEqual(renderingMode, "wireframe")) {
                return ServiceLocator.instance.getWireframeScreenshotHandler();
            }
            throw new Exception("Cannot obtain screenshot handler for \"" + renderingMode + "\" rendering mode");
        }

        public final boolean isRendering() {
            return ScreenshotHandler.getRendering().get();
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Receives the bitmap that render allocated, already sized to cover every root, and returns
     * the drawn result, which render passes back unchanged.
     */
    public abstract Bitmap drawViews(List<? extends NativeScreenshotHandler.ViewRoot> viewRoots, boolean[] rootViewsToDraw, Bitmap bitmap, List<? extends WeakReference<View>> blacklistedViews, List<? extends WeakReference<View>> whitelistedViews, List<Class<Object>> blacklistedClasses);

    public static final AtomicBoolean getRendering() {
        return rendering;
    }

    public final Bitmap render(List<NativeScreenshotHandler.ViewRoot> viewRoots, boolean[] rootViewsToDraw, List<WeakReference<View>> blacklistedViews, List<WeakReference<View>> whitelistedViews, List<Class<Object>> blacklistedClasses) throws Exception {
        if (viewRoots == null) {
            // A null argument makes the Kotlin intrinsic throw with the parameter name, so the
            // throw null after it is never reached.
            Intrinsics.checkNotNullParameter(null, "viewRoots");
            throw null;
        }
        if (rootViewsToDraw == null) {
            Intrinsics.checkNotNullParameter(null, "rootViewsToDraw");
            throw null;
        }
        if (blacklistedViews == null) {
            Intrinsics.checkNotNullParameter(null, "blacklistedViews");
            throw null;
        }
        if (whitelistedViews == null) {
            Intrinsics.checkNotNullParameter(null, "whitelistedViews");
            throw null;
        }
        if (blacklistedClasses == null) {
            Intrinsics.checkNotNullParameter(null, "blacklistedClasses");
            throw null;
        }
        // This check must come before computeBounds, which would return Integer.MIN_VALUE for both
        // sides when there are no roots, and Bitmap.createBitmap rejects that size.
        if (viewRoots.isEmpty()) {
            throw new Exception("View roots cannot be empty!");
        }
        Size bounds = computeBounds(viewRoots);
        // The bitmap's origin stays at (0,0), so a root's left or top offset adds nothing to its
        // size; roots with right 1080, bottom 1920 and right 540, bottom 2000 give a 1080 by 2000
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(bounds.getWidth(), bounds.getHeight(), Bitmap.Config.ARGB_8888);
        // The flag goes up once the bitmap is allocated and is cleared in the finally block.
        rendering.set(true);
        try {
            Intrinsics.checkNotNullExpressionValue(bitmap, "bitmap");
            return drawViews(viewRoots, rootViewsToDraw, bitmap, blacklistedViews, whitelistedViews, blacklistedClasses);
        } finally {
            rendering.set(false);
        }
    }

    // Size reaching the furthest right and bottom edge of all view roots
    private final Size computeBounds(List<? extends NativeScreenshotHandler.ViewRoot> viewRoots) {
        int maxLeft = Integer.MIN_VALUE;
        int maxTop = Integer.MIN_VALUE;
        for (NativeScreenshotHandler.ViewRoot viewRoot : viewRoots) {
            if (viewRoot.bounds.right > maxLeft) {
                maxLeft = viewRoot.bounds.right;
            }
            if (viewRoot.bounds.bottom > maxTop) {
                maxTop = viewRoot.bounds.bottom;
            }
        }
        return new Size(maxLeft, maxTop);
    }
}
