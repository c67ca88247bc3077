/*
 * Detects the soft keyboard showing and hiding on an activity by watching global layouts of its
 * root view and comparing the visible window area with the root height. register attaches a
 * KeyboardLayoutListener and keeps a weak static reference to it. The listener reports only
 * changes of visibility to the callback, with a label and a keyboard frame, and unregister
 * detaches it from the same activity's root. Visibility and the last frame are static, so every
 * listener shares them and they carry over across activities.
 */
package com.cyvazo.sdk.smartlook.analytics.tracking.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame;
import com.cyvazo.sdk.smartlook.analytics.tracking.views.ViewUtils;

import kotlin.KotlinNullPointerException;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public final class KeyboardVisibilityTracker {

    public static final KeyboardVisibilityTracker INSTANCE = new KeyboardVisibilityTracker();

    /**
     * Only one listener is tracked: a second register replaces this reference, so unregister then
     * removes only the newest one.
     */
    public static WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef;
    /**
     * Last reported state, starting false, so a first layout with the keyboard hidden sends no
     * callback.
     */
    public static boolean keyboardVisible;
    /**
     * Frame from the latest show; a later hide reports this same frame.
     */
    public static ViewFrame lastFrame;

    // --------------------------------------------------------------------------------------------------------------
    // region [Public Methods]
    // --------------------------------------------------------------------------------------------------------------

    public static final ViewFrame computeFrameFor(KeyboardVisibilityTracker tracker, int rootViewHeight, Rect rect, boolean visible) {
        return tracker.computeFrame(rootViewHeight, rect, visible);
    }

    public static final String describeVisibility(KeyboardVisibilityTracker tracker, boolean visible) {
        return tracker.visibilityLabel(visible);
    }

    public static final void setKeyboardVisible(KeyboardVisibilityTracker tracker, boolean visible) {
        keyboardVisible = visible;
    }

    public static final boolean isKeyboardVisible(KeyboardVisibilityTracker tracker) {
        return keyboardVisible;
    }

    /**
     * Returns 0 when attached, 1 for a null activity and 2 when the activity has no root view; a
     * null callback throws instead of returning a code.
     */
    public static final int register(final Activity activity, final KeyboardVisibilityCallback callback) {
        if (callback == null) {
            Intrinsics.checkNotNullParameter(null, "listener");
            throw null;
        }

        if (activity == null) {
            return 1;
        }

        View view = ViewUtils.getActivityRoot(activity);
        if (view == null) {
            return 2;
        }

        ViewTreeObserver.OnGlobalLayoutListener listener = INSTANCE.createListener(callback, view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        listenerRef = new WeakReference<>(listener);

        return 0;
    }

    /**
     * Must be given the activity that was passed to register, since the listener is removed from
     * that activity's root view. Returns quietly when nothing is registered, and clears the
     * reference even when the root view is gone.
     */
    public final void unregister(final Activity activity) {
        if (activity == null) {
            Intrinsics.checkNotNullParameter(null, "activity");
            throw null;
        }

        if (listenerRef == null) {
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener listener = null;

        if (listenerRef != null) {
            listener = listenerRef.get();
        }

        View view = ViewUtils.getActivityRoot(activity);
        if (view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(listener);
            }
        }

        if (listenerRef == null) {
            throw new KotlinNullPointerException();
        }

        listenerRef.clear();
        listenerRef = null;
    }

    // endregion

    // --------------------------------------------------------------------------------------------------------------
    // region [Private Methods]
    // --------------------------------------------------------------------------------------------------------------

    private final ViewTreeObserver.OnGlobalLayoutListener createListener(final KeyboardVisibilityCallback callback, final View view) {
        return new KeyboardLayoutListener(view, callback);
    }

    /**
     * For a show, the frame runs from the visible area's left and bottom edges down to the root
     * bottom: root height 2000 with a visible rect of left 0, right 1080 and bottom 1200 gives x
     * 0, y 1200, width 1080, height 800. A hide returns the stored lastFrame instance, or an empty
     * frame if no show has been seen.
     */
    private final ViewFrame computeFrame(int rootViewHeight, Rect rect, boolean visible) {
        if (visible) {
            int startX = rect.left;
            int startY = rect.bottom;
            int frameWidth = rect.right - startX;
            int frameHeight = rootViewHeight - startY;
            lastFrame = new ViewFrame(startX, startY, frameWidth, frameHeight);

            if (lastFrame == null) {
                throw new KotlinNullPointerException();
            }
            return new ViewFrame(lastFrame);
        }
        return lastFrame == null ? new ViewFrame() : lastFrame;
    }

    private final String visibilityLabel(boolean visible) {
        return visible ? "show" : "hide";
    }

    // endregion

    // --------------------------------------------------------------------------------------------------------------
    // region [Nested Classes]
    // --------------------------------------------------------------------------------------------------------------

    public static final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final View view;
        public final KeyboardVisibilityCallback callback;
        public final Rect displayFrame;

        public KeyboardLayoutListener(View view, KeyboardVisibilityCallback callback) {
            this.view = view;
            this.callback = callback;
            this.displayFrame = new Rect();
        }

        @Override
        public final void onGlobalLayout() {
            // displayFrame is reused across layouts and overwritten each time with the visible
            // window area.
            view.getWindowVisibleDisplayFrame(displayFrame);

            View activityRoot = view.getRootView();
            Intrinsics.checkExpressionValueIsNotNull(activityRoot, "activityRoot.rootView");

            int rootViewHeight = activityRoot.getHeight();

            // The keyboard counts as shown when it hides more than 15% of the root view.
            boolean isShown = ((rootViewHeight - displayFrame.height()) > (rootViewHeight * 0.15));

            // With root height 2000, a visible height of 1200 hides 800 px, above the 300 px
            // threshold, so it counts as shown; a visible height of 1900 hides only 100 px. The
            // early return keeps repeated layouts in the same state from calling back.
            boolean keyboardVisible = isKeyboardVisible(INSTANCE);
            if (isShown == keyboardVisible) {
                return;
            }
            // State is updated before the frame is computed and the callback runs.
            setKeyboardVisible(INSTANCE, isShown);

            String visibility = describeVisibility(INSTANCE, isShown);
            ViewFrame keyboardFrame = computeFrameFor(INSTANCE, rootViewHeight, displayFrame, isShown);
            callback.onVisibilityChanged(visibility, keyboardFrame);
        }
    }

    public interface KeyboardVisibilityCallback {

        void onVisibilityChanged(String visibility, ViewFrame keyboardFrame);
    }

    // endregion
}
