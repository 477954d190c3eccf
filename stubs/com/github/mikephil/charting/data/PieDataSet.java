// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart reads to draw).
package com.github.mikephil.charting.data;

import java.util.List;

/** The slices of a pie with one colour per slice. */
public class PieDataSet {
    private final List<PieEntry> entries;
    private List<Integer> colors;
    private boolean drawValues = true;

    /** The label names the whole set; the stand-in's legend names the slices instead, so it is not kept. */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
