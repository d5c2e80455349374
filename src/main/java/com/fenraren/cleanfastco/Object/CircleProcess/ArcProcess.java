package com.fenraren.cleanfastco.Object.CircleProcess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The meter's arc: a faint track over the hand's span and, over it, the part up to the progress
 * (0 to 100).
 */
public class ArcProcess extends View {
    private int progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ArcProcess(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped, so 150 draws as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is 7% of the smaller side, and the oval is inset by it so the line stays
        // inside the view. For example, a 200 px view gets a 14 px stroke on an oval from 14 to
        // 186.
        float stroke = Math.min(getWidth(), getHeight()) * 0.07f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // The hand's 0 degrees points up, the canvas's 0 degrees to the right.
        float start = DimensionUtils.START_DEGREE - 90;
        paint.setColor(0x40FFFFFF);
        canvas.drawArc(oval, start, DimensionUtils.SWEEP_DEGREE, false, paint);
        paint.setColor(Color.WHITE);
        // At 50 the arc sweeps 126.5 degrees.
        canvas.drawArc(oval, start, DimensionUtils.SWEEP_DEGREE * progress / 100f, false, paint);
    }
}
