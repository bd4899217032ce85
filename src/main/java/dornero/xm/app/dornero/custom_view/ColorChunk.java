/*
 * Draws a colour swatch that can be marked as selected. setColor and setClick each store their
 * value and invalidate, so onDraw repaints with the current colour and selection state. The colour
 * is grey until setColor is called.
 */
package dornero.xm.app.dornero.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 颜色块: setColor 填充颜色, setClick(true) 时加深色外框和白色内框表示选中.
 */
public class ColorChunk extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.GRAY;
    private boolean click;

    public ColorChunk(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setClick(boolean click) {
        this.click = click;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float b = 0;
        // A selected example at density 2 on a 100 px square: b is 6, so #333333 fills 0–100 and
        // white fills 6–94. Doubling b then makes the colour fill 12–88. When unselected, b stays
        // 0 and the colour fills the whole view.
        if (click) {
            b = 3 * getResources().getDisplayMetrics().density;
            paint.setColor(Color.parseColor("#333333"));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(b, b, w - b, h - b, paint);
            b = b * 2;
        }
        paint.setColor(color);
        canvas.drawRect(b, b, w - b, h - b, paint);
    }
}
