/*
 * Each public builder first resolves the weakly held activity and returns null if that reference
 * or its activity is gone; clicks also need a view under the touch point. All event construction
 * goes through buildEventInfo, and each built event is logged at debug level. For the overlay,
 * showSelector dismisses the popup held in the static field and opens a new full-screen popup that
 * lets touches through. It then posts the drawing step, which offsets the selector rectangle and
 * touch point by the content view's top before TouchOverlayView draws them.
 */
package com.cyvazo.sdk.smartlook.analytics.capture2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.model.TimedPoint;
import com.cyvazo.sdk.smartlook.util.ErrorLogger;
import com.cyvazo.sdk.smartlook.util.Logger;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import kotlin.LazyKt;

import java.lang.ref.WeakReference;

/**
 * Builds selector events for clicked and focused views and can outline
 * the touched view in an overlay popup.
 */
public final class TouchEventTracker {

    public static final TouchEventTracker instance = new TouchEventTracker();

    public static final String TAG = TouchEventTracker.class.getSimpleName();

    /**
     * Dismissed by showPopup before a new overlay opens, and cleared if that dismissal throws.
     */
    public static PopupWindow popupWindow;

    /**
     * Returns null when the activity is gone or when findViewAt finds no view at the touch
     * coordinates.
     */
    @Nullable
    public final SelectorEvent createClickInfo(@Nullable WeakReference<Activity> weakActivity, @NonNull View rootView, @NonNull TimedPoint touch) {
        SelectorEvent clickInfo = null;
        Activity activity = weakActivity != null ? weakActivity.get() : null;
        if (activity == null) {
            return clickInfo;
        }
        View view = ActivityViewFinder.findViewAt(rootView, touch.getX(), touch.getY());
        if (view != null) {
            clickInfo = buildEventInfo(activity, view, "click", -1L);
            Logger.debug(7, TAG, ErrorLogger.INSTANCE.formatEvent("click", clickInfo));
        }
        return clickInfo;
    }

    /**
     * Both focus builders differ only in the type string, and both pass -1 as the duration.
     */
    @Nullable
    public final SelectorEvent createFocusStartInfo(@NonNull View focusedView, @Nullable WeakReference<Activity> weakActivity) {
        return createEventInfo(weakActivity, focusedView, "focus_start", -1L);
    }

    @Nullable
    public final SelectorEvent createFocusExitInfo(@NonNull View focusedView, @Nullable WeakReference<Activity> weakActivity) {
        return createEventInfo(weakActivity, focusedView, "focus_exit", -1L);
    }

    /**
     * A null reference and a collected activity both yield null; otherwise the event is built and
     * logged under the given type.
     */
    @Nullable
    public final SelectorEvent createEventInfo(@Nullable WeakReference<Activity> weakActivity, @NonNull View focusedView, @NonNull String type, @Nullable Long duration) {
        SelectorEvent eventInfo = null;
        Activity activity = weakActivity != null ? weakActivity.get() : null;
        if (activity == null) {
            return eventInfo;
        }
        eventInfo = buildEventInfo(activity, focusedView, type, duration);
        Logger.debug(7, TAG, ErrorLogger.INSTANCE.formatEvent(type, eventInfo));
        return eventInfo;
    }

    /**
     * duration is unboxed on the first line, so it must be non-null; every caller shown passes -1.
     * The event records the view's frame and id, the simple class names of the activity and the
     * view, the type and the current wall-clock time.
     */
    @NonNull
    private SelectorEvent buildEventInfo(@NonNull Activity activity, @NonNull View view, @NonNull String type, @Nullable Long duration) {
        long callDuration = duration;
        return new SelectorEvent(
                ActivityViewFinder.getViewFrame(view),
                ActivityViewFinder.instance.getViewId(view),
                activity.getClass().getSimpleName(),
                view.getClass().getSimpleName(),
                type,
                System.currentTimeMillis(),
                callDuration,
                null,
                128,
                null);
    }

    /**
     * Creates the overlay for this activity, shows it over the activity's root view, and posts the
     * drawing step to the overlay's content view so it runs after the current UI work, once the
     * popup is showing.
     */
    private void showSelector(@NonNull Activity activity, SelectorEvent selector, @NonNull TimedPoint touch) {
        TouchOverlayView touchOverlayView = new TouchOverlayView(activity);
        View rootView = ActivityViewFinder.getRootView(activity);
        PopupWindow popupWindow = showPopup(touchOverlayView, rootView);
        popupWindow.getContentView().post(new ShowSelectorRunnable(popupWindow, touchOverlayView, selector, touch));
    }

