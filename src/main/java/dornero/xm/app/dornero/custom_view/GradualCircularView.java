/*
 * Replaces the rounded rectangle with a circle filled by the same paint.
 */
package dornero.xm.app.dornero.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * 圆形的渐变背景 (分类图标, "我的" 按钮).
 */
public class GradualCircularView extends GradualCirView {

    public GradualCircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawShape(Canvas canvas) {
        // Draws a centred circle whose radius is half the shorter side. A 120×80 view gets radius
        // 40 at (60, 40), and the gradient still spans the full view diagonal.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
