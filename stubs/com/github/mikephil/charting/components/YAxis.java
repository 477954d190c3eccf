// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart reads to draw).
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A value axis of a bar chart: its top value, how many steps it is labelled in, its grid colour. */
public class YAxis {
    private boolean enabled = true;
    private int gridColor = Color.LTGRAY;
    private float axisMaximum = Float.NaN;
    private int labelCount = 5;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    /** Fixes the top of the axis; until then it is the largest value. */
    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    /** The axis is split into this many equal steps, each boundary gets a grid line and a label. */
    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getGridColor() {
        return gridColor;
    }

    /** NaN while not set. */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    public int getLabelCount() {
        return labelCount;
    }
}
