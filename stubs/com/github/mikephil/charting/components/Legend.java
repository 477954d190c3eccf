// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart needs to draw it).
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

/** Colour boxes with the names of the slices or bars, in centred rows at the top of the chart. */
public class Legend {
    /** The app only places the legend at the top. */
    public enum LegendVerticalAlignment { TOP }

    /** The app only centres the legend. */
    public enum LegendHorizontalAlignment { CENTER }

    private boolean enabled = true;
    // Kept as set; with only TOP and CENTER there is no other place to draw it.
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.TOP;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.CENTER;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
    }

    /** Draws one box per colour with its label and returns the height it takes from the top (0 when disabled). */
    public float draw(Canvas canvas, Paint paint, float width, List<String> labels, List<Integer> colors) {
        if (!enabled || labels.isEmpty()) return 0;
        float size = paint.getTextSize();
        float gap = size / 2;
        float y = gap;
        paint.setTextAlign(Paint.Align.LEFT);
        int first = 0;
        while (first < labels.size()) {
            // Put as many entries in this row as fit the width (at least one).
            int last = first;
            float rowWidth = itemWidth(paint, labels.get(first));
            while (last + 1 < labels.size() && rowWidth + gap + itemWidth(paint, labels.get(last + 1)) <= width) {
                last++;
                rowWidth += gap + itemWidth(paint, labels.get(last));
            }
            float x = (width - rowWidth) / 2;
            for (int i = first; i <= last; i++) {
                paint.setColor(colors.get(i));
                canvas.drawRect(x, y, x + size, y + size, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(labels.get(i), x + size * 1.3f, y + size * 0.85f, paint);
                x += itemWidth(paint, labels.get(i)) + gap;
            }
            y += size * 1.5f;
            first = last + 1;
        }
        return y;
    }

    private static float itemWidth(Paint paint, String label) {
        return paint.getTextSize() * 1.3f + paint.measureText(label);
    }
}
