/*
 * Adapts a list of I_Work_Message_Two_Bean items into grid cells, each showing a title, an image
 * bitmap and a GradualCircularView filled with a gradient. getView reuses a cell's ViewHolder from
 * the view tag when a view is passed in. Otherwise it inflates the item layout and caches the
 * cell's three children in a new holder. It then rebinds the text, the image and the gradient from
 * the bean at that position.
 */
package dornero.xm.app.dornero.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.bean.I_Work_Message_Two_Bean;
import dornero.xm.app.dornero.custom_view.GradualCircularView;

public class I_Work_Message_Two_Adapter extends BaseAdapter {

    private List<I_Work_Message_Two_Bean> i_work_list;
    private LayoutInflater inflater;

    /**
     * Starts with an empty list, so getCount reports 0.
     */
    public I_Work_Message_Two_Adapter() {
        this.i_work_list = new ArrayList<>();
    }

    public I_Work_Message_Two_Adapter(Context context, List<I_Work_Message_Two_Bean> i_work_list) {
        inflater = LayoutInflater.from(context);
        this.i_work_list = i_work_list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells.
        return i_work_list == null ? 0 : i_work_list.size();
    }

    @Override
    public Object getItem(int i) {
        return i_work_list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    class ViewHolder{
        GradualCircularView bg;
        ImageView img;
        TextView text;

    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // With no recycled cell, the layout is inflated and its children are looked up once, then
        // stored in the tag for reuse.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_work_message_two_grid, null);
            holder.text = (TextView)view.findViewById(R.id.item_work_message_two_one);
            holder.img = (ImageView) view.findViewById(R.id.item_work_message_two_icon);
            holder.bg = (GradualCircularView) view.findViewById(R.id.item_work_message_two_gcv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Everything below runs for new and recycled cells alike, so every field is reset from the
        // current bean.
        I_Work_Message_Two_Bean bean = i_work_list.get(i);
        holder.text.setText(bean.getTitle());
        holder.img.setImageBitmap(bean.getImg());
        // the first comma-separated entry is skipped; the rest are the gradient colors
        String[] colors = bean.getColors().split(",");
        // One slot per entry after the first, e.g. "a,#112233,#445566" gives two colors. Each of
        // those entries must parse with Color.parseColor, or it throws IllegalArgumentException.
        int[] gradientColors = new int[colors.length - 1];
        // Index j-1 shifts past the skipped first entry, so j=1 fills slot 0.
        for (int j = 1;j < colors.length;j++){
            gradientColors[j-1] = Color.parseColor(colors[j]);
        }
        // The first argument is true, and the parsed colors are handed to the custom view on every
        // bind.
        holder.bg.isGradud(true,gradientColors);
        return view;
    }


}
