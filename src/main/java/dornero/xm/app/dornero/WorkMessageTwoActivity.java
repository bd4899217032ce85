/*
 * Shows one job category's screen: an auto-scrolling banner pager, a grid of the category's
 * subcategories and, when the incoming extra "mess" is "ChaKan", a paged list of posts with
 * pull-to-refresh and load-more. The Intent extras from getIntents start the category request and,
 * for "ChaKan", the post-list request, while init starts the banner request. Each Retrofit
 * response fills shared lists and posts a code to the main-thread handler. The handler starts
 * background threads to download banner images and category icons, and those threads post further
 * codes that build the pager and the grid adapters. Grid taps and bottom-bar buttons finish this
 * screen, either by opening another activity or by sending a broadcast.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import mimelio.jk.makeupanimation.MyGridView;
import mimelio.jk.makeupanimation.MyListView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import dornero.xm.app.dornero.adapter.F_Release_List_Adapter;
import dornero.xm.app.dornero.adapter.I_Work_Message_Two_Adapter;
import dornero.xm.app.dornero.adapter.View2Adapter;
import dornero.xm.app.dornero.bean.ChaKanMessageBean;
import dornero.xm.app.dornero.bean.F_Release_List_Bean;
import dornero.xm.app.dornero.bean.I_Work_Message_Two_Bean;
import dornero.xm.app.dornero.custom_view.ShuaXinScr;
import dornero.xm.app.dornero.tools.MainTransformer;
import dornero.xm.app.dornero.tools.ViewPagerScroller;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class WorkMessageTwoActivity extends Activity {

    private ImageView fragment_work_message_two_back;
    private TextView fragment_work_message_two_title, fragment_work_message_current_location, bs;
    private ViewPager fragment_work_message_two_viewPager;
    private MyGridView activity_work_message_two_grid;
    private Button btn_main, btn_person, btn_release;
    private LinearLayout fragment_work_message_two_dian;
    private int[] test = new int[]{ 0xFF2B70D0,
            0xFF8C9CF2};
    private int[] imgs = {R.mipmap.xxx, R.mipmap.xxxx, R.mipmap.xxx, R.mipmap.xxxx};

    /**
     * bitmap holds the downloaded banner images, and its size sets the number of pager indicator
     * dots and the autoplay bound; bitmap2 holds the category icons, one per entry of id_list.
     */
    private List<Bitmap> bitmap = new ArrayList<>(), bitmap2 = new ArrayList<>();
    /**
     * Set in onDestroy; the download threads check it before each image and return early, so they
     * stop fetching after the screen is gone.
     */
    private boolean isStop = false;
    private MyListView activity_work_message_two_list;
    private View2Adapter v2Adap;
    private List<String> imgurladdress = new ArrayList<>(), title_list = new ArrayList<>();
    private List<String> url_img_List, icon_address_list, desc_list, id_list;
    private String title;
    /**
     * Autoplay position for the banner pager; the 1001 tick and the page listener both write it.
     */
    private int curr = 0;
    private List<F_Release_List_Bean> f_release_list = new ArrayList<>();
    private F_Release_List_Adapter f_release_list_adapter;
    private List<ChaKanMessageBean> ckm_list;
    private List<String> timeList;
    private ShuaXinScr fragment_work_message_two_exhibition_one;
    /**
     * Page number sent to the list request, starting at 1: refresh resets it to 1, load-more adds
     * 1, and a failed load-more takes it back.
     */
    private int cur = 1;
    private String mess;
    /**
     * Marks what the current list request is for: -2 for the first load, 1 for load-more, 2 for
     * pull-to-refresh. Message 777 and the request callbacks branch on it.
     */
    private int states = -2;
    private List<I_Work_Message_Two_Bean> irmtb_list;
    /**
     * id_yiji is the parent category id taken from the "title" extra; id_erji is the subcategory
     * id picked in the grid.
     */
    private String id_yiji, id_erji;
    private RelativeLayout loading_rea;
    private ImageView loading;
    private Animators animators = new Animators();
    private TextView message;

    /**
     * Created during field setup on the main thread, so every message code below runs on the UI
     * thread; the network callbacks and download threads use these codes to get back to the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    // Autoplay tick: positions below bitmap.size move with the smooth scroll, and
                    // position equal to bitmap.size is set without animation. With 4 banners, curr
                    // goes 0,1,2,3 at one page every 2000 ms.
                    if (curr < bitmap.size()) {
                        fragment_work_message_two_viewPager.setCurrentItem(curr);
                    } else if (curr == bitmap.size()) {
                        fragment_work_message_two_viewPager.setCurrentItem(curr, false);
                    }
                    // Advancing and rescheduling here keeps the loop going until onDestroy removes
                    // all pending messages.
                    curr++;
                    handler.sendEmptyMessageDelayed(1001, 2000);
                    break;
                case 111://类别
                    setNetWorkImgsCate();
                    break;
                case 222://适配器
                    // Runs only after setNetWorkImgsCate has filled bitmap2 for every category, so
                    // setWorkMessageData can read one icon per id.
                    activity_work_message_two_grid.setAdapter(new I_Work_Message_Two_Adapter(WorkMessageTwoActivity.this, setWorkMessageData()));
                    break;
                case 777:
                    // A new adapter is built on every result; getDataList decides whether the
                    // items are appended or replace the list, and the states branch ends whichever
                    // spinner started the request.
                    f_release_list_adapter = new F_Release_List_Adapter(WorkMessageTwoActivity.this, getDataList());
                    activity_work_message_two_list.setAdapter(f_release_list_adapter);
                    if (states == 2) {
                        fragment_work_message_two_exhibition_one.onHeaderRefreshComplete();
                        Toast.makeText(WorkMessageTwoActivity.this, "已刷新", Toast.LENGTH_SHORT).show();
                        f_release_list_adapter.notifyDataSetChanged();
                    } else if (states == 1) {
                        Toast.makeText(WorkMessageTwoActivity.this, "已更新", Toast.LENGTH_SHORT).show();
                        fragment_work_message_two_exhibition_one.onFooterRefreshComplete();
                        f_release_list_adapter.notifyDataSetChanged();
                    }
                    break;
                case 444:
                    // Shows the stored "tip" text and then downloads the banner images even if the
                    // banner request failed, in which case the image list is empty.
                    message.setText(XMTools.get(WorkMessageTwoActivity.this, "tip"));
                    setNetWorkImgs();
                    break;
                case 555:
                    initViewPager(fragment_work_message_two_viewPager);
                    break;
            }
        }

        ;
    };
    /**
     * Counts back-key presses; only the first one runs the navigation in onKeyDown.
     */
    private long backCount = 0;

    /**
     * Pauses autoplay while a finger is down by dropping pending 1001 ticks, then restarts it 1500
     * ms after release.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按住
                    handler.removeMessages(1001);
                    break;
                case MotionEvent.ACTION_UP://抬起
                    handler.sendEmptyMessageDelayed(1001, 1500);
                    break;
            }
            // Returning false leaves the event to the touched view's own handling.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_message_two);
        init();
    }

    /**
     * initView reads the Intent through getIntents, so the category request and, for "ChaKan", the
     * first list request are enqueued before the banner request.
     */
    private void init() {
        initView();
        connBanner();
    }

    private void initView() {
        bs = (TextView) findViewById(R.id.bs);
        message = (TextView) findViewById(R.id.message);
        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        loading_rea.setOnClickListener(listener);
        loading = (ImageView) findViewById(R.id.loading);
        // The overlay keeps spinning until initViewPager hides it after the banner images finish.
        animators.LoopRotaAnimaotion(loading, -360, 360);
        fragment_work_message_two_exhibition_one = (ShuaXinScr) findViewById(R.id.fragment_work_message_two_exhibition_one);
        fragment_work_message_two_exhibition_one.setOnFooterRefreshListener(new ShuaXinScr.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(ShuaXinScr view) {
                // Load-more asks for the next page; the response is appended to the list.
                states = 1;
                cur++;
                conngetAllMessage();
            }
        });

        fragment_work_message_two_exhibition_one.setOnHeaderRefreshListener(new ShuaXinScr.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(ShuaXinScr view) {
                // Refresh starts again from page 1, and getDataList then replaces the list instead
                // of appending to it.
                states = 2;
                cur = 1;
                conngetAllMessage();
            }
        });

        activity_work_message_two_list = (MyListView) findViewById(R.id.activity_work_message_two_list);
        fragment_work_message_current_location = (TextView) findViewById(R.id.fragment_work_message_current_location);
        fragment_work_message_current_location.setText(XMTools.get(this, "Qu"));

        activity_work_message_two_grid = (MyGridView) findViewById(R.id.activity_work_message_two_grid);
        activity_work_message_two_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes id_list and title_list, which connCate fills in the same order
                // as the grid items.
                id_erji = id_list.get(position);

                // From the view flow, the tap opens the full list filtered by parent and sub
                // category with blank search fields; from the other flow, it opens the release
                // form with both ids and the subcategory title.
                if (mess.trim().equals("ChaKan")) {//查看
                    Intent intent = new Intent(WorkMessageTwoActivity.this, AllMessageActivity.class);
                    intent.putExtra("searchMessage", "");
                    intent.putExtra("city", "");
                    intent.putExtra("addressID", "");
                    intent.putExtra("mess", "Work");
                    intent.putExtra("shangjiId_1", id_yiji);
                    intent.putExtra("city_id", "");
                    intent.putExtra("extend_type", id_erji);
                    startActivity(intent);
                    // This screen is finished in both branches, so going back from the next screen
                    // does not return here.
                    finish();
                } else {//发布
                    Intent intent = new Intent(WorkMessageTwoActivity.this, ReleaseMessageActivity.class);
                    intent.putExtra("shangjiId_1", id_yiji);
                    intent.putExtra("shangjiId_2", id_erji);
                    intent.putExtra("title", title_list.get(position));
                    startActivity(intent);
                    finish();
                }

            }
        });
        fragment_work_message_two_title = (TextView) findViewById(R.id.fragment_work_message_two_title);
        fragment_work_message_two_dian = (LinearLayout) findViewById(R.id.fragment_work_message_two_dian);
        fragment_work_message_two_viewPager = (ViewPager) findViewById(R.id.fragment_work_message_two_viewPager);
        btn_main = (Button) findViewById(R.id.activity_work_message_two_main);
        btn_main.setOnClickListener(listener);
        btn_person = (Button) findViewById(R.id.activity_work_message_two_personal);
        btn_person.setOnClickListener(listener);
        btn_release = (Button) findViewById(R.id.activity_work_message_two_publish);
        btn_release.setOnClickListener(listener);
        fragment_work_message_two_back = (ImageView) findViewById(R.id.fragment_work_message_two_back);
        fragment_work_message_two_back.setOnClickListener(listener);

        // Must run after the views above are found, because it sets their text and visibility and
        // may start a list request that updates them.
        getIntents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending autoplay ticks and any queued network codes, so no handler work
        // touches the views after they are torn down.
        handler.removeCallbacksAndMessages(null);
        dicatorList.clear();
        fragment_work_message_two_dian.removeAllViews();
        // Download threads that are still running see this flag before their next image and return
        // without posting a message.
        isStop = true;
    }

    private void initViewPager(ViewPager fragment_work_message_two_viewPager) {
        // Called from message 555 once bitmap is filled; the adapter gets the images plus the link
        // list from connBanner.
        new ViewPagerScroller(this).initViewPagerScroll(fragment_work_message_two_viewPager);
        v2Adap = new View2Adapter(bitmap, this);
        v2Adap.setUrlImages(url_img_List);
        fragment_work_message_two_viewPager.setAdapter(v2Adap);
        fragment_work_message_two_viewPager.setPageTransformer(true, new MainTransformer());
        // Keeps three pages on each side of the current page built.
        fragment_work_message_two_viewPager.setOffscreenPageLimit(3);
        fragment_work_message_two_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A manual swipe also moves the autoplay position, so the next tick continues from
                // the page the user chose.
                curr = position;
                setIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Once the pager settles on the position equal to the banner count,
                        // autoplay restarts from 0.
                        if (curr == bitmap.size()) {
                            curr = 0;
                        }
                        break;
                }
            }
        });
        // Starts the autoplay loop immediately; it then reschedules itself every 2000 ms.
        handler.sendEmptyMessage(1001);
        initDor(fragment_work_message_two_dian);
        // Hides the loading overlay only now, after the banner images are loaded or have failed.
        loading_rea.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backCount += 1;
            // Only the first press navigates, but super.onKeyDown still runs for every press.
            if (backCount <= 1) {
                //判断从哪个页面跳进来（查看页面或者首页）
                if (mess.equals("ChaKan")) {//查看页面跳进来
                    //返回到查看页面
                    Intent intent = new Intent(this, ChaKanMessageActivity.class);
                    // Going back from the view flow reopens ChaKanMessageActivity with the stored
                    // city and province ids.
                    intent.putExtra("city_id", XMTools.get(this, "dangqianweizhi_city"));
                    intent.putExtra("po_id", XMTools.get(this, "dangqianweizhi_Sheng"));
                    startActivity(intent);
                    finish();
                } else {//首页lai
                    finish();
                }
            }
        }
        // Runs for every key, including back after the branch above.
        return super.onKeyDown(keyCode, event);
    }

    private void getIntents() {
        //工作类别
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The "title" extra is used as a category id, not as display text; the "bt" extra is the
        // visible heading.
        title = bundle.getString("title");
        fragment_work_message_two_title.setText(bundle.getString("bt"));
        // Saves the heading under the key "Biaotis" for other screens to read.
        XMTools.save(this, bundle.getString("bt"), "Biaotis");
        id_yiji = title;
        mess = bundle.getString("mess");
        // The category grid loads in both flows.
        connCate(title);
        fragment_work_message_current_location.setVisibility(View.GONE);
        bs.setVisibility(View.GONE);
        // The list, location text and bs label start hidden and are shown only for "ChaKan"; other
        // flows never request the list.
        fragment_work_message_two_exhibition_one.setHideShow(true);
        // This comparison throws if the "mess" extra is missing, since mess would be null.
        if (mess.equals("ChaKan")) {
            conngetAllMessage();
            fragment_work_message_current_location.setVisibility(View.VISIBLE);
            bs.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_work_message_two_main:
                    // Disabling the button first blocks a second tap while the screen finishes.
                    btn_main.setEnabled(false);
                    sendMessage("main");
                    // From the view flow, the main button also sends the "sss" broadcast along
                    // with the "aaa" one.
                    if (mess.equals("ChaKan")) {
                        sendMainMessage("main");
                    }
                    finish();
                    break;
                case R.id.activity_work_message_two_personal:
                    btn_person.setEnabled(false);
                    sendMessage("personal");
                    finish();
                    break;
                case R.id.activity_work_message_two_publish:
                    btn_release.setEnabled(false);
                    sendMessage("publish");
                    finish();
                    break;
                case R.id.fragment_work_message_two_back:
                    fragment_work_message_two_back.setEnabled(false);
                    if (mess.equals("ChaKan")) {
                        Intent intent = new Intent(WorkMessageTwoActivity.this, ChaKanMessageActivity.class);
                        intent.putExtra("city_id", XMTools.get(WorkMessageTwoActivity.this, "dangqianweizhi_city"));
                        intent.putExtra("po_id", XMTools.get(WorkMessageTwoActivity.this, "dangqianweizhi_Sheng"));
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Sends a broadcast with action "aaa" and the chosen tab in "Fag"; a receiver elsewhere acts
     * on it after this screen finishes.
     */
    private void sendMessage(String fag) {
        Intent intent = new Intent();
        intent.setAction("aaa");
        intent.putExtra("Fag", fag);
        sendBroadcast(intent);
    }

    /**
     * Builds the list shown by message 777 from the last response in ckm_list and timeList.
     */
    private List<F_Release_List_Bean> getDataList() {
        // A refresh starts a new list; every other state appends to the items kept from earlier
        // pages.
        if (states == 2) {
            f_release_list = new ArrayList<>();
        }
        if (ckm_list != null && ckm_list.size() > 0) {
            for (int i = 0; i < ckm_list.size(); i++) {
                // timeList is filled in step with ckm_list, so index i gives the create time of
                // post i.
                f_release_list.add(new F_Release_List_Bean(ckm_list.get(i).getTitle(), "", ckm_list.get(i).getPhone(), ckm_list.get(i).getContent(), ckm_list.get(i).getBg_color(), ckm_list.get(i).getType_text(), timeList.get(i)));
            }
        }
        // With a page size of 10, more than 9 items switches setHideShow to false; the first load
        // passes true in getIntents.
        if (f_release_list.size() > 9) {
            fragment_work_message_two_exhibition_one.setHideShow(false);
        }
        return f_release_list;
    }

    private void sendMainMessage(String fag) {
        Intent intent = new Intent();
        intent.setAction("sss");
        intent.putExtra("Fag", fag);
        sendBroadcast(intent);
    }

    private List<I_Work_Message_Two_Bean> setWorkMessageData() {
        irmtb_list = new ArrayList<>();
        // Expects bitmap2 to hold one entry per id, in the same order. A download that throws adds
        // null, so the alignment holds.
        for (int i = 0; i < id_list.size(); i++) {
            irmtb_list.add(new I_Work_Message_Two_Bean(title_list.get(i), bitmap2.get(i), desc_list.get(i)));
        }
        return irmtb_list;
    }


    private void connCate(final String id) {
        // Fetches the subcategories of the given parent id; on failure nothing is posted, so the
        // grid stays empty.
        Retrofit retrofit = XMTools.getRetrofit(false, "cate");
        XmRetrofitService service = retrofit.create(XmRetrofitService.class);
        Call<ResponseBody> call = service.getCate(WebDomain.cate, id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // All four lists are replaced together and filled in parallel, so index i
                    // means the same category in each.
                    title_list = new ArrayList<>();
                    icon_address_list = new ArrayList<String>();
                    desc_list = new ArrayList<String>();
                    id_list = new ArrayList<String>();
                    String eString = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(eString);
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject optJSONObjects = jsonArray.optJSONObject(i);
                        title_list.add(optJSONObjects.optString("title"));
                        id_list.add(optJSONObjects.optString("id"));
                        icon_address_list.add(optJSONObjects.optString("icon"));
                        desc_list.add(optJSONObjects.optString("desc"));
                    }
                    // Message 111 starts the icon downloads, and their order matches
                    // icon_address_list.
                    handler.sendEmptyMessage(111);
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

    private void conngetAllMessage() {
        Retrofit retrofit = XMTools.getRetrofit(false, "AllList");
        XmRetrofitService service = retrofit.create(XmRetrofitService.class);
        // Requests page cur with 10 items per page, filtered by the stored province and city ids
        // and the parent category id_yiji.
        Call<ResponseBody> call = service.getAllLsit(WebDomain.allList, String.valueOf(cur), "10", XMTools.get(this, "dangqianweizhi_Sheng"), XMTools.get(this, "dangqianweizhi_city"), id_yiji);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    ckm_list = new ArrayList<ChaKanMessageBean>();
                    timeList = new ArrayList<>();
                    String s = response.body().string().trim();
                    JSONObject json = new JSONObject(s);
                    // A "data" field that is missing or an empty array is treated as no results.
                    if (!json.optString("data").equals("[]") && !json.optString("data").equals("")) {
                        JSONArray jay = json.optJSONArray("data");
                        for (int i = 0; i < jay.length(); i++) {
                            JSONObject data = jay.optJSONObject(i);
                            ckm_list.add(new ChaKanMessageBean(data.optString("id"), data.optString("title"), data.optString("content"), data.optString("phone"), data.optString("bg_color"), data.optString("type_text")));
                            timeList.add(data.optString("create_at"));
                        }
                        handler.sendEmptyMessage(777);
                    } else {
                        // Load-more finishes its footer spinner when nothing comes back. A refresh
                        // shows the empty list through message 777. A first load sends no message.
                        if (states == 1) {
                            Toast.makeText(WorkMessageTwoActivity.this, "暂时没有新数据", Toast.LENGTH_SHORT).show();
                            fragment_work_message_two_exhibition_one.onFooterRefreshComplete();
                            f_release_list_adapter.notifyDataSetChanged();
                        } else if (states == 2) {
                            handler.sendEmptyMessage(777);
                        }
                    }

                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse error is handled as a network failure, so the spinner still stops
                    // and a failed load-more gives back its page number.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed pull ends its spinner; a failed load-more asks for the same page next time.
                if (states == 2) {
                    fragment_work_message_two_exhibition_one.onHeaderRefreshComplete();
                } else if (states == 1) {
                    cur--;
                    fragment_work_message_two_exhibition_one.onFooterRefreshComplete();
                }
            }
        });
    }


    private void connBanner() {
        Retrofit retrofit = XMTools.getRetrofit(false, "Banner");
        XmRetrofitService service = retrofit.create(XmRetrofitService.class);
        // Requests the banner list with the argument 17.
        Call<ResponseBody> call = service.getBanner(WebDomain.banner, 17);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String s = response.body().string().trim();
                    url_img_List = new ArrayList<>();
                    JSONObject json = new JSONObject(s);
                    JSONArray jsonArr = json.optJSONArray("data");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject data = jsonArr.optJSONObject(i);
                        String imgAddress = data.optString("image");
                        // imgurladdress is only appended to, while url_img_List is recreated on
                        // each response.
                        imgurladdress.add(imgAddress);
                        url_img_List.add(data.optString("url"));
                    }
                    // Message 444 is sent on success, on a parse error and on failure, so the
                    // pager setup and the overlay always get to run.
                    handler.sendEmptyMessage(444);
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(444);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Without banners the screen still shows the tip, and the empty pager hides the
                // overlay.
                handler.sendEmptyMessage(444);
            }
        });
    }

    /**
     * Downloads each banner image in turn on a background thread, then posts 555 to build the
     * pager on the UI thread.
     */
    private void setNetWorkImgs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                for (int i = 0; i < imgurladdress.size(); i++) {
                    if (isStop) {
                        return;
                    }
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder().url(imgurladdress.get(i)).build();
                    try {
                        okhttp3.Response response = okHttpClient.newCall(request).execute();
                        bytes = response.body().bytes();
                        // A download that throws adds nothing here, so bitmap can end up shorter
                        // than imgurladdress and url_img_List.
                        bitmap.add(getPicFromBytes(bytes));
                        response.body().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Posted even when every download fails, so the pager is still built and the
                // overlay is hidden.
                handler.sendEmptyMessage(555);
            }
        }).start();
    }

    private void setNetWorkImgsCate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                // Same pattern as setNetWorkImgs, but for the category icons, ending with message
                // 222. A failed icon is kept as null, one entry per category.
                for (int i = 0; i < icon_address_list.size(); i++) {
                    if (isStop) {
                        return;
                    }
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder().url(icon_address_list.get(i)).build();
                    try {
                        okhttp3.Response response = okHttpClient.newCall(request).execute();
                        bytes = response.body().bytes();
                        bitmap2.add(getPicFromBytes(bytes));
                        response.body().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        bitmap2.add(null);
                    }
                }
                handler.sendEmptyMessage(222);
            }
        }).start();
    }

    /**
     * An empty array gives null without decoding; BitmapFactory also returns null for bytes it
     * cannot decode.
     */
    public static Bitmap getPicFromBytes(byte[] bytes) {
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * Holds only the dot views, so index i is the dot for banner i even though the spacers sit
     * between them in the layout.
     */
    private List<ImageView> dicatorList = new ArrayList<>();

    /**
     * Builds one dot per downloaded banner, then marks the first one; the catch covers an
     * indicator setup that fails.
     */
    private void initDor(final LinearLayout linearDor) {
        linearDor.removeAllViews();
        try {
            for (int i = 0; i < bitmap.size(); i++) {
                ImageView imageView = getIndicatorImageView();
                // An empty TextView of the same dot size acts as a gap after each dot.
                TextView tv = new TextView(this);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size));
                tv.setLayoutParams(params);
                dicatorList.add(imageView);
                linearDor.addView(imageView);
                linearDor.addView(tv);
            }
            setIndicator(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every dot to the normal image and then highlights the one at position.
     */
    private void setIndicator(int position) {
        try {
            for (int i = 0; i < bitmap.size(); i++) {
                dicatorList.get(i).setImageResource(R.mipmap.dor_namal);
            }
            // With no banners, get(0) throws and the catch swallows it, so nothing is highlighted.
            dicatorList.get(position).setImageResource(R.mipmap.dor_click);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a square ImageView sized by R.dimen.dot_size for one indicator dot.
     */
    private ImageView getIndicatorImageView() {
        ImageView img = new ImageView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size));
        img.setLayoutParams(params);
        return img;
    }
}
