package com.cyvazo.sdk.smartlook.analytics.video.window;

import android.view.Window;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * When each window of the app last drew something; capture takes a new frame only while a window
 * changes.
 */
public final class WindowTracker {

    public static final Companion Companion = new Companion();

    /**
     * Weak keys let a discarded window drop out without explicit removal. WeakHashMap is not
     * thread-safe, so every access locks the map.
     */
    public static final Map<Window, Long> lastVisibleTimes = new WeakHashMap<>();

    public static final class Companion {

        public final void onWindowDrawn(Window window) {
            synchronized (lastVisibleTimes) {
                // Wall-clock milliseconds. Each draw overwrites the previous time.
                lastVisibleTimes.put(window, System.currentTimeMillis());
            }
        }

        /** Null for a window never seen drawing. */
        public final Long getLastVisibleTime(Window window) {
            synchronized (lastVisibleTimes) {
                return lastVisibleTimes.get(window);
            }
        }
    }
}
