/*
 * Declares the contract for objects that watch a window. Subclasses implement onWindowEvent, which
 * takes a Listener for gesture lifecycle events and a WindowCallback for attach and detach
 * notifications, and returns an int.
 */
package com.cyvazo.sdk.smartlook.analytics.window;

import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.model.MultiTouchEvent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class WindowMonitor {

    public static final Companion Companion = new Companion(null);

    public abstract int onWindowEvent(Listener listener, WindowCallback callback);

    public interface Listener {

        void onStart(MultiTouchEvent multiTouchEvent);

        void onStop(MultiTouchEvent multiTouchEvent);

        void onPause(MultiTouchEvent multiTouchEvent);

        void onResume(MultiTouchEvent multiTouchEvent);
    }

    /**
     * Both callbacks only reject a null window and otherwise do nothing, so subclasses override
     * just the ones they need. An override that does not call super also skips the null check.
     */
    public abstract static class WindowCallback {

        public void onAttached(Window window) {
            if (window == null) {
                Intrinsics.checkNotNullParameter(null, "window");
                throw null;
            }
        }

        public void onDetached(Window window) {
            if (window == null) {
                Intrinsics.checkNotNullParameter(null, "window");
                throw null;
            }
        }
    }

    public static final class Companion {

        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
