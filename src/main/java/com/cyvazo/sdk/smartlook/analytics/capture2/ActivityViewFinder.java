package com.cyvazo.sdk.smartlook.analytics.capture2;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * The names the SDK gives screens: the simple class name of the activity or fragment.
 */
public final class ActivityViewFinder {

    public static String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    public static String getFragmentName(Fragment fragment) {
        return fragment.getClass().getSimpleName();
    }
}
