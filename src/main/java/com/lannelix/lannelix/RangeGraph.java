package com.lannelix.lannelix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A bar on backgroundColor showing the value set with setValue (0-100) in barColor: growing from
 * the left when horizontal, from the bottom otherwise.
 */
public class RangeGraph extends View {

    public int backgroundColor;
    public int barColor;
    private final boolean horizontal;
    private float value = 0;
    private final Paint paint = new Paint();

    public RangeGraph(Context context, boolean horizontal) {
        super(context);
        this.horizontal = horizontal;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(backgroundColor);
        float part = Math.max(0f, Math.min(100f, value)) / 100f;
        paint.setColor(barColor);
        if (horizontal)
            canvas.drawRect(0, 0, w * part, h, paint);
        else
            canvas.drawRect(0, h - h * part, w, h, paint);
    }
}
