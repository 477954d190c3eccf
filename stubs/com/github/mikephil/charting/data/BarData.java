// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart reads to draw).
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** What a BarChart shows: one or more sets of bars. */
public class BarData {
    private final List<BarDataSet> dataSets;
    /** In x units: the share of the space between two x positions that a bar covers. */
    private float barWidth = 0.8f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Puts the i-th bars of all sets side by side in group i, which starts at fromX + i and is 1 wide when
     * groupSpace + sets * (barWidth + barSpace) is 1: each bar's x becomes its middle.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (dataSets.size() <= 1) throw new RuntimeException("BarData needs to hold at least 2 BarDataSets to allow grouping.");
        int count = 0;
        for (BarDataSet set : dataSets) count = Math.max(count, set.getEntries().size());
        float groupWidth = dataSets.size() * (barWidth + barSpace) + groupSpace;
        for (int i = 0; i < count; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2;
            for (BarDataSet set : dataSets) {
                x += barSpace / 2 + barWidth / 2;
                if (i < set.getEntries().size()) set.getEntries().get(i).setX(x);
                x += barWidth / 2 + barSpace / 2;
            }
        }
    }
}
