package com.cyvazo.sdk.smartlook.util.helpers;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvazo.sdk.smartlook.R;
import com.cyvazo.sdk.smartlook.analytics.capture2.ActivityViewFinder;
import com.cyvazo.sdk.smartlook.util.drawing.ColorLayer;
import com.cyvazo.sdk.smartlook.util.model.DrawableItem;
import com.cyvazo.sdk.smartlook.util.model.ViewBackground;
import com.cyvazo.sdk.smartlook.util.rendering.RenderItem;
import com.cyvazo.sdk.smartlook.util.rendering.ViewFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * What the renderers need to know of the views of a window: which to draw, which are sensitive,
 * the icon that stands for a view's kind, and the drawables and colour it shows.
 */
public final class ViewIcons {

    /** The views of the tree in drawing order, the root first; a masked view's children are left out. */
    public static List<RenderItem> collectRenderItems(View root, ViewFilter filter) {
        List<RenderItem> items = new ArrayList<>();
        // The root is clipped only by its own rectangle.
        Rect rootRect = ActivityViewFinder.getViewRect(root);
        collect(root, filter, rootRect, items);
        return items;
    }

    private static void collect(View view, ViewFilter filter, Rect parentClip, List<RenderItem> items) {
        // A hidden or ignored view is skipped together with all of its children.
        if (!isVisible(view) || filter.isIgnored(view)) {
            return;
        }
        Rect bounds = ActivityViewFinder.getViewRect(view);
        // intersect changes the rectangle it is called on, so the clip is a copy and bounds stays
        // the full rectangle.
        Rect clip = new Rect(bounds);
        // The view lies wholly outside the visible area, so neither it nor its children are drawn.
        if (!clip.intersect(parentClip)) {
            return;
        }
        items.add(new RenderItem(view, bounds, clip));
        // A masked group is drawn as one box, so its children are not collected.
        if (view instanceof ViewGroup && !filter.isMasked(view)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // When the group does not clip its children, they can draw outside it, so they are
                // clipped only by what its parent leaves visible.
                collect(group.getChildAt(i), filter, group.getClipChildren() ? clip : parentClip, items);
            }
        }
    }

    /**
     * A view is sensitive when it or a parent is marked so (added as ignored, or tagged
     * blacklisted) or it is of an ignored class, unless it or a parent is tracked (added as
     * tracked, or tagged whitelisted).
     */
    public static boolean isSensitive(View view, List<? extends WeakReference<View>> blacklistedViews, List<? extends WeakReference<View>> whitelistedViews, List<? extends Class<?>> blacklistedClasses) {
        boolean blacklisted = false;
        // Walks up while the parent is a view; the top of the tree has a parent that is not a
        // view.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Tracking anywhere on the path wins, even over a mark on a view nearer the leaf,
            // because the walk goes on after a mark.
            if (contains(whitelistedViews, v) || v.getTag(R.id.smartlook_whitelisted_view) != null) {
                return false;
            }
            if (contains(blacklistedViews, v) || v.getTag(R.id.smartlook_blacklisted_view) != null) {
                blacklisted = true;
            }
        }
        // Classes are matched against this view only, not against its parents.
        if (blacklisted) {
            return true;
        }
        for (Class<?> type : blacklistedClasses) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(List<? extends WeakReference<View>> views, View view) {
        for (WeakReference<View> reference : views) {
            // Views are compared by identity; a cleared reference yields null and never matches.
            if (reference.get() == view) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVisible(View view) {
        // Alpha 0 counts as invisible. A hidden parent is not checked here; collect never reaches
        // its children.
        return view.getVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0 && view.getAlpha() > 0;
    }

    /** The icon of the view's kind, or null for a kind that has none. */
    public static Drawable getIcon(View view) {
        int id;
        String name = view.getClass().getSimpleName();
        // Subclasses are tested before their superclasses, e.g. ImageButton before ImageView,
        // RadioButton before Button before TextView, RatingBar before AbsSeekBar before
        // ProgressBar, and VideoView before SurfaceView. The name checks come first, so any class
        // whose name contains "AdView" or "MapView" gets that icon, whatever it extends.
        if (view instanceof WebView) id = R.drawable.smartlook_ic_webview;
        else if (name.contains("AdView")) id = R.drawable.smartlook_ic_ad_view;
        else if (name.contains("MapView")) id = R.drawable.smartlook_ic_map_view;
        else if (view instanceof FloatingActionButton) id = R.drawable.smartlook_ic_fab;
        else if (view instanceof ImageButton) id = R.drawable.smartlook_ic_image_button;
        else if (view instanceof ImageView) id = R.drawable.smartlook_ic_image_view;
        else if (view instanceof Chip) id = R.drawable.smartlook_ic_chip;
        else if (view instanceof ChipGroup) id = R.drawable.smartlook_ic_chip_group;
        else if (view instanceof Switch) id = R.drawable.smartlook_ic_switch;
        else if (view instanceof ToggleButton) id = R.drawable.smartlook_ic_toggle_button;
        else if (view instanceof RadioButton) id = R.drawable.smartlook_ic_radio_button;
        else if (view instanceof Button) id = R.drawable.smartlook_ic_button;
        else if (view instanceof TextView) id = R.drawable.smartlook_ic_text_view;
        else if (view instanceof RatingBar) id = R.drawable.smartlook_ic_rating_bar;
        else if (view instanceof AbsSeekBar) id = R.drawable.smartlook_ic_seek_bar;
        else if (view instanceof ProgressBar) id = ((ProgressBar) view).isIndeterminate() ? R.drawable.smartlook_ic_progress_bar_indeterminate : R.drawable.smartlook_ic_progress_bar_determinate;
        else if (view instanceof Spinner) id = R.drawable.smartlook_ic_spinner;
        else if (view instanceof SearchView) id = R.drawable.smartlook_ic_search_view;
        else if (view instanceof CalendarView) id = R.drawable.smartlook_ic_calendar_view;
        else if (view instanceof VideoView) id = R.drawable.smartlook_ic_video_view;
        else if (view instanceof SurfaceView) id = R.drawable.smartlook_ic_surface_view;
        else if (view instanceof TextureView) id = R.drawable.smartlook_ic_texture_view;
        else return null;
        // getDrawable can return null.
        Drawable icon = view.getContext().getDrawable(id);
        // mutate gives this icon its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        return icon == null ? null : icon.mutate();
    }

    /** The view's background layers, then an image view's image. */
    public static List<DrawableItem> getDrawableItems(View view) {
        List<DrawableItem> items = new ArrayList<>();
        Drawable background = view.getBackground();
        if (background != null) {
            // One tint for all layers, resolved for the view's current state.
            Integer tint = colorOf(view.getBackgroundTintList(), view);
            for (ColorLayer layer : DrawableConverter.toColorLayers(background, true)) {
                items.add(new DrawableItem(layer.drawable, tint, layer.scaled));
            }
        }
        // The image comes after the background layers, so it is drawn on top.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ImageView image = (ImageView) view;
            items.add(new DrawableItem(image.getDrawable(), colorOf(image.getImageTintList(), view), true));
        }
        return items;
    }

    private static Integer colorOf(ColorStateList list, View view) {
        // Uses the colour for the view's current state, such as pressed or focused, and the
        // default colour when no state matches.
        return list == null ? null : list.getColorForState(view.getDrawableState(), list.getDefaultColor());
    }

    /** The solid colour of the view's background, filling the visible part of the view; null without one. */
    public static ViewBackground getBackground(View view, Rect clipBounds) {
        Drawable background = view.getBackground();
        // Only a plain colour background counts; gradients, images and layered backgrounds give
        // null.
        if (background instanceof ColorDrawable) {
            // A copy, so later changes to the caller's rectangle do not reach the result.
            return new ViewBackground(((ColorDrawable) background).getColor(), new Rect(clipBounds));
        }
        return null;
    }
}
