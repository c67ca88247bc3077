package com.cyvazo.sdk.smartlook.analytics.masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.cyvazo.sdk.smartlook.util.model.RenderItem;
import com.cyvazo.sdk.smartlook.util.model.ViewBackground;
import com.cyvazo.sdk.smartlook.util.model.ViewFilter;

import h.j.c.f_2;
import h.j.c.i_2;
import h.j.c.l_2;
import h.n.j_2;

import java.util.ArrayList;
import java.util.List;

public final class WireframeRenderer extends BaseRenderer {
    public static final h.l.e_2[] properties;
    public final h.a_2 strokePaint$delegate = e.b.a.a.c.j.d_2.a(new h.j.b.a_2<Paint>() {
        @Override
        public final Paint invoke() {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // -1 is opaque white; drawOverlay replaces the colour on every use, so this is only
            // the starting value.
            paint.setColor(-1);
            paint.setStrokeWidth(Config.instance.getStrokeWidth());
            return paint;
        }
    });

    static {
        h.l.e_2[] propertyArray = new h.l.e_2[1];
        i_2 strokePaintProperty = new i_2(l_2.a(WireframeRenderer.class), "strokePaint", "getStrokePaint()Landroid/graphics/Paint;");
        l_2.a(strokePaintProperty);
        propertyArray[0] = strokePaintProperty;
        properties = propertyArray;
    }

    /**
     * The paint is created on first use and then shared, so each overlay must set its colour
     * before drawing.
     */
    private final Paint getStrokePaint() {
        return (Paint) this.strokePaint$delegate.getValue();
    }

