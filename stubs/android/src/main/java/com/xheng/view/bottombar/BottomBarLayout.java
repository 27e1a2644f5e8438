// Stand-in for com.xheng.view.bottombar.BottomBarLayout (private xheng library): a row of
// BottomBarItem tabs (its children in the layout). A tap selects the tab and tells the listener
// (also when the tab was already selected); setUnread puts a count badge on a tab.
package com.xheng.view.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomBarLayout extends LinearLayout {

    private final List<BottomBarItem> items = new ArrayList<>();
    private int currentItem = 0;
    private OnItemSelectedListener onItemSelectedListener;

    public BottomBarLayout(Context context) {
        this(context, null);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        items.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomBarItem) {
                final BottomBarItem item = (BottomBarItem) child;
                final int position = items.size();
                items.add(item);
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(position);
                    }
                });
            }
        }
        if (!items.isEmpty()) {
            currentItem = 0;
            for (int i = 0; i < items.size(); i++) items.get(i).setSelected(i == 0);
        }
    }

    private void select(int position) {
        int previous = currentItem;
        for (int i = 0; i < items.size(); i++) items.get(i).setSelected(i == position);
        currentItem = position;
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(items.get(position), previous, position);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /** Badge count for the tab at position (0 hides the badge). */
    public void setUnread(int position, int unreadNum) {
        if (position >= 0 && position < items.size()) items.get(position).setUnreadNum(unreadNum);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(BottomBarItem bottomBarItem, int previousPosition, int currentPosition);
    }
}
