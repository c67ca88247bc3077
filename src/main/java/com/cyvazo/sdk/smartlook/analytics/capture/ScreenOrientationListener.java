/*
 * Converts raw sensor angles into one of three Surface rotation constants and reports each change
 * to a subclass through onRotationChanged. Each angle is bucketed, checked against the display
 * rotation from DeviceSettings, and then compared with the last reported value. That value sits in
 * a static field, so every instance shares it.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.cyvazo.sdk.smartlook.util.DeviceSettings;

public abstract class ScreenOrientationListener extends OrientationEventListener {

    /**
     * Static, so all listeners compare against the same last value. It starts at ROTATION_0, so a
     * device that begins upright produces no callback until it turns.
     */
    public static int currentOrientation = Surface.ROTATION_0;
    public static final Companion Companion = new Companion();

    public ScreenOrientationListener(Context context) {
        super(context);
    }

    public ScreenOrientationListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Negative angles, such as the -1 the platform sends when the device lies flat, are
        // dropped without touching currentOrientation.
        if (orientation < 0) {
            return;
        }

        Integer orientationComputed;

        // 46..135 and 226..315 degrees are the two landscape sides; everything else counts as ROTATION_0
        if (orientation >= 46 && orientation <= 135) {
            orientationComputed = Surface.ROTATION_270;
        } else if (orientation >= 226 && orientation <= 315) {
            orientationComputed = Surface.ROTATION_90;
        } else {
            orientationComputed = Surface.ROTATION_0;
        }

        // The platform is fixed to "nativeapp" in this build
        if ("nativeapp".equals("nativeapp")) {
            // Example: a sensor angle of 90 maps to ROTATION_270. With a display rotation of
            // ROTATION_90 it is kept; with ROTATION_0 it becomes null, and nothing is reported.
            orientationComputed = resolveOrientation(orientationComputed, DeviceSettings.INSTANCE.getDisplayRotation());
        }

        if (orientationComputed != null && orientationComputed != currentOrientation) {
            // The callback runs before the field is updated, so currentOrientation still holds the
            // old value inside it.
            onRotationChanged(currentOrientation, orientationComputed);
            currentOrientation = orientationComputed;
        }
    }

    public abstract void onRotationChanged(int oldOrientation, int newOrientation);

    /**
     * Passes the sensor value through only when it agrees with the display: ROTATION_0 with a
     * display of ROTATION_0, or either landscape value with a display of ROTATION_90. Every other
     * pairing, including any null, gives null.
     */
    public final Integer resolveOrientation(Integer orientation, Integer displayRotation) {
        if (orientation != null && orientation == Surface.ROTATION_0 &&
                displayRotation != null && displayRotation == Surface.ROTATION_0) {
            return orientation;
        }
        if (orientation != null && (orientation == Surface.ROTATION_270 || orientation == Surface.ROTATION_90) &&
                displayRotation != null && displayRotation == Surface.ROTATION_90) {
            return orientation;
        }

        return null;
    }

    public static final class Companion {
        public Companion() {}

        public static void noop() {}
    }
}
