/*
 * Shows a category list and an auto-rotating image banner, both filled from the network through
 * two parallel chains. onCreateView binds the views, then connCate and connBanner each enqueue a
 * request; a parsed category reply posts 666 and a parsed banner reply posts 444 to the handler.
 * Each of those starts a worker thread that downloads every image in order, then posts 777 or 555
 * back. 777 sets the list adapter; 555 builds the ViewPager and dots, hides the loading layout and
 * starts the 1001 tick that advances curr every 2000 ms. onDestroy drops queued messages and sets
 * isStop, which the banner chain checks.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mimelio.jk.makeupanimation.Animators;
import mimelio.jk.makeupanimation.MyListView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.ReleaseMessageActivity;
import dornero.xm.app.dornero.WorkMessageTwoActivity;
import dornero.xm.app.dornero.adapter.I_Release_Two_LsitAdapter;
import dornero.xm.app.dornero.adapter.View2Adapter;
import dornero.xm.app.dornero.bean.I_Release_Two_Lsit_Bean;
import dornero.xm.app.dornero.bean.ReleaseTwoBean;
import dornero.xm.app.dornero.custom_view.GradualCircularView;
import dornero.xm.app.dornero.tools.MainTransformer;
import dornero.xm.app.dornero.tools.ViewPagerScroller;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class ReleaseTwoFragment extends Fragment
{
    /**
     * Root inflated in onCreateView; every findViewById in initView runs against it, so initView
     * must come after the inflate.
     */
    private View v;

    private TextView fragment_release_title;                            //文字
    private ViewPager f_release_viewPager;                            //banner
    private LinearLayout f_release_laydor;                            //banner小点布局
    private MyListView fragment_release_two_list;                       //列表    Listview
    private GradualCircularView fragment_release_two_my_bg;             //我的

    private int[] imgs = {R.mipmap.xxx, R.mipmap.xxxx, R.mipmap.xxx, R.mipmap.xxxx,};       //加载的图片
    /**
     * img_url_address holds the category icon URLs and is rebuilt on each category reply;
     * url_img_List holds each banner's link, at the same index as its image, and is handed to
     * View2Adapter.
     */
    private List<String> img_url_address, url_img_List;                             //图片地址
    private List<ReleaseTwoBean> release_Two_list;                      //列表数据

    /**
     * Vp布局
     */
    private int curr = 0;
    private View2Adapter v2Adap;
    /**
     * View布局
     */
    private Animators animators = new Animators();
    private RelativeLayout imgtishi;                                   //提示布局
    private RelativeLayout loading_rea;
    private ImageView loading;
    private TextView message;      //提示
    /**
     * Set true only in onDestroy and false in initView; read on the banner worker thread and in
     * case 555 to skip banner work after teardown.
     */
    private boolean isStop = false;//是否已销毁

    /**
     * Appended by the banner worker thread, possibly with null entries; its size is the page count
     * that the rotation tick, the idle reset and the dots all use.
     */
    private List<Bitmap> bitmap = new ArrayList<>();  //存图片并转换成bitmap格式

    /**
     * One entry per category item, in item order; filled by setNetWorkImgsT and read by index in
     * get_Img_R_T_Data.
     */
    private List<Bitmap> bitmap_r_t = new ArrayList<>();

    /**
     * connBanner appends to this without clearing it, and setNetWorkImgs downloads from it by
     * index.
     */
    private List<String> imgurladdress = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflating with a null parent means the XML root's layout_* attributes are ignored and
        // the container argument is not used.
        v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_release_two, null);
        init();
        return v;
    }

    private void init()
    {
        // initView runs first because the reply paths later use message, loading_rea and the list
        // views it assigns; the category and banner replies may then arrive in either order.
        initView();
        connCate();
        connBanner();
    }

    private void initView()
    {
        isStop = false;
        message = v.findViewById(R.id.message);
        int[] colors = new int[]{Color.parseColor("#909090"), Color.parseColor("#ABABAB")};
        loading_rea = v.findViewById(R.id.loading_rea);
        // The shared listener has no case for loading_rea, so taps on the loading layout are
        // consumed and do nothing.
        loading_rea.setOnClickListener(listener);
        loading = v.findViewById(R.id.loading);
        animators.LoopRotaAnimaotion(loading, -360, 360);
        fragment_release_two_my_bg = v.findViewById(R.id.fragment_release_two_my_bg);
        fragment_release_two_my_bg.isGradud(true, colors);
        fragment_release_two_my_bg.setOnClickListener(listener);
        imgtishi = v.findViewById(R.id.tishi);
        imgtishi.setOnClickListener(listener);
        fragment_release_title = v.findViewById(R.id.fragment_release_title);
        f_release_viewPager = v.findViewById(R.id.fragment_release_viewPager);
        f_release_laydor = v.findViewById(R.id.fragment_release_dian);
        fragment_release_two_list = v.findViewById(R.id.fragment_release_two_list);

        fragment_release_two_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Clicks only arrive after 777 has set an adapter built one-to-one from
                // release_Two_list, so position indexes it directly. Any subNum other than "0"
                // opens WorkMessageTwoActivity with the id under "title" and the title under "bt";
                // "0" opens ReleaseMessageActivity with the id under "shangjiId_1" and an empty
                // "shangjiId_2".
                if (!release_Two_list.get(position).getSubNum().equals("0"))
                {
                    Intent it = new Intent(getActivity(), WorkMessageTwoActivity.class);

                    it.putExtra("title", release_Two_list.get(position).getId());
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("mess", "FaBu");
                    it.putExtra("bt", release_Two_list.get(position).getTitle());                       //标题
                    startActivity(it);
                }
                else
                {
                    Intent it = new Intent(getActivity(), ReleaseMessageActivity.class);
                    it.putExtra("shangjiId_1", release_Two_list.get(position).getId());
                    it.putExtra("shangjiId_2", "");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
            }
        });
    }

    /**
     * 初始化轮播
     *
     * @param f_release_viewPager 轮播的ViewPager
     */
    private void initViewPager(ViewPager f_release_viewPager)
    {
        // Called only from case 555, after every banner download has ended, so bitmap already
        // holds its final page count.
        new ViewPagerScroller(getActivity()).initViewPagerScroll(f_release_viewPager);

        // Pages come from bitmap and their links from url_img_List, both indexed by page number.
        v2Adap = new View2Adapter(bitmap, getActivity());
        v2Adap.setUrlImages(url_img_List);
        f_release_viewPager.setAdapter(v2Adap);
        f_release_viewPager.setPageTransformer(true, new MainTransformer());
        // Keeps up to three pages on each side of the current one attached.
        f_release_viewPager.setOffscreenPageLimit(3);
        f_release_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
                // Syncs curr with the shown page whether the move came from a swipe or a tick; the
                // 1001 tick then increments it.
                curr = i;
                setIndicator(i);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
                switch (i)
                {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // With 3 banners, the tick at curr 2 scrolls to page 2 and leaves curr at
                        // 3; when that scroll settles, curr equals bitmap.size() and resets to 0,
                        // so the next tick scrolls back to page 0.
                        if (curr == bitmap.size())
                            curr = 0;
                        break;
                }
            }
        });

        // The first tick runs immediately, and each tick re-posts itself, so the loop continues
        // until onDestroy removes it.
        handler.sendEmptyMessage(1001);                               //开始自动轮播
        initDor(f_release_laydor);                                    //初始化布局
        // The loading overlay stays up until here; a failed, blank or unparsable banner reply
        // never reaches this point.
        loading_rea.setVisibility(View.GONE);
    }

    /**
     * Pairs each list item with the icon at the same index. bitmap_r_t holds one entry per item,
     * in the same order, null where the icon could not be fetched.
     */
    private List<I_Release_Two_Lsit_Bean> get_Img_R_T_Data()
    {
        List<I_Release_Two_Lsit_Bean> list = new ArrayList<>();

        for (int i = 0; i < release_Two_list.size(); i++)
            list.add(new I_Release_Two_Lsit_Bean(release_Two_list.get(i).getTitle(), release_Two_list.get(i).getColors(), bitmap_r_t.get(i)));

        return list;
    }

    /**
     * 数据连接
     */
    private void connBanner()
    {
        // The reply is parsed only when the body is not blank; image URLs go to imgurladdress and
        // link URLs to url_img_List at the same index.
        XMTools.getRetrofit(false, "Banner").create(XmRetrofitService.class).getBanner(WebDomain.banner, 17).enqueue(new retrofit2.Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                try
                {
                    url_img_List = new ArrayList<>();
                    // For a non-2xx response Retrofit's body() is null, so this throws into the
                    // catch and nothing is posted.
                    String string = response.body().string().trim();
                    if (!string.equals(""))
                    {
                        JSONObject j = new JSONObject(string);
                        JSONArray arr = j.optJSONArray("data");
                        // optJSONArray returns null when "data" is missing or not an array;
                        // arr.length() then throws into the catch, so 444 is not sent.
                        for (int i = 0; i < arr.length(); i++)
                        {
                            JSONObject jsonObject = arr.optJSONObject(i);
                            imgurladdress.add(jsonObject.optString("image"));

                            url_img_List.add(jsonObject.optString("url"));
                        }

                        message.setText(XMTools.get(getActivity(), "tip"));
                        // 444 makes the handler start the banner download thread.
                        handler.sendEmptyMessage(444);
                    }
                    response.body().close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
            }
        });
    }

    private void connCate()
    {
        XMTools.getRetrofit(false, "cate").create(XmRetrofitService.class).getCate(WebDomain.cate, "4", 1, "xx", "wechat").enqueue(new retrofit2.Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                try
                {
                    String string = response.body().string().trim();
                    release_Two_list = new ArrayList<>();
                    img_url_address = new ArrayList<>();
                    // There is no blank check here: an empty or invalid body makes the JSONObject
                    // constructor throw, so 666 is not sent and the list gets no adapter.
                    JSONObject j = new JSONObject(string);
                    JSONArray arr = j.optJSONArray("data");
                    for (int i = 0; i < arr.length(); i++)
                    {
                        JSONObject jsonObject = arr.optJSONObject(i);
                        release_Two_list.add(new ReleaseTwoBean(

                                jsonObject.optString("title"),
                                jsonObject.optString("desc"),
                                jsonObject.optString("subNum"),
                                jsonObject.optString("id")));
                        // Icon URL i belongs to item i; setNetWorkImgsT keeps that index pairing
                        // in bitmap_r_t.
                        img_url_address.add(jsonObject.optString("icon"));
                    }
                    handler.sendEmptyMessage(666);
                    response.body().close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
            }
        });
    }

    /**
     * synchronized covers only starting the thread; the downloads run on that thread after the
     * lock is released.
     */
    private synchronized void setNetWorkImgs()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked once before the loop. A destroy during the downloads does not stop them,
                // and 555 is still sent afterwards; case 555 then does nothing.
                if (!isStop)
                {
                    for (int i = 0; i < imgurladdress.size(); i++)
                    {
                        Bitmap pic = null;
                        String imgUrl = imgurladdress.get(i);
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(imgUrl).build();
                        try
                        {
                            // execute() blocks until the reply arrives, which is why this loop
                            // runs on its own thread rather than the main one.
                            okhttp3.Response response = client.newCall(request).execute();
                            byte[] data = response.body().bytes();
                            pic = getPicFromBytes(data);

                            response.body().close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // May add null: getPicFromBytes returns null for empty data, and
                        // decodeByteArray returns null for undecodable data. A failed request adds
                        // null too, so page i keeps link i.
                        bitmap.add(pic);
                    }
                    // Posted once after the whole loop, so the pager is built only when every
                    // banner download has ended.
                    handler.sendEmptyMessage(555);
                }
            }
        }).start();
    }

    private synchronized void setNetWorkImgsT()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                {
                    // Same download loop as the banner, with no isStop check. 777 is sent even if
                    // every download fails, and then sets the list with no icons.
                    for (int i = 0; i < img_url_address.size(); i++)
                    {
                        Bitmap pic = null;
                        String imgUrl = img_url_address.get(i);
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(imgUrl).build();
                        try
                        {
                            okhttp3.Response response = client.newCall(request).execute();
                            byte[] data = response.body().bytes();
                            pic = getPicFromBytes(data);

                            response.body().close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Added even when the download failed, so icon i stays with item i.
                        bitmap_r_t.add(pic);
                    }
                }
                // Posted from the worker thread; the handler runs case 777 on the thread it was
                // created on.
                handler.sendEmptyMessage(777);
            }
        }).start();
    }

    /**
     * byte转换bitmap
     *
     * @param bytes 图片数据
     * @return 解码后的bitmap，数据为空时返回null
     */
    public static Bitmap getPicFromBytes(byte[] bytes)
    {
        // A zero-length body yields null instead of passing nothing to BitmapFactory.
        if (bytes.length != 0)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        else
            return null;
    }

    /**
     * 轮播切换
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // 444 and 555 drive the banner chain, 666 and 777 the category chain, and 1001 is the
            // auto-rotation tick.
            switch (msg.what)
            {
                case 1001:
                    if (curr < bitmap.size())
                    {
                        f_release_viewPager.setCurrentItem(curr);
                    }
                    else if (curr == bitmap.size())
                    {
                        // When curr has reached bitmap.size() before the idle reset, the move is
                        // made without animation.
                        f_release_viewPager.setCurrentItem(curr, false);
                    }
                    curr++;
                    // Each tick re-posts itself 2000 ms later, so one tick stays pending until
                    // onDestroy removes it.
                    handler.sendEmptyMessageDelayed(1001, 2000);
                    break;
                case 444:
                    setNetWorkImgs(); //获取网络图片
                    break;
                case 555:
                    // The banner downloads may end after onDestroy, which sets isStop.
                    if (!isStop)
                        initViewPager(f_release_viewPager);
                    break;
                case 666:
                    setNetWorkImgsT();
                    break;
                case 777:
                    try
                    {
                        // Built only after every icon download has ended, so get_Img_R_T_Data
                        // finds one bitmap entry per item.
                        fragment_release_two_list.setAdapter(new I_Release_Two_LsitAdapter(getActivity(), get_Img_R_T_Data()));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.fragment_release_two_my_bg:
                    // MyReleaseFragment is started through an Intent, so that class is launched as
                    // an activity.
                    startActivity(new Intent(getActivity(), MyReleaseFragment.class));
                    break;
                case R.id.tishi:
                    // The hint overlay hides itself on the first tap.
                    imgtishi.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * One dot per banner page, at the same index as the page; setIndicator reads it by page
     * number.
     */
    private List<ImageView> dicatorList = new ArrayList<>();

    /**
     * 初始化小点
     *
     * @param f_indicators 小点布局
     */
    private void initDor(LinearLayout f_indicators)
    {
        try
        {
            f_indicators.removeAllViews();
            // Each page gets a dot followed by an empty TextView spacer of dot_size, so the layout
            // holds two children per page.
            for (int i = 0; i < bitmap.size(); i++)
            {
                ImageView cursor = getIndicatorImageView();
                TextView space = new TextView(getActivity());
                space.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size)));
                dicatorList.add(cursor);
                f_indicators.addView(cursor);
                f_indicators.addView(space);
            }
            // The first page starts highlighted, matching the tick that shows page 0.
            setIndicator(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 随着滑动改变小点状态
     *
     * @param position 当前滑动到的位置
     */
    private void setIndicator(int position)
    {
        try
        {
            // Resets every dot and then highlights one; a position outside dicatorList throws into
            // the catch, leaving all dots in the normal state.
            for (int j = 0; j < bitmap.size(); j++)
            {
                dicatorList.get(j).setImageResource(R.mipmap.dor_namal);
            }
            dicatorList.get(position).setImageResource(R.mipmap.dor_click);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 获取小圆点
     *
     * @return 小圆点ImageView
     */
    private ImageView getIndicatorImageView()
    {
        ImageView cursor = new ImageView(getActivity());
        cursor.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size), getResources().getDimensionPixelSize(R.dimen.dot_size)));
        return cursor;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the pending 1001 tick and any queued 444, 555, 666 or 777; a worker thread still
        // running can post again after this.
        handler.removeCallbacksAndMessages(null);
        dicatorList.clear();
        isStop = true;
        f_release_laydor.removeAllViews();
    }
}
