/*
 * Pages through a list of bitmaps in a ViewPager, each page an ImageView with its bitmap as the
 * background. Clicking a page opens the WebPage activity with the URL at the same position, passed
 * as the "Urls" extra. setUrlImages must therefore supply a list with an entry for each bitmap
 * before any page is clicked. An empty string at a position disables the click for that page.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.WebPage;

public class View2Adapter extends PagerAdapter {
    private Context mContext;
    private List<Bitmap> mBitmapIds;
    /**
     * Matched to mBitmapIds by index. It stays null until setUrlImages is called.
     */
    private List<String> url;

    public View2Adapter(List<Bitmap> mBitmapIds, Context mContext) {
        this.mBitmapIds = mBitmapIds;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // The page count comes from the bitmaps alone, not from the URL list.
        return mBitmapIds.size();
    }

    public void setUrlImages(List<String> urlImages){
        this.url = urlImages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_main_viewpager, null);
        ViewGroup parent = (ViewGroup) itemView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }

        ImageView imageView = (ImageView) itemView.findViewById(R.id.item_vp_main_img);
        BitmapDrawable bd = new BitmapDrawable(mBitmapIds.get(position));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is read at click time, so a later setUrlImages call changes where pages
                // that already exist lead.
                if (!url.get(position).equals("")){
                    Intent intent = new Intent(mContext,WebPage.class);
                    intent.putExtra("Urls",url.get(position));
                    mContext.startActivity(intent);
                }
            }
        });
        imageView.setBackground(bd);
        // The page view itself is returned as the page key, which isViewFromObject compares by
        // identity.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Receives the view that instantiateItem returned for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
