/*
 * Reduces an Android Drawable to a list of ColorLayer entries, each holding a copied or
 * solid-color drawable and an optional gravity, by branching on the drawable's concrete type in
 * toColorLayers. Bitmap and vector drawables are rasterized by the toBitmap overloads and replaced
 * by a ColorDrawable of their average color from BitmapColors. Color, gradient, shape, nine-patch
 * and ripple drawables are duplicated through copyDrawable. Inset, state-list and layer drawables
 * are unwrapped and their children converted again through toColorLayers$default with recursive
 * false.
 */
package com.cyvazo.sdk.smartlook.util.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;

import androidx.annotation.ColorInt;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import com.cyvazo.sdk.smartlook.util.drawing.ColorLayer;

import kotlin.collections.IntIterator;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DrawableConverter {

    /**
     * Applies the tint to the passed instance itself, so it shows wherever that drawable is drawn.
     */
    public static final void setTint(Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        drawable.setTint(color);
    }

    /**
     * Returns layers ordered bottom to top; the recursive flag is read only by the ripple branch,
     * which yields nothing unless it is true.
     */
    public static final List<ColorLayer> toColorLayers(Drawable drawable, boolean recursive) {
        List<ColorLayer> layers;
        if (drawable == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        // RippleDrawable is a subclass of LayerDrawable, so this check has to come before the
        // LayerDrawable branch or ripples would be split into layers.
        if (drawable instanceof RippleDrawable) {
            if (!recursive) {
                return CollectionsKt.emptyList();
            }
            Drawable drawableClone = copyDrawable(drawable);
            if (drawableClone == null) {
                return CollectionsKt.emptyList();
            }
            return CollectionsKt.listOf(new ColorLayer(drawableClone, null, false, 6, null));
        } else if (drawable instanceof InsetDrawable) {
            Drawable innerDrawable = ((InsetDrawable) drawable).getDrawable();
            // The wrapped drawable is converted with recursive false, so an inset around a ripple
            // gives an empty list.
            if (innerDrawable == null || (layers = toColorLayers$default(innerDrawable, false, 1, null)) == null) {
                return CollectionsKt.emptyList();
            }
            return layers;
        } else if (drawable instanceof StateListDrawable) {
            // Only the drawable for the state at call time is converted; a later state change is
            // not reflected in the returned layers.
            Drawable current = ((StateListDrawable) drawable).getCurrent();
            Intrinsics.checkNotNullExpressionValue(current, "this.current");
            return toColorLayers$default(current, false, 1, null);
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Mask 7 samples the whole bitmap on a 10 by 10 grid with no padding: a 100 by 50
            // bitmap gives steps 10 and 5, so pixels at x 0 to 90 and y 0 to 45 are averaged, and
            // an all-transparent sample gives null.
            Integer avgColor = BitmapColors.getAverageColor$default(toBitmap(bitmapDrawable), null, 0, 0, 7, null);
            if (avgColor == null) {
                return CollectionsKt.emptyList();
            }
            int colorValue = avgColor.intValue();
            return CollectionsKt.listOf(new ColorLayer(new ColorDrawable(colorValue), bitmapDrawable.getGravity(), false, 4, null));
        } else if ((drawable instanceof ColorDrawable) || (drawable instanceof GradientDrawable) || (drawable instanceof ShapeDrawable) || (drawable instanceof NinePatchDrawable)) {
            // These types are copied rather than averaged, so the layer keeps their shape,
            // gradient or nine-patch content; a null copy means no constant state.
            Drawable drawableCopy = copyDrawable(drawable);
            if (drawableCopy == null) {
                return CollectionsKt.emptyList();
            }
            return CollectionsKt.listOf(new ColorLayer(drawableCopy, null, false, 6, null));
        } else if (drawable instanceof DrawerArrowDrawable) {
            // The arrow icon is reduced to the single color of the paint it draws with.
            Paint paint = ((DrawerArrowDrawable) drawable).getPaint();
            Intrinsics.checkNotNullExpressionValue(paint, "this.paint");
            return CollectionsKt.listOf(new ColorLayer(new ColorDrawable(paint.getColor()), null, false, 6, null));
        } else if (drawable instanceof VectorDrawable) {
            // Rasterized at its intrinsic size, then averaged with the same whole-image sampling
            // as the bitmap branch.
            Bitmap bitmap = toBitmap((VectorDrawable) drawable);
            if (bitmap == null) {
                return CollectionsKt.emptyList();
            }
            Integer vectorAvgColor = BitmapColors.getAverageColor$default(bitmap, null, 0, 0, 7, null);
            if (vectorAvgColor == null) {
                return CollectionsKt.emptyList();
            }
            int vectorColorValue = vectorAvgColor.intValue();
            return CollectionsKt.listOf(new ColorLayer(new ColorDrawable(vectorColorValue), null, false, 6, null));
        } else if (drawable instanceof LayerDrawable) {
            ArrayList arrayList = new ArrayList();
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            // Layers are visited from index 0 upward, and a layer without a constant state cannot
            // be copied and is skipped.
            Iterator it = RangesKt.until(0, layerDrawable.getNumberOfLayers()).iterator();
            while (it.hasNext()) {
                int index = ((IntIterator) it).nextInt();
                Drawable drawableCopy = null;
                Drawable layer = layerDrawable.getDrawable(index);
                if (layer != null) {
                    drawableCopy = copyDrawable(layer);
                }
                Drawable clonedDrawable = drawableCopy;
                if (clonedDrawable != null) {
                    List colorLayers = toColorLayers$default(clonedDrawable, false, 1, null);
                    if (colorLayers == null) {
                        Intrinsics.checkNotNullParameter(null, "$this$lastOrNull");
                        throw null;
                    }
                    // only the topmost color of each layer is kept
                    ColorLayer colorLayer = (ColorLayer) (colorLayers.isEmpty() ? null : colorLayers.get(colorLayers.size() - 1));
                    if (colorLayer != null) {
                        // The gravity from the LayerDrawable replaces any gravity the child
                        // conversion set, such as a bitmap's own gravity.
                        colorLayer.setGravity(Integer.valueOf(layerDrawable.getLayerGravity(index)));
                        arrayList.add(colorLayer);
                    }
                }
            }
            // Holds at most one entry per layer, in layer index order; layers whose conversion is
            // empty add nothing.
            return arrayList;
        } else {
            return CollectionsKt.emptyList();
        }
    }

    // Default parameters for toColorLayers
    public static /* synthetic */ List toColorLayers$default(Drawable drawable, boolean recursive, int defaultMask, Object marker) {
        if ((defaultMask & 1) != 0) {
            recursive = false;
        }
        return toColorLayers(drawable, recursive);
    }

    /**
     * Builds a fresh instance from the drawable's ConstantState and gives it the source bounds,
     * since a new drawable starts with empty bounds; returns null without a constant state.
     */
    public static final Drawable copyDrawable(Drawable drawable) {
        Drawable newDrawable;
        if (drawable == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        Drawable drawableCopy = null;
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (!(constantState == null || (newDrawable = constantState.newDrawable()) == null)) {
            newDrawable.setBounds(drawable.getBounds());
            drawableCopy = newDrawable;
        }
        return drawableCopy;
    }

    /**
     * Renders the vector at its intrinsic width and height into a new ARGB_8888 bitmap, stretching
     * it over the full canvas while drawing.
     */
    public static final Bitmap toBitmap(VectorDrawable drawable) {
        if (drawable == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        //noinspection ConstantConditions
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the passed drawable itself, not a copy, so its bounds are given back after.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }

    /**
     * Returns the pixels as they look with the drawable's color filter applied, so the average
     * color reflects that filter.
     */
    public static final Bitmap toBitmap(BitmapDrawable drawable) {
        if (drawable == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        ColorFilter colorFilter = drawable.getColorFilter();
        //noinspection ConstantConditions
        Bitmap originalBitmap = drawable.getBitmap();

        if (colorFilter != null) {
            Paint paint = new Paint();
            paint.setColorFilter(colorFilter);
            Intrinsics.checkNotNullExpressionValue(originalBitmap, "bitmap");
            Bitmap filteredBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(filteredBitmap).drawBitmap(originalBitmap, 0.0f, 0.0f, paint);
            return filteredBitmap;
        }
        // Without a filter the drawable's own bitmap instance is returned, not a copy, so callers
        // must not change or recycle it.
        Intrinsics.checkNotNullExpressionValue(originalBitmap, "bitmap");
        return originalBitmap;
    }
}
