/*
 * Turns a stream of Android MotionEvents into tap and multi-pointer gesture callbacks that
 * subclasses implement. onTouchEvent is the single entry point: it masks the action and routes
 * down, move, up or cancel, pointer-down and pointer-up to the private handlers. A down resets the
 * shared state, which is the start and last positions per pointer id, the summed travel distance,
 * the tap flag and the raw-to-local offset; later handlers read or update that state. Moves, ups
 * and pointer-downs that arrive before any down are ignored. Reported points are shifted into
 * screen coordinates with the offset captured at the down.
 */
package com.cyvazo.sdk.smartlook.analytics.window;

import android.view.MotionEvent;

import com.cyvazo.sdk.smartlook.analytics.model.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.model.TouchEvent;
import com.cyvazo.sdk.smartlook.util.DeviceSettings;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TouchGestureDetector {

    public static final Companion Companion = new Companion(null);
    // Once the pointers have travelled this far, the gesture is no longer a tap.
    public static final float TAP_TOLERANCE = DeviceSettings.INSTANCE.getScreenSize() * 0.03F;
    // Travelled distance after which a move event is reported.
    public static final float MOVE_REPORT_DISTANCE = DeviceSettings.INSTANCE.getScreenSize() * 0.07F;

    /**
     * Positions are keyed by pointer id and stored in the view's local coordinates. Both maps are
     * null until the first down, and the handlers use that to detect that no gesture has started.
     * startPoints keeps where each pointer first touched, and lastPoints keeps where it was at the
     * previous move.
     */
    public Map<Integer, FloatPoint> startPoints;
    public Map<Integer, FloatPoint> lastPoints;
    /**
     * Travel is summed over every pointer since the down or the last move report, so two fingers
     * that each move 20 add 40.
     */
    public float distance;
    /**
     * Set to true at the down and cleared once the summed travel reaches TAP_TOLERANCE; only the
     * next down sets it back to true.
     */
    public boolean isTap;
    public float offsetX;
    public float offsetY;

    private final void handleDown(MotionEvent event) {
        int pointerId = event.getPointerId(0);
        float x = event.getX(0);
        float y = event.getY(0);
        // The offset is taken from pointer index 0 at the down and kept for the whole gesture. For
        // example, raw x 300 and local x 100 give offsetX 200.
        offsetX = event.getRawX() - x;
        offsetY = event.getRawY() - y;
        // Fresh maps drop any pointers left over from an earlier gesture.
        startPoints = new HashMap<>();
        this.lastPoints = new HashMap<>();
        Map<Integer, FloatPoint> start = startPoints;
        if (start == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        start.put(pointerId, new FloatPoint(x, y));
        Map<Integer, FloatPoint> last = this.lastPoints;
        if (last == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        last.put(pointerId, new FloatPoint(x, y));
        distance = 0.0F;
        isTap = true;
    }

    private final void handleMove(MotionEvent event) {
        Iterator iterator = getPointerIndices(event).iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            // No down has been seen, so there is no earlier position to measure against.
            if (startPoints == null || this.lastPoints == null) {
                break;
            }
            int pointerId = event.getPointerId(index);
            FloatPoint point = new FloatPoint(event.getX(index), event.getY(index));
            Map<Integer, FloatPoint> last = this.lastPoints;
            if (last == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            FloatPoint previous = last.get(pointerId);
            // A pointer with no last position adds no travel on this event, but it is stored
            // below, so its next move is measured.
            if (previous != null) {
                distance += distance(previous, point);
            }
            if (isTap && distance >= TAP_TOLERANCE) {
                isTap = false;
            }
            // Reaching the report distance resets the counter, so each report covers one more
            // MOVE_REPORT_DISTANCE of travel across all pointers. The event sent holds every
            // current pointer, not only this one.
            if (distance >= MOVE_REPORT_DISTANCE) {
                distance = 0.0F;
                onGestureMove(new MultiTouchEvent(getTouchPoints(event)));
            }
            Map<Integer, FloatPoint> updated = this.lastPoints;
            if (updated == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // Stored after the checks so that the next move event measures from this position.
            updated.put(pointerId, point);
        }
    }

    private final void handleUp(MotionEvent event) {
        if (startPoints == null) {
            return;
        }
        // A tap reports the positions where the pointers first touched, through onGestureStart;
        // any other gesture sends its final positions to onGestureMove.
        if (isTap) {
            Map<Integer, FloatPoint> start = startPoints;
            if (start == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            List<TouchEvent> list = toTouchEvents(start);
            onGestureStart(new MultiTouchEvent(list));
            return;
        }
        List<TouchEvent> list = getTouchPoints(event);
        onGestureMove(new MultiTouchEvent(list));
    }

    private final void handlePointerDown(MotionEvent event) {
        if (startPoints != null && this.lastPoints != null) {
            // The pointer at the highest index is taken as the one just added. Its position fills
            // both its start and last entries, so it adds no travel until it moves.
            int index = event.getPointerCount() - 1;
            int pointerId = event.getPointerId(index);
            FloatPoint point = new FloatPoint(event.getX(index), event.getY(index));
            Map<Integer, FloatPoint> start = startPoints;
            if (start == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            start.put(pointerId, point);
            Map<Integer, FloatPoint> last = this.lastPoints;
            if (last == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            last.put(pointerId, point);
            onGestureEnd(new MultiTouchEvent(getTouchPoints(event)));
            return;
        }
    }

    private final void handlePointerUp(MotionEvent event) {
        // Runs even when no down was seen, because it reads only the event.
        onGestureCancel(new MultiTouchEvent(getTouchPoints(event)));
    }

    // Current pointer positions translated to screen coordinates.
    private final List<TouchEvent> getTouchPoints(MotionEvent event) {
        ArrayList<TouchEvent> list = new ArrayList<>();
        Iterator iterator = getPointerIndices(event).iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            int pointerId = event.getPointerId(index);
            // The int cast truncates toward zero: local x 10.7 with offsetX 100 gives 110.
            list.add(new TouchEvent((int) (event.getX(index) + offsetX),
                    (int) (event.getY(index) + offsetY), pointerId));
        }
        return list;
    }

    private final IntRange getPointerIndices(MotionEvent event) {
        // Covers indices 0 to pointer count minus 1. A pointer's index can change between events,
        // so the maps are keyed by getPointerId instead.
        return RangesKt.until(0, event.getPointerCount());
    }

    public final void onTouchEvent(MotionEvent event) {
        if (event == null) {
            Intrinsics.checkNotNullParameter(null, "event");
            throw null;
        }
        // Masking drops the pointer index bits, so pointer-down and pointer-up match whichever
        // pointer caused them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    handleMove(event);
                    return;
                }
                if (action != MotionEvent.ACTION_CANCEL) {
                    if (action != MotionEvent.ACTION_POINTER_DOWN) {
                        if (action == MotionEvent.ACTION_POINTER_UP) {
                            handlePointerUp(event);
                        }
                        return;
                    }
                    handlePointerDown(event);
                    return;
                }
            }
            // Reached for both ACTION_UP and ACTION_CANCEL, so a cancelled gesture is reported
            // like a lifted one. Any action not matched above is ignored.
            handleUp(event);
            return;
        }
        handleDown(event);
    }

    private final float distance(FloatPoint from, FloatPoint to) {
        // Straight-line distance between the two points; a move from (0,0) to (3,4) gives 5.
        return (float) Math.hypot(Math.abs(to.getX() - from.getX()), Math.abs(to.getY() - from.getY()));
    }

    private final List<TouchEvent> toTouchEvents(Map<Integer, FloatPoint> map) {
        ArrayList<TouchEvent> list = new ArrayList<>();
        // The list follows HashMap iteration order, which need not match the order in which
        // pointers went down. Entries with a null point are skipped.
        for (Map.Entry<Integer, FloatPoint> entry : map.entrySet()) {
            int pointerId = entry.getKey().intValue();
            FloatPoint value = entry.getValue();
            if (value != null) {
                list.add(new TouchEvent((int) (value.getX() + offsetX), (int) (value.getY() + offsetY),
                        pointerId));
            }
        }
        return list;
    }

    /**
     * onGestureStart receives a finished tap, and onGestureMove receives periodic travel and the
     * final positions of a non-tap. onGestureEnd receives each extra pointer going down, and
     * onGestureCancel each extra pointer going up.
     */
    public abstract void onGestureStart(MultiTouchEvent multiTouchEvent);

    public abstract void onGestureMove(MultiTouchEvent multiTouchEvent);

    public abstract void onGestureEnd(MultiTouchEvent multiTouchEvent);

    public abstract void onGestureCancel(MultiTouchEvent multiTouchEvent);

    /**
     * A mutable point with value equality. equals uses Float.compare, so NaN equals NaN and 0.0
     * differs from -0.0, which matches the hashCode built from floatToIntBits.
     */
    public static final class FloatPoint {
        public float x;
        public float y;

        public FloatPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public final float getX() {
            return x;
        }

        public final float getY() {
            return y;
        }

        public final void setX(float x) {
            this.x = x;
        }

        public final void setY(float y) {
            this.y = y;
        }

        public static FloatPoint copy$default(FloatPoint instance, float x, float y, int mask, Object unused) {
            // Each set bit in mask keeps the instance's coordinate instead of the argument, bit 1
            // for x and bit 2 for y, so mask 3 returns an equal copy.
            return instance.copy((mask & 1) != 0 ? instance.x : x, (mask & 2) != 0 ? instance.y : y);
        }

        public final FloatPoint copy(float x, float y) {
            return new FloatPoint(x, y);
        }

        public final float component1() {
            return x;
        }

        public final float component2() {
            return y;
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof FloatPoint) {
                    FloatPoint floatPoint = (FloatPoint) other;
                    if (Float.compare(x, floatPoint.x) == 0 && Float.compare(y, floatPoint.y) == 0) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Float.floatToIntBits(x) * 31;
            return Float.floatToIntBits(y) + result;
        }

        @Override
        public final String toString() {
            return "FloatPoint(x=" + x + ", y=" + y + ")";
        }
    }

    public static final class Companion {

        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
