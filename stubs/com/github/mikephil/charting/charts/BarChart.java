// Stand-in for the MPAndroidChart library: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the bars of its BarData upwards from 0, one slot per whole x position, each bar at its x and as wide as the
 * data's bar width, in the colours of its set, with a grid and labels: the x labels from the x axis formatter (the
 * x value itself without one), the values on the shown value axis (left, or right when left is disabled).
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    /** Set by HorizontalBarChart. */
    boolean horizontal;

    public BarChart(Context context) {
        super(context);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** Puts the bars of the sets side by side; see BarData.groupBars. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        data.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getDataSets().get(0).getEntries().isEmpty()) return;
        BarDataSet set = data.getDataSets().get(0);
        IndexAxisValueFormatter formatter = xAxis.getValueFormatter();

        // The legend names the bars of the first set; the ranges of both axes hold every bar, and the value axis
        // always holds 0.
        List<String> labels = new ArrayList<String>();
        for (BarEntry entry : set.getEntries()) labels.add(label(formatter, entry.getX()));
        int minX = Math.round(set.getEntries().get(0).getX());
        int maxX = minX;
        float minY = 0;
        float maxY = 0;
        for (BarDataSet each : data.getDataSets()) {
            for (BarEntry entry : each.getEntries()) {
                minX = Math.min(minX, Math.round(entry.getX()));
                maxX = Math.max(maxX, Math.round(entry.getX()));
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        float labelWidth = 0;
        for (int x = minX; x <= maxX; x++) labelWidth = Math.max(labelWidth, paint.measureText(label(formatter, x)));
        YAxis axis = axisLeft.isEnabled() ? axisLeft : axisRight;
        if (!Float.isNaN(axis.getAxisMaximum())) maxY = axis.getAxisMaximum();
        if (maxY <= minY) maxY = minY + 1;
        int steps = Math.max(1, axis.getLabelCount());
        float stepWidth = 0;
        for (int i = 0; i <= steps; i++) stepWidth = Math.max(stepWidth, paint.measureText(format(minY + (maxY - minY) * i / steps)));

        // The plot area: what is left after the legend, the description and the axis labels.
        float size = paint.getTextSize();
        float gap = size / 2;
        float top = legend.draw(canvas, paint, getWidth(), labels, set.getColors());
        float bottom = getHeight() - description.draw(canvas, paint, getWidth(), getHeight());
        RectF area = new RectF(gap, top + gap, getWidth() - gap, bottom - gap);
        if (!horizontal) {
            area.bottom -= size * 1.5f;
            if (axis.isEnabled() && axis == axisLeft) area.left += stepWidth + gap;
            if (axis.isEnabled() && axis == axisRight) area.right -= stepWidth + gap;
        } else {
            area.left += labelWidth + gap;
            // Room for half of the last value label, which is centred on the right edge.
            if (axis.isEnabled()) area.right -= stepWidth / 2;
            if (axis.isEnabled() && axis == axisLeft) area.top += size * 1.5f;
            if (axis.isEnabled() && axis == axisRight) area.bottom -= size * 1.5f;
        }
        if (area.width() <= 0 || area.height() <= 0) return;

        // Value grid lines and their labels.
        for (int i = 0; i <= steps; i++) {
            float value = minY + (maxY - minY) * i / steps;
            float p = valuePos(area, value, minY, maxY);
            paint.setColor(axis.getGridColor());
            if (!horizontal) canvas.drawLine(area.left, p, area.right, p, paint);
            else canvas.drawLine(p, area.top, p, area.bottom, paint);
            if (!axis.isEnabled()) continue;
            paint.setColor(Color.DKGRAY);
            if (!horizontal) {
                paint.setTextAlign(axis == axisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(format(value), axis == axisLeft ? area.left - gap : area.right + gap, p + size / 3, paint);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(format(value), p, axis == axisLeft ? area.top - gap : area.bottom + size, paint);
            }
        }

        // One grid line and one label per slot.
        float slot = (horizontal ? area.height() : area.width()) / (maxX - minX + 1);
        for (int x = minX; x <= maxX; x++) {
            float c = slotCentre(area, x - minX, slot);
            paint.setColor(xAxis.getGridColor());
            if (!horizontal) canvas.drawLine(c, area.top, c, area.bottom, paint);
            else canvas.drawLine(area.left, c, area.right, c, paint);
            paint.setColor(Color.DKGRAY);
            if (!horizontal) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label(formatter, x), c, area.bottom + size * 1.2f, paint);
            } else {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(formatter, x), area.left - gap, c + size / 3, paint);
            }
        }

        // The bars, set by set, from 0 to their value, cut off at the edges of the plot area.
        float base = valuePos(area, 0, minY, maxY);
        float half = slot * data.getBarWidth() / 2;
        canvas.save();
        canvas.clipRect(area);
        for (BarDataSet each : data.getDataSets()) {
            List<BarEntry> entries = each.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                float c = slotCentre(area, entries.get(i).getX() - minX, slot);
                float p = valuePos(area, entries.get(i).getY(), minY, maxY);
                paint.setColor(each.getColors().get(i));
                if (!horizontal) canvas.drawRect(c - half, Math.min(base, p), c + half, Math.max(base, p), paint);
                else canvas.drawRect(Math.min(base, p), c - half, Math.max(base, p), c + half, paint);
            }
        }
        canvas.restore();
    }

    /** Where a value lies on the value axis: up from the bottom, or right from the left side when horizontal. */
    private float valuePos(RectF area, float value, float min, float max) {
        float share = (value - min) / (max - min);
        return horizontal ? area.left + share * area.width() : area.bottom - share * area.height();
    }

    /** The middle of the slot of a bar: right from the left side, or up from the bottom when horizontal. */
    private float slotCentre(RectF area, float index, float slot) {
        return horizontal ? area.bottom - (index + 0.5f) * slot : area.left + (index + 0.5f) * slot;
    }

    private static String label(IndexAxisValueFormatter formatter, float x) {
        return formatter != null ? formatter.getLabel(x) : format(x);
    }

    private static String format(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
