// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart reads to draw).
package com.github.mikephil.charting.data;

import java.util.List;

/** The bars of a chart with one colour per bar. */
public class BarDataSet {
    private final List<BarEntry> entries;
    private List<Integer> colors;

    /** The label names the whole set; the stand-in's legend names the bars instead, so it is not kept. */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
