/*
 * Gives the dim alpha a window applies behind itself, or null when dimming is off.
 */
package com.cyvazo.sdk.smartlook.util.helpers;

import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutParamsUtils {
    public static final Float getDimAlpha(WindowManager.LayoutParams params) {
        if (params == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            // dimAmount runs from 0 to 1, so 0.6 becomes 153.0 on the 0 to 255 alpha scale.
            return params.dimAmount * 255f;
        }
        return null;
    }
}
