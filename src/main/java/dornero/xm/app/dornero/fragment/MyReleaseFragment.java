/*
 * Shows the posts returned for the stored login token as a paged list, ten rows per page, and lets
 * the user edit or delete one. onCreate runs init, which wires the views, registers a broadcast
 * receiver, fetches the category list through connCate and loads page cur through connMyRelease.
 * Each page reply is parsed into parallel string lists plus f_release_list, then message 44 makes
 * the handler rebuild the adapter. The states field tells the shared callbacks which action
 * started a load: -2 for the first load, 2 for a pull-down refresh and 1 for a pull-up that
 * fetches the next page. Tapping a row stores its fields and shows an action panel whose edit
 * button opens RegisterMessageActivity and whose delete button confirms through tishi before
 * calling the delete endpoint. A parsed delete reply and the "sxsx" broadcast both reload by
 * calling onCreate again.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mimelio.jk.makeupanimation.Logs;
import mimelio.jk.makeupanimation.MyListView;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.RegisterMessageActivity;
import dornero.xm.app.dornero.adapter.F_My_Release_List_Adapter;
import dornero.xm.app.dornero.bean.F_My_Release_List_Bean;
import dornero.xm.app.dornero.bean.ReleaseTwoBean;
import dornero.xm.app.dornero.custom_view.ShuaXinScr;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class MyReleaseFragment extends Activity {

    private FragmentManager fm;
    private Fragment personalFragment;
    /**
     * Category rows from connCate, pairing a title with an id; null until that call answers, and
     * row taps are ignored while it is null.
     */
    private List<ReleaseTwoBean> release_Two_list;
    /**
     * Action panel holding the edit, delete and cancel buttons; row taps show it, while cancel,
     * back, the dialog's diss button and onResume hide it.
     */
    private RelativeLayout fragment_my_release_rea;
    private View fragment_my_release_more;
    private ImageView fragment_my_release_back;
    private ShuaXinScr fragment_shua_xin_exhibition_one;
    private MyListView fragment_my_release_list;
    /**
     * Fields of the last tapped row, read later by the edit and delete buttons rather than looked
     * up again.
     */
    private String release_id;
    private boolean dialogBuilt=false;
    /**
     * Id of the category whose title equals the tapped row's type_text; when no title matches it
     * keeps its previous value, which starts as null.
     */
    private String id_yiji;
    private String type_title;
    /**
     * Page number sent to the server, starting at 1; a pull-down resets it to 1, a pull-up adds
     * one and a failed pull-up subtracts one again.
     */
    private int cur=1;
    /**
     * Which action started the running load: -2 first load, 1 pull-up append, 2 pull-down refresh;
     * the callbacks and the handler branch on it.
     */
    private int states=-2;
    /**
     * Parallel lists: index i of each belongs to row i of f_release_list, because the parse loop
     * adds one entry to every list per row and a non-append load replaces them all together.
     */
    private List<String> id_list;
    private List<String> title_list;
    private List<String> content_list;
    private List<String> phone_list;
    private List<String> bg_color_list;
    private List<String> type_text_list;
    /**
     * Created at construction as well as on each non-append load, because unlike the other lists
     * initView does not create it.
     */
    private List<String> extend_type_list=new ArrayList<String>();
    private List<F_My_Release_List_Bean> f_release_list=new ArrayList<>();
    private  F_My_Release_List_Adapter f_my_release_list_adapter;
    private TextView bianji;
    private TextView shanchu;
    private TextView quxiao;
    private String colorss;
    private String titles;
    private String phone;
    private String neirong;
    private List<String> timeList;
    /**
     * Extend_type of the tapped row, passed to the edit screen as shangjiId_2.
     */
    private String id_erji="";
    /**
     * Created on the thread that builds the activity, so work posted here runs on that thread's
     * looper; message 44 is the only one it acts on.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 44 is sent after a page has been parsed, and after an empty first load or
            // reload; the adapter is rebuilt over the whole accumulated f_release_list.
            if (msg.what==44){
                f_my_release_list_adapter = new F_My_Release_List_Adapter(MyReleaseFragment.this,getDataList());
                // A pull-down has its header spinner closed before the new adapter is set; a
                // pull-up closes the footer instead.
                if (states==2) {
                    fragment_shua_xin_exhibition_one.onHeaderRefreshComplete();
                    Toast.makeText(MyReleaseFragment.this, "已刷新", Toast.LENGTH_SHORT).show();
                    fragment_my_release_list.setAdapter(f_my_release_list_adapter);
                    f_my_release_list_adapter.notifyDataSetChanged();
                }else if (states==1){
                    Toast.makeText(MyReleaseFragment.this, "已更新", Toast.LENGTH_SHORT).show();
                    fragment_shua_xin_exhibition_one.onFooterRefreshComplete();
                    fragment_my_release_list.setAdapter(f_my_release_list_adapter);
                    f_my_release_list_adapter.notifyDataSetChanged();
                }else {
                    fragment_my_release_list.setAdapter(f_my_release_list_adapter);
                    f_my_release_list_adapter.notifyDataSetChanged();
                }
                // Ten or more rows switch off the flag initView set to true; for example a first
                // page of 10 rows gives size 10 > 9, while 7 rows leave it true.
                if (f_release_list.size()>9) {
                    fragment_shua_xin_exhibition_one.setHideShow(false);
                }
            }
        }
    };

       @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           setContentView(R.layout.fragment_my_release);
           init();

    }

    /**
     * Resetting states and cur here makes a repeated onCreate behave as a first load; initView
     * must run before the loads because their callbacks use the views it finds.
     */
    private void init(){
        states=-2;
        cur=1;
        initView();
        registerRecvice();
        connMyRelease();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragment_my_release_rea.getVisibility()==View.VISIBLE) {
            fragment_my_release_rea.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (fragment_my_release_rea.getVisibility()==View.VISIBLE) {
                fragment_my_release_rea.setVisibility(View.GONE);
                return true;
            }else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView(){
        bianji=(TextView) findViewById(R.id.bianji);
        bianji.setOnClickListener(listener);
        shanchu=(TextView) findViewById(R.id.shanchu);
        shanchu.setOnClickListener(listener);
        quxiao=(TextView) findViewById(R.id.quxiao);
        quxiao.setOnClickListener(listener);
        fragment_my_release_more=findViewById(R.id.fragment_my_release_more);
        fragment_my_release_more.setOnClickListener(listener);
        fragment_my_release_rea=(RelativeLayout) findViewById(R.id.fragment_my_release_rea);
        fragment_my_release_back=(ImageView) findViewById(R.id.fragment_my_release_back);
        fragment_my_release_back.setOnClickListener(listener);
        fragment_my_release_list=(MyListView) findViewById(R.id.fragment_my_release_list);
        fragment_shua_xin_exhibition_one=(ShuaXinScr)findViewById(R.id.fragment_shua_xin_exhibition_one);
        // A pull-up appends the next page: with cur at 1 it becomes 2 and page 2 of size 10 is
        // requested, and states 1 keeps the loaded rows.
        fragment_shua_xin_exhibition_one.setOnFooterRefreshListener(new ShuaXinScr.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(ShuaXinScr view) {
                states=1;
                cur++;
                connMyRelease();
            }
        });

        fragment_shua_xin_exhibition_one.setOnHeaderRefreshListener(new ShuaXinScr.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(ShuaXinScr view) {
                // A pull-down reloads from page 1, and states 2 makes the reply replace the lists
                // instead of appending.
                states = 2;
                cur = 1;
                connMyRelease();
            }
        });
        fragment_shua_xin_exhibition_one.setHideShow(true);
        fragment_my_release_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
                // The tap does nothing until connCate() has answered and release_Two_list is set.
                if (release_Two_list == null) {
                    return;
                }
                fragment_my_release_rea.setVisibility(View.VISIBLE);
                // The list position indexes the parallel lists, which hold the rows in the same
                // order as the adapter's data.
                release_id=id_list.get(position);
                type_title=type_text_list.get(position);
                titles=title_list.get(position);
                phone=phone_list.get(position);
                neirong=content_list.get(position);
                colorss=bg_color_list.get(position);
                // This depends on release_Two_list from connCate(); when several titles match,
                // the last match wins.
                for (int i = 0; i < release_Two_list.size(); i++) {
                    if (release_Two_list.get(i).getTitle().equals(type_title)) {

                        id_yiji = release_Two_list.get(i).getId();
                    }
                }
                id_erji=extend_type_list.get(position);
            }
        });
        // Empty lists exist before the first reply, so the parse loop can add to them; later loads
        // replace them.
        id_list=new ArrayList<String>();
        title_list=new ArrayList<String>();
        content_list=new ArrayList<String>();
        phone_list=new ArrayList<String>();
        bg_color_list=new ArrayList<String>();
        type_text_list=new ArrayList<String>();
        timeList=new ArrayList<String>();
        connCate();// 连接获取分类
    }
    /**
     * Holds the most recent confirmation dialog; tishi builds a new one on every call and
     * overwrites this field.
     */
    private AlertDialog alertDialog = null;
    /**
     * The dialog cannot be cancelled from outside, so only diss or ok closes it. dialogBuilt records that
     * alertDialog has been built, because it stays null until the first call.
     */
    public void tishi(Activity cont,String strMess) {
        LayoutInflater mFlater = LayoutInflater.from(cont);
        View dialogLayout = mFlater.inflate(R.layout.item_main_tishi, null);
        AlertDialog.Builder mBuider = new AlertDialog.Builder(cont);
        mBuider.setCancelable(false);
        mBuider.setView(dialogLayout);
        alertDialog = mBuider.create();

        TextView txtMess = (TextView) dialogLayout.findViewById(R.id.txtMess);
        txtMess.setText(strMess);
        TextView diss = (TextView) dialogLayout.findViewById(R.id.diss);
        TextView ok1 = (TextView) dialogLayout.findViewById(R.id.ok);
        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                fragment_my_release_rea.setVisibility(View.GONE);
            }
        });
        ok1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Deletes the row stored by the last tap; the dialog stays open until the delete
              // reply dismisses it.
              connDeleteRelease(release_id);//删除我的发布
            }
        });
        alertDialog.show();
        dialogBuilt = true;
    }

    /**
     * Shared by the back button, the more view and the three panel buttons; ids not listed in the
     * switch are ignored.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_my_release_back:
                    finish();
                    break;
                case R.id.bianji:
                    // Passes the stored fields of the last tapped row, plus the category ids
                    // worked out in the tap handler, to the edit screen.
                    Intent intent = new Intent(MyReleaseFragment.this, RegisterMessageActivity.class);
                    intent.putExtra("shangjiId_1", id_yiji);
                    intent.putExtra("shangjiId_2", id_erji);
                    intent.putExtra("title", type_title);
                    intent.putExtra("release_id", release_id);
                    intent.putExtra("colors", colorss);
                    intent.putExtra("titles", titles);
                    intent.putExtra("phone", phone);
                    intent.putExtra("po", phone);
                    intent.putExtra("city", phone);
                    intent.putExtra("neirong", neirong);
                    startActivity(intent);
                    break;
                case R.id.quxiao:
                    // Before the first tishi call alertDialog is still null, so the flag guards
                    // the dismiss.
                    if (dialogBuilt) {
                        alertDialog.dismiss();
                    }
                    fragment_my_release_rea.setVisibility(View.GONE);
                    break;
                case R.id.shanchu:
                    tishi(MyReleaseFragment.this,"确定删除?");
                    break;
            }
        }
    };

    private void connMyRelease(){
        // The Token value is preferred; WxToken is used only when Token is null or an empty
        // string.
        String tokenStr= XMTools.get(this,"Token");
        String tokens;
        if (tokenStr==null || tokenStr.equals("")){
            tokens= XMTools.get(this,"WxToken");
        }else {
            tokens= XMTools.get(this,"Token");
        }
        Retrofit retrofit=XMTools.getRetrofit(false,"MyRelease");
        final XmRetrofitService apiManager = retrofit.create(XmRetrofitService.class);
        // Requests page cur with a page size of 10.
        retrofit2.Call<ResponseBody> call = apiManager.getMyRelease(WebDomain.lists,tokens,cur,10);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {//成功
                try {
                    String result = response.body().string().trim();
                    JSONObject jsonObject=new JSONObject(result);
                    // Clearing happens once the body has parsed but before it is checked for rows,
                    // so a reload that returns no rows still leaves the lists empty.
                    if (states != 1) {
                        f_release_list = new ArrayList<>();
                        id_list = new ArrayList<String>();
                        title_list = new ArrayList<String>();
                        content_list = new ArrayList<String>();
                        phone_list = new ArrayList<String>();
                        bg_color_list = new ArrayList<String>();
                        type_text_list = new ArrayList<String>();
                        timeList = new ArrayList<String>();
                        extend_type_list = new ArrayList<String>();
                    }

                    // optString gives "" for a missing key as well as a null, so both an absent
                    // and an empty data array end here. A first load or a reload still sends 44, so
                    // the list view shows the emptied lists.
                    if (jsonObject.optString("data").equals("[]") ||jsonObject.optString("data").equals("")){
                        // An empty pull-up page keeps the rows already shown: it only closes the
                        // footer and notifies the current adapter, without sending 44.
                        if (states==1){
                            Toast.makeText(MyReleaseFragment.this,"暂时没有新数据",Toast.LENGTH_SHORT).show();
                            fragment_shua_xin_exhibition_one.onFooterRefreshComplete();
                            f_my_release_list_adapter.notifyDataSetChanged();
                        }else {
                            handler.sendEmptyMessage(44);
                        }
                        return;
                    }

                    // Each row fills every parallel list and adds one bean built from the same
                    // fields, with an empty string in the bean's second slot.
                    JSONArray array=jsonObject.optJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {//数组集合循环
                        JSONObject objectOne = array.optJSONObject(i);
                        id_list.add(objectOne.optString("id"));
                        title_list.add(objectOne.optString("title"));
                        content_list.add(objectOne.optString("content"));
                        phone_list.add(objectOne.optString("phone"));
                        bg_color_list.add(objectOne.optString("bg_color"));
                        type_text_list.add(objectOne.optString("type_text"));
                        timeList.add(objectOne.optString("create_at"));
                        extend_type_list.add(objectOne.optString("extend_type"));
                        f_release_list.add(new F_My_Release_List_Bean(objectOne.optString("title"), "",objectOne.optString("phone"),
                                objectOne.optString("content"),objectOne.optString("bg_color"), objectOne.optString("create_at")));
                    }
                    handler.sendEmptyMessage(44);
                }catch (Exception e){
                    e.printStackTrace();
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // The pull that asked for the page is closed, and a failed pull-up asks for the
                // same page again next time.
                if (states==2){
                    fragment_shua_xin_exhibition_one.onHeaderRefreshComplete();
                }else if (states==1){
                    // For example, a pull-up that moved cur from 2 to 3 and then failed puts it
                    // back to 2.
                    cur--;
                    fragment_shua_xin_exhibition_one.onFooterRefreshComplete();
                }
                Toast.makeText(MyReleaseFragment.this,"当前网络不畅,请稍后再试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the delete request for one post id with the same token choice as connMyRelease.
     */
    private void connDeleteRelease(String id){
        String tokenStr= XMTools.get(this,"Token");
        String tokens;
        if (tokenStr==null || tokenStr.equals("")){
            tokens= XMTools.get(this,"WxToken");
        }else {
            tokens= XMTools.get(this,"Token");
        }
        Retrofit retrofit=XMTools.getRetrofit(false,"del");
        final XmRetrofitService apiManager = retrofit.create(XmRetrofitService.class);
        retrofit2.Call<ResponseBody> call = apiManager.Del(WebDomain.del,tokens,id);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {//成功
                try {
                    // Only code "1" is a success; a refusal shows the server's message.
                    JSONObject js = new JSONObject(response.body().string().trim());
                    // For example code "1" shows the fixed success text, while code "0" with msg
                    // set shows that msg.
                    Toast.makeText(MyReleaseFragment.this,js.optString("code").equals("1") ? "删除成功" : js.optString("msg"),Toast.LENGTH_SHORT).show();
                    alertDialog.dismiss();
                    // Whatever the code, a parsed reply closes the dialog and reloads the whole
                    // screen through onCreate.
                    onCreate(null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Returns the list object itself, so the adapter reads the same list that later parses append
     * to.
     */
    private List<F_My_Release_List_Bean> getDataList(){
        return f_release_list;
    }

    private void connCate(){
        Retrofit retrofit=XMTools.getRetrofit(false,"cate");
        final XmRetrofitService apiManager = retrofit.create(XmRetrofitService.class);
        // The category list is fetched once per init with fixed arguments; its rows map a row's
        // type_text to a category id on tap.
        retrofit2.Call<ResponseBody> call = apiManager.getCate(WebDomain.cate,"4",1,"xx","wechat");
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result = response.body().string().trim();
                    // The list is created before the body is parsed, so if parsing then fails it
                    // stays empty but not null and taps still open the panel without a category
                    // match.
                    release_Two_list=new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray array = jsonObject.optJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        release_Two_list.add(new ReleaseTwoBean(object.optString("title"),
                                object.optString("desc"),object.optString("subNum"),object.optString("id")));
                    }
                    handler.sendEmptyMessage(666);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Runs whether or not parsing succeeded, so the response body is released on
                    // every path that reaches this callback.
                    response.body().close();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

            }
        });
    }


    /**
     * Single receiver instance; non-null after the first registration, which lets registerRecvice
     * skip later calls.
     */
    private ShuaXin shuax;
    private void registerRecvice() {// 注册广播
        // onCreate runs again on every reload, and the receiver registered the first time stays.
        if (shuax != null) {
            return;
        }
        shuax = new ShuaXin();
        IntentFilter filter = new IntentFilter();
        filter.addAction("sxsx");
        registerReceiver(shuax, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in registerRecvice when the activity is destroyed.
        unregisterReceiver(shuax);
    }

    /**
     * Listens for the "sxsx" action and reloads the screen when its "Shuaxin" extra equals "sx";
     * any other value is ignored.
     */
    public class ShuaXin extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String shuaXin = intent.getStringExtra("Shuaxin");
            if (shuaXin.equals("sx")){
                Logs.Logshow("收到");
                onCreate(null);
            }
        }
    }
}
