package com.cyvazo.sdk.smartlook.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;

/**
 * The window a view is shown in.
 */
public final class WindowUtils {

    /** The window of the activity the view belongs to, or null (e.g. a popup's view). */
    public static Window getWindow(View view) {
        Context context = view.getContext();
        // Walks the chain of wrapped contexts until it reaches an activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Window window = ((Activity) context).getWindow();
                // A popup or dialog has its own root view, so it gets null even though its context
                // is the activity.
                return window.getDecorView() == view.getRootView() ? window : null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // The chain ended without an activity, e.g. at the application context.
        return null;
    }
}
