// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart reads to draw).
package com.github.mikephil.charting.data;

/** What a BarChart shows: one set of bars. */
public class BarData {
    private final BarDataSet dataSet;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }
}
