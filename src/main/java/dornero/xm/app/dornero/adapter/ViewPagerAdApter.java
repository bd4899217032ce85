/*
 * Pages through a fixed list of views: each page is the view at its position. It is added to the
 * container when instantiated and removed when destroyed.
 */
package dornero.xm.app.dornero.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdApter  extends PagerAdapter{
	private List<View> vlist;
	
	public ViewPagerAdApter(List<View> vlist) {
		this.vlist = vlist;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero pages.
		return vlist == null ? 0 : vlist.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(vlist.get(position));
		return vlist.get(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes by position from vlist. That is the same view instantiateItem returned for this
		// position.
		container.removeView(vlist.get(position));
	}
}