    @NonNull
    private PopupWindow showPopup(TouchOverlayView touchOverlayView, View rootView) {
        // A failure while dismissing the previous popup is swallowed and the field is cleared, so
        // it does not stop the new overlay from opening.
        try {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        } catch (Exception e) {
            popupWindow = null;
        }
        PopupWindow popupWindow = new PopupWindow(touchOverlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Not touchable and not focusable, so touches and key input keep reaching the app beneath
        // the full-screen overlay.
        popupWindow.setTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        return popupWindow;
    }

    /**
     * Carries what is needed to place the selector and touch marker once the popup's content view
     * is on screen.
     */
    private static final class ShowSelectorRunnable implements Runnable {
        @NonNull private final PopupWindow popupWindow;
        @NonNull private final TouchOverlayView touchOverlayView;
        private final SelectorEvent selector;
        @NonNull private final TimedPoint touch;

        ShowSelectorRunnable(@NonNull PopupWindow popupWindow, @NonNull TouchOverlayView touchOverlayView, SelectorEvent selector, @NonNull TimedPoint touch) {
            this.popupWindow = popupWindow;
            this.touchOverlayView = touchOverlayView;
            this.selector = selector;
            this.touch = touch;
        }

        @Override
        public final void run() {
            View contentView = popupWindow.getContentView();
            // The content view's top edge is subtracted from both the selector rectangle and the
            // touch point, so both are drawn relative to the overlay itself.
            Rect statusBarFrame = ActivityViewFinder.getViewRect(contentView);
            touchOverlayView.setSelector(selector, statusBarFrame.top);
            // setTouch does not invalidate, but the touch point is still drawn: setSelector has
            // already requested a redraw, and that redraw runs after this runnable returns.
            touchOverlayView.setTouch(touch, statusBarFrame.top);
        }
    }

    public static final class TouchOverlayView extends View {

        public static final KProperty[] $$delegatedProperties;

        static {
            PropertyReference1Impl selectorPaintProperty = new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(TouchOverlayView.class), "selectorPaint", "getSelectorPaint()Landroid/graphics/Paint;");
            Reflection.property1(selectorPaintProperty);
            PropertyReference1Impl touchPaintProperty = new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(TouchOverlayView.class), "touchPaint", "getTouchPaint()Landroid/graphics/Paint;");
            Reflection.property1(touchPaintProperty);
            $$delegatedProperties = new KProperty[]{selectorPaintProperty, touchPaintProperty};
        }

        /**
         * Both stay null until they are set, and onDraw skips whichever one is missing.
         */
        @Nullable
        public Rect selectorRect;
        @Nullable
        public Point touchPoint;
        /**
         * Each paint is created on first use in onDraw and reused for the life of the view.
         */
        @NonNull public final Lazy selectorPaint$delegate = LazyKt.lazy(SelectorPaintFactory.instance);
        @NonNull public final Lazy touchPaint$delegate = LazyKt.lazy(TouchPaintFactory.instance);

        /**
         * Example: a view frame with top 300 and a paddingTop of 63 is drawn with its top at 237.
         */
        public final void setSelector(@NonNull SelectorEvent selector, int paddingTop) {
            Rect rect = selector.getViewFrame().getRectangle();
            rect.offset(0, -paddingTop);
            selectorRect = rect;
            invalidate();
        }

        @Override
        public final void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            // Reads the field into a local once, then checks it and draws from that local.
            Rect selectorRect = this.selectorRect;
            if (selectorRect != null) {
                canvas.drawRect(selectorRect, getSelectorPaint());
            }
            if (touchPoint != null) {
                // A circle of radius 30 pixels centred on the touch point, outlined with the touch
                // paint.
                canvas.drawCircle(touchPoint.x, touchPoint.y, 30f, getTouchPaint());
            }
        }

        private final Paint getSelectorPaint() {
            return (Paint) this.selectorPaint$delegate.getValue();
        }

        private final Paint getTouchPaint() {
            return (Paint) this.touchPaint$delegate.getValue();
        }

        public final void setTouch(@NonNull TimedPoint touch, int paddingTop) {
            touchPoint = new Point(touch.getX(), touch.getY() - paddingTop);
        }

        public TouchOverlayView(@NonNull Context context) {
            super(context);
        }

        public TouchOverlayView(@NonNull Context context, @NonNull AttributeSet attrs) {
            super(context, attrs);
        }

        public TouchOverlayView(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public static final class TouchPaintFactory extends Lambda<Paint> implements Function0<Paint> {

            public static final TouchPaintFactory instance = new TouchPaintFactory();

            public TouchPaintFactory() {
                super(0);
            }

            @NonNull
            @Override
            public final Paint invoke() {
                return createPaint();
            }

            /**
             * Magenta 5-pixel stroke, so the touch circle is an outline rather than a filled dot.
             */
            public final Paint createPaint() {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5.0F);
                paint.setColor(Color.MAGENTA);
                return paint;
            }
        }

        public static final class SelectorPaintFactory extends Lambda<Paint> implements Function0<Paint> {

            public static final SelectorPaintFactory instance = new SelectorPaintFactory();

            public SelectorPaintFactory() {
                super(0);
            }

            @NonNull
            @Override
            public final Paint invoke() {
                return createPaint();
            }

            /**
             * Green 5-pixel stroke, so the selected view is outlined rather than filled.
             */
            public final Paint createPaint() {
                Paint brush = new Paint();
                brush.setStyle(Paint.Style.STROKE);
                brush.setStrokeWidth(5.0F);
                brush.setColor(Color.GREEN);
                return brush;
            }
        }
    }
}
