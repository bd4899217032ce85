/*
 * Shrinks pages by distance from centre: position 0 keeps scale 1, ±0.5 gives 0.925, and ±1 or
 * beyond stays at the 0.85 floor.
 */
package dornero.xm.app.dornero.tools;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 轮播切换效果: 两边的页面缩小
 */
public class MainTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