    // Views whose content is not drawn and gets an outlined placeholder instead
    private final boolean isUnsupportedView(View view) {
        // Only these widget types, plus any class whose simple name contains AdView or MapView,
        // count as unsupported.
        if (!(view instanceof WebView) && !(view instanceof Switch) && !(view instanceof DatePicker) && !(view instanceof TimePicker) && !(view instanceof ProgressBar) && !(view instanceof VideoView) && !(view instanceof TextureView) && !(view instanceof SurfaceView) && !(view instanceof CalendarView) && !(view instanceof RatingBar) && !(view instanceof FloatingActionButton)) {
            String simpleName = view.getClass().getSimpleName();
            f_2.a((Object) simpleName, "this.javaClass.simpleName");
            // Matching is on the simple class name, so subclasses with other names and renamed
            // copies are not caught by this test.
            if (!j_2.a(simpleName, "AdView", false, 2) && !j_2.a(simpleName, "MapView", false, 2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final ViewFilter createViewFilter() {
        return new ViewFilter() {
            @Override
            public final boolean isPlaceholder(View view) {
                if (view != null) {
                    return WireframeRenderer.this.isUnsupportedView(view);
                }
                f_2.a("view");
                throw null;
            }

            @Override
            public final boolean isIgnored(View view) {
                if (view != null) {
                    // Space views draw nothing, so they are left out of rendering.
                    return view instanceof Space;
                }
                f_2.a("view");
                throw null;
            }
        };
    }

    private final void drawBackground(Canvas canvas, RenderItem item) {
        Drawable viewBackground = item.getView().getBackground();
        if (viewBackground != null) {
            canvas.save();
            canvas.translate(item.getBounds().left, item.getBounds().top);
            viewBackground.draw(canvas);
            canvas.restore();
        }
    }

    private final void drawOverlay(RenderItem item, Bitmap bitmap, Canvas canvas) {
        Rect bounds = item.getBounds();
        // The outline colour follows the average colour of the pixels already drawn under the
        // item, and falls back to -1 (white) when no average is returned.
        Integer averageColor = BitmapColors.getAverageColor(bitmap, item.getBounds(), 3, 5);
        int color = averageColor != null ? averageColor.intValue() : -1;
        int finalColor = ColorHelper.instance.toRenderColor(color);
        Paint paint = getStrokePaint();
        paint.setColor(finalColor);
        canvas.drawRect(bounds, paint);
        Rect rect = new Rect();
        // Gravity 17 centres the icon, which is padding by padding in size, inside the item
        // bounds; a padding of 24 in a 100 by 60 box starting at (0,0) gives (38,18,62,42).
        Gravity.apply(17, (int) Config.instance.getPadding(), (int) Config.instance.getPadding(), bounds, rect);
        Drawable drawable = ViewIcons.getIcon(item.getView());
        if (drawable != null) {
            drawable.setBounds(rect);
            DrawableConverter.setTint(drawable, finalColor);
            drawable.draw(canvas);
        }
    }

    private final void drawDrawables(RenderItem item, Canvas canvas) {
        Iterable<DrawableItem> drawableItems = ViewIcons.getDrawableItems(item.getView());
        List<h.b_2<Drawable, Rect>> drawablePairs = new ArrayList<>(e.b.a.a.c.j.d_2.a(drawableItems, 10));
        for (DrawableItem drawableItem : drawableItems) {
            Rect rect = null;
            // Scaled images inside an ImageView follow the view's own scaling through
            // ImageRectUtils; every other drawable is placed by gravity or stretched over the
            // bounds.
            if ((item.getView() instanceof ImageView) && drawableItem.isScaled()) {
                rect = ImageRectUtils.instance.getImageRect(drawableItem.getDrawable().getIntrinsicWidth(), drawableItem.getDrawable().getIntrinsicHeight(), item.getClipBounds(), item.getBounds(), (ImageView) item.getView());
            } else {
                ViewBackground viewBackground = ViewIcons.getBackground(item.getView(), item.getClipBounds());
                Integer drawableTint = drawableItem.getTint();
                Integer backgroundColor = viewBackground != null ? Integer.valueOf(viewBackground.getColor()) : null;
                // A background colour or a drawable tint is passed as the gravity for positioning;
                // when neither is present the drawable fills the whole item bounds.
                if (backgroundColor != null || drawableTint != null) {
                    // The background's own rect is preferred and the clip bounds are the fallback,
                    // whether the background is missing or has no rect.
                    if (viewBackground == null || (rect = viewBackground.getRect()) == null) {
                        rect = item.getClipBounds();
                    }
                    Rect originRect = rect;
                    // The background colour takes precedence over the tint as the gravity value; a
                    // null result from computeGravityRect later skips this drawable.
                    rect = computeGravityRect(originRect, item.getBounds(), drawableItem.getDrawable().getBounds().width(), drawableItem.getDrawable().getBounds().height(), viewBackground != null ? viewBackground.getColor() : drawableTint.intValue());
                } else {
                    rect = item.getBounds();
                }
            }
            drawablePairs.add(new h.b_2<>(drawableItem.getDrawable(), rect));
        }
        PairListUtils.drawEach(drawablePairs, new h.j.b.c_2<Drawable, Rect, h.e_2>() {
            @Override
            public final h.e_2 invoke(Drawable drawable, Rect rect) {
                if (drawable == null) {
                    f_2.a("drawable");
                    throw null;
                }
                // Drawables placed outside the item bounds are skipped
                if (rect != null) {
                    drawable.setBounds(rect);
                    drawable.draw(canvas);
                    return h.e_2.a;
                }
                return null;
            }
        });
    }

    /**
     * Places a box of the given size inside cropRect and then clips it to itemBounds; returns null
     * when the two do not overlap at all.
     */
    private final Rect computeGravityRect(Rect cropRect, Rect itemBounds, int width, int height, int gravity) {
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
            f_2.a("bitmap");
            throw null;
        }
        if (canvas == null) {
            f_2.a("canvas");
            throw null;
        }
        if (list == null) {
            f_2.a("renderingList");
            throw null;
        }
        int index = 0;
        for (Object obj : list) {
            int nextIndex = index + 1;
            // The index counts up from zero and can only turn negative after int overflow, which
            // is treated as an error.
            if (index < 0) {
                h.g.c_2.a();
                throw null;
            }
            RenderItem renderItem = (RenderItem) obj;
            // The first item only contributes its background
            if (index == 0) {
                drawBackground(canvas, renderItem);
            } else if (isUnsupportedView(renderItem.getView())) {
                drawOverlay(renderItem, bitmap, canvas);
            } else {
                drawDrawables(renderItem, canvas);
                if (renderItem.getView() instanceof TextView) {
                    CharSequence text = ((TextView) renderItem.getView()).getText();
                    f_2.a((Object) text, "renderItem.view.text");
                    // Empty text is skipped so no text drawing happens for blank TextViews.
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
