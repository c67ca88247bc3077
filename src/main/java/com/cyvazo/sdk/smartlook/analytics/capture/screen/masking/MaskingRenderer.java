/*
 * Covers views in a captured screen bitmap with filled, outlined rectangles and can draw a white
 * icon centered in each masked view. It also supplies the ViewFilter that classifies views: most
 * common widget types, plus classes whose simple name contains AdView or MapView, are masked, and
 * Space views are ignored. Its three Paints come from the factory singletons through Lazy, so each
 * renderer builds every Paint once, on first use.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen.masking;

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
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvazo.sdk.smartlook.Config;
import com.cyvazo.sdk.smartlook.analytics.masking.BaseRenderer;
import com.cyvazo.sdk.smartlook.util.rendering.RenderItem;
import com.cyvazo.sdk.smartlook.util.rendering.ViewFilter;
import com.cyvazo.sdk.smartlook.util.helpers.DrawableConverter;
import com.cyvazo.sdk.smartlook.util.helpers.ViewIcons;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

public final class MaskingRenderer extends BaseRenderer {

    /**
     * When false, only rectangles are drawn and the icon lookup is skipped.
     */
    public final boolean drawIcons;

    /**
     * Each renderer holds its own Lazy instances, so Paints are not shared between renderers.
     */
    public final Lazy viewStrokePaint$delegate = LazyKt.lazy(StrokePaintFactory.INSTANCE);
    public final Lazy viewFillPaint$delegate = LazyKt.lazy(FillPaintFactory.INSTANCE);
    public final Lazy viewFillShadowPaint$delegate = LazyKt.lazy(FillShadowPaintFactory.INSTANCE);

    public MaskingRenderer(boolean drawIcons) {
        this.drawIcons = drawIcons;
    }

    @Override
    public void drawRenderItems(final Bitmap bitmap, final Canvas canvas, final int maskingQuality, final List<RenderItem> renderingList) {
        // A null argument throws through Kotlin's null-parameter check before anything is drawn.
        if (bitmap == null) {
            Intrinsics.checkNotNullParameter(null, "bitmap");
            throw null;
        }
        if (canvas == null) {
            Intrinsics.checkNotNullParameter(null, "canvas");
            throw null;
        }
        if (renderingList == null) {
            Intrinsics.checkNotNullParameter(null, "renderingList");
            throw null;
        }
        // CollectionsKt.first throws on an empty list, so at least one item is required.
        Rect firstBounds = CollectionsKt.first(renderingList).getBounds();

        // Quality 0 uses the plain fill; any other value uses the shadow paint. This paint is
        // applied only to the first item here, and the loop then paints over that same rect, so
        // only the shadow outside its bounds stays visible.
        Paint paint = maskingQuality == 0 ?
                getViewFillPaint() :
                getViewFillShadowPaint();

        canvas.drawRect(firstBounds, paint);

        for (RenderItem currentRenderItem : renderingList) {
            // Fill comes before stroke so the outline stays on top of the fill.
            canvas.drawRect(currentRenderItem.getBounds(), getViewFillPaint());
            canvas.drawRect(currentRenderItem.getBounds(), getViewStrokePaint());

            if (drawIcons) {
                // The type check from the filter is repeated here, so icons appear only on views
                // that shouldMask accepts.
                if (shouldMask(currentRenderItem.getView())) {
                    Rect iconBounds = new Rect();
                    // Centers an iconSize square inside the item bounds. Example: bounds
                    // (0,0,200,100) with size 40 give (80,30,120,70). The float size is truncated
                    // by the int cast.
                    Gravity.apply(Gravity.CENTER, (int) Config.INSTANCE.getIconSize(), (int) Config.INSTANCE.getIconSize(), currentRenderItem.getBounds(), iconBounds);

                    Drawable iconDrawable = ViewIcons.getIcon(currentRenderItem.getView());

                    // Views with no icon get only the rectangle and outline; the tint is forced to
                    // white before drawing.
                    if (iconDrawable != null) {
                        iconDrawable.setBounds(iconBounds);
                        DrawableConverter.setTint(iconDrawable, Color.WHITE);
                        iconDrawable.draw(canvas);
                    }
                }
            }
        }
    }

    @Override
    public ViewFilter createViewFilter() {
        return new ViewFilter() {
            @Override
            public boolean isMasked(View view) {
                if (view != null) {
                    return shouldMask(view);
                } else {
                    Intrinsics.checkNotNullParameter(null, "view");
                    throw null;
                }
            }

            @Override
            public boolean isIgnored(View view) {
                if (view != null) {
                    // Only Space views and their subclasses are ignored.
                    return view instanceof Space;
                } else {
                    Intrinsics.checkNotNullParameter(null, "view");
                    throw null;
                }
            }
        };
    }

    private boolean shouldMask(View requiredView) {
        boolean isWebView = requiredView instanceof WebView;
        // The instanceof checks also match subclasses. The name checks look only at the runtime
        // class's simple name and are case-sensitive, so a class named MyMapViewHolder is masked
        // while a subclass of it with another name is not.
        return isWebView ||
                requiredView instanceof Button ||
                requiredView instanceof TextView ||
                requiredView instanceof ImageView ||
                requiredView instanceof ChipGroup ||
                requiredView instanceof EditText ||
                requiredView instanceof Switch ||
                requiredView instanceof DatePicker ||
                requiredView instanceof TimePicker ||
                requiredView instanceof ProgressBar ||
                requiredView instanceof VideoView ||
                requiredView instanceof TextureView ||
                requiredView instanceof SurfaceView ||
                requiredView instanceof CalendarView ||
                requiredView instanceof RatingBar ||
                requiredView instanceof FloatingActionButton ||
                requiredView instanceof Chip ||
                requiredView instanceof ChipGroup ||
                requiredView instanceof ImageButton ||
                requiredView instanceof Spinner ||
                isWebView ||
                StringsKt.contains(requiredView.getClass().getSimpleName(), "AdView", false) ||
                StringsKt.contains(requiredView.getClass().getSimpleName(), "MapView", false);
    }

    private Paint getViewStrokePaint() {
        return (Paint) viewStrokePaint$delegate.getValue();
    }

    private Paint getViewFillPaint() {
        return (Paint) viewFillPaint$delegate.getValue();
    }

    private Paint getViewFillShadowPaint() {
        return (Paint) viewFillShadowPaint$delegate.getValue();
    }

}
