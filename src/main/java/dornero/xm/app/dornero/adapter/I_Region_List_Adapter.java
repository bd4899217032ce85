/*
 * Binds a list of I_Region_List_Bean items to a list widget, one row per item, each row showing
 * the bean's text in a single TextView. Rows are inflated once and then reused through a
 * ViewHolder kept in the view's tag, so later getView calls only rebind the text.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.bean.I_Region_List_Bean;

public class I_Region_List_Adapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<I_Region_List_Bean> i_region_list;

    /**
     * Starts with an empty list, so getCount reports 0.
     */
    public I_Region_List_Adapter() {
        i_region_list = new ArrayList<>();

    }

    public I_Region_List_Adapter(Context context, List<I_Region_List_Bean> i_region_list) {
        inflater = LayoutInflater.from(context);
        this.i_region_list = i_region_list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget shows no rows instead of throwing.
        return i_region_list == null ? 0 : i_region_list.size();
    }

    @Override
    public Object getItem(int i) {
        return i_region_list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    class ViewHolder {
        TextView text;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means there is no recycled row, so a new one is inflated and its TextView is
        // looked up once.
        if(view == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_i_region, null);
            holder.text = (TextView) view.findViewById(R.id.zhi);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        // Runs for new and recycled rows alike, so a reused row never keeps the previous item's
        // text.
        I_Region_List_Bean i_region_list_bean = i_region_list.get(i);
        holder.text.setText(i_region_list_bean.getText());

        return view;
    }

}
