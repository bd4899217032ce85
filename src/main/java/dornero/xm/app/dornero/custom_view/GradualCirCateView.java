/*
 * Changes only the outline that GradualCirView draws. Its onDraw has already set paint and rect by
 * the time drawShape runs.
 */
package dornero.xm.app.dornero.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * 分类标记: 两端为半圆的色块 (正方形时是圆).
 */
public class GradualCirCateView extends GradualCirView {

    public GradualCirCateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawShape(Canvas canvas) {
        // The radius is half the shorter side. A 200×60 view gets 30, giving round ends, and an
        // 80×80 view becomes a circle.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawRoundRect(rect, r, r, paint);
    }
}
