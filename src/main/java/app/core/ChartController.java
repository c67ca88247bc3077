package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Feeds a LineChart with named series of values, each a data set of the chart's LineData labelled
 * with its name. Each series keeps its newest maxPoints values, one entry per value at the x after
 * its last; the series follow the chart's left axis.
 */
public class ChartController {
    /** The activity that shows the chart, for callers that update it from other threads. */
    public Context context;
    public LineChart chart;
    public Map<String, Integer> maxPoints = new HashMap<>();

    public ChartController(View chart) {
        this.chart = (LineChart) chart;
        context = chart.getContext();
        // Unwraps ContextWrappers until it reaches an Activity. It stops at the first context that
        // is neither, so context may not be an Activity.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // An empty LineData is set at once, so addSeries can add data sets to it.
        this.chart.setData(new LineData());
    }

    public void setAxisRange(float leftMax, float leftMin, float rightMax, float rightMin) {
        chart.getAxisLeft().setAxisMaximum(leftMax);
        chart.getAxisLeft().setAxisMinimum(leftMin);
        chart.getAxisRight().setAxisMaximum(rightMax);
        chart.getAxisRight().setAxisMinimum(rightMin);
        chart.invalidate();
    }

    public void addSeries(String name, int color, int maxPoints, float lineWidth) {
        // The name is both the maxPoints key and the label through which addEntries finds the set.
        this.maxPoints.put(name, maxPoints);
        LineDataSet set = new LineDataSet(new ArrayList<>(), name);
        set.setColor(color);
        set.setLineWidth(lineWidth);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        chart.getData().addDataSet(set);
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /** Appends values to the series, dropping its oldest values beyond maxPoints. */
    public void addEntries(String name, float[] values) {
        // For an unknown name both set and maxPoints.get are null, so addSeries must come first.
        ILineDataSet set = chart.getData().getDataSetByLabel(name, false);
        int max = maxPoints.get(name);
        for (float value : values) {
            int count = set.getEntryCount();
            // x follows the last entry, not the count. After removals x keeps rising: a full set
            // at x 0..511 gets x 512 and drops x 0.
            set.addEntry(new Entry(count == 0 ? 0 : set.getEntryForIndex(count - 1).getX() + 1, value));
            // Removing one after each add keeps the set at max entries.
            if (set.getEntryCount() > max) set.removeFirst();
        }
        // Redraws once per call, not once per value.
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /** Adds the values to the series, as addEntries does (the window of a sample fills it whole). */
    public void updateSeries(String name, float[] values) {
        addEntries(name, values);
    }
}
