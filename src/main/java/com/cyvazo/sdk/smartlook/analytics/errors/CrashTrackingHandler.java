package com.cyvazo.sdk.smartlook.analytics.errors;

import android.app.Activity;
import android.util.Log;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.analytics.capture2.ActivityViewFinder;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import org.json.JSONObject;

/**
 * Takes the app's uncaught exceptions: each becomes a crash event of the running session, which
 * is then closed as crashed (its events stay on disk and are uploaded on the next start), and the
 * exception goes on to the handler that was there before, which on a phone ends the app.
 */
public final class CrashTrackingHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler that was installed before this one. It is null when there was none, and then the
     * exception stops here.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashTrackingHandler() {
        // The old handler is read before replacing it. Setting first would make this handler its
        // own successor and call itself forever.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Whatever recording throws, the finally block still hands the exception on to the earlier
        // handler.
        try {
            SessionTracker sessions = ServiceLocator.requireSessionHandler();
            // Without a running session, nothing is recorded.
            if (sessions.currentSession != null) {
                Activity activity = sessions.getCurrentActivity();
                // No current activity gives an empty screen name.
                String screenName = activity == null ? "" : ActivityViewFinder.getActivityName(activity);
                ServiceLocator.requireTracker().trackCrash(Log.getStackTraceString(throwable), screenName, new JSONObject());
                sessions.closeSession("crash");
            }
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
