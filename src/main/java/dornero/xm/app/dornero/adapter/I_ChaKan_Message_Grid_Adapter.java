/*
 * Fills grid cells of item_grid_chakan_message from I_ChaKan_Message_Grid_Bean items, each cell
 * showing the bean's text and its bitmap icon. Cells are inflated only when no recycled view is
 * offered. The text and image views are cached in a ViewHolder stored as the cell's tag and are
 * rebound on every call.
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
import dornero.xm.app.dornero.bean.I_ChaKan_Message_Grid_Bean;

public class I_ChaKan_Message_Grid_Adapter extends BaseAdapter {

    //数据源
    private List<I_ChaKan_Message_Grid_Bean> i_chakan_list = new ArrayList<I_ChaKan_Message_Grid_Bean>();
    private LayoutInflater inflater = null;

    /**
     * Leaves the data list empty, so the grid shows no cells and the null inflater is never
     * reached.
     */
    public I_ChaKan_Message_Grid_Adapter(){

    }

    public I_ChaKan_Message_Grid_Adapter(Context context,List<I_ChaKan_Message_Grid_Bean> list){
        this.inflater = LayoutInflater.from(context);
        this.i_chakan_list = list;
    }

    @Override
    public int getCount() {
        // A null list passed to the other constructor also counts as zero cells.
        return i_chakan_list == null? 0 : i_chakan_list.size();
    }

    @Override
    public Object getItem(int position) {
        return i_chakan_list.get(position);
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
            convertView = inflater.inflate(R.layout.item_grid_chakan_message,null);

            holder.text = (TextView) convertView.findViewById(R.id.fragment_chakan_message_txt);
            holder.img = (ImageView)convertView.findViewById(R.id.fragment_chakan_message_img);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        /**绑定数据*/
        I_ChaKan_Message_Grid_Bean icmgb = i_chakan_list.get(position);
        holder.text.setText(icmgb.getText());
        // The bitmap comes straight from the bean; no scaling or copying happens here.
        holder.img.setImageBitmap(icmgb.getImg());
        return convertView;
    }

    class ViewHolder{
        /**文字的标题*/
        TextView text;
        /**图标*/
        ImageView img;
    }
}
