/*
 * Shows each I_Release_Two_Lsit_Bean as a row with a title, an icon bitmap and a
 * GradualCircularView filled with a gradient. The gradient colors come from the bean's
 * comma-separated color string, which is parsed again on every getView call. Rows are inflated
 * once and reused through a ViewHolder kept in the view's tag.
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
import dornero.xm.app.dornero.bean.I_Release_Two_Lsit_Bean;
import dornero.xm.app.dornero.custom_view.GradualCircularView;

public class I_Release_Two_LsitAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<I_Release_Two_Lsit_Bean> i_release_two_list;

    public I_Release_Two_LsitAdapter() {
        i_release_two_list = new ArrayList<>();

    }

    public I_Release_Two_LsitAdapter(Context context, List<I_Release_Two_Lsit_Bean> i_release_two_list) {
        inflater = LayoutInflater.from(context);
        this.i_release_two_list = i_release_two_list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return i_release_two_list == null ? 0 : i_release_two_list.size();
    }

    @Override
    public Object getItem(int i) {
        return i_release_two_list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    class ViewHolder {
        TextView title;
        GradualCircularView gradualCircularView;
        ImageView icon;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means no recycled row is available, so a new one is inflated and its three
        // children are looked up once.
        if(view == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_release_two_list, null);
            holder.title = (TextView) view.findViewById(R.id.item_release_two_txt);
            holder.gradualCircularView = (GradualCircularView) view.findViewById(R.id.item_release_two_bg);
            holder.icon = (ImageView) view.findViewById(R.id.item_release_two_img);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        I_Release_Two_Lsit_Bean  i_release_two_lsit_bean = i_release_two_list.get(i);
        holder.title.setText(i_release_two_lsit_bean.getTitle());
        // the first comma-separated entry is skipped; the rest are the gradient colors
        String[] color = i_release_two_lsit_bean.getColors().split(",");
        // One slot per entry after the first, e.g. "x,#FF0000,#0000FF" splits into 3 entries and
        // gives an array of length 2. Each of those entries must be a string Color.parseColor
        // accepts, such as #RRGGBB, or it throws IllegalArgumentException. A string with a single
        // entry yields an empty array.
        int[] gradientColors = new int[color.length-1];
        for (int j = 1;j < color.length;j++){
            // Index j-1 shifts past the skipped first entry, so j=1 fills slot 0.
            gradientColors[j-1] = Color.parseColor(color[j]);
        }
        // Set on every bind so a recycled row never keeps the previous item's gradient.
        holder.gradualCircularView.isGradud(true,gradientColors);
        holder.icon.setImageBitmap(i_release_two_lsit_bean.getBitmap());
        return view;
    }
}
