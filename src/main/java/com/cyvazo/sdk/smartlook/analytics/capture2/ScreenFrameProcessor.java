/*
 * Prepares captured screen frames for video. It works out a maximum video size from the screen
 * dimensions, finds the rectangles of sensitive views in a view tree, and paints over them.
 * collectSensitiveViews walks the hierarchy and returns rectangles keyed by ViewMapKey. Two such
 * maps, one taken before drawing and one after, go to maskSensitiveViews, which fills every
 * rectangle on the frame with one lazily created shared Paint whose colour is process-wide static
 * state. fitVideoSize turns the result of computeMaxVideoSize into a 16-aligned size with the
 * frame's aspect ratio, ready for scaleFrame, and rotateFrame turns frames by quarter turns.
 */
package com.cyvazo.sdk.smartlook.analytics.capture2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvazo.sdk.smartlook.analytics.capture.ScreenLifecycleHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.DeviceSettings;
import com.cyvazo.sdk.smartlook.util.ErrorLogger;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.WebViewRects;
import com.cyvazo.sdk.smartlook.util.helpers.ViewIcons;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import kotlin.LazyKt;
import kotlin.ranges.RangesKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScreenFrameProcessor {

    public static final KProperty[] $$delegatedProperties;

    static {
        // Builds a reflective reference to the sensitiveViewPaint property and publishes it as the
        // single entry of $$delegatedProperties.
        PropertyReference1Impl sensitiveViewPaintProperty = new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(ScreenFrameProcessor.class),
                "sensitiveViewPaint",
                "getSensitiveViewPaint()Landroid/graphics/Paint;");
        Reflection.property1(sensitiveViewPaintProperty);
        $$delegatedProperties = new KProperty[]{sensitiveViewPaintProperty};
    }

    /**
     * Shared singleton; the static methods reach the private instance methods and the paint
     * through it.
     */
    public static final ScreenFrameProcessor instance = new ScreenFrameProcessor();

    public static final String TAG = Size.class.getSimpleName();

    /**
     * Created on first access by SensitivePaintFactory and then reused for every masked rectangle;
     * kotlin.lazy's default mode synchronizes that first creation.
     */
    @NonNull
    public static final Lazy sensitiveViewPaint$delegate =
            LazyKt.lazy(SensitivePaintFactory.instance);

    /**
     * Read when the paint is first created and by getMaskColor; setMaskColor updates both this
     * field and the paint.
     */
    public static int maskColor = Color.BLACK;

    /**
     * Half the screen height reported by DeviceSettings, capped at 720: a height of 1000 gives
     * 500, and a height of 2400 gives 720.
     */
    private final int getMaxDimension() {
        return Math.min(DeviceSettings.getScreenHeight() / 2, 720);
    }

    public final int getMaskColor() {
        return maskColor;
    }

    /**
     * The height is always the max dimension. The width is that dimension times a ratio of the
     * lifecycle handler's screen size, and the int cast truncates the float product.
     */
    @NonNull
    public final Size computeMaxVideoSize() {
        ScreenLifecycleHandler screenObserver =
                ServiceLocator.instance.getScreenLifecycleHandler();
        Integer orientation = DeviceSettings.INSTANCE.getOrientation();
        int maxDimension;
        Size maxSize;
        float width;
        float widthToHeightRatio;
        // A null orientation takes the same path as any non-zero one and uses height over width;
        // with a max dimension of 720 and a 1080x2400 screen the ratio is about 2.22, so the size
        // is 1600x720.
        if (orientation == null || orientation != 0) {
            float heightToWidthRatio = (float) screenObserver.getScreenSize().y / (float) screenObserver.getScreenSize().x;
            maxDimension = getMaxDimension();
            width = heightToWidthRatio * (float) maxDimension;
            maxDimension = getMaxDimension();
            maxSize = new Size((int) width, maxDimension);
        } else {
            // Orientation 0 uses width over height instead: the same 1080x2400 screen gives 0.45 x
            // 720 = 324, so the size is 324x720.
            widthToHeightRatio = (float) screenObserver.getScreenSize().x / (float) screenObserver.getScreenSize().y;
            maxDimension = getMaxDimension();
            width = widthToHeightRatio * (float) maxDimension;
            maxDimension = getMaxDimension();
            maxSize = new Size((int) width, maxDimension);
        }

        Logger.logInfo(-1, TAG, new StringBuilder("Max video size: ").append(ErrorLogger.INSTANCE.formatSize(maxSize)).toString());
        return maxSize;
    }

    /**
     * Asking for the paint forces its lazy creation, so the new colour reaches the shared paint at
     * once; the static field then keeps getMaskColor in agreement.
     */
    public final void setMaskColor(int maskColor) {
        getSensitivePaint().setColor(maskColor);
        ScreenFrameProcessor.maskColor = maskColor;
    }

    @NonNull
    private final Paint getSensitivePaint() {
        return (Paint) sensitiveViewPaint$delegate.getValue();
    }

    /**
     * Draws directly onto the given bitmap and returns that same object, so the caller's frame is
     * changed. Each key is searched for across both maps with a nested scan, so the cost grows
     * with the product of the two map sizes.
     */
    @NonNull
    public static final Bitmap maskSensitiveViews(@NonNull Bitmap frame, @NonNull Map<ViewMapKey, Rect> preDrawSensitiveViews, @NonNull Map<ViewMapKey, Rect> afterDrawSensitiveViews) {
        Canvas canvas = new Canvas(frame);
        List<Rect> sensitiveViewsToMerge = new ArrayList<>();
        List<ViewMapKey> sensitiveViewsKeysToMerge = new ArrayList<>();

        for (Map.Entry<ViewMapKey, Rect> preDrawEntry : preDrawSensitiveViews.entrySet()) {
            for (Map.Entry<ViewMapKey, Rect> afterDrawEntry : afterDrawSensitiveViews.entrySet()) {
                // A key present in both maps is masked once, with the rectangle from mergeRects,
                // and is recorded so the two passes below skip it. Example: pre-draw {A, B} and
                // after-draw {B, C} yield merged B, then A, then C.
                if (Intrinsics.areEqual(preDrawEntry.getKey(), afterDrawEntry.getKey())) {
                    Rect mergedRect = ActivityViewFinder.mergeRects(preDrawEntry.getValue(), afterDrawEntry.getValue());
                    sensitiveViewsToMerge.add(mergedRect);
                    sensitiveViewsKeysToMerge.add(preDrawEntry.getKey());
                }
            }
        }

        // Views found in only one of the two maps are masked with their own rectangle.
        for (Map.Entry<ViewMapKey, Rect> preDrawEntry : preDrawSensitiveViews.entrySet()) {
            boolean merged = false;
            for (ViewMapKey mergedKey : sensitiveViewsKeysToMerge) {
                if (Intrinsics.areEqual(preDrawEntry.getKey(), mergedKey)) {
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                sensitiveViewsToMerge.add(preDrawEntry.getValue());
            }
        }

        // Same exclusion for after-draw keys: a key absent from the pre-draw map is masked with
        // its after-draw rectangle alone.
        for (Map.Entry<ViewMapKey, Rect> afterDrawEntry : afterDrawSensitiveViews.entrySet()) {
            boolean merged = false;
            for (ViewMapKey mergedKey : sensitiveViewsKeysToMerge) {
                if (Intrinsics.areEqual(afterDrawEntry.getKey(), mergedKey)) {
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                sensitiveViewsToMerge.add(afterDrawEntry.getValue());
            }
        }

        // Every rectangle is filled with the one shared paint, so all masks use the current mask
        // colour.
        for (Rect rect : sensitiveViewsToMerge) {
            canvas.drawRect(rect, instance.getSensitivePaint());
        }

        return frame;
    }

    /**
     * Collects into a LinkedHashMap so that entries keep traversal order. It then returns an empty
     * map, a singleton map or a copy, depending on the size; the first two cannot be modified, so
     * callers should not write into the result.
     */
    @NonNull
    public static final Map<ViewMapKey, Rect> collectSensitiveViews(@NonNull ViewGroup rootView, @NonNull List<? extends WeakReference<View>> blacklistedViews, @NonNull List<? extends WeakReference<View>> whitelistedViews, @NonNull List<? extends Class<?>> blacklistedClasses) {
        Map<ViewMapKey, Rect> sensitiveViews = new LinkedHashMap<>();
        instance.collectSensitiveViewsInto(rootView, blacklistedViews, whitelistedViews, blacklistedClasses, sensitiveViews);
        int size = sensitiveViews.size();
        Map<ViewMapKey, Rect> result;
        switch (size) {
            case 0:
                result = Collections.emptyMap();
                break;
            case 1:
                Map.Entry<ViewMapKey, Rect> entry = sensitiveViews.entrySet().iterator().next();
                result = Collections.singletonMap(entry.getKey(), entry.getValue());
                break;
            default:
                result = new LinkedHashMap<>(sensitiveViews);
        }

        return result;
    }

    private final void collectSensitiveViewsInto(ViewGroup parent, List<? extends WeakReference<View>> blacklistedViews, List<? extends WeakReference<View>> whitelistedViews, List<? extends Class<?>> blacklistedClasses, Map<ViewMapKey, Rect> collector) {
        // The children are copied into a list before any visiting happens, and the loop below
        // walks that snapshot.
        Iterable childIndices = RangesKt.until(0, parent.getChildCount());
        ArrayList<View> children = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(childIndices, 10));
        Iterator indexIterator = childIndices.iterator();

        while (indexIterator.hasNext()) {
            children.add(parent.getChildAt(((IntIterator) indexIterator).nextInt()));
        }

        for (View child : children) {
            // An invisible child is skipped together with its whole subtree.
            if (ViewIcons.isVisible(child)) {
                if (ViewIcons.isSensitive(child, blacklistedViews, whitelistedViews, blacklistedClasses)) {
                    // Mask bit 2 drops the index argument, so the index is null here and a whole
                    // sensitive view has one entry keyed by the view alone.
                    collector.put(new ViewMapKey(child, null, 2, null), ActivityViewFinder.getViewRect(child));

                    // A clipping group hides its children inside the masked area.
                    if (child instanceof ViewGroup && ((ViewGroup) child).getClipChildren()) {
                        continue;
                    }
                } else if (child instanceof WebView) {
                    // A WebView that is not sensitive as a whole adds one entry per sensitive
                    // rectangle, keyed by the view plus a running index 0, 1, 2 and so on, so
                    // rectangles from the same WebView do not overwrite each other.
                    Iterator<Rect> webViewRects = WebViewRects.instance.getSensitiveRects((WebView) child).iterator();
                    int index = 0;

                    while (webViewRects.hasNext()) {
                        Rect webViewRect = webViewRects.next();
                        int currentIndex = index++;
                        // A negative counter means the int has overflowed; throwIndexOverflow
                        // throws rather than letting indices repeat.
                        if (currentIndex < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }

                        collector.put(new ViewMapKey(child, currentIndex), webViewRect);
                    }
                }

                // Sensitive groups that do not clip, WebViews and ordinary groups are all
                // descended into, and every depth writes into the same collector.
                if (child instanceof ViewGroup) {
                    instance.collectSensitiveViewsInto((ViewGroup) child, blacklistedViews, whitelistedViews, blacklistedClasses, collector);
                }
            }
        }
    }

    /**
     * Only 90 and 270 produce a new rotated bitmap with width and height swapped; 0, 180 and any
     * other value return the input unchanged. The input bitmap is not recycled.
     */
    @NonNull
    public final Bitmap rotateFrame(@NonNull Bitmap frame, int rotation) {
        if (rotation == 90 || rotation == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotation);
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        }

        return frame;
    }

    /**
     * Stretches to exactly the requested size with filtering, so the aspect ratio holds only if
     * videoSize already matches the frame, as fitVideoSize arranges.
     */
    public final Bitmap scaleFrame(@NonNull Bitmap frame, @NonNull Size videoSize) {
        return Bitmap.createScaledBitmap(frame, videoSize.getWidth(), videoSize.getHeight(), true);
    }

    @NonNull
    public final Size fitVideoSize(@NonNull Size maxVideoSize, @NonNull Bitmap frame) {
        float frameRatio = (float) frame.getWidth() / (float) frame.getHeight();
        float maxRatio = (float) maxVideoSize.getWidth() / (float) maxVideoSize.getHeight();
        int width = maxVideoSize.getWidth();
        int height = maxVideoSize.getHeight();
        // When the box is relatively wider than the frame, the height is kept and the width
        // shrinks; otherwise the width is kept and the height shrinks. Example: box 324x720 (0.45)
        // and frame 1080x1920 (0.5625) keep width 324 and give height 576, which alignSize turns
        // into 320x576.
        if (maxRatio > frameRatio) {
            width = (int) ((float) maxVideoSize.getHeight() * frameRatio);
        } else {
            height = (int) ((float) maxVideoSize.getWidth() / frameRatio);
        }

        return alignSize(width, height);
    }

    /**
     * Inputs from 1 to 15 end up as 0. Example: 325 becomes 326, then 326 - 6 = 320; 576 is
     * already a multiple of 16 and stays.
     */
    private final Size alignSize(int width, int height) {
        // Odd width and height are rounded up to even numbers ...
        if (width % 2 == 1) {
            width++;
        }
        if (height % 2 == 1) {
            height++;
        }
        // ... and then rounded down to a multiple of 16.
        int divisibleBy16 = 16;
        width -= width % divisibleBy16;
        height -= height % divisibleBy16;
        return new Size(width, height);
    }

    /**
     * Supplies the sensitive paint to the lazy delegate, which calls invoke once.
     */
    public static final class SensitivePaintFactory extends Lambda<Paint> implements Function0<Paint> {

        public static final SensitivePaintFactory instance = new SensitivePaintFactory();

        @NonNull
        @Override
        public final Paint invoke() {
            return this.createPaint();
        }

        public final Paint createPaint() {
            Paint paint = new Paint();
            // The colour is read only at creation, and later changes arrive through setMaskColor.
            // Paint's default fill style makes each masked rectangle solid.
            paint.setColor(ScreenFrameProcessor.instance.getMaskColor());
            return paint;
        }

        public SensitivePaintFactory() {
            super(0);
        }
    }

    /**
     * Identifies a masked region: the view alone for a whole sensitive view, or the view plus a
     * rectangle index for parts of a WebView. Equality and hashing use both fields, which lets
     * maskSensitiveViews pair the same region across its two maps.
     */
    public static final class ViewMapKey {

        @NonNull public final View view;
        @Nullable public final Integer index;

        @NonNull
        public final View getView() {
            return this.view;
        }

        @Nullable
        public final Integer getIndex() {
            return this.index;
        }

        public ViewMapKey(@NonNull View view, @Nullable Integer index) {
            super();

            this.view = view;
            this.index = index;
        }

        /**
         * Mask bit 2 replaces the index with null, so callers can pass any placeholder for it.
         */
        public ViewMapKey(View view, Integer index, int mask, DefaultConstructorMarker marker) {
            this(view, (mask & 2) != 0 ? null : index);
        }

        @NonNull
        public final View component1() {
            return this.view;
        }

        @Nullable
        public final Integer component2() {
            return this.index;
        }

        @NonNull
        public final ViewMapKey copy(@NonNull View view, @Nullable Integer index) {
            return new ViewMapKey(view, index);
        }

        /**
         * Each set mask bit takes that field from the existing key instead of the argument: bit 1
         * for the view, bit 2 for the index.
         */
        public static ViewMapKey copy$default(ViewMapKey key, View view, Integer index, int mask, Object unused) {
            if ((mask & 1) != 0) {
                view = key.view;
            }

            if ((mask & 2) != 0) {
                index = key.index;
            }

            return key.copy(view, index);
        }

        @NonNull
        @Override
        public final String toString() {
            return "ViewMapKey(view=" + this.view + ", index=" + this.index + ")";
        }

        /**
         * Combines the view hash with the index: an index of 3 gives viewHash * 31 + 3, and a null
         * index gives viewHash * 31.
         */
        @Override
        public final int hashCode() {
            int result = this.view.hashCode();
            return result * 31 + (this.index != null ? this.index.hashCode() : 0);
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this != other) {
                if (other instanceof ViewMapKey) {
                    ViewMapKey otherKey = (ViewMapKey) other;
                    if (Intrinsics.areEqual(this.view, otherKey.view) && Intrinsics.areEqual(this.index, otherKey.index)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }
}
