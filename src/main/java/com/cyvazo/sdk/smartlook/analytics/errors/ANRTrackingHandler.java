package com.cyvazo.sdk.smartlook.analytics.errors;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;

/**
 * Watches the main thread from a thread of its own: it posts a tick to the main thread every
 * CHECK_INTERVAL_MILLIS, and when no tick has run for ANR_LIMIT_MILLIS the main thread counts as
 * not responding, and what it is doing (its stack) is recorded once as an ANR event.
 */
public final class ANRTrackingHandler {

    /** How long the main thread may stay blocked before it counts as not responding. */
    public static final long ANR_LIMIT_MILLIS = 5000;
    public static final long CHECK_INTERVAL_MILLIS = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile: written by the tick on the main thread, read by the watchdog thread.
     */
    private volatile long lastTick = SystemClock.uptimeMillis();

    public ANRTrackingHandler() {
        Thread watchdog = new Thread(this::watch, "ANRTrackingHandler");
        // Daemon, so it never keeps the process alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private void watch() {
        Runnable tick = () -> lastTick = SystemClock.uptimeMillis();
        boolean reported = false;
        while (true) {
            // Posted every round, even while the main thread is blocked; the queued ticks run once
            // it frees up.
            mainHandler.post(tick);
            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the watchdog for good.
                return;
            }
            // Checked every 500 ms, so a block is reported between 5000 and about 5500 ms after
            // the last tick. reported stays set until a tick runs again, so each block gives one
            // event.
            if (SystemClock.uptimeMillis() - lastTick < ANR_LIMIT_MILLIS) {
                reported = false;
            } else if (!reported) {
                reported = true;
                ServiceLocator.requireTracker().trackAnr(mainThreadTrace());
            }
        }
    }

    private static String mainThreadTrace() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder trace = new StringBuilder(main.toString());
        for (StackTraceElement element : main.getStackTrace()) {
            trace.append("\n\tat ").append(element);
        }
        return trace.toString();
    }
}
