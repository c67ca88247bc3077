package com.cyvazo.sdk.smartlook.analytics.capture.window.regular;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.cyvazo.sdk.smartlook.analytics.model.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.video.window.WindowTracker;
import com.cyvazo.sdk.smartlook.analytics.window.TouchGestureDetector;
import com.cyvazo.sdk.smartlook.analytics.window.WindowMonitor;

/**
 * Watches an activity's window: its touches go through its callback to a gesture detector, whose
 * gestures go to the listener, and each time it draws is noted for capture.
 */
public final class RegularWindowMonitor extends WindowMonitor {

    public final Window window;

    public RegularWindowMonitor(Window window) {
        this.window = window;
    }

    /** 0 when the window is now watched, 1 when it already was. */
    @Override
    public int onWindowEvent(final Listener listener, final WindowCallback callback) {
        // This check makes the call idempotent. Wrapping again would feed each touch to two
        // detectors and add a second draw listener.
        if (window.getCallback() instanceof MonitoringCallback) {
            return 1;
        }
        // Wraps whatever callback the window has now; a callback the app sets later replaces this
        // one.
        window.setCallback(new MonitoringCallback(window.getCallback(), new GestureListener(listener), callback));
        // Added only together with the callback wrap, so once per window.
        window.getDecorView().getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // Runs on every draw of the decor view.
                WindowTracker.Companion.onWindowDrawn(window);
            }
        });
        return 0;
    }

    /** Tap: onStart; move: onResume; another finger down: onPause; a finger up: onStop. */
    public static final class GestureListener extends TouchGestureDetector {

        /**
         * onGestureEnd is reported as type "down" through onPause, and onGestureCancel as type
         * "up" through onStop; these types reach the session.
         */
        public final Listener listener;

        public GestureListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onGestureStart(MultiTouchEvent multiTouchEvent) {
            multiTouchEvent.setType("tap");
            listener.onStart(multiTouchEvent);
        }

        @Override
        public void onGestureMove(MultiTouchEvent multiTouchEvent) {
            multiTouchEvent.setType("move");
            listener.onResume(multiTouchEvent);
        }

        @Override
        public void onGestureEnd(MultiTouchEvent multiTouchEvent) {
            multiTouchEvent.setType("down");
            listener.onPause(multiTouchEvent);
        }

        @Override
        public void onGestureCancel(MultiTouchEvent multiTouchEvent) {
            multiTouchEvent.setType("up");
            listener.onStop(multiTouchEvent);
        }
    }

    /** The window's own callback, with the touches seen on their way. */
    public final class MonitoringCallback implements Window.Callback {

        /**
         * Every call that is not a touch or an attach or detach goes straight to wrapped, so the
         * window behaves as before.
         */
        public final Window.Callback wrapped;
        public final TouchGestureDetector detector;
        public final WindowCallback callback;

        MonitoringCallback(Window.Callback wrapped, TouchGestureDetector detector, WindowCallback callback) {
            this.wrapped = wrapped;
            this.detector = detector;
            this.callback = callback;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The detector sees every touch before the window does, whether or not the window
            // consumes it. The detector does not change the return value.
            detector.onTouchEvent(event);
            return wrapped.dispatchTouchEvent(event);
        }

        @Override
        public void onAttachedToWindow() {
            // The callback is told before the window's own callback runs; onDetachedFromWindow
            // keeps the same order.
            callback.onAttached(window);
            wrapped.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            callback.onDetached(window);
            wrapped.onDetachedFromWindow();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Keys, menus, panels, search and action modes pass to wrapped unchanged.
            return wrapped.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return wrapped.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return wrapped.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return wrapped.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return wrapped.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return wrapped.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return wrapped.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return wrapped.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return wrapped.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return wrapped.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            wrapped.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            wrapped.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            wrapped.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            wrapped.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return wrapped.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return wrapped.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return wrapped.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return wrapped.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            wrapped.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            wrapped.onActionModeFinished(mode);
        }
    }
}
