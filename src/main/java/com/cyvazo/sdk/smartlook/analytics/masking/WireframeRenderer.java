/*
 * Draws a wireframe version of a screen: the backgrounds, drawables and text of ordinary views,
 * plus an outlined, icon-marked box in place of views whose content it does not render. Its view
 * filter marks those views as masked and Space views as ignored. drawRenderItems walks one list of
 * render items in order and uses the first only for its background. Each later item goes either to
 * drawOverlay or to drawDrawables followed by text drawing. A single lazily built stroke Paint is
 * shared by all overlays, and each overlay sets its colour before use.
 */
package com.cyvazo.sdk.smartlook.analytics.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvazo.sdk.smartlook.Config;
import com.cyvazo.sdk.smartlook.util.ColorHelper;
import com.cyvazo.sdk.smartlook.util.ImageRectUtils;
import com.cyvazo.sdk.smartlook.util.TextDrawer;
import com.cyvazo.sdk.smartlook.util.helpers.BitmapColors;
import com.cyvazo.sdk.smartlook.util.helpers.DrawableConverter;
import com.cyvazo.sdk.smartlook.util.helpers.PairListUtils;
import com.cyvazo.sdk.smartlook.util.helpers.ViewIcons;
import com.cyvazo.sdk.smartlook.util.model.DrawableItem;
import com.cyvazo.sdk.smartlook.util.rendering.RenderItem;
import com.cyvazo.sdk.smartlook.util.model.ViewBackground;
import com.cyvazo.sdk.smartlook.util.rendering.ViewFilter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class WireframeRenderer extends BaseRenderer {
    /**
     * Kotlin property metadata with one entry, for strokePaint, filled in by the static block.
     */
    public static final KProperty[] properties;
    /**
     * Built on the first getStrokePaint call and reused afterwards, so every overlay draws with
     * the same Paint object.
     */
    public final Lazy strokePaint$delegate = LazyKt.lazy(new Function0<Paint>() {
        @Override
        public final Paint invoke() {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // Opaque white; drawOverlay replaces the colour on every use, so this is only
            // the starting value.
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(Config.INSTANCE.getStrokeWidth());
            return paint;
        }
    });

    static {
        KProperty[] propertyArray = new KProperty[1];
        PropertyReference1Impl strokePaintProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(WireframeRenderer.class), "strokePaint", "getStrokePaint()Landroid/graphics/Paint;");
        Reflection.property1(strokePaintProperty);
        propertyArray[0] = strokePaintProperty;
        properties = propertyArray;
    }

    private final Paint getStrokePaint() {
        return (Paint) this.strokePaint$delegate.getValue();
    }

    // Views whose content is not drawn and gets an outlined placeholder instead
    private final boolean isUnsupportedView(View view) {
        // instanceof also matches subclasses of the listed widgets. Other views fall back to a
        // case-sensitive search of the simple class name, so a class named BannerAdView or
        // CustomMapView counts as unsupported while mapview does not; an anonymous class has an
        // empty simple name and never matches.
        if (!(view instanceof WebView) && !(view instanceof Switch) && !(view instanceof DatePicker) && !(view instanceof TimePicker) && !(view instanceof ProgressBar) && !(view instanceof VideoView) && !(view instanceof TextureView) && !(view instanceof SurfaceView) && !(view instanceof CalendarView) && !(view instanceof RatingBar) && !(view instanceof FloatingActionButton)) {
            String simpleName = view.getClass().getSimpleName();
            Intrinsics.checkNotNullExpressionValue(simpleName, "this.javaClass.simpleName");
            if (!StringsKt.contains(simpleName, "AdView", false) && !StringsKt.contains(simpleName, "MapView", false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final ViewFilter createViewFilter() {
        // Both this filter and drawRenderItems call isUnsupportedView, so the views it masks are
        // exactly the ones later outlined instead of drawn; a null view throws from the Kotlin
        // intrinsic.
        return new ViewFilter() {
            @Override
            public final boolean isMasked(View view) {
                if (view != null) {
                    return WireframeRenderer.this.isUnsupportedView(view);
                }
                Intrinsics.checkNotNullParameter(null, "view");
                throw null;
            }

            @Override
            public final boolean isIgnored(View view) {
                if (view != null) {
                    // Only Space and its subclasses are ignored.
                    return view instanceof Space;
                }
                Intrinsics.checkNotNullParameter(null, "view");
                throw null;
            }
        };
    }

    private final void drawBackground(Canvas canvas, RenderItem item) {
        Drawable viewBackground = item.getView().getBackground();
        if (viewBackground != null) {
            // The background draws in view-local coordinates, so the canvas is shifted to the
            // item's top-left corner, and save and restore keep that shift from leaking into later
            // items. A view with no background draws nothing.
            canvas.save();
            canvas.translate(item.getBounds().left, item.getBounds().top);
            viewBackground.draw(canvas);
            canvas.restore();
        }
    }

    private final void drawOverlay(RenderItem item, Bitmap bitmap, Canvas canvas) {
        Rect bounds = item.getBounds();
        // The outline colour follows the average colour of the pixels already drawn under the
        // item, and falls back to white when no average is returned.
        Integer averageColor = BitmapColors.getAverageColor(bitmap, item.getBounds(), 3, 5);
        int color = averageColor != null ? averageColor.intValue() : Color.WHITE;
        int finalColor = ColorHelper.instance.toRenderColor(color);
        Paint paint = getStrokePaint();
        // The shared Paint is changed here, so after this call its colour is the one set by the
        // last overlay.
        paint.setColor(finalColor);
        canvas.drawRect(bounds, paint);
        Rect rect = new Rect();
        // Gravity.CENTER centres the icon, which is padding by padding in size, inside the item
        // bounds; a padding of 24 in a 100 by 60 box starting at (0,0) gives (38,18,62,42).
        Gravity.apply(Gravity.CENTER, (int) Config.INSTANCE.getPadding(), (int) Config.INSTANCE.getPadding(), bounds, rect);
        // A view with no icon keeps only the outline; any icon is tinted with the same colour as
        // the outline.
        Drawable drawable = ViewIcons.getIcon(item.getView());
        if (drawable != null) {
            drawable.setBounds(rect);
            DrawableConverter.setTint(drawable, finalColor);
            drawable.draw(canvas);
        }
    }

    private final void drawDrawables(RenderItem item, Canvas canvas) {
        Iterable<DrawableItem> drawableItems = ViewIcons.getDrawableItems(item.getView());
        // Each drawable's target rectangle is worked out first, and the drawing is done in a
        // second pass over the pairs; the capacity guess is 10 when the items are not a
        // Collection.
        List<Pair<Drawable, Rect>> drawablePairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(drawableItems, 10));
        for (DrawableItem drawableItem : drawableItems) {
            Rect rect = null;
            // There are three placements. A scaled drawable in an ImageView goes through
            // ImageRectUtils using its intrinsic size. A drawable whose view has a background
            // colour, or whose own tint is set, is fitted inside an area by computeGravityRect.
            // Any other drawable fills the whole item bounds.
            if ((item.getView() instanceof ImageView) && drawableItem.isScaled()) {
                rect = ImageRectUtils.instance.getImageRect(drawableItem.getDrawable().getIntrinsicWidth(), drawableItem.getDrawable().getIntrinsicHeight(), item.getClipBounds(), item.getBounds(), (ImageView) item.getView());
            } else {
                ViewBackground viewBackground = ViewIcons.getBackground(item.getView(), item.getClipBounds());
                Integer drawableTint = drawableItem.getTint();
                Integer backgroundColor = viewBackground != null ? Integer.valueOf(viewBackground.getColor()) : null;
                if (backgroundColor != null || drawableTint != null) {
                    // The area is the background's own rectangle when there is a background with a
                    // rect, and the item's clip bounds otherwise; the assignment inside the
                    // condition sets rect in the first case.
                    if (viewBackground == null || (rect = viewBackground.getRect()) == null) {
                        rect = item.getClipBounds();
                    }
                    // drawableTint is read only when viewBackground is null, and the condition
                    // above then guarantees it is set. The box being placed has the size of the
                    // drawable's current bounds, and a null result leaves the drawable undrawn.
                    rect = computeGravityRect(rect, item.getBounds(), drawableItem.getDrawable().getBounds().width(), drawableItem.getDrawable().getBounds().height(), viewBackground != null ? viewBackground.getColor() : drawableTint.intValue());
                } else {
                    rect = item.getBounds();
                }
            }
            drawablePairs.add(new Pair<>(drawableItem.getDrawable(), rect));
        }
        PairListUtils.forEachPair(drawablePairs, new Function2<Drawable, Rect, Unit>() {
            @Override
            public final Unit invoke(Drawable drawable, Rect rect) {
                if (drawable == null) {
                    Intrinsics.checkNotNullParameter(null, "drawable");
                    throw null;
                }
                // Drawables placed outside the item bounds are skipped
                if (rect != null) {
                    // An image view's drawable is its own, so its bounds are given back after.
                    Rect viewBounds = drawable.copyBounds();
                    drawable.setBounds(rect);
                    drawable.draw(canvas);
                    drawable.setBounds(viewBounds);
                    return Unit.INSTANCE;
                }
                return null;
            }
        });
    }

    private final Rect computeGravityRect(Rect cropRect, Rect itemBounds, int width, int height, int gravity) {
        // Places a width by height box inside cropRect with Gravity.apply, then clips it to
        // itemBounds in place; a 20 by 20 box centred in (0,0,100,100) is (40,40,60,60), and
        // clipping to (50,50,200,200) leaves (50,50,60,60). With no overlap it returns null.
        Rect rect = new Rect();
        Gravity.apply(gravity, width, height, cropRect, rect);
        if (!rect.intersect(itemBounds)) {
            return null;
        }
        return rect;
    }

    @Override
    public final void drawRenderItems(Bitmap bitmap, Canvas canvas, int layerIndex, List<RenderItem> list) {
        if (bitmap == null) {
            Intrinsics.checkNotNullParameter(null, "bitmap");
            throw null;
        }
        if (canvas == null) {
            Intrinsics.checkNotNullParameter(null, "canvas");
            throw null;
        }
        if (list == null) {
            Intrinsics.checkNotNullParameter(null, "renderingList");
            throw null;
        }
        int index = 0;
        for (RenderItem renderItem : list) {
            int nextIndex = index + 1;
            // index is an int counter, so this check throws on an overflowing list rather than
            // letting the counter wrap negative.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // The first item only contributes its background
            if (index == 0) {
                drawBackground(canvas, renderItem);
            } else if (isUnsupportedView(renderItem.getView())) {
                drawOverlay(renderItem, bitmap, canvas);
            } else {
                // Drawables are drawn first, so the text drawn next lands on top of images and
                // tinted backgrounds.
                drawDrawables(renderItem, canvas);
                if (renderItem.getView() instanceof TextView) {
                    CharSequence text = ((TextView) renderItem.getView()).getText();
                    Intrinsics.checkNotNullExpressionValue(text, "renderItem.view.text");
                    // A TextView with empty text draws nothing more after its drawables.
                    if (text.length() > 0) {
                        // Mask 8 leaves the last drawing argument at its default value
                        TextDrawer.drawText$default(TextDrawer.instance, canvas, (TextView) renderItem.getView(), renderItem.getBounds(), null, 8, null);
                    }
                }
            }
            index = nextIndex;
        }
    }
}
