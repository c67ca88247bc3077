/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data.Entry), a library no
 * repository here serves: one point of a data set, at x and y.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
