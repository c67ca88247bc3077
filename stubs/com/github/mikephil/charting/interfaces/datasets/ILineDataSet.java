/*
 * Stand-in for MPAndroidChart's ILineDataSet
 * (com.github.mikephil.charting.interfaces.datasets.ILineDataSet), a library no repository here
 * serves: what LineData.getDataSetByLabel gives. Only what the app's ChartController calls is here.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    boolean addEntry(Entry e);

    boolean removeFirst();

    int getEntryCount();

    Entry getEntryForIndex(int index);
}
