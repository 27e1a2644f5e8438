// Stand-in for com.scwang.smartrefresh.layout.SmartRefreshLayout (SmartRefreshLayout 1.x): wraps
// one content view (its child in the layout). Pulling down when the content is at its top shows
// a header; released past the header's height it starts a refresh and calls the
// OnRefreshListener. Pulling up at the content's end does the same with a footer and the
// OnLoadMoreListener (when load-more is enabled). The header or footer stays until
// finishRefresh() / finishLoadMore().
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    private final TextView header;
    private final TextView footer;
    private final int barHeight;
    private final int touchSlop;
    private View content;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private int state = IDLE;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Header and footer here are plain text rows built in code, whereas the library draws them
        // with RefreshHeader and RefreshFooter views that can be swapped through setRefreshHeader
        // and setRefreshFooter.
        header = bar(context, Gravity.TOP);
        footer = bar(context, Gravity.BOTTOM);
        setClipChildren(true);
    }

    private TextView bar(Context context, int gravity) {
        TextView t = new TextView(context);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(Color.GRAY);
        t.setVisibility(INVISIBLE);
        t.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, gravity));
        return t;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) content = getChildAt(0);
        addView(header);
        addView(footer);
    }

    private View content() {
        if (content == null && getChildCount() > 2) content = getChildAt(0);
        return content;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == REFRESHING || state == PULL_DOWN) settle();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == LOADING || state == PULL_UP) settle();
        return this;
    }

    /**
     * Content, header and footer jump straight back to rest here, whereas the library animates the
     * rebound when a refresh or load-more ends or a pull is let go short.
     */
    private void settle() {
        state = IDLE;
        offset(0);
        header.setVisibility(INVISIBLE);
        footer.setVisibility(INVISIBLE);
    }

    /** Moves the content by dy (positive: down, showing the header; negative: up, the footer). */
    private void offset(float dy) {
        View c = content();
        if (c != null) c.setTranslationY(dy);
        header.setTranslationY(Math.max(0, dy) - barHeight);
        footer.setTranslationY(barHeight + Math.min(0, dy));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (state == REFRESHING || state == LOADING) return super.onInterceptTouchEvent(ev);
        View c = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && enableRefresh && (c == null || !c.canScrollVertically(-1))) {
                    state = PULL_DOWN;
                    return true;
                }
                if (dy < -touchSlop && enableLoadMore && (c == null || !c.canScrollVertically(1))) {
                    state = PULL_UP;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != PULL_DOWN && state != PULL_UP) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY = ev.getY();
                return enableRefresh || enableLoadMore;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && state == IDLE) {
                float dy = ev.getY() - downY;
                if (dy > touchSlop && enableRefresh) state = PULL_DOWN;
                else if (dy < -touchSlop && enableLoadMore) state = PULL_UP;
                else return true;
            } else {
                return super.onTouchEvent(ev);
            }
        }
        // The pull is simply half the finger's travel, clamped below, whereas the library applies
        // its own drag rate and damping to the finger's movement.
        float pulled = (ev.getY() - downY) / 2f;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (state == PULL_DOWN) {
                    pulled = Math.max(0, Math.min(pulled, barHeight * 2));
                    header.setVisibility(VISIBLE);
                    header.setText(pulled >= barHeight ? "释放立即刷新" : "下拉刷新");
                } else {
                    pulled = Math.min(0, Math.max(pulled, -barHeight * 2));
                    footer.setVisibility(VISIBLE);
                    footer.setText(-pulled >= barHeight ? "释放立即加载" : "上拉加载更多");
                }
                offset(pulled);
                return true;
            case MotionEvent.ACTION_UP:
                if (state == PULL_DOWN && pulled >= barHeight) {
                    state = REFRESHING;
                    offset(barHeight);
                    header.setText("正在刷新...");
                    if (onRefreshListener != null) onRefreshListener.onRefresh(this);
                } else if (state == PULL_UP && -pulled >= barHeight) {
                    state = LOADING;
                    offset(-barHeight);
                    footer.setText("正在加载...");
                    if (onLoadMoreListener != null) onLoadMoreListener.onLoadMore(this);
                } else {
                    settle();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return true;
        }
    }
}
