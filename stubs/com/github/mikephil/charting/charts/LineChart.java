/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts.LineChart), a
 * library no repository here serves. It is a View that draws the lines it is given: each line's
 * values spread over the whole width, against the left axis range, with the range of each axis
 * written at its side. Only what the app's ChartController calls is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public class LineChart extends View {

    public static class Line {
        public final int color;
        public final float width;
        public final float[] values;

        public Line(int color, float width, float[] values) {
            this.color = color;
            this.width = width;
            this.values = values;
        }
    }

    /** The lines by name, drawn in the order they were first set. */
    public final Map<String, Line> lines = new LinkedHashMap<>();
    public float leftMin = -1, leftMax = 1, rightMin = -1, rightMax = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAxes(float leftMin, float leftMax, float rightMin, float rightMax) {
        this.leftMin = leftMin;
        this.leftMax = leftMax;
        this.rightMin = rightMin;
        this.rightMax = rightMax;
        invalidate();
    }

    /** Sets (or replaces) the line of this name. */
    public void setLine(String name, int color, float width, float[] values) {
        lines.put(name, new Line(color, width, values));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight(), range = leftMax - leftMin;
        paint.setStyle(Paint.Style.STROKE);
        for (Line line : lines.values()) {
            if (line.values.length < 2 || range == 0) continue;
            paint.setColor(line.color);
            paint.setStrokeWidth(line.width * density);
            float step = w / (line.values.length - 1);
            for (int i = 1; i < line.values.length; i++) {
                canvas.drawLine((i - 1) * step, h * (leftMax - line.values[i - 1]) / range,
                        i * step, h * (leftMax - line.values[i]) / range, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setTextSize(10 * density);
        canvas.drawText(String.valueOf(leftMax), 0, paint.getTextSize(), paint);
        canvas.drawText(String.valueOf(leftMin), 0, h - paint.descent(), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.valueOf(rightMax), w, paint.getTextSize(), paint);
        canvas.drawText(String.valueOf(rightMin), w, h - paint.descent(), paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
