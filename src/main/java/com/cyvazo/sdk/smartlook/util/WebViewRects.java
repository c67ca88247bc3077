package com.cyvazo.sdk.smartlook.util;

import android.graphics.Rect;
import android.webkit.WebView;

import com.cyvazo.sdk.smartlook.analytics.capture2.ActivityViewFinder;

import java.util.Collections;
import java.util.List;

/**
 * The parts of a web view to mask. The page's inputs are not visible from here, so the whole view
 * counts as one sensitive part.
 */
public final class WebViewRects {

    public static final WebViewRects instance = new WebViewRects();

    public final List<Rect> getSensitiveRects(WebView view) {
        // The list holds one rectangle covering the whole view, and it cannot be changed.
        return Collections.singletonList(ActivityViewFinder.getViewRect(view));
    }
}
