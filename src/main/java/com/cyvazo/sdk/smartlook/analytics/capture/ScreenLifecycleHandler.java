package com.cyvazo.sdk.smartlook.analytics.capture;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.analytics.capture2.ActivityViewFinder;
import com.cyvazo.sdk.smartlook.analytics.capture2.BaseActivityLifecycleCallbacks;
import com.cyvazo.sdk.smartlook.analytics.capture2.TouchEventTracker;
import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.model.ActiveViewEvent;
import com.cyvazo.sdk.smartlook.analytics.model.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.model.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.model.OrientationEvent;
import com.cyvazo.sdk.smartlook.analytics.model.TimedPoint;
import com.cyvazo.sdk.smartlook.analytics.model.TouchEvent;
import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.tracking.keyboard.KeyboardVisibilityTracker;
import com.cyvazo.sdk.smartlook.analytics.window.WindowFactory;
import com.cyvazo.sdk.smartlook.analytics.window.WindowMonitor;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's hooks into the app's screens, registered with the app's activity lifecycle callbacks:
 * when a screen shows it is noted, capture goes on for it, and its window's touches, clicks, focus,
 * the keyboard and the device's turns are recorded into the session; while no screen is resumed
 * capture is paused.
 */
public final class ScreenLifecycleHandler extends BaseActivityLifecycleCallbacks {

    public final AtomicBoolean paused = new AtomicBoolean(true);
    public Point screenSize;
    public final Map<Window, Boolean> hookedWindows = new WeakHashMap<>();
    public ScreenOrientationListener orientationListener;
    public String screenName;

    public final AtomicBoolean getPaused() {
        return paused;
    }

    public final Point getScreenSize() {
        return screenSize;
    }

    private SessionTracker sessions() {
        return ServiceLocator.requireSessionHandler();
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        paused.set(false);

        String previousScreen = screenName;
        screenName = ActivityViewFinder.getActivityName(activity);
        sessions().addActiveViewEvent(new ActiveViewEvent(screenName));
        hookWindow(activity);
        KeyboardVisibilityTracker.register(activity, new KeyboardVisibilityTracker.KeyboardVisibilityCallback() {
            @Override
            public void onVisibilityChanged(String visibility, ViewFrame keyboardFrame) {
                sessions().addEventData(new KeyboardEvent(visibility, keyboardFrame));
            }
        });
        if (orientationListener == null) {
            orientationListener = new ScreenOrientationListener(activity.getApplicationContext()) {
                @Override
                public void onRotationChanged(int oldOrientation, int newOrientation) {
                    sessions().addOrientationEvent(new OrientationEvent(newOrientation));
                }
            };
        }
        orientationListener.enable();
        // a new screen, or capture not running yet; the same screen again goes on with its capture
        if (sessions().isRecording() && (!screenName.equals(previousScreen) || !ServiceLocator.requireVideoCaptureHandler().isCapturingVideo())) {
            startRecording();
        }
    }

    /** Capture goes on for the shown screen; the session calls this too once the server allows its recording. */
    public final void startRecording() {
        if (screenName == null || paused.get()) {
            return;
        }
        VideoCaptureManager capture = ServiceLocator.requireVideoCaptureHandler();
        capture.setScreenName(screenName);
        capture.startNewRecordingAsync(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused.set(true);
        KeyboardVisibilityTracker.INSTANCE.unregister(activity);
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /** Once per window: its gestures, and the clicks and focus changes on its views. */
    private void hookWindow(final Activity activity) {
        Window window = activity.getWindow();
        if (hookedWindows.containsKey(window)) {
            return;
        }
        hookedWindows.put(window, Boolean.TRUE);
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        for (WindowMonitor monitor : WindowFactory.INSTANCE.wrapWindows(Collections.singletonList(window))) {
            monitor.onWindowEvent(new WindowMonitor.Listener() {
                @Override
                public void onStart(MultiTouchEvent multiTouchEvent) {
                    sessions().addEventBatch(multiTouchEvent);
                    Activity current = activityRef.get();
                    if (current != null && !multiTouchEvent.getTouches().isEmpty()) {
                        TouchEvent touch = multiTouchEvent.getTouches().get(0);
                        SelectorEvent click = TouchEventTracker.instance.createClickInfo(activityRef, ActivityViewFinder.getRootView(current), new TimedPoint(touch.getX(), touch.getY()));
                        if (click != null) {
                            sessions().addEvent(click);
                        }
                    }
                }

                @Override
                public void onStop(MultiTouchEvent multiTouchEvent) {
                    sessions().addEventBatch(multiTouchEvent);
                }

                @Override
                public void onPause(MultiTouchEvent multiTouchEvent) {
                    sessions().addEventBatch(multiTouchEvent);
                }

                @Override
                public void onResume(MultiTouchEvent multiTouchEvent) {
                    sessions().addEventBatch(multiTouchEvent);
                }
            }, new WindowMonitor.WindowCallback() {
            });
        }
        window.getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (oldFocus != null) {
                    SelectorEvent exit = TouchEventTracker.instance.createFocusExitInfo(oldFocus, activityRef);
                    if (exit != null) {
                        sessions().addEvent(exit);
                    }
                }
                if (newFocus != null) {
                    SelectorEvent start = TouchEventTracker.instance.createFocusStartInfo(newFocus, activityRef);
                    if (start != null) {
                        sessions().addEvent(start);
                    }
                }
            }
        });
    }
}
