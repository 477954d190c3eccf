// Stand-in for the MPAndroidChart library: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;

/** A BarChart lying on its side: the bars grow to the right, the first one at the bottom, the x labels on the left. */
public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context);
        horizontal = true;
    }
}
