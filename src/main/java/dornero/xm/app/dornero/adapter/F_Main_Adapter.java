/*
 * Shows a list of bitmaps, one per row. getView inflates item_main_list only when no recycled row
 * is offered, caches its ResizableImageView in a ViewHolder stored as the row's tag, and on every
 * call swaps in the bitmap at that position. The list given to the constructor is kept as is, not
 * copied.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.custom_view.ResizableImageView;

public class F_Main_Adapter extends BaseAdapter{

    //数据源
    private List<Bitmap> f_main_list = new ArrayList<Bitmap>();

    private LayoutInflater inflater = null;

    /**
     * Keeps the empty initial list, so the adapter reports zero rows and the null inflater is
     * never reached.
     */
    public F_Main_Adapter(){

    }

    public F_Main_Adapter (Context context,List<Bitmap> list){
        this.inflater = LayoutInflater.from(context);
        this.f_main_list = list;
    }

    @Override
    public int getCount() {
        // A null list from the other constructor shows as zero rows instead of failing.
        return f_main_list == null? 0 : f_main_list.size();
    }

    @Override
    public Object getItem(int position) {
        return f_main_list.get(position);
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
            convertView = inflater.inflate(R.layout.item_main_list,null);

            holder.imgbg = (ResizableImageView) convertView.findViewById(R.id.img);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        /**绑定数据*/
        holder.imgbg.setImageBitmap(f_main_list.get(position));
        return convertView;
    }

    class ViewHolder{
        ResizableImageView imgbg;
    }
}
