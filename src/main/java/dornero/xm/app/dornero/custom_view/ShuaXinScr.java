/*
 * Wraps scrollable content in a vertical layout with a header text above it and a footer text
 * below it, and turns an over-pull at the content's top or bottom into a refresh or load-more
 * request. onInterceptTouchEvent records the down position and, once a move passes the touch slop
 * at an edge with a listener set, takes the gesture; onTouchEvent then scrolls the whole layout by
 * half the finger travel. A long enough release parks the header or footer in view and calls the
 * listener until the caller calls the matching complete method. Both touch methods share the mode
 * field.
 */
package dornero.xm.app.dornero.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新 / 上拉加载的容器. 头部在内容上方 (负的 topMargin), 尾部在内容下方; 拉动时整体
 * scrollTo 露出头部或尾部. 内容 (通常是 match_parent 的 ScrollView) 滚到顶时下拉, 滚到底时上拉.
 */
public class ShuaXinScr extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(ShuaXinScr view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(ShuaXinScr view);
    }

    /**
     * mode goes from NONE to PULL_HEADER or PULL_FOOTER on a qualifying move, then to REFRESHING
     * on a long enough release or back to NONE; only the two complete methods leave REFRESHING.
     */
    private static final int NONE = 0, PULL_HEADER = 1, PULL_FOOTER = 2, REFRESHING = 3;

    private TextView header, footer;
    private int hight;              //头部和尾部的高度, 也是松手刷新的距离
    private int touchSlop;
    /**
     * Raw screen Y of the last ACTION_DOWN; every pull distance is measured from it.
     */
    private float downY;
    private int mode = NONE;
    /**
     * Mirrors the footer's visibility; while true, pullMode never returns PULL_FOOTER.
     */
    private boolean hideFooter = true;
    private OnHeaderRefreshListener onHeaderRefreshListener;
    private OnFooterRefreshListener onFooterRefreshListener;

    public ShuaXinScr(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // 50dp in pixels, e.g. 150 px at density 3; it is the header and footer height, the
        // release threshold and, doubled, the pull cap.
        hight = (int) (50 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        header = newText("下拉刷新");
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, hight);
        // A negative top margin equal to its height puts the header just above the visible top, so
        // only a negative scrollY reveals it.
        lp.topMargin = -hight;
        addView(header, lp);
        footer = newText("上拉加载更多");
        footer.setVisibility(GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, hight));
    }

    private TextView newText(String s) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#666666"));
        tv.setText(s);
        return tv;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 布局里的内容加在尾部后面, 把尾部移到最后
        removeView(footer);
        addView(footer);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
        onHeaderRefreshListener = l;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
        onFooterRefreshListener = l;
    }

    /** true: 数据不满一页, 不能上拉加载; false: 还可能有更多 */
    public void setHideShow(boolean hide) {
        hideFooter = hide;
        // GONE rather than INVISIBLE, so a hidden footer takes no space below the content.
        footer.setVisibility(hide ? GONE : VISIBLE);
    }

    public void onHeaderRefreshComplete() {
        // Either complete method ends REFRESHING and scrolls back to 0, whichever side started it.
        mode = NONE;
        header.setText("下拉刷新");
        scrollTo(0, 0);
    }

    public void onFooterRefreshComplete() {
        mode = NONE;
        footer.setText("上拉加载更多");
        scrollTo(0, 0);
    }

    // 除头部和尾部外, 有一个子控件还能往 direction 方向滚动就不算到顶 / 到底
    private boolean canScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // Header and footer are skipped so only real content decides; canScrollVertically(-1)
            // true means a child can still move toward its top.
            if (v != header && v != footer && v.canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }

    private int pullMode(float dy) {
        // Positive dy is a downward drag; it starts a header pull only past the slop, with a
        // listener set and no child able to scroll further up.
        if (dy > touchSlop && onHeaderRefreshListener != null && !canScroll(-1)) {
            return PULL_HEADER;
        }
        // A footer pull also needs setHideShow(false); when no content child can scroll down, e.g.
        // a short list, any upward drag past the slop qualifies.
        if (dy < -touchSlop && onFooterRefreshListener != null && !hideFooter && !canScroll(1)) {
            return PULL_FOOTER;
        }
        return NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mode == NONE) {
            mode = pullMode(ev.getRawY() - downY);
            // Returning true takes the rest of the gesture from the child, so later moves reach
            // onTouchEvent; while mode is not NONE, including REFRESHING, nothing is intercepted
            // here.
            return mode != NONE;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getRawY() - downY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                // Reached when no child consumed the down, e.g. a touch on empty space; returning
                // true keeps the following moves coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Covers gestures that reached this method without interception, where no pull
                // decision has been made yet.
                if (mode == NONE) {
                    mode = pullMode(dy);
                }
                if (mode == PULL_HEADER) {
                    // Halved and clamped to 0..2*hight: with hight 150 px, a 400 px drag scrolls
                    // 200 px, past 150, so the text asks to release; a 700 px drag is capped at
                    // 300.
                    int y = (int) Math.min(Math.max(0, dy / 2), hight * 2);
                    scrollTo(0, -y);
                    header.setText(y >= hight ? "松开刷新" : "下拉刷新");
                } else if (mode == PULL_FOOTER) {
                    int y = (int) Math.min(Math.max(0, -dy / 2), hight * 2);
                    scrollTo(0, y);
                    footer.setText(y >= hight ? "松开加载" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Decided from the actual scroll, not dy: with hight 150 px, a pull held at -200
                // starts a refresh and is parked at -150 so the header stays visible while
                // loading.
                if (mode == PULL_HEADER && -getScrollY() >= hight) {
                    mode = REFRESHING;
                    scrollTo(0, -hight);
                    header.setText("正在刷新...");
                    // The listener runs synchronously; it may call onHeaderRefreshComplete at
                    // once, which scrolls back and resets mode.
                    onHeaderRefreshListener.onHeaderRefresh(this);
                } else if (mode == PULL_FOOTER && getScrollY() >= hight) {
                    mode = REFRESHING;
                    scrollTo(0, hight);
                    footer.setText("正在加载...");
                    onFooterRefreshListener.onFooterRefresh(this);
                } else if (mode != REFRESHING) {
                    mode = NONE;
                    scrollTo(0, 0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
