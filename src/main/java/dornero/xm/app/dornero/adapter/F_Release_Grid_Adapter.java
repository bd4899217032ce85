/*
 * Fills grid cells of item_r_message_ex_one_grid from F_Release_Grid_Bean items; each cell shows
 * the bean's title and an image loaded from its resource id. Cells are inflated once and reused,
 * and their two child views are cached in a ViewHolder stored as the tag.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.bean.F_Release_Grid_Bean;

public class F_Release_Grid_Adapter extends BaseAdapter{

    /**
     * Starts as an empty list, so an adapter made with the no-argument constructor shows zero
     * cells; the other constructor replaces it with the caller's list without copying it.
     */
    private List<F_Release_Grid_Bean> f_release_grid_bean = new ArrayList<F_Release_Grid_Bean>();

    private LayoutInflater inflater = null;

    public F_Release_Grid_Adapter(){

    }

    public F_Release_Grid_Adapter(Context context,List<F_Release_Grid_Bean> f_release_grid_bean){
        this.inflater = LayoutInflater.from(context);
        this.f_release_grid_bean = f_release_grid_bean;
    }

    @Override
    public int getCount() {
        return f_release_grid_bean == null? 0 :f_release_grid_bean.size();
    }

    @Override
    public Object getItem(int position) {
        return f_release_grid_bean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null){
            holder = new ViewHolder();
            // With a null root, the layout_ attributes on the item's root element are not turned
            // into layout params here.
            convertView = inflater.inflate(R.layout.item_r_message_ex_one_grid,null);

            holder.textTitle = (TextView) convertView.findViewById(R.id.item_r_mess_ex_one_txt);
            holder.imgbg = (ImageView) convertView.findViewById(R.id.item_r_mess_ex_one_img);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        F_Release_Grid_Bean frgb = f_release_grid_bean.get(position);
        holder.textTitle.setText(frgb.getTitle());
        // Sets the image content rather than the background, so the view's scaleType decides how
        // the resource is fitted.
        holder.imgbg.setImageResource(frgb.getBackground());
        return convertView;
    }

    class ViewHolder{
        ImageView imgbg;
        TextView textTitle;
    }
}
