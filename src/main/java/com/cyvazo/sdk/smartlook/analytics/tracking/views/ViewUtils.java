package com.cyvazo.sdk.smartlook.analytics.tracking.views;

import android.app.Activity;
import android.view.View;

/**
 * The content view an activity shows, or null when it has none yet.
 */
public final class ViewUtils {

    public static View getActivityRoot(Activity activity) {
        // Null without a window. findViewById can also give null before any content is set.
        return activity.getWindow() == null ? null : activity.findViewById(android.R.id.content);
    }
}
