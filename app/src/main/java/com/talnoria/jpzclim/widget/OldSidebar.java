/*
 * Draws a fixed column of 27 index entries (A to Z plus "#") in equal-height cells and turns a
 * touch or drag over it into a jump in the attached ListView. The touch handler maps the y
 * coordinate to a cell and highlights that cell. scrollTo then looks up the adapter's
 * SectionIndexer and finds the section whose string form equals the entry. setListView has to be
 * called before a touch can scroll anything, and lifting or cancelling the touch clears the
 * highlight.
 */
package com.talnoria.jpzclim.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The A-Z index at the side of the contact list: touching or sliding over a letter scrolls the
 * list to that letter's section (the list's adapter is a SectionIndexer whose sections are the
 * index letters).
 */
public class OldSidebar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;
    /**
     * Index of the highlighted entry, or -1 when nothing is touched; comparing against it also
     * stops repeated scrolling while the finger stays in one cell.
     */
    private int pressed = -1;

    public OldSidebar(Context context) {
        this(context, null);
    }

    public OldSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == pressed ? Color.BLACK : Color.DKGRAY);
            paint.setFakeBoldText(i == pressed);
            // The baseline sits three quarters of the way down each cell, which roughly centres
            // the glyph. On a 540 px tall view each cell is 20 px, so entry 0 is drawn at y 15.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.75f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Maps y to a cell in proportion: on a 540 px view, y 100 gives 100/540*27 = 5.0,
                // which is entry F. The clamp below keeps drags above the top or below the bottom
                // on the first or last entry.
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                if (index != pressed) {
                    pressed = index;
                    scrollTo(LETTERS[index]);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                invalidate();
                // performClick keeps custom touch handling visible to accessibility services as a
                // click.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollTo(String letter) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            // A ListView with headers or footers wraps the real adapter, so the SectionIndexer is
            // looked for on the adapter underneath.
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        Object[] sections = indexer.getSections();
        if (sections == null) {
            return;
        }
        for (int i = 0; i < sections.length; i++) {
            if (letter.equals(String.valueOf(sections[i]))) {
                // getPositionForSection counts adapter rows only, so the header count is added to
                // get the ListView position. A letter without a matching section leaves the list
                // where it is.
                listView.setSelection(indexer.getPositionForSection(i) + listView.getHeaderViewsCount());
                return;
            }
        }
    }
}
