/*
 * Renders F_Release_two_List_Bean items as rows of item_r_mess_ex_three_list, whose views use the
 * three_ ids except for time and kuai. Each call reuses or inflates a row through a ViewHolder
 * tag, binds the title, phone, boder text, category and time, and hides the subtitle. It then
 * turns the bean's comma-separated colour string into colours. All of them drive the
 * GradualCirView gradient, and the first one alone tints the category icon and the kuai strip.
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
import dornero.xm.app.dornero.bean.F_Release_two_List_Bean;
import dornero.xm.app.dornero.custom_view.GradualCirCateView;
import dornero.xm.app.dornero.custom_view.GradualCirView;

public class F_Release_two_List_Adapter extends BaseAdapter{

    //数据源
    private List<F_Release_two_List_Bean> f_release_list = new ArrayList<F_Release_two_List_Bean>();

    private LayoutInflater inflater = null;

    /**
     * With this constructor the list stays empty, so no row is requested and the null inflater is
     * never used.
     */
    public F_Release_two_List_Adapter(){

    }

    public F_Release_two_List_Adapter(Context context,List<F_Release_two_List_Bean> list){
        this.inflater = LayoutInflater.from(context);
        this.f_release_list = list;
    }

    @Override
    public int getCount() {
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
            convertView = inflater.inflate(R.layout.item_r_mess_ex_three_list,null);

            holder.txtTitle = (TextView) convertView.findViewById(R.id.three_title);
            holder.txtSubTitle = (TextView)convertView.findViewById(R.id.three_subtitle);
            holder.txtPhone = (TextView) convertView.findViewById(R.id.three_phone);
            holder.txtBoder = (TextView) convertView.findViewById(R.id.three_boder);
            holder.imgbg = (GradualCirView) convertView.findViewById(R.id.three_img);
            holder.txtTime = (TextView) convertView.findViewById(R.id.time);
            holder.txtCate = (TextView) convertView.findViewById(R.id.three_cate);
            holder.kuai = (ImageView) convertView.findViewById(R.id.kuai);
            holder.imgcate = (GradualCirCateView) convertView.findViewById(R.id.three_cate_IMG);

            holder.txtTitle.getHeight();

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        /**绑定数据*/
        F_Release_two_List_Bean vInfo = f_release_list.get(position);
        holder.txtTitle.setText(vInfo.getTitle());
        holder.txtSubTitle.setText(vInfo.getSubtitle());
        holder.txtSubTitle.setVisibility(View.GONE);  //子标题不显示
        holder.txtPhone.setText("电话:"+vInfo.getPhone());
        holder.txtBoder.setText(vInfo.getBoder());
        holder.txtCate.setText(vInfo.getCate());
        //将颜色字符串转换成颜色值
        String colorGradual = vInfo.getColors();
        // getColors must be non-null and give at least one entry, since index 0 is read further
        // down; "#009688,#4CAF50,#CDDC39" gives a three-stop gradient.
        String[] colorString = colorGradual.split(",");

        int[] colors = new int[colorString.length];
        for (int i=0;i<colorString.length;i++){
            // A malformed entry, such as "009688" without the #, makes Color.parseColor throw
            // IllegalArgumentException out of getView.
            colors[i] = Color.parseColor(colorString[i]);
        }
        holder.imgbg.isGradud(true,colors);

        //颜色渐变
        int[] colorcates = new int[]{colors[0],colors[0]};
        // Repeating colors[0] gives the category icon a flat fill in the background's first
        // colour.
        holder.imgcate.isGradud(true,colorcates);
        // Parses colorString[0] again rather than reusing colors[0]; the result is the same colour
        // as the icon.
        holder.kuai.setBackgroundColor(Color.parseColor(colorString[0]));

        //设置控件的高度
        holder.imgbg.setMinimumHeight(holder.txtBoder.getHeight()+holder.txtTitle.getHeight()+holder.txtPhone.getHeight()+holder.txtCate.getHeight());

        holder.txtTime.setText(vInfo.getTime());    //发表的时间

        return convertView;
    }

    /**
     * Holds the nine child views found when the row was inflated; attached with setTag so recycled
     * rows skip those lookups.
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
        /**背景图*/
        GradualCirView imgbg;
        /**分类图标*/
        GradualCirCateView imgcate;
        /**时间*/
        TextView txtTime;
        /**分类*/
        TextView txtCate;
        /**
         * Divider strip coloured with the row's first colour.
         */
        ImageView kuai;
    }
}
