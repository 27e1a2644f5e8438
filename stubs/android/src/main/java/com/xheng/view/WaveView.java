// Stand-in for com.xheng.view.WaveView (private xheng library): ripples that grow from the centre
// of the view and fade out. Each ripple lives for the set duration; a new one starts every third
// of it while the view is started. The interpolator shapes the growth.
package com.xheng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WaveView extends View {

    private static final long FRAME = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> startTimes = new ArrayList<>();
    private long duration = 2000;
    private int color = Color.argb(128, 255, 255, 255);
    private Interpolator interpolator = new LinearInterpolator();
    private boolean running;

    private final Runnable spawn = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            startTimes.add(android.os.SystemClock.uptimeMillis());
            invalidate();
            postDelayed(this, Math.max(1, duration / 3));
        }
    };

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running && startTimes.isEmpty()) return;
            invalidate();
            postDelayed(this, FRAME);
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setDuration(int duration) {
        this.duration = Math.max(1, duration);
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    /** ARGB colour; its alpha is the ripples' opacity when they start. */
    public void setColor(int color) {
        this.color = color;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator == null ? new LinearInterpolator() : interpolator;
    }

    public void start() {
        if (running) return;
        running = true;
        removeCallbacks(spawn);
        removeCallbacks(frame);
        post(spawn);
        post(frame);
    }

    /** No new ripples start; those under way grow to their end. */
    public void stop() {
        running = false;
        removeCallbacks(spawn);
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        removeCallbacks(spawn);
        removeCallbacks(frame);
        startTimes.clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        Iterator<Long> it = startTimes.iterator();
        while (it.hasNext()) {
            float progress = (now - it.next()) / (float) duration;
            if (progress >= 1f) {
                it.remove();
                continue;
            }
            float grown = interpolator.getInterpolation(progress);
            paint.setColor(color);
            paint.setAlpha((int) (Color.alpha(color) * (1f - grown)));
            canvas.drawCircle(cx, cy, maxRadius * grown, paint);
        }
    }
}
