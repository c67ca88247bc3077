/*
 * Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data.LineData), a library
 * no repository here serves: the data sets a LineChart draws, in the order they were added.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public void addDataSet(LineDataSet d) {
        // This stub adds a null set, unlike MPAndroidChart, which ignores it.
        dataSets.add(d);
    }

    public ILineDataSet getDataSetByLabel(String label, boolean ignorecase) {
        for (LineDataSet d : dataSets) {
            if (ignorecase ? label.equalsIgnoreCase(d.getLabel()) : label.equals(d.getLabel())) return d;
        }
        return null;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /** The stand-in reads its data sets when it draws, so there is nothing to recalculate. */
    public void notifyDataChanged() {
    }
}
