/*
 * Gives each Application.ActivityLifecycleCallbacks method an empty body, so a subclass registered
 * with the Application inherits silent handling for the lifecycle events it does not override.
 */
package com.cyvazo.sdk.smartlook.analytics.capture2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * No-op lifecycle callbacks; subclasses override only the events they need.
 */
public abstract class BaseActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    /**
     * Empty as well, so nothing is written into outState unless a subclass adds it.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
