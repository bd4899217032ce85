/*
 * Shows one page per drawable resource id in mBitmapIds, setting it as the background of the
 * page's ImageView. Pages are added to the container when instantiated and removed when destroyed.
 * Each page view also serves as its own key.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dornero.xm.app.dornero.R;

public class ViewAdapter extends PagerAdapter {
    private Context mContext;
    private int[] mBitmapIds;

    public ViewAdapter(int[] mBitmapIds, Context mContext) {
        this.mBitmapIds = mBitmapIds;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mBitmapIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Passing container with attachToRoot false applies its layout params without attaching
        // the view. The addView call below attaches it.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_main_viewpager, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.item_vp_main_img);
        imageView.setBackgroundResource(mBitmapIds[position]);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, matching the key that instantiateItem returns.
        return view == object;
    }
}
