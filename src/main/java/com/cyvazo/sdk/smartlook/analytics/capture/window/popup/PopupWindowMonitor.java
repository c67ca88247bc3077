package com.cyvazo.sdk.smartlook.analytics.capture.window.popup;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.capture.window.regular.RegularWindowMonitor;
import com.cyvazo.sdk.smartlook.analytics.window.WindowMonitor;

/**
 * Watches a popup window: its touches go through its touch interceptor to a gesture detector,
 * whose gestures go to the listener.
 */
public final class PopupWindowMonitor extends WindowMonitor {

    public final PopupWindow popupWindow;

    public PopupWindowMonitor(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /** 0: the popup is now watched. */
    @Override
    public int onWindowEvent(Listener listener, WindowCallback callback) {
        final RegularWindowMonitor.GestureListener detector = new RegularWindowMonitor.GestureListener(listener);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
        return 0;
    }
}
