/*
 * Runs a home screen that first loads a province-and-city list, then fetches a carousel and an
 * advert list and downloads their images on worker threads. It also lets the user pick a region,
 * province and city from wheel dialogs before opening search or message screens. Most steps meet
 * in the handler: network callbacks and threads store results in fields and post a message code,
 * and the case for that code runs the next step on the main thread. City choices look up ids in
 * city_list by name, then ask the server for a province id before saving both and navigating.
 * onDestroy clears pending messages and sets isStop, which the carousel download thread and the
 * pager and list steps check.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mimelio.jk.makeupanimation.Animators;
import mimelio.jk.makeupanimation.MyListView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dornero.xm.app.dornero.AllMessageActivity;
import dornero.xm.app.dornero.ChaKanMessageActivity;
import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.WebPage;
import dornero.xm.app.dornero.adapter.F_Main_Adapter;
import dornero.xm.app.dornero.adapter.View2Adapter;
import dornero.xm.app.dornero.bean.CityBean;
import dornero.xm.app.dornero.custom_view.WheelView;
import dornero.xm.app.dornero.tools.MainTransformer;
import dornero.xm.app.dornero.tools.ViewPagerScroller;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 首页碎片
 */

public class MainFragment extends Fragment {

    /**
     * Carousel bitmaps in page order, created empty by message 444 and filled by the download
     * thread; its size bounds autoplay and sets the number of dots.
     */
    private List<Bitmap> bitmap, bitmaps;
    private EditText fragment_main_edtMessage;
    private Button fragment_main_btnSearch;

    private View v;
    private Activity c = getActivity();
    private List<String> url_img_List;

    /**
     * Carousel page index for autoplay; onPageSelected copies the shown page into it and each 1001
     * tick advances it by one.
     */
    private int curr = 0;
    private LinearLayout f_main_laydor;

    private ViewPager f_main_viewPager;
    private MainDialog mainDialog;
    /**
     * Tells the shared wheel dialog what its OK button changes: 1 after a tap on the region text,
     * 2 after a tap on the province text; the starting -2 takes the same branch as 2.
     */
    private int CorR = -2;

    /**
     * Lists filled from the city data or the banner replies; imgListUrlAddress holds advert image
     * addresses whose index matches the links in tiaozhuanUrl.
     */
    private List<String> i_city_all_list = new ArrayList<>(),
            imgurladdress = new ArrayList<>(),
            imgListUrlAddress = new ArrayList<>(),
            tiaozhuanUrl = new ArrayList<>(),
            city_id_list = new ArrayList<>(),
            parent_id_list = new ArrayList<>(),
            city_name_list = new ArrayList<>(),
            province_name_list = new ArrayList<>();

    /**
     * Every parsed entry with id, parent id and name; each name-to-id lookup scans this list.
     */
    private List<CityBean> city_list = new ArrayList<>();

    private Animators animators = new Animators();

    /**
     * province_id receives the reply from connGet_City_Id.
     */
    private String province_id, district_id;

    private View2Adapter v2Adap;

    private String path = "data/data/dornero.xm.app.dornero/test.jpg";

    /**
     * Set in onDestroy; the carousel download loop, messages 555 and 777 and connGet_City_IdSheng
     * test it before going on.
     */
    private boolean isStop = false;

    /**
     * Id passed to the search screen; it starts at a preset value and is replaced when the city
     * data parses or a wheel choice is confirmed, by a name lookup that yields an empty string
     * when no entry matches.
     */
    private String city_id = "500000000000";


