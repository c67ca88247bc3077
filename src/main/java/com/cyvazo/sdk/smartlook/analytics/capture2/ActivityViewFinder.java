package com.cyvazo.sdk.smartlook.analytics.capture2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyvazo.sdk.smartlook.R;
import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame;
import com.cyvazo.sdk.smartlook.util.helpers.ViewIcons;

/**
 * The names the SDK gives screens (the simple class name of the activity or fragment) and views,
 * and where views are on the screen.
 */
public final class ActivityViewFinder {

    public static final ActivityViewFinder instance = new ActivityViewFinder();

    public static String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    public static String getFragmentName(Fragment fragment) {
        return fragment.getClass().getSimpleName();
    }

    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    /** The view's rectangle on the screen. */
    public static Rect getViewRect(View view) {
        // Example: a view at screen (100, 200), 50 wide and 30 high, gives Rect(100, 200, 150,
        // 230).
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static ViewFrame getViewFrame(View view) {
        return new ViewFrame(getViewRect(view));
    }

    /** The smallest rectangle holding both. */
    public static Rect mergeRects(Rect first, Rect second) {
        Rect merged = new Rect(first);
        merged.union(second);
        return merged;
    }

    /** The deepest, topmost visible view at a point of the screen. */
    public static View findViewAt(View root, int x, int y) {
        // A hidden view, or one not under the point, ends the search for its whole subtree.
        if (!ViewIcons.isVisible(root) || !getViewRect(root).contains(x, y)) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Last child first, because later children draw on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findViewAt(group.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        // No child holds the point, so the group itself is the answer.
        return root;
    }

    /** The view's custom name (its smartlook_custom_name tag), else its id's name, else its class name. */
    public final String getViewId(View view) {
        Object customName = view.getTag(R.id.smartlook_custom_name);
        if (customName != null) {
            return customName.toString();
        }
        if (view.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no entry name and throw NotFoundException; the number
                // itself is used then.
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                return String.valueOf(view.getId());
            }
        }
        return view.getClass().getSimpleName();
    }
}
