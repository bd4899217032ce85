/*
 * Turns F_My_Release_List_Bean items into list rows. getView inflates item_r_my_release_list once
 * per recycled view and caches its children in a ViewHolder. It then binds the title, the phone
 * with a "电话:" prefix, the boder text and the time, and hides the subtitle. The GradualCirView
 * background gets a gradient built from the bean's comma-separated colour string.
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
import dornero.xm.app.dornero.bean.F_My_Release_List_Bean;
import dornero.xm.app.dornero.custom_view.GradualCirView;

public class F_My_Release_List_Adapter extends BaseAdapter{

    //数据源
    private List<F_My_Release_List_Bean> f_release_list = new ArrayList<F_My_Release_List_Bean>();

    private LayoutInflater inflater = null;

    /**
     * Keeps the empty initial list, so no row is ever requested and the null inflater is never
     * used.
     */
    public F_My_Release_List_Adapter(){

    }

    public F_My_Release_List_Adapter(Context context,List<F_My_Release_List_Bean> list){
        this.inflater = LayoutInflater.from(context);
        this.f_release_list = list;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return f_release_list == null? 0 : f_release_list.size();
    }

    @Override
    public Object getItem(int position) {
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
            convertView = inflater.inflate(R.layout.item_r_my_release_list,null);

            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            holder.txtSubTitle = (TextView)convertView.findViewById(R.id.subtitle);
            holder.txtPhone = (TextView) convertView.findViewById(R.id.phone);
            holder.txtBoder = (TextView) convertView.findViewById(R.id.boder);
            holder.imgbg = (GradualCirView) convertView.findViewById(R.id.img);
            holder.txtMore = (ImageView) convertView.findViewById(R.id.more);
            holder.txtTime = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        /**绑定数据*/
        F_My_Release_List_Bean vInfo = f_release_list.get(position);
        holder.txtTitle.setText(vInfo.getTitle());
        holder.txtSubTitle.setText(vInfo.getSubtitle());
        holder.txtSubTitle.setVisibility(View.GONE);  //子标题不显示
        holder.txtPhone.setText("电话:"+vInfo.getPhone());
        holder.txtBoder.setText(vInfo.getBoder());
        //将颜色字符串转换成颜色值
        String colorGradual = vInfo.getColors();
        // getColors must not be null; splitting "#FF5722,#FFC107" gives two entries and thus a
        // two-stop gradient.
        String[] colorString = colorGradual.split(",");

        int[] colors = new int[colorString.length];
        for (int i=0;i<colorString.length;i++){
            // Color.parseColor throws IllegalArgumentException for anything but #RRGGBB, #AARRGGBB
            // or a known colour name, so an entry like " #FFC107" with a leading space stops
            // getView.
            colors[i] = Color.parseColor(colorString[i]);
        }
        // Passes the parsed colours, in string order, to the background view with the flag set to
        // true.
        holder.imgbg.isGradud(true,colors);//设置颜色渐变

        //设置控件的高度
        holder.imgbg.setMinimumHeight(holder.txtTitle.getHeight()+holder.txtBoder.getHeight()+holder.txtPhone.getHeight()+80);

        holder.txtTime.setText(vInfo.getTime());    //发表的时间

        return convertView;
    }

    /**
     * One holder per inflated row, saved with setTag, so recycled rows reuse the seven child
     * lookups instead of calling findViewById again.
     */
    class ViewHolder{
        /**文字的标题*/
        TextView txtTitle;
        /**文字类容*/
        TextView txtSubTitle;
        /**电话*/
        TextView txtPhone;
        /**自定义分割线*/
        TextView txtBoder;
        /**背景*/
        GradualCirView imgbg;
        /**更多按钮*/
        ImageView txtMore;
        /**时间*/
        TextView txtTime;
    }
}