    private RelativeLayout loading_rea;
    private ImageView loading;
    private TextView txtRegion;   //地区
    private TextView fragment_main_txt_Sheng, fragment_main_txt_Shi;
    private TextView dw;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout attributes on the root element are not applied
        // from this call.
        v = inflater.inflate(R.layout.fragment_main, null);
        // The city request is only enqueued here; its reply arrives through a posted message,
        // which the main thread handles after init has found every view that message 15484 reads.
        connProvinceAndCity();
        init();
        return v;
    }

    private void init() {
        initView();
    }

    private void initView() {

        loading_rea = (RelativeLayout) v.findViewById(R.id.loading_rea);
        loading_rea.setOnClickListener(listener);
        loading = (ImageView) v.findViewById(R.id.loading);
        // The loading overlay spins until initViewPager hides it; it takes clicks, but the shared
        // listener has no case for its id, so taps on it do nothing and do not reach the views
        // behind it.
        animators.LoopRotaAnimaotion(loading, -360, 360);

        fragment_main_edtMessage = (EditText) v.findViewById(R.id.fragment_main_edtMessage);
        fragment_main_btnSearch = (Button) v.findViewById(R.id.fragment_main_btnSearch);
        fragment_main_btnSearch.setOnClickListener(listener);


        fragment_main_txt_Sheng = (TextView)v.findViewById(R.id.fragment_main_txt_Sheng);
        fragment_main_txt_Sheng.setOnClickListener(listener);
        fragment_main_txt_Shi = (TextView)v.findViewById(R.id.fragment_main_txt_Shi);
        fragment_main_txt_Shi.setOnClickListener(listener);


        f_main_viewPager = (ViewPager) v.findViewById(R.id.fragment_main_viewPager);
        txtRegion = (TextView) v.findViewById(R.id.fragment_main_region);
        txtRegion.setOnClickListener(listener);
        // The region starts as this default and is saved under "MainQu" straight away, so the
        // check below reads that value back.
        txtRegion.setText("重庆");
        XMTools.save(getActivity(), txtRegion.getText().toString().trim(), "MainQu");


        f_main_laydor = (LinearLayout) v.findViewById(R.id.fragment_main_dor);
        f_main_list = (MyListView) v.findViewById(R.id.fragment_main_list_advert);

        f_main_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!tiaozhuanUrl.get(position).trim().equals("")){
                    Intent intent =new Intent(getActivity(), WebPage.class);
                    intent.putExtra("Urls", tiaozhuanUrl.get(position).trim());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });


        dw = (TextView)v.findViewById(R.id.dw);
        dw.setOnClickListener(listener);

        if (XMTools.get(getActivity(), "MainQu").trim().equals("") || XMTools.get(getActivity(), "MainQu") == null) {
            txtRegion.setText("重庆");
        } else {
            txtRegion.setText(XMTools.get(getActivity(), "MainQu").trim());

        }
    }

    /**
     * Runs on message 555 once every carousel image has been tried: installs the custom scroller,
     * an adapter over the bitmaps and their links, the page transformer and a page listener, then
     * starts autoplay, builds the dots and hides the loading overlay. Keeping three pages off
     * screen on each side keeps neighbouring pages built while the transformer animates them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViewPager(ViewPager fragmentMainViewPager) {

        ViewPagerScroller viewPagerScroller = new ViewPagerScroller(getActivity());
        viewPagerScroller.initViewPagerScroll(fragmentMainViewPager);
        v2Adap = new View2Adapter(bitmap, getActivity());
        v2Adap.setUrlImages(url_img_List);

        fragmentMainViewPager.setAdapter(v2Adap);
        fragmentMainViewPager.setPageTransformer(true,new MainTransformer());
        fragmentMainViewPager.setOffscreenPageLimit(3);
        fragmentMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Highlights the dot for the page and syncs curr, so after a swipe by hand
                // autoplay carries on from the page shown.
                setIndicator(i);
                curr = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

                switch (i) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // When curr has reached the bitmap count, the idle state resets it to 0 so
                        // the next autoplay tick goes back to the first page.
                        if (curr == bitmap.size()) {
                            curr = 0;
                        }
                        break;
                }
            }
        });
        // Starts the autoplay loop at once; each 1001 message reposts itself, so only the handler
        // clear in onDestroy stops it.
        handler.sendEmptyMessage(1001);
        initDor(f_main_laydor);

        loading_rea.setVisibility(View.GONE);

    }

    //切换城市弹窗
    private void tishi(){
        // Shown through message 1223 after a tap on dw; it offers to switch to the located
        // province "Sheng2" and district "Qu2" read from XMTools storage.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_main_tishi, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back cannot close it, so one of the two buttons must.
        builder.setCancelable(false);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        TextView diss = (TextView) view.findViewById(R.id.diss);
        TextView ok = (TextView) view.findViewById(R.id.ok);

        if(alertDialog.isShowing()){
            alertDialog.dismiss();
        }

        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling restores the saved region, puts back the province and city
                // placeholder texts and empties "Sheng".
                txtRegion.setText(XMTools.get(getActivity(), "MainQu"));
                fragment_main_txt_Sheng.setText("省份");
                fragment_main_txt_Shi.setText("城市");
                XMTools.save(getActivity(), "", "Sheng");
                alertDialog.dismiss();
            }
        });



        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no located province or district, the user is sent to the system location
                // settings and the dialog closes without changing anything.
                if (XMTools.get(getActivity(),"Sheng2").equals("")||XMTools.get(getActivity(),"Qu2").equals("")){
                    Toast.makeText(getActivity(), "当前网络不畅或权限没开启,请稍后再试", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1315);
                    alertDialog.dismiss();
                }else{
                    String Sheng2 = XMTools.get(getActivity(), "Sheng2");
                    // The located province becomes the chosen one under "Sheng" and is shown as
                    // the region.
                    XMTools.save(getActivity(), XMTools.get(getActivity(), "Sheng2"), "Sheng");
                    txtRegion.setText(XMTools.get(getActivity(), "Sheng"));

                    // Drops the final character when the name holds the city or province suffix;
                    // for example, a four-character name ending in 省 is shown as its first three
                    // characters.
                    if (Sheng2.trim().contains("市") || Sheng2.trim().contains("省")){
                        Sheng2 = Sheng2.trim().substring(0,Sheng2.length()-1);
                    }

                    fragment_main_txt_Sheng.setText(Sheng2);
                    if (XMTools.get(getActivity(),"Shi").equals(XMTools.get(getActivity(),"Sheng"))) {
                        fragment_main_txt_Shi.setText(XMTools.get(getActivity(),"Qu2"));
                    }else{
                        fragment_main_txt_Shi.setText(XMTools.get(getActivity(),"Qu2"));

                    }
                    // Looks up the city id locally from the shown city name; a name with no entry
                    // gives an empty id.
                    cityid = getCity_ids(fragment_main_txt_Shi.getText().toString());
                    // The province id arrives asynchronously in cityidsheng, and its reply sends
                    // message 1211111, which saves the id and passes it on.
                    connGet_City_IdSheng(fragment_main_txt_Sheng.getText().toString(), 1211111);
                    alertDialog.dismiss();
                }

            }
        });

        alertDialog.show();
    }

    /**
     * Maps a display name to its id in city_list. A name containing the city or province suffix
     * loses its final character first; then the whole list is scanned and the last entry with that
     * exact name wins. For example "AB市" becomes "AB" and returns the id of the last entry named
     * "AB". No match, or a null list, gives an empty string.
     */
    private String getCity_ids(String str) {

        if (str.trim().contains("市") || str.trim().contains("省")) {
            str = str.trim().substring(0, str.length() - 1);
        }

        String city_id = "";

        if (city_list != null){
            for (int i = 0; i < city_list.size(); i++) {

                if (city_list.get(i).getCity_name().equals(str)) {

                    city_id = city_list.get(i).getCity_id();

                }
            }
        }
        return city_id;
    }





    /**
     * Same scan as getCity_ids but on the name exactly as given, with no suffix cut, so "AB市" only
     * matches an entry stored with the suffix.
     */
    private String getCity_id2(String str) {

        String city_id = "";

        for (int i = 0; i < city_list.size(); i++) {

            if (city_list.get(i).getCity_name().equals(str)) {

                city_id = city_list.get(i).getCity_id();

            }
        }
        return city_id;
    }

    /**
     * Shared wheel dialog for the region and province choices, both fed the top-level names in
     * city_name_list. datas must hold at least two items, because the preselection and the
     * starting result both use index 1. CorR, set by the tapped view, decides what OK changes.
     */
    private void showClityDialog(List<String> datas) {
        // One-element arrays let the inner listener classes update the choice, since they can only
        // capture final locals.
        final String[] xuanz = {datas.get(1)};
        final int[]xz={0};
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.city_swith, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // Back does nothing, but a tap outside the dialog closes it.
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();

        WheelView wheelView = (WheelView) view.findViewById(R.id.item_wheelview_city);
        wheelView.setOffset(1);
        wheelView.setItems(datas);
        wheelView.setSeletion(1);

        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                xuanz[0] = (item);
                xz[0] = selectedIndex;
            }
        });

        TextView diss = (TextView) view.findViewById(R.id.diss);
        TextView ok = (TextView) view.findViewById(R.id.ok);


        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the province-id request for the chosen name; its reply lands in
                // province_id later, and this dialog does not wait for it.
                connGet_City_Id(xuanz[0]);
                // With CorR 1, OK changes the overall region, stores it under "MainQu" and points
                // city_id at it. Any other value changes only the province text, and the city text
                // stays as it was.
                if (CorR == 1) {
                    //总地区
                    txtRegion.setText(xuanz[0]);
                    city_id = getCity_ids(txtRegion.getText().toString());
                    XMTools.save(getActivity(), txtRegion.getText().toString().trim(), "MainQu");
                } else {
                    fragment_main_txt_Sheng.setText(xuanz[0]);
                    city_id = getCity_ids(fragment_main_txt_Sheng.getText().toString());

                }
                alertDialog.dismiss();
            }
        });
        // The window is moved to the bottom at full screen width after show, so the attributes
        // apply to the created window.
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
    }

    /**
     * cityid and cityidsheng carry the city and province ids into messages 1211111 and 1211112,
     * which save them and put them in the intent.
     */
    private String cityid, cityidsheng;
    private void connGet_City_Id(String city_cname){
        if (city_cname.contains("市") || city_cname.trim().contains("省")) {
            city_cname = city_cname.substring(0, city_cname.length() - 1);
        }
        // Asks for the id in mode "1"; data.province_id of the reply goes into province_id. A
        // reply with no body or no data object ends in the catch, and a network failure is
        // ignored, leaving the field unchanged with no retry.
        XMTools.getRetrofit(false, "Get_City_Id").create(XmRetrofitService.class).get_City_Id(WebDomain.get_city_id, city_cname, "1")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String getCity_Id_Body = response.body().string().trim();
                            JSONObject getCity_Id_Json = new JSONObject(getCity_Id_Body);
                            province_id = getCity_Id_Json.optJSONObject("data").optString("province_id");
                            response.body().close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
    }

    private void connGet_City_Ids(String city_cname){
        if (city_cname.contains("市") || city_cname.trim().contains("省")) {
            city_cname = city_cname.substring(0, city_cname.length() - 1);
        }
        // Mode "2" request; data.province_id of the reply is stored as cityid.
        XMTools.getRetrofit(false, "Get_City_Ids").create(XmRetrofitService.class).get_City_Id(WebDomain.get_city_id, city_cname, "2")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String getCity_Id_Body = response.body().string().trim();
                            JSONObject getCity_Id_Json = new JSONObject(getCity_Id_Body);
                            cityid = getCity_Id_Json.optJSONObject("data").optString("province_id");
                            response.body().close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
    }

    /**
     * Same request as connGet_City_Id, but the result goes into cityidsheng, and then message
     * what (1211111 or 1211112, which read it) is sent.
     */
    private void connGet_City_IdSheng(String city_cname, final int what){
        if (city_cname.contains("市") || city_cname.trim().contains("省")) {
            city_cname = city_cname.substring(0, city_cname.length() - 1);
        }
        // Same mode "1" request as connGet_City_Id, so cityidsheng gets the province id for the
        // name given.
        XMTools.getRetrofit(false, "Get_City_Idsheng").create(XmRetrofitService.class).get_City_Id(WebDomain.get_city_id, city_cname, "1")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String getCity_Id_Body = response.body().string().trim();
                            JSONObject getCity_Id_Json = new JSONObject(getCity_Id_Body);
                            cityidsheng = getCity_Id_Json.optJSONObject("data").optString("province_id");
                            // Not after onDestroy, which clears the handler and sets isStop.
                            if (!isStop) {
                                handler.sendEmptyMessage(what);
                            }
                            response.body().close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
    }

    /**
     * Registers MainDialog for the "sss" broadcast on the host activity; it is called only from
     * message 15484, after the city data parsed.
     */
    private void registerRecvice() {
        mainDialog = new MainDialog();
        IntentFilter filter = new IntentFilter();
        filter.addAction("sss");
        getActivity().registerReceiver(mainDialog, filter);
    }

    /**
     * Receives "sss" broadcasts; it reads the "Fag" extra and compares it with "main", but takes
     * no action on a match.
     */
    public class MainDialog extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fag = intent.getStringExtra("Fag");
            if (fag.equals("main")){
            }
        }
    }

    /**
     * Broadcasts action "aaa" through the host activity, with str in the "Fag" extra.
     */
    private void sendMessage(String str) {
        Intent intent = new Intent();
        intent.setAction("aaa");
        intent.putExtra("Fag", str);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Wheel dialog for the city, fed by getProvinceData with the children of the shown province;
     * it preselects index 0, so datas needs at least one item.
     */
    private void showClityDialogShi(List<String> datas) {

        final String[] xuanz = {datas.get(0)};
        final int[]xz={0};
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.city_swith, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();

        WheelView wheelView = (WheelView) view.findViewById(R.id.item_wheelview_city);
        wheelView.setOffset(1);
        wheelView.setItems(datas);
        wheelView.setSeletion(0);

        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                /*item是选中的文本内容*/
                xuanz[0] = (item);
                xz[0] = selectedIndex;
            }
        });

        TextView diss = (TextView) view.findViewById(R.id.diss);
        TextView ok = (TextView) view.findViewById(R.id.ok);


        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK does nothing and the dialog stays open when the pick is empty or the city
                // lists have not loaded yet.
                if (xuanz[0].equals("")||xuanz[0]==null||city_list.size()<=0||city_id_list.size()<=0){
                }else {
                    fragment_main_txt_Shi.setText(xuanz[0]);
                    cityid = getCity_ids(fragment_main_txt_Shi.getText().toString());
                    // Message 1211112 is sent once connGet_City_IdSheng has set cityidsheng.
                    connGet_City_IdSheng(fragment_main_txt_Sheng.getText().toString(), 1211112);
                    alertDialog.dismiss();
                }

            }
        });
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
    }

    /**
     * Builds the names of the entries whose parent is the shown province. The placeholder texts 省份
     * or 地区 yield a one-item list holding an empty string, so the wheel still has a row. One pass
     * sets ids when it meets the province's own entry and adds each entry whose parent_id equals
     * ids, so entries placed before it are compared with the empty starting value. Example: [P id
     * 5, A parent 5, B parent 5] with P shown gives [A, B].
     */
    private List<String> getProvinceData() {

        // A fresh list on each call, so the wheel gets no rows left over from the previous
        // province.
        province_name_list = new ArrayList<>();

        if (fragment_main_txt_Sheng.getText().toString().trim().equals("省份") || fragment_main_txt_Sheng.getText().toString().trim().equals("地区")) {
            province_name_list.add("");
        } else {
            String ids = "";
            for (int i = 0; i < city_list.size(); i++) {

                if (city_list.get(i).getCity_name().equals(fragment_main_txt_Sheng.getText().toString().trim())) {

                    ids = city_list.get(i).getCity_id();
                }

                if (ids.equals(city_list.get(i).getParent_id())) {

                    province_name_list.add(city_list.get(i).getCity_name());
                }
            }
        }

        return province_name_list;
    }

    /**
     * One dot per carousel bitmap in page order; setIndicator indexes it by page.
     */
    private List<ImageView> dicatorList = new ArrayList<>();

    /**
     * Rebuilds the dot row with, for each bitmap, one dot image and then a blank TextView of the
     * same dot_size as a spacer, then marks the first page. With no bitmaps the row stays empty,
     * and setIndicator(0) throws inside the try, where it is only logged.
     */
    private void initDor(LinearLayout f_main_laydor) {
        f_main_laydor.removeAllViews();
        try {
            for (int i = 0; i < bitmap.size(); i++) {

                ImageView imageView = getIndicatorImageView();
                TextView textView = new TextView(getActivity());
                textView.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size)));
                dicatorList.add(imageView);
                f_main_laydor.addView(imageView);
                f_main_laydor.addView(textView);

            }

            setIndicator(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the first bitmap.size() dots to the normal image, then gives the dot at position the
     * selected image; position must be below the dot count or the lookup throws.
     */
    private void setIndicator(int position) {
        for (int i = 0; i < bitmap.size(); i++) {
            dicatorList.get(i).setImageResource(R.mipmap.dor_namal);
        }
        dicatorList.get(position).setImageResource(R.mipmap.dor_click);
    }

    /**
     * Square dot sized from the dot_size dimension; setIndicator sets its image later.
     */
    private ImageView getIndicatorImageView() {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size)));
        return imageView;
    }

    /**
     * zs counts the city requests sent, eight at most; zz counts replies, so only the first reply
     * posts the parse message 15484.
     */
    private int zs = 0, zz = 0;

    /**
     * Clearing the handler stops autoplay, the city-data retries and any pending dialog or
     * navigation message. isStop makes the banner download thread return before its next image,
     * and the download messages that still come after this do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        dicatorList.clear();
        isStop = true;
        f_main_laydor.removeAllViews();
        // The receiver is registered only once the city data has parsed.
        if (mainDialog != null) {
            getActivity().unregisterReceiver(mainDialog);
        }
    }

    /**
     * Loads the advert list (banner type 25), appending image addresses to imgListUrlAddress and
     * links to tiaozhuanUrl at the same index, then message 666 starts downloading the images.
     */
    private void connAdvertisement() {

        XMTools.getRetrofit(false, "Advertisement").create(XmRetrofitService.class).getBanner(WebDomain.banner, 25)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {
                            String Mes = response.body().string().trim();
                            JSONObject jsons = new JSONObject(Mes);


                            JSONArray objs = jsons.optJSONArray("data");
                            for (int i = 0; i < objs.length(); i++) {
                                JSONObject obj = objs.optJSONObject(i);
                                imgListUrlAddress.add(obj.optString("image"));//获取图片网址
                                tiaozhuanUrl.add(obj.optString("url"));//获取链接

                            }

                            handler.sendEmptyMessage(666);
                            response.body().close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
    }


    /**
     * Loads the home carousel (banner type 17): image addresses into imgurladdress and links into
     * url_img_List at the same index, then message 444 starts downloading the images.
     */
    private void connBanner() {
        XMTools.getRetrofit(false, "Banner").create(XmRetrofitService.class).getBanner(WebDomain.banner, 17)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            url_img_List = new ArrayList<>();
                            JSONArray objs = new JSONObject(response.body().string().trim()).optJSONArray("data");
                            for (int i = 0; i < objs.length(); i++) {
                                imgurladdress.add(objs.optJSONObject(i).optString("image"));
                                url_img_List.add(objs.optJSONObject(i).optString("url"));
                            }
                            // Posted only after both lists are filled, so the download thread
                            // reads a finished address list.
                            handler.sendEmptyMessage(444);
                            response.body().close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
    }

    /**
     * Fetches the province-and-city list into aci, retrying through message 10000000. aci is
     * tested right after enqueueing, so while no reply has filled it yet another attempt is posted
     * 3000 ms later. Once an earlier reply has filled it, the next test passes and the retries
     * stop. zs caps the attempts at eight; a ninth call only passes a network notice to
     * XMTools.tishiWz.
     */
    private void connProvinceAndCity() {
        if (zs < 8) {
            zs++;

            XMTools.getRetrofit(false, "ProvinceAndCity").create(XmRetrofitService.class).getProvinceAndCity(WebDomain.provinceAndCity)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                zz++;
                                aci = response.body().string().trim();
                                if (zz <= 1) {
                                    handler.sendEmptyMessage(15484);
                                }
                                response.body().close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
            if (!aci.equals("")) {

            } else {
                handler.sendEmptyMessageDelayed(10000000, 3000);
            }
        } else {
            XMTools.tishiWz(getActivity(), "当前网络状态差,请重启再试试");
        }

    }

    /**
     * Raw JSON text of the latest city-list reply; it is empty until one arrives, which is what
     * the retry test checks.
     */
    private String aci = "";
    /**
     * 利用反射API设置mScroller变量
     */
    private void setViewPagerDuration() {
        try {
            Field mScroller;
            // Swaps ViewPager's private mScroller for a Scroller from getScroller(1500); if the
            // field is missing or cannot be set, the error is logged and the stock scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(f_main_viewPager, getScroller(1500));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a Scroller whose startScroll ignores the requested duration and uses smoothDuration,
     * easing with an accelerating curve.
     */
    private Scroller getScroller(final int smoothDuration) {
        return new Scroller(getActivity(), new AccelerateInterpolator()) {
            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                super.startScroll(startX, startY, dx, dy, smoothDuration);
            }
        };
    }


    /**
     * Main-thread handler that sequences the screen: the city list, banner and advert steps, the
     * download threads and the province-id replies reach the views only through its message codes.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1223:
                    tishi();
                    break;

                // Retry of the city-list request, posted by connProvinceAndCity.
                case 10000000:
                    connProvinceAndCity();
                    break;

                case 444:
                    // A new list for this download round; the thread appends to it in address
                    // order.
                    bitmap = new ArrayList<>();
                    setNetWorkImgs();
                    break;
                case 555:
                    // After onDestroy the views are no longer used, so pager setup is skipped.
                    if (!isStop) {
                        initViewPager(f_main_viewPager);
                    }
                    break;

                case 666:

                    lisbitmap = new ArrayList<>();
                    setNetWorkListImgs();

                    break;

                case 777:
                    if (!isStop) {
                        f_main_list.setAdapter(new F_Main_Adapter(getActivity(), lisbitmap));
                    }
                    break;

                case 1001:
                    // Autoplay tick every 2000 ms. Below the bitmap count it scrolls smoothly to
                    // curr; exactly at the count it jumps without animation; then curr moves on by
                    // one and the tick reposts itself. With three bitmaps, ticks show pages 0, 1
                    // and 2 while curr becomes 1, 2 and then 3.
                    if (curr < bitmap.size()) {
                        f_main_viewPager.setCurrentItem(curr);

                    } else if (curr == bitmap.size()) {
                        f_main_viewPager.setCurrentItem(curr, false);

                    }
                    curr++;
                    handler.sendEmptyMessageDelayed(1001, 2000);
                    break;
                case 1214:
                    // Jumps to curr without animation and restarts the count at 0.
                    f_main_viewPager.setCurrentItem(curr, false);
                    curr = 0;
                    break;

                case 15484:

                    try {
                        // Parses aci into city_list and the parallel id, parent and name lists;
                        // entries whose parent_id is "0" are the top-level names shown by the
                        // region and province wheels.
                        JSONObject obj = new JSONObject(aci);
                        JSONArray obs = obj.optJSONArray("data");
                        city_name_list = new ArrayList<>();
                        for (int d = 0; d < obs.length(); d++) {
                            JSONObject obss = obs.optJSONObject(d);
                            city_list.add(new CityBean(obss.optString("city_id"), obss.optString("parent_id"), obss.optString("name")));//获取城市数据
                            city_id_list.add(obss.optString("city_id"));
                            parent_id_list.add(obss.optString("parent_id"));
                            i_city_all_list.add(obss.optString("name"));
                            if (obss.optString("parent_id").equals("0")) {
                                city_name_list.add(obss.optString("name"));

                            }
                        }
                        // Sets city_id from the shown province text; the last exact match wins,
                        // and with no match the preset id stays.
                        for (int w = 0; w < city_list.size(); w++) {
                            if (city_list.get(w).getCity_name().equals(fragment_main_txt_Sheng.getText().toString())){
                                city_id = city_list.get(w).getCity_id();
                            }
                        }

                        // The receiver and the banner and advert requests start only here, so a
                        // parse error skips all three.
                        registerRecvice();
                        connBanner();
                        connAdvertisement();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1211111:
                    // Province-id reply for the located choice in tishi: saves the region, both
                    // ids and the city name, then opens ChaKanMessageActivity with the ids as
                    // city_id and po_id.
                    XMTools.save(getActivity(), txtRegion.getText().toString().trim(), "MainQu");
                    XMTools.save(getActivity(), cityid, "dangqianweizhi_city");
                    XMTools.save(getActivity(), cityidsheng, "dangqianweizhi_Sheng");
                    XMTools.save(getActivity(), fragment_main_txt_Shi.getText().toString().trim(), "Qu");

                    Intent intent = new Intent(getActivity(), ChaKanMessageActivity.class);
                    intent.putExtra("city_id", cityid);
                    intent.putExtra("po_id", cityidsheng);
                    getActivity().startActivity(intent);
                    break;

                case 1211112:
                    // Reply for a wheel city choice: the saved "Sheng" is set from the located
                    // "Sheng2", and the saved ids are looked up again from the shown names,
                    // getCity_id2 matching the city exactly and getCity_ids cutting the suffix.
                    // The intent still carries cityid and cityidsheng.
                    XMTools.save(getActivity(), XMTools.get(getActivity(), "Sheng2"), "Sheng");
                    XMTools.save(getActivity(), fragment_main_txt_Shi.getText().toString().trim(), "Qu");
                    XMTools.save(getActivity(), getCity_id2(fragment_main_txt_Shi.getText().toString()), "dangqianweizhi_city");
                    XMTools.save(getActivity(), getCity_ids(fragment_main_txt_Sheng.getText().toString()), "dangqianweizhi_Sheng");

                    Intent intents = new Intent(getActivity(), ChaKanMessageActivity.class);
                    intents.putExtra("city_id", cityid);
                    intents.putExtra("po_id", cityidsheng);
                    getActivity().startActivity(intents);
                    break;

            }
        }
    };

    /**
     * One click listener for every tappable view, chosen by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_main_region:
                    // Region and province share showClityDialog with the top-level names; CorR
                    // tells its OK button which text to change.
                    CorR = 1;
                    showClityDialog(city_name_list);
                    break;
                case R.id.fragment_main_btnSearch:
                    Intent intent = new Intent(getActivity(), AllMessageActivity.class);
                    // The typed text goes into both searchMessage and addressID. The region
                    // placeholder 地区 sends an empty city_id; any other region sends the current
                    // city_id.
                    intent.putExtra("searchMessage", fragment_main_edtMessage.getText().toString().trim());
                    intent.putExtra("addressID", fragment_main_edtMessage.getText().toString().trim());

                    if (!txtRegion.getText().toString().trim().equals("地区")) {
                        intent.putExtra("city", txtRegion.getText().toString().trim());
                        intent.putExtra("city_id", city_id);
                        intent.putExtra("extend_type", "");
                    } else {
                        intent.putExtra("city", txtRegion.getText().toString().trim());
                        intent.putExtra("city_id", "");
                        intent.putExtra("extend_type", "");
                    }
                    intent.putExtra("mess", "Main");
                    intent.putExtra("shangjiId_1", "");

                    getActivity().startActivity(intent);

                    break;
                case R.id.fragment_main_txt_Sheng:
                    CorR = 2;
                    showClityDialog(city_name_list);
                    break;
                case R.id.fragment_main_txt_Shi:
                    // The city wheel lists the children of the shown province.
                    showClityDialogShi(getProvinceData());
                    break;

                case R.id.dw:
                    // Shows the switch prompt 300 ms later through message 1223.
                    handler.sendEmptyMessageDelayed(1223,300);
                    break;

            }
        }
    };


    private MyListView f_main_list;
    /**
     * Advert bitmaps in advert order, with null where a download failed or decoding gave nothing;
     * message 666 creates it and 777 hands it to F_Main_Adapter.
     */
    private List<Bitmap> lisbitmap;

    /**
     * 网络列表广告图
     */
    private void setNetWorkListImgs() {

        // Downloads the advert images one by one on a new thread, then posts 777. The loop has no
        // isStop test, so it runs through every address even after onDestroy; message 777 checks
        // isStop before using the list.
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < imgListUrlAddress.size(); i++) {

                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(imgListUrlAddress.get(i))
                            .build();
                    try {
                        // execute() blocks until the reply arrives, which is why this runs off the
                        // main thread.
                        okhttp3.Response response = okHttpClient.newCall(request).execute();
                        byte[] bts = response.body().bytes();
                        lisbitmap.add(getPicFromBytes(bts));
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed download still takes its place, so advert i keeps link i.
                        lisbitmap.add(null);
                    }

                }

                handler.sendEmptyMessage(777);
            }
        }).start();
    }

    /**
     * 网络轮播图
     */
    private void setNetWorkImgs() {


        new Thread(new Runnable() {
            @Override
            public void run() {

                // Tested before each address, so after onDestroy the thread returns without
                // posting 555.
                for (int i = 0; i < imgurladdress.size(); i++) {
                    if (isStop) {
                        return;
                    }

                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(imgurladdress.get(i))
                            .build();

                    try {
                        okhttp3.Response response = okHttpClient.newCall(request).execute();
                        byte[] b = response.body().bytes();
                        // bitmap is read on the main thread only after 555, once this loop has
                        // finished.
                        bitmap.add(getPicFromBytes(b));
                        response.body().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed download still takes its place, so page i keeps link i.
                        bitmap.add(null);
                    }

                }

                handler.sendEmptyMessage(555);

            }
        }).start();
    }


    /**
     * Decodes image bytes into a bitmap; an empty array gives null, and BitmapFactory also returns
     * null for data it cannot decode, so both image lists can hold nulls.
     */
    public static Bitmap getPicFromBytes(byte[] bytes) {
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }


}
