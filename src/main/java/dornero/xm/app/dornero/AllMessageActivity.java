/*
 * Shows a paged list of messages under a banner carousel, with pull-to-refresh, a local text
 * search and ways to leave the screen. onCreate reads the return extras and asks for the banner.
 * Its reply, even a failed one, posts 444, which reads the other extras, looks up a province id
 * for the city and then requests the list, while a worker thread downloads the banner images and
 * posts 555 to build the carousel and hide the loading overlay. Each list reply fills ckm_list and
 * timeList side by side and posts 111, which turns them into adapter rows. The pull listeners, the
 * list callback and message 111 share the states flag (-2 at first, 1 after a footer pull, 2 after
 * a header pull) and the cur page number. Leaving either starts a named activity or sends
 * broadcasts.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mimelio.jk.makeupanimation.Animators;
import mimelio.jk.makeupanimation.MyListView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

import dornero.xm.app.dornero.adapter.F_Release_two_List_Adapter;
import dornero.xm.app.dornero.adapter.View2Adapter;
import dornero.xm.app.dornero.bean.ChaKanMessageBean;
import dornero.xm.app.dornero.bean.F_Release_two_List_Bean;
import dornero.xm.app.dornero.custom_view.ShuaXinScr;
import dornero.xm.app.dornero.tools.MainTransformer;
import dornero.xm.app.dornero.tools.SearchEditText;
import dornero.xm.app.dornero.tools.ViewPagerScroller;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class AllMessageActivity extends Activity {

    private ViewPager fragment_all_message_viewPager;
    private LinearLayout fragment_all_message_dian;
    private MyListView fragment_all_message_list;
    private ShuaXinScr fragment_all_message_exhibition_one;
    private RelativeLayout loading_rea,fragment_all_message_search;
    private ImageView loading,fragment_all_message_back;
    private Button btn_release,btn_person,btn_main;
    private SearchEditText seredt;
    private TextView activity_all_message_sousuo, message;

    /**
     * Rows handed to the list adapter. getDataList appends to it and clears it only on a header
     * pull, while getDataListSS always starts it afresh, so a footer page is added after whatever
     * rows it holds at that moment.
     */
    private List<F_Release_two_List_Bean> f_release_list = new ArrayList<>();
    /**
     * Built from the full rows, while f_r_t_l_adapter is built from filtered rows; both are
     * created anew each time they are used rather than refilled.
     */
    private F_Release_two_List_Adapter f_release_two_list_adapter;
    private F_Release_two_List_Adapter f_r_t_l_adapter;
    private TextView fragment_work_message_current_location;
    /**
     * Messages of the latest list reply only; timeList holds their create_at values at the same
     * indexes, and both are replaced together at the start of every reply.
     */
    private List<ChaKanMessageBean> ckm_list;
    /**
     * Filtered copy of ckm_list, with timeList2 kept index-aligned in the same way, which
     * getDataListSS depends on.
     */
    private List<ChaKanMessageBean> ckm_ss_list;
    private View2Adapter v2Adap;
    private List<String> timeList,timeList2;
    /**
     * searchMessage starts empty, so the handler's filter test stays false until getIntents reads
     * the extra.
     */
    private String searchMessage = "",id_yiji,province_id, id_erji;
    private String city,city_id,mess,district_id;
    private int[] imgs = {R.mipmap.xxx, R.mipmap.xxxx, R.mipmap.xxx, R.mipmap.xxxx};
    /**
     * curr is the carousel page the next 1001 tick asks for; onPageSelected and the idle wrap keep
     * it in step with the pager.
     */
    private int curr = 0;
    /**
     * cur is the 1-based page number sent with each list request: a header pull sets it to 1, a
     * footer pull adds one, and a failed footer pull takes it back.
     */
    private int cur = 1;
    /**
     * states is never set back to -2, so after the first pull every reply is handled by the kind
     * of the last pull.
     */
    private int states = -2;
    /**
     * Decoded banner images, or null where a download failed, in the order of imgurladdress;
     * filled on the worker thread and read on the main thread only after 555.
     */
    private List<Bitmap> bitmap = new ArrayList<Bitmap>();
    /**
     * One image address per banner entry; url_img_List gets that entry's url at the same index and
     * is handed to View2Adapter.
     */
    private List<String> imgurladdress = new ArrayList<String>();
    private Animators animators = new Animators();
    private List<String> url_img_List;

    /**
     * Message codes run on the main thread: 444 means the banner reply has come or failed, 555 means
     * banner images are downloaded, 1001 is the carousel tick and 111 means list data has been
     * parsed into ckm_list and timeList.
     */
    @SuppressLint("HandlerLeak") private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 111:
                    // A fresh adapter over getDataList is set on every 111, and getDataList
                    // decides from states whether the new page replaces or extends the rows.
                    f_release_two_list_adapter = new F_Release_two_List_Adapter(AllMessageActivity.this,getDataList());
                    fragment_all_message_list.setAdapter(f_release_two_list_adapter);
                    // searchMessage is the extra of that name. When it is non-empty, the full list is
                    // replaced by rows whose title, content or type_text contain it.
                    if (!searchMessage.equals("")) {
                        ckm_ss_list = new ArrayList<>();
                        timeList2 = new ArrayList<>();
                        for (int i = 0; i < ckm_list.size(); i++) {
                            if (ckm_list.get(i).getTitle().contains(searchMessage)||
                                    ckm_list.get(i).getContent().contains(searchMessage)||
                                    ckm_list.get(i).getType_text().contains(searchMessage)) {
                                ckm_ss_list.add(ckm_list.get(i));
                                timeList2.add(timeList.get(i));
                            }
                        }
                        f_r_t_l_adapter = new F_Release_two_List_Adapter(AllMessageActivity.this, getDataListSS(ckm_ss_list));
                        fragment_all_message_list.setAdapter(f_r_t_l_adapter);
                        // More than nine matches call setHideShow(false); getIntents called
                        // setHideShow(true) earlier, and fewer matches leave that in place. Since
                        // ckm_list holds only the latest reply, the filter covers that page alone.
                        if (ckm_ss_list.size()>9) {
                            fragment_all_message_exhibition_one.setHideShow(false);
                        }
                    }
                    f_release_two_list_adapter.notifyDataSetChanged();
                    // The toast and the refresh-complete call follow the pull that asked for the
                    // page; the first load, with states -2, gets neither.
                    if (states == 2) {
                        fragment_all_message_exhibition_one.onHeaderRefreshComplete();
                        Toast.makeText(AllMessageActivity.this, "已刷新", Toast.LENGTH_SHORT).show();
                        f_release_two_list_adapter.notifyDataSetChanged();
                    } else if (states == 1) {
                        Toast.makeText(AllMessageActivity.this, "已更新", Toast.LENGTH_SHORT).show();
                        fragment_all_message_exhibition_one.onFooterRefreshComplete();
                        f_release_two_list_adapter.notifyDataSetChanged();
                    }
                    break;
                case 1001:
                    // With three images, ticks ask for pages 0, 1 and 2 with animation and the
                    // fourth asks for page 3 without it, curr growing by one each tick. If the
                    // pager then selects page 3, onPageSelected sets curr to 3 and the idle
                    // callback resets it to 0.
                    if (curr < bitmap.size()) {
                        fragment_all_message_viewPager.setCurrentItem(curr);
                    } else if(curr == bitmap.size()){
                        fragment_all_message_viewPager.setCurrentItem(curr,false);
                    }
                    curr++;
                    // Each tick queues the next one 2000 ms later, so the carousel keeps running
                    // until 1001 is removed, as onDestroy does.
                    handler.sendEmptyMessageDelayed(1001, 2000);
                    break;
                case 444:
                    message.setText(XMTools.get(AllMessageActivity.this,"tip"));
                    // getIntents starts the city lookup and list chain and setNetWorkImgs fetches
                    // images at the same time; neither waits for the other.
                    getIntents();
                    setNetWorkImgs();
                    break;
                case 555:
                    initViewPager(fragment_all_message_viewPager);
                    break;
            }
        }
    };

    private long backCount = 0;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handler.removeMessages(1001);
                    break;
                case MotionEvent.ACTION_UP:
                    handler.sendEmptyMessageDelayed(1001, 1500);
                    break;
            }
            return false;
        }
    };

    private List<ImageView> dicatorList = new ArrayList<>();
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_message);
        init();
    }
    private void init(){
        initView();
        // The way back (mess, id_yiji) is read here, so the back arrow and key work at once. The
        // other extras are read when message 444 arrives, so searchMessage stays empty until the banner reply.
        mess = getIntent().getStringExtra("mess");
        id_yiji = getIntent().getStringExtra("shangjiId_1");
        connBanner();
    }
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            switch (view.getId()){
                case R.id.fragment_all_message_back:
                    // The arrow is disabled before navigating, so a second tap cannot start
                    // another activity while this one finishes.
                    fragment_all_message_back.setEnabled(false);
                    // mess picks the way back: ChaKan reopens ChaKanMessageActivity with the
                    // stored city and province, Work reopens WorkMessageTwoActivity with id_yiji
                    // as title, and any other value sends main on both broadcast actions.
                    // onKeyDown makes the same choice.
                    if (mess.equals("ChaKan")) {
                        Intent in = new Intent(AllMessageActivity.this,ChaKanMessageActivity.class);
                        in.putExtra("city_id",XMTools.get(AllMessageActivity.this,"dangqianweizhi_city"));
                        in.putExtra("po_id",XMTools.get(AllMessageActivity.this,"dangqianweizhi_Sheng"));
                        startActivity(in);
                        finish();
                    } else if (mess.equals("Work")) {
                        Intent intent = new Intent(AllMessageActivity.this,WorkMessageTwoActivity.class);
                        intent.putExtra("title",id_yiji);
                        intent.putExtra("bt",XMTools.get(AllMessageActivity.this,"Biaotis"));
                        intent.putExtra("mess", "ChaKan");
                        startActivity(intent);
                        finish();
                    } else {
                        sendMessage("main");
                        sendMainMessage("main");
                        finish();
                    }
                    break;
                case R.id.activity_all_message_sousuo:
                    // Nothing to search until the first page has arrived.
                    if (ckm_list == null) break;
                    // When searchMessage from the extras is non-empty, 111 applies that filter
                    // again, so an empty box shows the extras-filtered rows rather than every row.
                    if (seredt.getText().toString().equals("")){
                        // 111 adds the rows of ckm_list to f_release_list, so the rows of the last search are dropped first.
                        f_release_list = new ArrayList<>();
                        handler.sendEmptyMessage(111);
                    }else {
                        ckm_ss_list = new ArrayList<>();
                        timeList2 = new ArrayList<>();
                        for (int i = 0; i < ckm_list.size(); i++) {
                            // This button matches when the title or the content contains the text.
                            if (ckm_list.get(i).getTitle().contains(seredt.getText().toString())||
                                    ckm_list.get(i).getContent().contains(seredt.getText().toString())) {
                                ckm_ss_list.add(ckm_list.get(i));
                                timeList2.add(timeList.get(i));
                            }
                        }
                        // The matches go to f_r_t_l_adapter, which takes the place of the
                        // full-list adapter on screen, and getDataListSS rebuilds f_release_list
                        // from them.
                        f_r_t_l_adapter = new F_Release_two_List_Adapter(AllMessageActivity.this, getDataListSS(ckm_ss_list));
                        fragment_all_message_list.setAdapter(f_r_t_l_adapter);
                        f_r_t_l_adapter.notifyDataSetChanged();
                    }
                    break;
                case R.id.activity_all_message_main:
                    btn_main.setEnabled(false);
                    // Main sends its flag under both broadcast actions; personal and publish send
                    // only through sendMessage.
                    sendMessage("main");
                    sendMainMessage("main");
                    finish();
                    break;
                case R.id.activity_all_message_personal:
                    btn_release.setEnabled(false);
                    sendMessage("personal");
                    finish();
                    break;
                case R.id.activity_all_message_publish:
                    btn_person.setEnabled(false);
                    sendMessage("publish");
                    finish();
            }
        }
    };

    private void initView(){
        message = (TextView)findViewById(R.id.message);
        fragment_all_message_exhibition_one = (ShuaXinScr)findViewById(R.id.fragment_all_message_exhibition_one);
        // A footer pull asks for the next page, and states 1 makes getDataList append its rows to
        // the ones shown.
        fragment_all_message_exhibition_one.setOnFooterRefreshListener(new ShuaXinScr.OnFooterRefreshListener() {
            @Override public void onFooterRefresh(ShuaXinScr view) {
                states = 1;
                cur = cur+1;
                conngetAllMessage();
            }
        });
        // A header pull restarts from page 1, and states 2 makes getDataList drop the old rows
        // first.
        fragment_all_message_exhibition_one.setOnHeaderRefreshListener(new ShuaXinScr.OnHeaderRefreshListener() {
            @Override public void onHeaderRefresh(ShuaXinScr view) {
                states = 2;
                cur = 1;
                conngetAllMessage();
            }
        });
        loading_rea = (RelativeLayout)findViewById(R.id.loading_rea);
        // With a click listener set, the overlay is clickable and takes taps meant for the views
        // beneath while it shows; the listener's switch has no case for it.
        loading_rea.setOnClickListener(listener);
        loading = (ImageView)findViewById(R.id.loading);
        animators.LoopRotaAnimaotion(loading, -360f, 360f);
        activity_all_message_sousuo = (TextView)findViewById(R.id.activity_all_message_sousuo);
        activity_all_message_sousuo.setOnClickListener(listener);
        fragment_all_message_search = (RelativeLayout)findViewById(R.id.fragment_all_message_search);
        seredt = (SearchEditText)findViewById(R.id.search_badge);
        fragment_work_message_current_location = (TextView)findViewById(R.id.fragment_work_message_current_location);
        // The label first shows the stored Qu value; getIntents replaces it from the extras when
        // mess is Main.
        fragment_work_message_current_location.setText(XMTools.get(this,"Qu"));
        fragment_all_message_dian = (LinearLayout)findViewById(R.id.fragment_all_message_dian);
        fragment_all_message_viewPager = (ViewPager)findViewById(R.id.fragment_all_message_viewPager);
        fragment_all_message_list = (MyListView)findViewById(R.id.fragment_all_message_list);
        btn_main = (Button)findViewById(R.id.activity_all_message_main);
        btn_main.setOnClickListener(listener);
        // The click switch goes by view id, and each of these two cases disables the other
        // button: personal disables btn_release, publish disables btn_person.
        btn_release = (Button)findViewById(R.id.activity_all_message_publish);
        btn_release.setOnClickListener(listener);
        btn_person = (Button)findViewById(R.id.activity_all_message_personal);
        btn_person.setOnClickListener(listener);
        fragment_all_message_back = (ImageView)findViewById(R.id.fragment_all_message_back);
        fragment_all_message_back.setOnClickListener(listener);
        fragment_all_message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every message stops the 1001 loop, which would otherwise keep requeuing itself,
        // and drops any queued 111, 444 or 555.
        handler.removeCallbacksAndMessages(null);
        dicatorList.clear();
        fragment_all_message_dian.removeAllViews();
    }

    private void getIntents(){
        // Reads the extras again through the bundle, mess and id_yiji included, adding
        // searchMessage, city_id and extend_type.
        Bundle bundle = getIntent().getExtras();
        id_yiji = bundle.getString("shangjiId_1");
        mess = bundle.getString("mess");
        searchMessage = bundle.getString("searchMessage");
        // For Main the city comes from the extras; for any other value the label and the city come
        // from the stored Qu and Sheng values.
        if (mess.equals("Main")) {
            fragment_work_message_current_location.setText(bundle.getString("city"));
            city = bundle.getString("city");
        } else {
            fragment_work_message_current_location.setText(XMTools.get(this,"Qu"));
            city = XMTools.get(this,"Sheng");
        }
        city_id = bundle.getString("city_id");
        id_erji = bundle.getString("extend_type");
        // The test is contains, not a suffix check, so a name holding 市 or 省 anywhere loses its
        // last character; a four-character name ending in 省 keeps its first three.
        if (city.contains("市") || city.trim().contains("省")) {
            city = city.substring(0,city.length()-1);
        }
        fragment_all_message_exhibition_one.setHideShow(true);
        connGet_City_Id(city);
    }

    private List<F_Release_two_List_Bean> getDataList(){
        // Only a header pull clears the rows; the first load and footer pulls append. Example:
        // page 1 gives 10 rows, a footer pull's page 2 gives 10 more, and the adapter gets 20.
        if (states == 2) {
            f_release_list = new ArrayList<>();
        }
        if (ckm_list !=null && ckm_list.size() > 0) {
            for (int i = 0; i < ckm_list.size(); i++) {
                // Each row takes the time at the same index of timeList, and its second field is
                // always an empty string.
                f_release_list.add(new F_Release_two_List_Bean(ckm_list.get(i).getTitle(),"",ckm_list.get(i).getPhone()
                        ,ckm_list.get(i).getContent(),ckm_list.get(i).getBg_color(),ckm_list.get(i).getType_text(), timeList.get(i)));
            }
        }
        return f_release_list;
    }
    private List<F_Release_two_List_Bean> getDataListSS(List<ChaKanMessageBean> list){
        // Always starts from an empty list and reads timeList2 by the index of list, so list must
        // be the one timeList2 was built alongside.
        f_release_list = new ArrayList<>();
        if (list!=null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                f_release_list.add(new F_Release_two_List_Bean(list.get(i).getTitle(), "", list.get(i).getPhone()
                        , list.get(i).getContent(), list.get(i).getBg_color(), list.get(i).getType_text(), timeList2.get(i)));
            }
        }
        return f_release_list;
    }
    /*ViewPager*/
    private void initViewPager(ViewPager viewPager) {
        // The custom scroller is attached before the adapter, and the transformer and offscreen
        // limit follow.
        new ViewPagerScroller(this).initViewPagerScroll(viewPager);
        v2Adap = new View2Adapter(bitmap,this);
        v2Adap.setUrlImages(url_img_List);// 设置图片的url
        viewPager.setAdapter(v2Adap);
        viewPager.setPageTransformer(true, new MainTransformer());
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                curr = i;
                setIndicator(i);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // On idle, curr equal to the image count wraps to 0, so the next tick
                        // returns to the first image.
                        if (curr == bitmap.size()) {
                            curr = 0;
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:break;
                }
            }
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
        });
        // Starting the carousel, drawing the dots and hiding the overlay all wait for 555, so the
        // overlay stays until every download has ended, even with no banners.
        handler.sendEmptyMessage(1001);
        initDor(fragment_all_message_dian);
        loading_rea.setVisibility(View.GONE);
    }

    /**
     * Images are fetched one by one on a worker thread. A URL that throws leaves null, so page i
     * keeps link i.
     */
    private void setNetWorkImgs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Downloads run one after another in list order, with a new OkHttpClient made for
                // each image.
                for (int i = 0; i < imgurladdress.size(); i++) {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder().url(imgurladdress.get(i)).build();
                    try {
                        Response response = okHttpClient.newCall(request).execute();
                        byte[] data = response.body().bytes();
                        bitmap.add(XMTools.getPicFromBytes(data));
                        response.body().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        bitmap.add(null);
                    }
                }
                // 555 is sent once, after the loop; with no addresses the loop is skipped and it
                // is sent at once.
                handler.sendEmptyMessage(555);
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // backCount counts back presses and is never reset here. Only the first press runs the
            // navigation, and every press still reaches super.onKeyDown.
            backCount = backCount + 1;
            if (backCount <= 1) {
                if (mess.equals("ChaKan")) {
                    Intent in = new Intent(this,ChaKanMessageActivity.class);
                    in.putExtra("city_id",XMTools.get(this,"dangqianweizhi_city"));
                    in.putExtra("po_id",XMTools.get(this,"dangqianweizhi_Sheng"));
                    startActivity(in);
                    finish();
                } else if (mess.equals("Work")) {
                    Intent intent = new Intent(this,WorkMessageTwoActivity.class);
                    intent.putExtra("title",id_yiji);
                    intent.putExtra("bt",XMTools.get(this,"Biaotis"));
                    intent.putExtra("mess", "ChaKan");
                    startActivity(intent);
                    finish();
                } else {
                    sendMessage("main");
                    sendMainMessage("main");
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    private void conngetAllMessage() {
        Call<ResponseBody> call = null;
        XmRetrofitService xmRetrofitService = XMTools.getRetrofit(false,"AllList").create(XmRetrofitService.class);
        // Work asks for 10 rows a page with the stored province, the stored city passed twice,
        // id_yiji and extend_type; Main asks for 100 with province_id from the city lookup; ChaKan
        // asks for 100 with the stored province and city.
        if (mess.equals("Work")){
            call = xmRetrofitService.getAllLsit(WebDomain.allList,String.valueOf(cur),"10"
                    ,XMTools.get(AllMessageActivity.this,"dangqianweizhi_Sheng")
                    ,XMTools.get(AllMessageActivity.this,"dangqianweizhi_city")
                    ,XMTools.get(AllMessageActivity.this,"dangqianweizhi_city")
                    ,id_yiji,id_erji);
        } else if (mess.equals("Main")){
            call = xmRetrofitService.getAllLsit(WebDomain.allList,String.valueOf(cur),"100",province_id);
        } else if (mess.equals("ChaKan")){
            call = xmRetrofitService.getAllLsit(WebDomain.allList,String.valueOf(cur),"100"
                    ,XMTools.get(AllMessageActivity.this,"dangqianweizhi_Sheng")
                    ,XMTools.get(AllMessageActivity.this,"dangqianweizhi_city"));
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // Both lists are replaced before parsing, so the previous page is gone from
                    // ckm_list whatever this reply holds.
                    ckm_list = new ArrayList<>();
                    timeList = new ArrayList<>();
                    String res = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(res);
                    // A missing or empty "data" sends 111 only after a header pull, which then shows
                    // the empty page. A footer pull gets the no-new-data toast and has its footer completed.
                    if (jsonObject.optString("data").equals("[]") || jsonObject.optString("data").equals("")) {
                        if (states == 1) {
                            Toast.makeText(AllMessageActivity.this, "暂时没有新数据", Toast.LENGTH_SHORT).show();
                            fragment_all_message_exhibition_one.onFooterRefreshComplete();
                            f_release_two_list_adapter.notifyDataSetChanged();
                        } else if (states == 2) {
                            handler.sendEmptyMessage(111);
                        }
                    } else {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objs = jsonArray.optJSONObject(i);
                            ckm_list.add(new ChaKanMessageBean(objs.optString("id"), objs.optString("title"), objs.optString("content")
                                    , objs.optString("phone"), objs.optString("bg_color"), objs.optString("type_text")));
                            // The create_at value goes into timeList at the same index as its
                            // message.
                            timeList.add(objs.optString("create_at"));
                        }
                        handler.sendEmptyMessage(111);
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that cannot be read is handled like a network failure: for a footer
                    // pull of page 3, cur falls back to 2, and on the first load nothing changes.
                    onFailure(call, e);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed page ends the pull that asked for it, and a footer pull asks for the same page again.
                if (states == 2) {
                    fragment_all_message_exhibition_one.onHeaderRefreshComplete();
                } else if (states == 1) {
                    cur = cur-1;
                    fragment_all_message_exhibition_one.onFooterRefreshComplete();
                }
            }});
    }

    private void connBanner() {
        XmRetrofitService xmRetrofitService = XMTools.getRetrofit(false,"Banner").create(XmRetrofitService.class);
        Call<ResponseBody> banner = xmRetrofitService.getBanner(WebDomain.banner,17);
        banner.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // url_img_List is created anew here while imgurladdress is only appended to;
                    // this callback runs once per activity.
                    url_img_List = new ArrayList<>();
                    String res = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(res);
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objs = jsonArray.optJSONObject(i);
                        String urlimg = objs.optString("image");
                        // Image and url from the same entry go to the two lists at the same index,
                        // keeping each banner with its link.
                        imgurladdress.add(urlimg);
                        url_img_List.add(objs.optString("url"));
                    }
                    // 444 is sent before the body is closed. A reply that does not parse, like a failed
                    // call, sends 444 without banners, so getIntents still runs and the overlay closes.
                    handler.sendEmptyMessage(444);
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(444);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handler.sendEmptyMessage(444);
            }
        });
    }
    /*指示点*/
    private void initDor(LinearLayout linearLayout) {
        try {
            // The container is emptied before the dots are added.
            linearLayout.removeAllViews();
            for (int i = 0; i < bitmap.size(); i++) {
                ImageView imageView = getIndicatorImageView();
                // A dot-sized TextView follows each dot as a gap; only the ImageViews enter
                // dicatorList, so dot i is dicatorList.get(i).
                TextView textView = new TextView(this);
                textView.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size)
                        , getResources().getDimensionPixelSize(R.dimen.dot_size)));
                dicatorList.add(imageView);
                linearLayout.addView(imageView);
                linearLayout.addView(textView);
            }
            // With no images, setIndicator(0) throws inside its own try and the row stays empty.
            setIndicator(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setIndicator(int index) {
        try {
            // Every dot is set to normal first and then the selected one is marked; an index with
            // no dot throws inside the try, leaving all dots normal.
            for (int i = 0; i < bitmap.size(); i++) {
                dicatorList.get(i).setImageResource(R.mipmap.dor_namal);
            }
            // 设置当前位置圆点颜色
            dicatorList.get(index).setImageResource(R.mipmap.dor_click);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageView getIndicatorImageView(){
        ImageView imageView = new ImageView(this);
        // Each dot is sized from the dot_size dimension; its image is set later by setIndicator.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size)
                , getResources().getDimensionPixelSize(R.dimen.dot_size)));
        return imageView;
    }
    private void connGet_City_Id(String string) {
        String cit = null;
        // The same cut runs on a name getIntents has already cut, so a name that still holds 市 or
        // 省 loses one more character.
        if (string.contains("市") || string.trim().contains("省")) {
            cit = string.substring(0,string.length()-1);
        } else {
            cit = string;
        }
        XmRetrofitService xmRetrofitService = XMTools.getRetrofit(false,"Get_City_Id").create(XmRetrofitService.class);
        // province_id from this lookup feeds the Main list request. conngetAllMessage runs only
        // after the lookup replies; a reply without data leaves province_id unset, as for an unknown name.
        Call<ResponseBody> call = xmRetrofitService.get_City_Id(WebDomain.get_city_id,cit,"1");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    String res = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(res);
                    JSONObject jsonObject1 = jsonObject.optJSONObject("data");
                    if (jsonObject1 != null) {
                        province_id = jsonObject1.optString("province_id");
                    }
                    // A lookup that fails or does not parse never reaches this call, so no list is
                    // requested and the list stays empty.
                    conngetAllMessage();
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

    private void sendMessage(String fag){
        Intent intent = new Intent();
        // Sends the flag as extra Fag in a broadcast with action aaa; personal and publish send
        // only this one.
        intent.setAction("aaa");
        intent.putExtra("Fag",fag);
        sendBroadcast(intent);
    }

    private void sendMainMessage(String fag){
        Intent intent = new Intent();
        // Sends the same extra under action sss, called only with main and always together with
        // sendMessage.
        intent.setAction("sss");
        intent.putExtra("Fag",fag);
        sendBroadcast(intent);
    }
}
