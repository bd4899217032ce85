/*
 * Lists color swatches, one ColorChunk per ReLEASE_Mess_Color_Bean, and tracks a single selected
 * position. setClick stores the chosen index in curr and refreshes the list. getView then marks
 * only the swatch whose position equals curr as clicked and paints each swatch with its bean's
 * background color.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.bean.ReLEASE_Mess_Color_Bean;
import dornero.xm.app.dornero.custom_view.ColorChunk;

public class Release_Mess_Color_Adapter extends BaseAdapter {

    private List<ReLEASE_Mess_Color_Bean> color_list;
    private LayoutInflater inflater;
    /**
     * Index of the selected swatch. -1 matches no position, so nothing is selected. It is public,
     * but writing it directly does not refresh the list the way setClick does.
     */
    public int curr = -1 ;

    public Release_Mess_Color_Adapter() {
        color_list = new ArrayList<>();
    }

    public Release_Mess_Color_Adapter(Context context, List<ReLEASE_Mess_Color_Bean> color_list) {
        inflater = LayoutInflater.from(context);
        this.color_list = color_list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return color_list == null ? 0 : color_list.size();
    }

    @Override
    public Object getItem(int i) {
        return color_list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class ViewHolder {
        ColorChunk img;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.i_release_mess, null);
            holder.img = (ColorChunk) view.findViewById(R.id.cc);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ReLEASE_Mess_Color_Bean bean = color_list.get(i);
        // Both branches are needed because a recycled view would otherwise keep the click state of
        // the item it showed before.
        if (curr == i){
            holder.img.setClick(true);
        }else{
            holder.img.setClick(false);
        }
        holder.img.setColor(bean.getBackground());
        return view;
    }

    public void setClick(int index){
        // Choosing the already selected index does nothing. Any other value, including -1, updates
        // curr and calls notifyDataSetChanged, so every visible swatch rebinds.
        if (index != curr){
            this.curr = index;
            notifyDataSetChanged();
        }
    }

}
