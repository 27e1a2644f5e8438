// Stand-in for the chat UI kit's EaseSwitchButton: an on/off switch drawn in code; the screen flips it.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch (closed at first). A click only reaches the click listener: the screens decide
 * and call openSwitch()/closeSwitch() themselves, often after the server has agreed. The state is
 * also shown as the view's activated state.
 */
public class EaseSwitchButton extends View {
    private static final int OPEN_COLOR = Color.rgb(0x4C, 0xD9, 0x64);
    private static final int CLOSE_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

    private boolean open;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public EaseSwitchButton(Context context) {
        this(context, null);
    }

    public EaseSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EaseSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isSwitchOpen() {
        return open;
    }

    public void openSwitch() {
        setState(true);
    }

    public void closeSwitch() {
        setState(false);
    }

    private void setState(boolean open) {
        this.open = open;
        setActivated(open);
        setContentDescription(open ? "开" : "关");
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = resolveSize((int) (50 * density), widthMeasureSpec);
        int h = resolveSize((int) (30 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float r = h / 2f;
        track.set(left, top, left + w, top + h);
        paint.setColor(open ? OPEN_COLOR : CLOSE_COLOR);
        canvas.drawRoundRect(track, r, r, paint);
        float thumbR = r - Math.max(1f, h / 15f);
        float cx = open ? left + w - r : left + r;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + r, thumbR, paint);
    }
}
