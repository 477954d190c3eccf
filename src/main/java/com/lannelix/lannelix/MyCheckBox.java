package com.lannelix.lannelix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * A check box, or a toggle switch when styleToogle is set, drawn at the left of the view and
 * centred vertically. Touches don't change it: the owner flips it with setIsChecked. Colours come
 * from the owning ActionInput (table cells have none and use black on white): the outline, tick
 * and knob in textColor; the inside in focusColor when checked, backgroundColor when not and
 * disabledColor while disabled.
 */
public class MyCheckBox extends View {

    public ActionInput action;
    /** Scaled height of the action; 0 means the view's own height is used. */
    public float actionHeight;
    public boolean styleToogle;
    private boolean isChecked = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyCheckBox(Context context) {
        super(context);
    }

    public void setIsChecked(boolean checked) {
        isChecked = checked;
        invalidate();
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int textColor = Color.BLACK;
        int backgroundColor = Color.WHITE;
        int focusColor = Color.LTGRAY;
        int disabledColor = Color.GRAY;
        if (action != null) {
            textColor = action.textColor;
            backgroundColor = action.backgroundColor;
            focusColor = action.focusColor;
            disabledColor = action.disabledColor;
        }
        int fill = !isEnabled() ? disabledColor : (isChecked ? focusColor : backgroundColor);

        float h = actionHeight > 0 ? Math.min(actionHeight, getHeight()) : getHeight();
        float size = h * 0.6f;
        float stroke = Math.max(1f, size / 10);
        float left = h * 0.2f;
        float top = (getHeight() - size) / 2;

        if (styleToogle) {
            // Track twice as wide as high; the knob sits right when checked, left when not.
            RectF track = new RectF(left, top, left + size * 2, top + size);
            float r = size / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawRoundRect(track, r, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(textColor);
            canvas.drawRoundRect(track, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
            float cx = isChecked ? track.right - r : track.left + r;
            canvas.drawCircle(cx, track.centerY(), r - stroke * 2, paint);
        } else {
            RectF box = new RectF(left, top, left + size, top + size);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawRect(box, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(textColor);
            canvas.drawRect(box, paint);
            if (isChecked) {
                Path tick = new Path();
                tick.moveTo(box.left + size * 0.2f, box.top + size * 0.5f);
                tick.lineTo(box.left + size * 0.42f, box.top + size * 0.75f);
                tick.lineTo(box.left + size * 0.8f, box.top + size * 0.25f);
                paint.setStrokeWidth(stroke * 1.5f);
                canvas.drawPath(tick, paint);
            }
        }
    }
}
