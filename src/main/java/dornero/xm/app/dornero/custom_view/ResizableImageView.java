/*
 * Sizes itself from its drawable: onMeasure takes the width it is offered and works out the height
 * from the image's aspect ratio.
 */
package dornero.xm.app.dornero.custom_view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 占满宽度, 高度按图片的宽高比算出.
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // With no drawable, or one that reports no positive intrinsic width, normal ImageView
        // measuring applies, which also keeps the division below off zero.
        if (d != null && d.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Multiplying before dividing keeps integer precision: width 1080 with a 600×300 image
            // gives 1080*300/600 = 540. The height spec is not consulted.
            setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
