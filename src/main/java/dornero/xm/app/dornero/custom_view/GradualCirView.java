/*
 * Base for the gradient-backed shapes. isGradud stores the flag and the colour array, then
 * invalidates. onDraw prepares paint and rect from them and calls drawShape, which subclasses
 * override to change only the outline.
 */
package dornero.xm.app.dornero.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 列表行的背景: 圆角矩形, isGradud(true, colors) 时用渐变填充, false 时用第一个颜色.
 */
public class GradualCirView extends View {

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected RectF rect = new RectF();
    private int[] colors;
    private boolean gradud;

    public GradualCirView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void isGradud(boolean gradud, int[] colors) {
        this.gradud = gradud;
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no colours set, nothing is drawn, so the view stays transparent until isGradud
        // supplies some.
        if (colors == null || colors.length == 0) {
            return;
        }
        // LinearGradient needs two colours at least; one colour is drawn solid
        if (gradud && colors.length > 1) {
            // The gradient runs diagonally from the top-left to the bottom-right corner. Passing
            // null positions spreads the colours evenly along it.
            paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), colors, null, Shader.TileMode.CLAMP));
        } else {
            paint.setShader(null);
            paint.setColor(colors[0]);
        }
        rect.set(0, 0, getWidth(), getHeight());
        drawShape(canvas);
    }

    protected void drawShape(Canvas canvas) {
        // The corner radius is 8 dp, for example 24 px at density 3.
        float r = 8 * getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(rect, r, r, paint);
    }
}
