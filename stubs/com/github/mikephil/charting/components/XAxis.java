// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart reads to draw).
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

/** The axis of the bar positions: one grid line and one label per bar. */
public class XAxis {
    /** The app only puts the labels below the bars (beside them in a horizontal chart). */
    public enum XAxisPosition { BOTTOM }

    // Position and granularity are kept as set; the chart always draws one label per bar on the BOTTOM side,
    // which is what the app's BOTTOM and granularity 1 ask for.
    private XAxisPosition position = XAxisPosition.BOTTOM;
    private float granularity = 1f;
    private int gridColor = Color.LTGRAY;
    private IndexAxisValueFormatter valueFormatter;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public int getGridColor() {
        return gridColor;
    }

    public IndexAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
