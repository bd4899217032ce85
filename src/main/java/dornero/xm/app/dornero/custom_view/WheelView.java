/*
 * Shows a list of strings as a wheel: a ScrollView held at exactly 2*offset+1 rows over an inner
 * vertical layout of the items padded with blank rows. Scrolling recolors the row nearest the
 * centre; after the finger lifts, checkStop polls every 50 ms until the scroll stops, then snaps
 * to the nearest item and reports it. setOffset must come before setItems, because the padding
 * rows are built there.
 */
package dornero.xm.app.dornero.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择: 显示 offset * 2 + 1 行, 中间一行是选中项. 上下各补 offset 个空行, 所以第 i 项
 * (items.get(i)) 在 scrollY = i * 行高 时居中. setSeletion 和 onSelected 的下标都是 items 的下标.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private LinearLayout views;
    private List<String> items = new ArrayList<String>();
    private int offset = 1;         //上下各补几个空行
    private int itemHeight;
    /**
     * Index into items, not into the row list; set by setSeletion and by checkStop after a snap.
     */
    private int selectedIndex;
    /**
     * Scroll position seen at the last check; checkStop treats an unchanged value as a stopped
     * fling.
     */
    private int lastScrollY;
    private OnWheelViewListener onWheelViewListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        views = new LinearLayout(getContext());
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
        setVerticalScrollBarEnabled(false);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        items = list;
        views.removeAllViews();
        // e.g. 3 items with offset 1 give 5 rows: k = -1 and k = 3 are blank, and the items fill
        // rows 1 to 3.
        for (int i = 0; i < list.size() + offset * 2; i++) {
            int k = i - offset;
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            tv.setText(k >= 0 && k < list.size() ? list.get(k) : "");
            views.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        }
        requestLayout();
        // Uses the current selectedIndex, so a selection made before setItems is still
        // highlighted.
        refreshItemColor(selectedIndex);
    }

    /** 选中 items.get(position), 超出范围时取最近的一项 */
    public void setSeletion(int position) {
        // On an empty list min gives -1 and max lifts it to 0.
        selectedIndex = Math.max(0, Math.min(position, items.size() - 1));
        refreshItemColor(selectedIndex);
        // 布局完成之前 scrollTo 会被限制为 0
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, selectedIndex * itemHeight);
            }
        });
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced exactly, whatever the layout asks: offset 1 with 120 px rows gives
        // 360 px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Highlights the row nearest the centre while moving, e.g. t = 170 with 120 px rows gives
        // round(1.42) = 1.
        refreshItemColor(Math.round(t / (float) itemHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastScrollY = getScrollY();
            // Dropping a pending check keeps a single polling chain per gesture.
            removeCallbacks(checkStop);
            postDelayed(checkStop, 50);
        }
        return super.onTouchEvent(ev);
    }

    // 每 50ms 看一次, 滚动停下后对齐到最近的一项并通知
    private Runnable checkStop = new Runnable() {
        @Override
        public void run() {
            // A fling keeps moving after ACTION_UP, so the check repeats until two reads 50 ms
            // apart match.
            if (lastScrollY != getScrollY()) {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            if (items.size() == 0) {
                return;
            }
            selectedIndex = Math.max(0, Math.min(Math.round(getScrollY() / (float) itemHeight), items.size() - 1));
            // smoothScrollTo fires onScrollChanged too, but posts no new check, since checks start
            // only on ACTION_UP.
            smoothScrollTo(0, selectedIndex * itemHeight);
            refreshItemColor(selectedIndex);
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    };

    private void refreshItemColor(int index) {
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i - offset == index ? Color.parseColor("#333333") : Color.parseColor("#BBBBBB"));
        }
    }
}
