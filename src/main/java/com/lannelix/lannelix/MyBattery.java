package com.lannelix.lannelix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A battery gauge: on backgroundColor, a battery outline (terminal on the right) in barColor,
 * filled from the left to the level set with setValue (0-100).
 */
public class MyBattery extends View {

    public int backgroundColor;
    public int barColor;
    private int value = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyBattery(Context context) {
        super(context);
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(backgroundColor);

        float stroke = Math.max(1f, h / 12f);
        float tip = w / 12f;
        RectF body = new RectF(stroke / 2, stroke / 2, w - tip - stroke / 2, h - stroke / 2);
        paint.setColor(barColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRect(body, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - tip, h / 3f, w, h * 2 / 3f, paint);

        // The level sits inside the outline with a gap of one stroke width.
        int level = Math.max(0, Math.min(100, value));
        float inLeft = body.left + stroke * 1.5f;
        float inRight = body.right - stroke * 1.5f;
        if (level > 0 && inRight > inLeft)
            canvas.drawRect(inLeft, body.top + stroke * 1.5f, inLeft + (inRight - inLeft) * level / 100f, body.bottom - stroke * 1.5f, paint);
    }
}
