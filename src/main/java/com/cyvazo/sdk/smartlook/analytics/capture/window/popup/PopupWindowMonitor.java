package com.cyvazo.sdk.smartlook.analytics.capture.window.popup;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.capture.window.regular.RegularWindowMonitor;
import com.cyvazo.sdk.smartlook.analytics.window.WindowMonitor;

import java.lang.reflect.Field;

/**
 * Watches a popup window: its touches go through its touch interceptor to a gesture detector,
 * whose gestures go to the listener, and then on to the interceptor that the popup had.
 */
public final class PopupWindowMonitor extends WindowMonitor {

    public final PopupWindow popupWindow;

    public PopupWindowMonitor(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /** 0 when the popup is now watched, 1 when it already was. */
    @Override
    public int onWindowEvent(Listener listener, WindowCallback callback) {
        View.OnTouchListener previous;
        try {
            // mTouchInterceptor is private to PopupWindow. When it can't be read, previous is
            // null, so an earlier Interceptor is not recognised and no earlier interceptor is
            // chained.
            Field interceptor = PopupWindow.class.getDeclaredField("mTouchInterceptor");
            interceptor.setAccessible(true);
            previous = (View.OnTouchListener) interceptor.get(popupWindow);
        } catch (ReflectiveOperationException e) {
            previous = null;
        }
        if (previous instanceof Interceptor) {
            return 1;
        }
        popupWindow.setTouchInterceptor(new Interceptor(new RegularWindowMonitor.GestureListener(listener), previous));
        return 0;
    }

    /** Shows each touch to the gesture detector, then hands it on. */
    public static final class Interceptor implements View.OnTouchListener {

        public final RegularWindowMonitor.GestureListener detector;
        public final View.OnTouchListener previous;

        Interceptor(RegularWindowMonitor.GestureListener detector, View.OnTouchListener previous) {
            this.detector = detector;
            this.previous = previous;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            detector.onTouchEvent(event);
            // Returning false lets the popup handle the touch as usual; only the earlier
            // interceptor can consume it.
            return previous != null && previous.onTouch(view, event);
        }
    }
}
