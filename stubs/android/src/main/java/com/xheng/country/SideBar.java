// Stand-in for com.xheng.country.SideBar (private xheng library): a vertical index of letters
// (A to Z to start with; more can be inserted). Touching or sliding over it reports the letter
// under the finger; lifting the finger reports a reset.
package com.xheng.country;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SideBar extends View {

    public final List<String> indexes = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterChangeListener onLetterChangeListener;
    private int touched = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (char c = 'A'; c <= 'Z'; c++) indexes.add(String.valueOf(c));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
    }

    /** Inserts index at position (0 is the top; indexes.size() appends). */
    public void addIndex(String index, int position) {
        indexes.add(Math.max(0, Math.min(position, indexes.size())), index);
        invalidate();
    }

    public void setOnLetterChangeListener(OnLetterChangeListener listener) {
        this.onLetterChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indexes.isEmpty()) return;
        float cell = getHeight() / (float) indexes.size();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baselineShift = (cell - (fm.bottom - fm.top)) / 2f - fm.top;
        for (int i = 0; i < indexes.size(); i++) {
            paint.setColor(i == touched ? Color.BLACK : Color.GRAY);
            canvas.drawText(indexes.get(i), getWidth() / 2f, i * cell + baselineShift, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indexes.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int h = Math.max(1, getHeight());
                int i = (int) (event.getY() / h * indexes.size());
                i = Math.max(0, Math.min(indexes.size() - 1, i));
                if (i != touched) {
                    touched = i;
                    invalidate();
                    if (onLetterChangeListener != null) {
                        onLetterChangeListener.onLetterChange(indexes.get(i));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = -1;
                invalidate();
                if (onLetterChangeListener != null) onLetterChangeListener.onReset();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnLetterChangeListener {
        void onLetterChange(String letter);

        void onReset();
    }
}
