/*
 * Fills rows of item_r_mess_ex_two_list from F_Release_Ex_Two_List_Bean items. Each row shows the
 * bean's title, its subtitle and a background taken from the drawable resource id the bean
 * returns. A row layout is inflated only when the list passes no recycled view; its three child
 * views are then cached in a ViewHolder kept as the row's tag.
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
import dornero.xm.app.dornero.bean.F_Release_Ex_Two_List_Bean;

public class F_Release_Ex_Two_List_Adapter extends BaseAdapter {
    //数据源
    private List<F_Release_Ex_Two_List_Bean> f_release_list = new ArrayList<F_Release_Ex_Two_List_Bean>();

    private LayoutInflater inflater = null;

    /**
     * Leaves inflater null and the list empty, so such an instance reports zero rows.
     */
    public F_Release_Ex_Two_List_Adapter(){

    }

    public F_Release_Ex_Two_List_Adapter(Context context,List<F_Release_Ex_Two_List_Bean> list){
        this.inflater = LayoutInflater.from(context);
        this.f_release_list = list;
    }

    @Override
    public int getCount() {
        return f_release_list == null? 0 : f_release_list.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return f_release_list.get(position);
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
            convertView = inflater.inflate(R.layout.item_r_mess_ex_two_list,null);

            holder.txtTitle = (TextView) convertView.findViewById(R.id.ex_two_title);
            holder.txtSubTitle = (TextView)convertView.findViewById(R.id.ex_two_subtitle);
            holder.imgbg = (ImageView) convertView.findViewById(R.id.ex_two_img);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        /**绑定数据*/
        F_Release_Ex_Two_List_Bean vInfo = f_release_list.get(position);
        holder.txtTitle.setText(vInfo.getTitle());
        holder.txtSubTitle.setText(vInfo.getSubtitle());
        // getBackground must return a drawable resource id; 0 leaves the row with no background.
        holder.imgbg.setBackgroundResource(vInfo.getBackground());
        return convertView;
    }

    /**
     * Cached on the row through setTag so that recycled rows skip findViewById.
     */
    class ViewHolder{
        //文字的标题
        TextView txtTitle;
        /**文字类容*/
        TextView txtSubTitle;
        //背景
        ImageView imgbg;
    }
}
