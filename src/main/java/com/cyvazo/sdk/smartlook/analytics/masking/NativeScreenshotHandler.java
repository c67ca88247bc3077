package com.cyvazo.sdk.smartlook.analytics.masking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvazo.sdk.smartlook.analytics.capture2.ActivityViewFinder;
import com.cyvazo.sdk.smartlook.analytics.capture2.ScreenFrameProcessor;
import com.cyvazo.sdk.smartlook.util.helpers.LayoutParamsUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "native" rendering: the app's window roots drawn as they are into the frame, bottom window
 * first, with the sensitive views painted over.
 */
public final class NativeScreenshotHandler extends ScreenshotHandler {

    /** A root view of one of the app's windows, where it is on the screen, and its window's parameters. */
    public static final class ViewRoot {
        public final View view;
        public final Rect bounds;
        public final WindowManager.LayoutParams layoutParams;

        public ViewRoot(View view, Rect bounds, WindowManager.LayoutParams layoutParams) {
            this.view = view;
            this.bounds = bounds;
            this.layoutParams = layoutParams;
        }
    }

    /**
     * The shown roots of the app's windows, bottom first, as the window manager keeps them; the
     * activity's own window alone when they cannot be read.
     */
    @SuppressWarnings("unchecked")
    public final List<ViewRoot> getViewRoots(Activity activity) {
        List<ViewRoot> roots = new ArrayList<>();
        try {
            // WindowManagerGlobal's lists are read by reflection. Any failure, such as a missing
            // class or field or a changed type, ends in the fallback to the activity's own window.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            Field paramsField = globalClass.getDeclaredField("mParams");
            viewsField.setAccessible(true);
            paramsField.setAccessible(true);
            // Both lists are copied under the window manager's own lock. This keeps them the same
            // length and index-aligned while windows are added or removed.
            synchronized (globalClass.getDeclaredField("mLock").get(global)) {
                List<View> views = new ArrayList<>((List<View>) viewsField.get(global));
                List<WindowManager.LayoutParams> params = new ArrayList<>((List<WindowManager.LayoutParams>) paramsField.get(global));
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i);
                    // Hidden or zero-sized roots are skipped, since they would draw nothing.
                    if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                        // params.get(i) belongs to views.get(i), because both lists share indexes.
                        roots.add(new ViewRoot(view, ActivityViewFinder.getViewRect(view), params.get(i)));
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Partial results are dropped, so a failed read is never mixed with the fallback.
            roots.clear();
        }
        // The decor view is used without the shown or size check.
        if (roots.isEmpty() && activity != null) {
            View decor = activity.getWindow().getDecorView();
            roots.add(new ViewRoot(decor, ActivityViewFinder.getViewRect(decor), activity.getWindow().getAttributes()));
        }
        return roots;
    }

    @Override
    public Bitmap drawViews(List<? extends ViewRoot> viewRoots, boolean[] rootViewsToDraw, Bitmap bitmap, List<? extends WeakReference<View>> blacklistedViews, List<? extends WeakReference<View>> whitelistedViews, List<Class<Object>> blacklistedClasses) {
        // The canvas draws straight into the given bitmap, and that same bitmap is returned.
        Canvas canvas = new Canvas(bitmap);
        for (ViewRoot root : viewRoots) {
            // A dimming window darkens everything already drawn beneath it, before the window
            // itself is drawn.
            Float dim = LayoutParamsUtils.getDimAlpha(root.layoutParams);
            if (dim != null) {
                canvas.drawARGB((int) dim.floatValue(), 0, 0, 0);
            }
            // Sensitive views are collected both before and after the draw, and both maps go to
            // the masking step.
            Map<ScreenFrameProcessor.ViewMapKey, Rect> before = sensitiveViews(root, blacklistedViews, whitelistedViews, blacklistedClasses);
            canvas.save();
            // Each root is drawn at its own screen offset. save and restore keep the translation
            // from carrying over to the next root.
            canvas.translate(root.bounds.left, root.bounds.top);
            root.view.draw(canvas);
            canvas.restore();
            Map<ScreenFrameProcessor.ViewMapKey, Rect> after = sensitiveViews(root, blacklistedViews, whitelistedViews, blacklistedClasses);
            ScreenFrameProcessor.maskSensitiveViews(bitmap, before, after);
        }
        return bitmap;
    }

    /** The sensitive views of a window root and their rectangles on the screen. */
    private Map<ScreenFrameProcessor.ViewMapKey, Rect> sensitiveViews(ViewRoot root, List<? extends WeakReference<View>> blacklistedViews, List<? extends WeakReference<View>> whitelistedViews, List<Class<Object>> blacklistedClasses) {
        // A root that is not a ViewGroup has no children to mask, so the map is empty.
        if (!(root.view instanceof ViewGroup)) {
            return new HashMap<>();
        }
        return ScreenFrameProcessor.collectSensitiveViews((ViewGroup) root.view, blacklistedViews, whitelistedViews, blacklistedClasses);
    }
}
