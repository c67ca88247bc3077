/*
 * Wraps each platform window object in the WindowMonitor that matches its type: a Window gets a
 * RegularWindowMonitor and a PopupWindow gets a PopupWindowMonitor. The returned list always has
 * the same length as the input, so callers can pair each result with its input by index.
 */
package com.cyvazo.sdk.smartlook.analytics.window;

import android.view.Window;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.capture.window.popup.PopupWindowMonitor;
import com.cyvazo.sdk.smartlook.analytics.capture.window.regular.RegularWindowMonitor;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class WindowFactory {

    public static final WindowFactory INSTANCE = new WindowFactory();

    // Unsupported window types are mapped to null so positions match the input list.
    public final List<WindowMonitor> wrapWindows(List<? extends Object> windows) {
        // A null list fails at once through Kotlin's Intrinsics rather than inside the loop.
        if (windows == null) {
            Intrinsics.checkNotNullParameter(null, "windows");
            throw null;
        }
        ArrayList<WindowMonitor> wrappedList = new ArrayList<>();
        for (Object window : windows) {
            if (window instanceof Window) {
                wrappedList.add(new RegularWindowMonitor((Window) window));
                continue;
            }
            if (window instanceof PopupWindow) {
                wrappedList.add(new PopupWindowMonitor((PopupWindow) window));
                continue;
            }
            wrappedList.add(null);
        }
        return wrappedList;
    }
}
