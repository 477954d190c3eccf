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
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/** Draws the slices of its PieData clockwise from the top, each sized by its value, in the colours of the set. */
public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private boolean drawHole = true;
    private boolean drawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** With the hole (the default) the pie is a ring: its inner half is left white. */
    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    /** Whether each slice shows its label. */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, unlike MPAndroidChart, which shows its no-data
        // text in the middle of the view.
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        List<Integer> colors = set.getColors();
        List<String> labels = new ArrayList<String>();
        float total = 0;
        for (PieEntry entry : entries) {
            labels.add(entry.getLabel());
            total += Math.abs(entry.getValue());
        }

        float size = paint.getTextSize();
        // The legend always takes rows at the top of this stub, with the pie fitted into the space
        // left between it and the description, whatever alignment is set.
        float top = legend.draw(canvas, paint, getWidth(), labels, colors);
        float bottom = getHeight() - description.draw(canvas, paint, getWidth(), getHeight());
        float radius = Math.min(getWidth(), bottom - top) / 2 - size / 2;
        if (radius <= 0 || total == 0) return;
        float cx = getWidth() / 2f;
        float cy = (top + bottom) / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float angle = -90;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getValue()) / total * 360;
            paint.setColor(colors.get(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        // Only the white hole at half the radius is drawn, whereas MPAndroidChart by default also
        // draws a semi-transparent circle around the hole.
        float hole = drawHole ? radius / 2 : 0;
        if (drawHole) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, hole, paint);
        }

        // Value and/or label in the middle of each slice, white on the slice colour.
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        float textRadius = (radius + hole) / 2;
        angle = -90;
        for (PieEntry entry : entries) {
            float sweep = Math.abs(entry.getValue()) / total * 360;
            double middle = Math.toRadians(angle + sweep / 2);
            angle += sweep;
            float x = cx + (float) Math.cos(middle) * textRadius;
            float y = cy + (float) Math.sin(middle) * textRadius;
            boolean drawValues = set.isDrawValuesEnabled();
            if (drawValues && drawEntryLabels) {
                canvas.drawText(format(entry.getValue()), x, y, paint);
                canvas.drawText(entry.getLabel(), x, y + size, paint);
            } else if (drawValues) {
                canvas.drawText(format(entry.getValue()), x, y + size / 3, paint);
            } else if (drawEntryLabels) {
                canvas.drawText(entry.getLabel(), x, y + size / 3, paint);
            }
        }
    }

    private static String format(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
