/*
 * Puts itself into a ViewPager's private mScroller field through reflection, so the pager's page
 * changes use an accelerating interpolator and a fixed 1500 ms duration.
 */
package dornero.xm.app.dornero.tools;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 放慢 ViewPager 的翻页速度
 */
public class ViewPagerScroller extends Scroller {

    private int mScrollDuration = 1500;

    public ViewPagerScroller(Context context) {
        super(context, new AccelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is ignored, so every scroll started here lasts mScrollDuration.
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    /**
     * 利用反射API设置mScroller变量
     */
    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            // If the field is absent or inaccessible, the pager keeps its own scroller and only a
            // trace is printed.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(viewPager, this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
