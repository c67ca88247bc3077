package com.cyvazo.sdk.smartlook.analytics.capture;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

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
import com.cyvazo.sdk.smartlook.util.ErrorLogger;
import com.cyvazo.sdk.smartlook.util.IdGenerator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's hooks into the app's screens, registered with the app's activity lifecycle callbacks:
 * when a screen or fragment shows or hides it is tracked, capture goes on for the screen, and the
 * touches, clicks and focus in its windows (its own, its dialogs' and popups'), the keyboard and
 * the device's turns are recorded into the session; while no screen is resumed capture is paused.
 */
public final class ScreenLifecycleHandler extends BaseActivityLifecycleCallbacks {

    /**
     * Starts true so startRecording does nothing before the first screen resumes. It is true again
     * between a screen's pause and the next resume.
     */
    public final AtomicBoolean paused = new AtomicBoolean(true);
    public Point screenSize;
    public ScreenOrientationListener orientationListener;
    public String screenName;
    /** The resumed screen, its id for its Screen events, and when it was resumed. */
    public WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    public String screenId;
    public long screenStart;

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
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only a FragmentActivity has support fragments; other activities are tracked only as
        // screens. The false flag limits tracking to this manager's fragments, not their child
        // fragments.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                    sessions().trackFragmentEvent(fragment, "resumed");
                }

                @Override
                public void onFragmentPaused(FragmentManager manager, Fragment fragment) {
                    sessions().trackFragmentEvent(fragment, "paused");
                }
            }, false);
        }
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Read again on each resume, so a turn or a resize between screens shows up here.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        // Cleared before startRecording below, which returns while paused is set.
        paused.set(false);

        screenName = ActivityViewFinder.getActivityName(activity);
        // Weak, so the handler never keeps a finished activity alive. Readers get null once the
        // activity is collected.
        resumedActivity = new WeakReference<>(activity);
        // A new id on each resume; the exit event on pause reuses it and measures from
        // screenStart. For example, a resume at 10000 ms and a pause at 13500 ms give 3500.
        screenId = IdGenerator.generateId();
        screenStart = System.currentTimeMillis();
        ServiceLocator.requireTracker().trackViewState(screenId, screenName, 0, "activity", "start");
        sessions().addActiveViewEvent(new ActiveViewEvent(screenName));
        // The list is swapped only once; later calls find AddedWindows and return.
        watchWindows();
        hook(activity.getWindow(), ActivityViewFinder.getRootView(activity));
        KeyboardVisibilityTracker.register(activity, new KeyboardVisibilityTracker.KeyboardVisibilityCallback() {
            @Override
            public void onVisibilityChanged(String visibility, ViewFrame keyboardFrame) {
                sessions().addKeyboardEvent(new KeyboardEvent(visibility, keyboardFrame));
            }
        });
        // Made once, with the application context so it keeps no activity. Each resume only
        // enables it again, and each pause disables it.
        if (orientationListener == null) {
            orientationListener = new ScreenOrientationListener(activity.getApplicationContext()) {
                @Override
                public void onRotationChanged(int oldOrientation, int newOrientation) {
                    sessions().addOrientationEvent(new OrientationEvent(newOrientation));
                }
            };
        }
        orientationListener.enable();
        // capture not running yet; a running capture goes on with the new screen in the same recording
        if (sessions().isRecording() && !ServiceLocator.requireVideoCaptureHandler().isCapturingVideo()) {
            startRecording();
        }
    }

    /** Capture goes on for the shown screen; the session calls this too once the server allows its recording. */
    public final void startRecording() {
        // With no screen resumed yet (screenName null) or between screens there is nothing to
        // capture. The next onActivityResumed starts capture then.
        if (screenName == null || paused.get()) {
            return;
        }
        VideoCaptureManager capture = ServiceLocator.requireVideoCaptureHandler();
        capture.setScreenName(screenName);
        capture.startNewRecordingAsync(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Set first, so a startRecording arriving after this does nothing until the next resume.
        paused.set(true);
        // Duration in ms since this screen's resume, under the id it got there.
        ServiceLocator.requireTracker().trackViewState(screenId, screenName, System.currentTimeMillis() - screenStart, "activity", "exit");
        KeyboardVisibilityTracker.INSTANCE.unregister(activity);
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /** From now on each window that the app adds (a dialog's, a popup's) is hooked as it is added. */
    @SuppressWarnings("unchecked")
    private void watchWindows() {
        try {
            // WindowManagerGlobal is a hidden platform class. On any reflective or runtime failure
            // the error is logged, and dialog and popup windows are then not hooked.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            List<View> views = (List<View>) viewsField.get(global);
            // Already swapped by an earlier resume; swapping again would wrap the wrapper.
            if (views instanceof AddedWindows) {
                return;
            }
            // AddedWindows copies the roots already present; only roots added from now on pass
            // through its add.
            viewsField.set(global, new AddedWindows(views));
        } catch (ReflectiveOperationException | RuntimeException e) {
            ErrorLogger.logError(-1, "ScreenLifecycleHandler", e);
        }
    }

    /** The window manager's list of window roots, that hooks each root's window as it is added. */
    public final class AddedWindows extends ArrayList<View> {

        AddedWindows(List<View> views) {
            super(views);
        }

        @Override
        public boolean add(View root) {
            // the root keeps its window (a dialog's) or its popup in a field of its own
            try {
                // Walks from the root's class up to, but not including, View, reading every
                // declared field typed Window or PopupWindow or a subtype.
                for (Class<?> type = root.getClass(); type != View.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (Window.class.isAssignableFrom(field.getType()) || PopupWindow.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            Object window = field.get(root);
                            if (window != null) {
                                hook(window, root);
                            }
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A failure only loses hooking for this root. The root is still added below, so
                // the window is added as usual.
                ErrorLogger.logError(-1, "ScreenLifecycleHandler", e);
            }
            return super.add(root);
        }
    }

    /** A window (an activity's, a dialog's or a popup's) once: its gestures, and the clicks and focus changes on its views. */
    private void hook(Object window, final View root) {
        // Stops at the first monitor that reports the window as already watched, so the focus
        // listener below is added once per root.
        for (WindowMonitor monitor : WindowFactory.INSTANCE.wrapWindows(Collections.singletonList(window))) {
            int hooked = monitor.onWindowEvent(new WindowMonitor.Listener() {
                @Override
                public void onStart(MultiTouchEvent multiTouchEvent) {
                    sessions().addMultiTouchEvent(multiTouchEvent);
                    // Touches while no screen is resumed are still recorded, but produce no click.
                    Activity current = resumedActivity.get();
                    if (current != null && !multiTouchEvent.getTouches().isEmpty()) {
                        sessions().onActivityTouch(current, MotionEvent.ACTION_DOWN);
                        // The click is located from the first finger only.
                        TouchEvent touch = multiTouchEvent.getTouches().get(0);
                        select(TouchEventTracker.instance.createClickInfo(resumedActivity, root, new TimedPoint(touch.getX(), touch.getY())));
                    }
                }

                @Override
                public void onStop(MultiTouchEvent multiTouchEvent) {
                    sessions().addMultiTouchEvent(multiTouchEvent);
                }

                @Override
                public void onPause(MultiTouchEvent multiTouchEvent) {
                    sessions().addMultiTouchEvent(multiTouchEvent);
                }

                @Override
                public void onResume(MultiTouchEvent multiTouchEvent) {
                    sessions().addMultiTouchEvent(multiTouchEvent);
                }
            }, new WindowMonitor.WindowCallback() {
            });
            if (hooked != 0) {
                return;
            }
        }
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // The old focus's exit is sent before the new focus's start.
                if (oldFocus != null) {
                    select(TouchEventTracker.instance.createFocusExitInfo(oldFocus, resumedActivity));
                }
                if (newFocus != null) {
                    select(TouchEventTracker.instance.createFocusStartInfo(newFocus, resumedActivity));
                }
            }
        });
    }

    /** A click or a focus change: kept for the recording and sent as a Selector event. */
    private void select(SelectorEvent selector) {
        // A null selector means nothing to report and is dropped.
        if (selector != null) {
            sessions().addSelectorEvent(selector);
            ServiceLocator.requireTracker().trackViewSelector(selector.getSelectorName(), selector);
        }
    }
}
