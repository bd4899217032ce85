/*
 * Supplies pages to a ViewPager banner that can be swiped almost without end: the page count is
 * Integer.MAX_VALUE, and each position is folded onto the bitmap list and the link list with
 * modulo. Every page is an inflated image item whose background is the matching bitmap. Tapping it
 * starts WebPage with the matching link unless that link is empty. setUrlImages has to be called
 * before the first tap because the click handler reads the url list.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.WebPage;

public class BannaerViewAdapter extends PagerAdapter {
    //轮撥图图片集合
    private List<Bitmap> mBitmapIds;
    //上下文
    private Context mContext;
    //加载图片地址
    private List<String> url;


    public BannaerViewAdapter(List<Bitmap> mBitmapIds,Context mContext) {
        this.mBitmapIds = mBitmapIds;
        this.mContext = mContext;
    }

    /**
     * Links are matched to bitmaps by index, so this list should line up with mBitmapIds; an empty
     * list makes the modulo in the click handler throw ArithmeticException.
     */
    public void setUrlImages(List<String> url){
        this.url = url;
    }

    /**
     * 判断轮子是否与View对应
     * @param view 当前View
     * @param object 对应View
     * @return View与当前View进行比较
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }

    /**
     * 控制Item最大值
     * @return
     */
    @Override
    public int getCount() {
        // Content repeats every mBitmapIds.size() pages; with 3 bitmaps, position 7 shows bitmap 7
        // % 3 = 1.
        return Integer.MAX_VALUE;
    }

    /**
     * 添加Item
     * @param container 容器
     * @param position 位置
     * @return 返回ImageView容器
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_main_viewpager,null);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent !=null){
            parent.removeAllViews();    //删除该View物理位置上的父类，是该View可以被添加到viewpager中
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.item_vp_main_img);
        BitmapDrawable drawable = new BitmapDrawable(mBitmapIds.get(position%mBitmapIds.size()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured as final, so each page opens the link with the same index
                // as its bitmap.
                String link = url.get(position % url.size());
                if (!link.equals("")) {
                    //打开相应的网址
                    Intent intent = new Intent(mContext, WebPage.class);
                    // The address is passed under the "Urls" extra key.
                    intent.putExtra("Urls", link);
                    mContext.startActivity(intent);
                }
            }
        });

        imageView.setBackground(drawable);
        container.addView(view);
        return imageView;
    }

    /**
     * 摧毁当前Item内容
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
