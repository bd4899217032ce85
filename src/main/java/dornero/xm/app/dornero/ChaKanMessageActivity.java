/*
 * Shows a screen with an auto-scrolling banner, a grid of categories and a paged, pull-to-refresh
 * list of messages, and sends broadcasts when the user leaves through the back key or the bottom
 * buttons. Setup starts three independent network chains. connBanner parses banner links, then a
 * worker thread downloads the images and initViewPager builds the timed carousel. connCate parses
 * categories, then a worker thread downloads their icons for the grid, and conngetAllMessage
 * fetches one page of messages. Each chain hands its results to the handler, which carries the
 * next step onto the main thread. The fields states and cur are shared by the refresh listeners,
 * the network callbacks and getDataList, and they decide whether a page replaces or extends the
 * list.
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
import mimelio.jk.makeupanimation.Logs;
import mimelio.jk.makeupanimation.MyGridView;
import mimelio.jk.makeupanimation.MyListView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

import dornero.xm.app.dornero.adapter.F_Release_List_Adapter;
import dornero.xm.app.dornero.adapter.I_ChaKan_Message_Grid_Adapter;
import dornero.xm.app.dornero.adapter.View2Adapter;
import dornero.xm.app.dornero.bean.ChaKanMessageBean;
import dornero.xm.app.dornero.bean.F_Release_List_Bean;
import dornero.xm.app.dornero.bean.I_ChaKan_Message_Grid_Bean;
import dornero.xm.app.dornero.bean.ReleaseTwoBean;
import dornero.xm.app.dornero.custom_view.ShuaXinScr;
import dornero.xm.app.dornero.tools.MainTransformer;
import dornero.xm.app.dornero.tools.ViewPagerScroller;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 *   查看新的消息界面
 *   查看了更多
 *  **/
public class ChaKanMessageActivity extends Activity {

