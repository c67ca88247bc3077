package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Feeds a LineChart with named series of values. Each series keeps its newest maxPoints values;
 * the series follow the chart's left axis.
 */
public class ChartController {
    /** The activity that shows the chart, for callers that update it from other threads. */
    public Context context;
    public LineChart chart;
    public Map<String, Integer> maxPoints = new HashMap<>();

    public ChartController(View chart) {
        this.chart = (LineChart) chart;
        context = chart.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
    }

    public void setAxisRange(float leftMax, float leftMin, float rightMax, float rightMin) {
        chart.setAxes(leftMin, leftMax, rightMin, rightMax);
    }

    public void addSeries(String name, int color, int maxPoints, float lineWidth) {
        this.maxPoints.put(name, maxPoints);
        chart.setLine(name, color, lineWidth, new float[0]);
    }

    /** Appends values to the series, dropping its oldest values beyond maxPoints. */
    public void addEntries(String name, float[] values) {
        LineChart.Line line = chart.lines.get(name);
        float[] all = Arrays.copyOf(line.values, line.values.length + values.length);
        System.arraycopy(values, 0, all, line.values.length, values.length);
        int max = maxPoints.get(name);
        if (all.length > max) all = Arrays.copyOfRange(all, all.length - max, all.length);
        chart.setLine(name, line.color, line.width, all);
    }

    /** Adds the values to the series, as addEntries does (the window of a sample fills it whole). */
    public void updateSeries(String name, float[] values) {
        addEntries(name, values);
    }
}
