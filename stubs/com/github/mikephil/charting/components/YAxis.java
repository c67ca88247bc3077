/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components.YAxis), a library
 * no repository here serves: the range of a chart's left or right axis.
 */
package com.github.mikephil.charting.components;

public class YAxis {
    /**
     * Unset limits stay at -1 and 1 in this stub, unlike MPAndroidChart, whose axis fits unset
     * limits to the data.
     */
    private float min = -1, max = 1;

    public void setAxisMinimum(float min) {
        this.min = min;
    }

    public void setAxisMaximum(float max) {
        this.max = max;
    }

    public float getAxisMinimum() {
        return min;
    }

    public float getAxisMaximum() {
        return max;
    }
}
