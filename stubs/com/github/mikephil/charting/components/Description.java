// Stand-in for the MPAndroidChart library: only the members the app calls (plus what the chart needs to draw it).
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** A short text in the bottom right corner of a chart. */
public class Description {
    private String text = "";
    private boolean enabled = true;

    public void setText(String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Draws the text and returns the height it takes from the bottom of the chart (0 when nothing is shown). */
    public float draw(Canvas canvas, Paint paint, float width, float height) {
        if (!enabled || text.isEmpty()) return 0;
        float size = paint.getTextSize();
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(text, width - size / 2, height - size / 2, paint);
        return size * 1.5f;
    }
}
