/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts.LineChart), a
 * library no repository here serves. It is a View that draws the data sets of its LineData: each
 * as a line in its colour and width, from the smallest x of all entries at the left edge to the
 * largest at the right, against the left axis range, with the range of each axis written at its
 * side. Only what the app calls is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private LineData data;
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** The stand-in reads its data when it draws, so there is nothing to recalculate. */
    public void notifyDataSetChanged() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        float leftMin = axisLeft.getAxisMinimum(), leftMax = axisLeft.getAxisMaximum(), range = leftMax - leftMin;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        // With no data this stub draws only the axis labels, unlike MPAndroidChart, which shows
        // its no-data text instead.
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                if (set.getEntryCount() == 0) continue;
                xMin = Math.min(xMin, set.getEntryForIndex(0).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(set.getEntryCount() - 1).getX());
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        if (xMax > xMin && range != 0) {
            for (LineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                paint.setStrokeWidth(set.getLineWidth() * density);
                for (int i = 1; i < set.getEntryCount(); i++) {
                    float x0 = set.getEntryForIndex(i - 1).getX(), y0 = set.getEntryForIndex(i - 1).getY();
                    float x1 = set.getEntryForIndex(i).getX(), y1 = set.getEntryForIndex(i).getY();
                    canvas.drawLine(w * (x0 - xMin) / (xMax - xMin), h * (leftMax - y0) / range,
                            w * (x1 - xMin) / (xMax - xMin), h * (leftMax - y1) / range, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setTextSize(10 * density);
        canvas.drawText(String.valueOf(leftMax), 0, paint.getTextSize(), paint);
        canvas.drawText(String.valueOf(leftMin), 0, h - paint.descent(), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.valueOf(axisRight.getAxisMaximum()), w, paint.getTextSize(), paint);
        canvas.drawText(String.valueOf(axisRight.getAxisMinimum()), w, h - paint.descent(), paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