    private ImageView back;
    private Button btn_main, btn_person, btn_release;
    /**
     * Rows shown in the message list; getDataList appends each new page here, or replaces the list
     * first on a header refresh.
     */
    private List<F_Release_List_Bean> f_release_list = new ArrayList<>();
    private MyListView fragment_chakan_message_list;
    private ShuaXinScr fragment_chakan_message_exhibition_one;//展示全部消息，带刷新
    private F_Release_List_Adapter f_release_list_adapter;
    private TextView fragment_chakan_message_current_location;//当前位置定位
    private LinearLayout fragment_chakan_message_dian;
    private ViewPager fragment_chakan_message_viewPager;
    /**
     * Messages from the latest page only, rebuilt on every response and read by getDataList.
     */
    private List<ChaKanMessageBean> ckm_list;
    /**
     * Categories in server order; grid positions index straight into this list, so its order must
     * match bitmap_r_t and the grid adapter's rows.
     */
    private List<ReleaseTwoBean> release_Two_list;
    private int[] imgs = {R.mipmap.xxx, R.mipmap.xxxx, R.mipmap.xxx, R.mipmap.xxxx};
    private View2Adapter v2Adap;
    /**
     * url_img_List holds each banner's link in imgurladdress order, img_url_address holds category
     * icon URLs in release_Two_list order, and timelist holds each message's create_at, parallel
     * to ckm_list.
     */
    private List<String> url_img_List,img_url_address,timelist;
    /**
     * Banner bitmaps, one per banner URL with null for a failed download; its size sets the
     * carousel length and the dot count.
     */
    private List<Bitmap> bitmap;
    /**
     * Read from the po_id extra and sent with every page request.
     */
    private String prover_id;
    private RelativeLayout loading_rea;
    private ImageView loading;
    private Animators animators;
    private TextView message;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chakan_message);

        init();
    }


    private void init() {
        bitmap = new ArrayList<>();

        initView();
        // connBanner and connCate only enqueue calls and return at once; getIntents reads the ids
        // and then requests the first page, so the three responses may arrive in any order.
        connBanner();
        connCate();
        getIntents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // backCount only ever grows, so the broadcasts and finish run on the first back press
        // alone, while super.onKeyDown still runs for every press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backCount++;
            if (backCount<=1){
                sendMessage("main");
                sendMainMessage("main");
                ChaKanMessageActivity.this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化控件
     *
     * **/
    private void initView() {
        animators=new Animators();

        message= (TextView) findViewById(R.id.message);


        loading_rea= (RelativeLayout) findViewById(R.id.loading_rea);
        // A click listener makes the overlay clickable, so taps stop on it instead of reaching the
        // views beneath while loading; the listener's switch has no case for this id.
        loading_rea.setOnClickListener(listener);

        loading= (ImageView) findViewById(R.id.loading);
        // The spinning image sits inside the overlay that initViewPager hides.
        animators.LoopRotaAnimaotion(loading, -360, 360);

        back= (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled first so a second tap cannot send the broadcasts again before finish
                // takes effect.
                back.setEnabled(false);

                sendMessage("main");
                sendMainMessage("main");
                ChaKanMessageActivity.this.finish();
            }
        });
        fragment_chakan_message_exhibition_one = (ShuaXinScr) findViewById(R.id.fragment_chakan_message_exhibition_one);
        fragment_chakan_message_exhibition_one.setOnFooterRefreshListener(new ShuaXinScr.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(ShuaXinScr shuaxin) {
                // A footer pull asks for the page after the last one; states 1 makes getDataList
                // append the new rows.
                states = 1;
                cur++;
                conngetAllMessage();

            }
        });
        fragment_chakan_message_exhibition_one.setOnHeaderRefreshListener(new ShuaXinScr.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(ShuaXinScr view) {

                // A header pull starts again from page 1; states 2 makes getDataList drop the old
                // rows when the response arrives.
                states = 2;
                cur = 1;
                conngetAllMessage();
            }
        });

        fragment_chakan_message_current_location = (TextView) findViewById(R.id.fragment_chakan_message_current_location);
        fragment_chakan_message_dian = (LinearLayout) findViewById(R.id.fragment_chakan_message_dian);
        fragment_chakan_message_viewPager = (ViewPager) findViewById(R.id.fragment_chakan_message_viewPager);
        fragment_chakan_message_list = (MyListView) findViewById(R.id.fragment_chakan_message_list);
        fragment_chakan_message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        fragment_chakan_message_grid = (MyGridView) findViewById(R.id.fragment_chakan_message_grid);
        fragment_chakan_message_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Disabling the grid keeps a second tap from starting another screen before this
                // one finishes.
                fragment_chakan_message_grid.setEnabled(false);
                // Categories whose subNum is not "0" open WorkMessageTwoActivity; those with "0"
                // open AllMessageActivity with the title as the search text. Both branches first
                // store the title through XMTools.save with the tag MessageTag.
                if (!release_Two_list.get(position).getSubNum().equals("0")){
                    XMTools.save(ChaKanMessageActivity.this,release_Two_list.get(position).getTitle(),"MessageTag");
                    Intent intent=new Intent(ChaKanMessageActivity.this, WorkMessageTwoActivity.class);
                    // The category id travels under the key title and its display title under bt.
                    intent.putExtra("title",release_Two_list.get(position).getId());
                    intent.putExtra("bt",release_Two_list.get(position).getTitle());
                    intent.putExtra("mess","ChaKan");
                    startActivity(intent);

                    ChaKanMessageActivity.this.finish();
                }else{
                    XMTools.save(ChaKanMessageActivity.this,release_Two_list.get(position).getTitle(),"MessageTag");
                    Intent intent=new Intent(ChaKanMessageActivity.this, AllMessageActivity.class);
                    intent.putExtra("searchMessage",release_Two_list.get(position).getTitle());
                    // Passes the location text shown on this screen and the city_id read from the
                    // launching intent.
                    intent.putExtra("city",fragment_chakan_message_current_location.getText().toString().trim());
                    intent.putExtra("city_id",city_id);
                    intent.putExtra("extend_type","");
                    intent.putExtra("addressID","");
                    intent.putExtra("mess","ChaKan");
                    intent.putExtra("shangjiId_1","23");
                    startActivity(intent);
                    ChaKanMessageActivity.this.finish();
                }

            }
        });
        // Starts as true; getDataList switches it to false once the list holds more than 9 rows.
        fragment_chakan_message_exhibition_one.setHideShow(true);

        btn_main = (Button) findViewById(R.id.activity_chakan_message_main);
        btn_main.setOnClickListener(listener);
        btn_release = (Button) findViewById(R.id.activity_chakan_message_publish);
        btn_release.setOnClickListener(listener);
        btn_person = (Button) findViewById(R.id.activity_chakan_message_personal);
        btn_person.setOnClickListener(listener);
        // The location label shows the value XMTools.get returns for the key Qu.
        fragment_chakan_message_current_location.setText(XMTools.get(this, "Qu"));

    }

    /**
     * 点击事件
     * **/
    private int cur = 1;
    /**
     * states is -2 for the first load, 1 for a footer load and 2 for a header refresh; cur above
     * is the page number requested, starting at 1.
     */
    private int states = -2;
    private MyGridView fragment_chakan_message_grid;
    /**
     * Counts back presses; only the first one acts.
     */
    private long backCount=0;

    /**按下时暂停轮播，抬起后继续**/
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
                default:
                    break;
            }
            // Returning false leaves the touch unconsumed, so the view still handles it.
            return false;
        }
    };
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case disables one of the bottom buttons, broadcasts a Fag naming the target and
            // finishes; only the main button also sends the second broadcast.
            switch (v.getId()) {
                case R.id.activity_chakan_message_main:
                    btn_main.setEnabled(false);
                    sendMessage("main");
                    sendMainMessage("main");
                    ChaKanMessageActivity.this.finish();
                    break;
                case R.id.activity_chakan_message_personal:
                    btn_release.setEnabled(false);
                    sendMessage("personal");
                    ChaKanMessageActivity.this.finish();
                    break;
                case R.id.activity_chakan_message_publish:
                    btn_person.setEnabled(false);
                    sendMessage("publish");
                    ChaKanMessageActivity.this.finish();
                    break;



            }
        }
    };

    /**
     * Read from the launching intent and sent with every page request and to AllMessageActivity.
     */
    private String city_id;

    /**
     * 接收intent传递过来的数据
     **/
    private void getIntents() {

        Intent intent = getIntent();
        // The launching intent must carry extras, since getString is called on the bundle
        // directly.
        Bundle bundle = intent.getExtras();

        city_id = bundle.getString("city_id");
        prover_id = bundle.getString("po_id");
        // Called only after city_id and prover_id are set, so even the first page request carries
        // them.
        conngetAllMessage();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the repeating 1001 carousel message and any pending step, so the handler no longer
        // touches this activity's views.
        handler.removeCallbacksAndMessages(null);
        dicatorList.clear();
        fragment_chakan_message_dian.removeAllViews();

    }

    /**
     * 数据处理
     **/
    private List<F_Release_List_Bean> getDataList() {
        // Only a header refresh replaces the list; the first load and footer loads append. For
        // example, a first page of 10 followed by two footer pages of 10 gives 30 rows, and a
        // header refresh then leaves 10.
        if (states == 2) {
            f_release_list = new ArrayList<>();
        }
        if (ckm_list != null && ckm_list.size() > 0) {
            for (int i = 0;i<ckm_list.size();i++){
                // timelist.get(i) lines up with ckm_list because both are filled in the same loop
                // of the page response. The second constructor argument is always empty here.
                f_release_list.add(new F_Release_List_Bean(ckm_list.get(i).getTitle(), "", ckm_list.get(i).getPhone(),
                        ckm_list.get(i).getContent(), ckm_list.get(i).getBg_color(), ckm_list.get(i).getType_text(),
                        timelist.get(i)));
            }
        }
        // With pages of 10, this first fires once the first full page arrives.
        if (f_release_list.size() > 9) {
            fragment_chakan_message_exhibition_one.setHideShow(false);
        }

        return f_release_list;
    }
    /**
     * Category icons appended by the worker thread in setNetWorkImgsT and read on the main thread
     * after message 777.
     */
    private List<Bitmap> bitmap_r_t=new ArrayList<>();

    /**
     * Pairs each category title with the icon at the same index; if bitmap_r_t is shorter than
     * release_Two_list, get throws and the 777 case catches and logs it.
     */
    private List<I_ChaKan_Message_Grid_Bean> get_Img_R_T_Data(){
        List<I_ChaKan_Message_Grid_Bean> mDatas = new ArrayList<>();

        // bitmap_r_t holds one bitmap per category at the same index, null where the icon download
        // failed.
        for (int i = 0 ; i < release_Two_list.size();i++){

            mDatas.add(new I_ChaKan_Message_Grid_Bean(release_Two_list.get(i).getTitle(),bitmap_r_t.get(i)));
        }
        return mDatas;
    }



    /**
     * Banner image URLs appended by connBanner and downloaded in order by setNetWorkImgs; unlike
     * url_img_List, this list is not reset on a new response.
     */
    private List<String> imgurladdress=new ArrayList<>();
    /**遍历分类图标集合，获取bitmap**/
    private void setNetWorkImgsT() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                okhttp3.Response response = null;

                // This runs on its own thread because execute() blocks and Android rejects network
                // calls on the main thread. Icons are fetched one after another, so bitmap_r_t
                // keeps the order of img_url_address. A URL that fails is logged and leaves null.
                for (int i = 0; i < img_url_address.size(); i++) {

                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder().url(img_url_address.get(i)).build();

                    try {
                        response = client.newCall(request).execute();

                        // bytes() reads the whole body into memory before XMTools.getPicFromBytes
                        // turns it into a bitmap.
                        byte[] bytes=response.body().bytes();

                        bitmap_r_t.add( XMTools.getPicFromBytes(bytes));


                    } catch (Exception e) {
                        e.printStackTrace();
                        // Adding null keeps each later icon at the index of its category.
                        bitmap_r_t.add(null);
                    }finally {
                        // Closing the body in finally releases the connection whether decoding
                        // worked or threw.
                        if (response != null) {
                            response.body().close();
                        }
                    }
                }

                // Sent after the loop even if every download failed, so the grid is still built,
                // with null icons.
                handler.sendEmptyMessage(777);
            }
        }).start();
    }



    /**
     * 处理数据
     **/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 1001 advances the banner carousel, 111 shows a page of list data, 444
            // and 555 are the two banner steps (links parsed or none to be had, then bitmaps loaded), and 666 and
            // 777 are the same two steps for the category grid. The handler is created on the main
            // thread, so views are touched here while downloads run on worker threads.
            switch (msg.what) {
                case 1001:
                    // curr is the next page to show. With 4 banners it moves to pages 0 through 3
                    // with animation every 2 seconds, then at 4 it calls setCurrentItem(4, false)
                    // without animation. The idle listener in initViewPager sets curr back to 0
                    // when it equals the bitmap count.
                    if (curr < bitmap.size()) {
                        fragment_chakan_message_viewPager.setCurrentItem(curr);
                    } else if (curr == bitmap.size()) {
                        fragment_chakan_message_viewPager.setCurrentItem(curr, false);
                    }
                    curr++;
                    // Re-posting itself keeps the carousel running until onDestroy or a touch
                    // removes the message.
                    handler.sendEmptyMessageDelayed(1001, 2000);
                    break;
                case 111:
                    // A new adapter over the accumulated rows is built for every page; with states
                    // -2 neither branch runs and the adapter is simply set.
                    f_release_list_adapter = new F_Release_List_Adapter(ChaKanMessageActivity.this, getDataList());
                    if (states == 2) {
                        fragment_chakan_message_exhibition_one.onHeaderRefreshComplete();
                        Toast.makeText(ChaKanMessageActivity.this, "已刷新", Toast.LENGTH_SHORT).show();
                        f_release_list_adapter.notifyDataSetChanged();
                    } else if (states == 1) {
                        fragment_chakan_message_exhibition_one.onFooterRefreshComplete();
                        Toast.makeText(ChaKanMessageActivity.this, "已更新", Toast.LENGTH_SHORT).show();
                        f_release_list_adapter.notifyDataSetChanged();
                    }

                    fragment_chakan_message_list.setAdapter(f_release_list_adapter);
                    break;
                case 444:
                    // Runs even when the banner call failed; then imgurladdress may be empty and
                    // the download thread posts 555 straight away, which still hides the loading
                    // overlay.
                    message.setText(XMTools.get(ChaKanMessageActivity.this,"tip"));
                    setNetWorkImgs();
                    break;
                case 555:
                    initViewPager(fragment_chakan_message_viewPager);
                    break;
                case 666:
                    setNetWorkImgsT();
                    break;

                case 777:

                    try {
                        // The grid is built only once every icon download has finished or failed.
                        fragment_chakan_message_grid.setAdapter(new I_ChaKan_Message_Grid_Adapter(ChaKanMessageActivity.this,get_Img_R_T_Data()));

                    } catch (Exception e) {
                        Logs.Logshow("异常为:"+e.getMessage());
                        e.printStackTrace();
                    }

                    break;
            }

        }
    };
    /**
     * Index of the next carousel page; the 1001 timer, onPageSelected and the idle listener all
     * write it.
     */
    private int curr = 0;

    /**
     * 初始化ViewPager
     **/

    private void initViewPager(ViewPager viewPager) {
        // ViewPagerScroller is installed on the pager before the adapter is attached.
        new ViewPagerScroller(this).initViewPagerScroll(viewPager);
         /*
         * 设置适配器
         *
         * */

        v2Adap=new View2Adapter(bitmap,this);
        // The banner links go alongside the bitmaps, at matching indexes.
        v2Adap.setUrlImages(url_img_List);
        viewPager.setAdapter(v2Adap);

        // Keeps up to 3 pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(3);
        // true draws pages in reverse order while MainTransformer applies its effect as pages
        // scroll.
        viewPager.setPageTransformer(true, new MainTransformer());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                switch (arg0) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Once the pager settles with curr equal to the bitmap count, the next
                        // timer tick starts again from page 0.
                        if (curr == bitmap.size()) {
                            curr = 0;
                        }
                        break;

                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps curr in step with manual swipes; after a swipe to page 2, the next tick
                // shows page 2 again before moving on, and the matching dot is highlighted.
                curr = arg0;
                setIndicator(arg0);
            }
        });

        // Starts the carousel at once; the dots are built next from the same bitmap count.
        handler.sendEmptyMessage(1001);
        initDor(fragment_chakan_message_dian);

        // The loading overlay closes only here, after the banner images have been fetched.
        loading_rea.setVisibility(View.GONE);
    }

    /**获取所有图片数据按顺序遍历添加到bitmap集合中**/
    private void setNetWorkImgs() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                okhttp3.Response response = null;

                // Downloads run one after another on this thread, so bitmap keeps the order of
                // imgurladdress and of the links in url_img_List.
                for (int i = 0; i < imgurladdress.size(); i++) {

                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder().url(imgurladdress.get(i)).build();

                    try {
                        response = client.newCall(request).execute();

                        byte[] bytes=response.body().bytes();

                        // bitmap is filled on the worker thread and read by initViewPager only
                        // after message 555.
                        bitmap.add( XMTools.getPicFromBytes(bytes));


                    } catch (Exception e) {
                        e.printStackTrace();
                        // Adding null keeps the bitmap count equal to the URL count; for example,
                        // 3 URLs with the second failing give [b0, null, b2] and 3 dots.
                        bitmap.add(null);
                    }finally {
                        if (response != null) {
                            response.body().close();
                        }
                    }
                }

                // Posted even if every download failed.
                handler.sendEmptyMessage(555);
            }
        }).start();

    }


    /**
     * 网络框架联网
     **/
    private void connBanner() {
        XMTools.getRetrofit(false,"Banner").create(XmRetrofitService.class).getBanner(WebDomain.banner,17).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                try {
                    // The link list is rebuilt for each response, while the image URL list keeps
                    // growing.
                    url_img_List=new ArrayList<>();
                    String temp=response.body().string().trim();

                    JSONObject jsonObject=new JSONObject(temp);
                    // If "data" is absent, optJSONArray returns null and the loop throws. The
                    // catch, like a failed call, then sends 444 without banners, so the loading
                    // overlay still closes.
                    JSONArray jsonArray=jsonObject.optJSONArray("data");
                    for (int i = 0;i<jsonArray.length();i++){
                        JSONObject j_o=jsonArray.optJSONObject(i);
                        String url=j_o.optString("image");
                        // The image and link for one banner are added in the same iteration, so
                        // index i in both lists refers to the same banner.
                        imgurladdress.add(url);
                        url_img_List.add(j_o.optString("url"));
                    }
                    handler.sendEmptyMessage(444);

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(444);
                }finally {
                    // An error status leaves no body.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handler.sendEmptyMessage(444);
            }
        });
    }

    private void connCate() {
        XMTools.getRetrofit(false,"cate").create(XmRetrofitService.class).getCate(WebDomain.cate,"4",1,"xx","android").enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                try {
                    String temp=response.body().string().trim();


                    // Both lists are rebuilt together for each response, so categories and icon
                    // URLs share indexes.
                    release_Two_list=new ArrayList<>();
                    img_url_address=new ArrayList<>();
                    JSONObject jsonObject=new JSONObject(temp);

                    JSONArray jsonArray=jsonObject.optJSONArray("data");

                    for (int i = 0; i <jsonArray.length(); i++) {
                        JSONObject j_o=jsonArray.optJSONObject(i);
                        String title=j_o.optString("title");
                        String desc=j_o.optString("desc");
                        String subNum=j_o.optString("subNum");
                        String id=j_o.optString("id");
                        release_Two_list.add(new ReleaseTwoBean(title,desc,subNum,id));
                        img_url_address.add(j_o.optString("icon"));
                    }
                    // Starts the icon downloads on a worker thread; a parse error skips this, so
                    // the grid stays empty.
                    handler.sendEmptyMessage(666);

                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }



    /**获取最新信息数据**/
    private void conngetAllMessage() {
        // Requests page cur with a page size of 10, filtered by prover_id and city_id.
        XMTools.getRetrofit(false,"AllList").create(XmRetrofitService.class).getAllLsit(WebDomain.allList,String.valueOf(cur),"10",prover_id,city_id).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                try {
                    // Reset per response, so ckm_list and timelist only ever hold the latest page.
                    ckm_list=new ArrayList<>();
                    timelist=new ArrayList<>();
                    String temp=response.body().string().trim();

                    JSONObject jsonObject = new JSONObject(temp);
                    // optString gives "" when data is absent and "[]" when it is an empty JSON
                    // array; both count as no data.
                    if (jsonObject.optString("data").equals("[]")||jsonObject.optString("data").equals("")) {

                        // A footer load gets the no-new-data toast; a header load shows the empty page
                        // through 111. The first load shows nothing.
                        if (states==1){

                            Toast.makeText(ChaKanMessageActivity.this, "暂时没有新数据", Toast.LENGTH_SHORT).show();
                            fragment_chakan_message_exhibition_one.onFooterRefreshComplete();
                            f_release_list_adapter.notifyDataSetChanged();
                        }else if (states==2){
                            handler.sendEmptyMessage(111);
                        }



                    } else {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");

                        for (int i = 0;i<jsonArray.length();i++){
                            JSONObject j_o=jsonArray.optJSONObject(i);
                            String id=j_o.optString("id");
                            String title=j_o.optString("title");
                            String content=j_o.optString("content");
                            String phone=j_o.optString("phone");
                            String bg_color=j_o.optString("bg_color");
                            String type_text=j_o.optString("type_text");

                            // The creation time is kept in timelist at the same index, not in the
                            // bean.
                            String time=j_o.optString("create_at");
                            ckm_list.add(new ChaKanMessageBean(id,title,content,phone,bg_color,type_text));
                            timelist.add(time);
                        }
                        handler.sendEmptyMessage(111);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse error takes the same path as a failed request, ending the pull that
                    // asked for the page.
                    onFailure(call, e);
                }finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed page ends the pull that asked for it, and a footer pull asks for the same page again.
                if (states == 2) {
                    fragment_chakan_message_exhibition_one.onHeaderRefreshComplete();
                } else if (states == 1) {
                    cur--;
                    fragment_chakan_message_exhibition_one.onFooterRefreshComplete();
                }
            }
        });
    }

    /**
     * One dot per banner bitmap, in the same order; setIndicator addresses dots by page index.
     */
    private List<ImageView> dicatorList = new ArrayList<>();

    /**
     * 初始化点
     **/
    private void initDor(LinearLayout ll_indicator) {
        try {
            // Clears the layout before adding dots.
            ll_indicator.removeAllViews();
            for (int i = 0; i < bitmap.size(); i++) {
                ImageView ivIndicator = getIndicatorImageView();
                // A blank dot-sized TextView follows each dot as a spacer; 3 banners give 6
                // children: dot, gap, dot, gap, dot, gap.
                TextView view = new TextView(this);
                view.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size)));
                dicatorList.add(ivIndicator);
                ll_indicator.addView(ivIndicator);
                ll_indicator.addView(view);
            }

            // The first page starts highlighted.
            setIndicator(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置点
     **/
    private void setIndicator(int index) {
        try {
            // Resets every dot and then marks the selected one; with no banners, get(0) throws and
            // the catch swallows it, so the pager still shows.
            for (int i = 0; i < bitmap.size(); i++) {
                dicatorList.get(i).setImageResource(R.mipmap.dor_namal);
            }
            dicatorList.get(index).setImageResource(R.mipmap.dor_click);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a dot sized by R.dimen.dot_size; setIndicator supplies its image.
     */
    private ImageView getIndicatorImageView() {
        ImageView indicator = new ImageView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size));
        indicator.setLayoutParams(params);
        return indicator;
    }


    /**
     * Broadcasts action aaa with the target name in the Fag extra.
     */
    private void sendMessage(String fag) {
        Intent intent = new Intent();
        intent.setAction("aaa");
        intent.putExtra("Fag", fag);
        sendBroadcast(intent);
    }
    /**
     * Broadcasts action sss with the target name in the Fag extra; only the main-screen paths send
     * it.
     */
    private void sendMainMessage(String fag) {
        Intent intent = new Intent();
        intent.setAction("sss");
        intent.putExtra("Fag", fag);
        sendBroadcast(intent);
    }
}
