package com.cyvazo.sdk.smartlook.util.rendering;

import android.view.View;

/**
 * Which views a renderer draws as one masked box (their children are not drawn) and which it
 * leaves out.
 */
public interface ViewFilter {

    /**
     * A masked view is still drawn, as a box.
     */
    boolean isMasked(View view);

    /**
     * An ignored view is left out with all of its children.
     */
    boolean isIgnored(View view);
}
