/*
 * Draws a round countdown indicator: a full light-gray ring, a blue arc laid over it and a line of
 * text centred inside. Each setter changes one piece of state and calls invalidate(), so onDraw
 * repaints the view from the current progress, text and text colour.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Countdown wheel of the stop screen: a ring, the arc swept so far (progress in degrees, 0 to
 * 360) and a text in its middle.
 */
public class ProgressWheel extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private String text = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and scaled to pixels, so with a density of 2 the 20 dp strokes
        // become 40 px and the 48 dp text becomes 96 px.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(20 * density);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(20 * density);
        arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(48 * density);
        textPaint.setColor(Color.BLACK);
    }

    public void resetCount() {
        progress = 0;
        text = "";
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setProgress(int degrees) {
        // Clamps the value into the 0 to 360 range the arc can sweep. For example, 400 becomes
        // 360, which is a full circle, and -10 becomes 0.
        progress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so half its width would fall outside the bounds.
        // Pulling the square in by that half keeps the ring from being clipped at the view's
        // edges.
        float inset = ringPaint.getStrokeWidth() / 2;
        // Builds the largest square that fits, centred in the view. For a 300x200 view with a 40
        // px stroke: inset is 20, size is 200 - 40 = 160, left is (300 - 160) / 2 = 70 and top is
        // (200 - 160) / 2 = 20.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // On the canvas, 0 degrees points to 3 o'clock. A start angle of -90 therefore begins the
        // arc at 12 o'clock, and it sweeps clockwise by progress degrees.
        canvas.drawArc(bounds, -90, progress, false, arcPaint);
        // Ascent is negative and descent is positive. Subtracting half their sum from the centre
        // places the middle of the glyphs, rather than the baseline, on the ring's centre line.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), baseline, textPaint);
    }
}
