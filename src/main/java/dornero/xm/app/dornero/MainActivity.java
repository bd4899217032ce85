/*
 * Hosts a bottom bar of three radio buttons that swap fragments in one frame, keeps the device
 * location and saves it to the XMTools key-value store, and fetches a tip text and a province id
 * over Retrofit. init runs its steps in a fixed order: the tab views and login-state resets, the
 * location client, the tip request, the broadcast receiver, and then the first fragment. The tab
 * listener is the single path for switching screens; the "aaa" broadcast reaches it through
 * performClick. flagInt records which fragment is showing, and every branch of the listener reads
 * and updates it.
 */
package dornero.xm.app.dornero;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import dornero.xm.app.dornero.fragment.MainFragment;
import dornero.xm.app.dornero.fragment.PersonalFragment;
import dornero.xm.app.dornero.fragment.ReleaseFragment;
import dornero.xm.app.dornero.fragment.ReleaseTwoFragment;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class MainActivity extends FragmentActivity implements AMapLocationListener{

    private RadioButton radio_main, radio_person, randio_release;//发布页面和首页要区分开
    private SwitchFragment swfragment;
    /**
     * Holds 0 while mainFragment shows, 1 for personalFragment and 2 for releaseTwoFramgnet; the
     * tab listener only switches from the value it finds here, so it must match the visible
     * fragment.
     */
    private int flagInt;//判断当前使用的是哪一个fragment 0->mainfragment  1 -> personal 2->release
    private Fragment mainFragment, personalFragment,releaseFragment,releaseTwoFramgnet;
    private FragmentManager fm = getSupportFragmentManager();
    private FragmentTransaction ftMain;
    private long mExitTime;
    private long lastime, currtime;
    private float clickInterval = 1000;//如果连续点底按钮是否在这个时间之内
    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        initView();
        initLocation();
        conngetTip();
        registerRecvice();
        initFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initView() {
        radio_main = (RadioButton) findViewById(R.id.activity_radio_main);
        radio_main.setOnClickListener(listener);
        radio_person = (RadioButton) findViewById(R.id.activity_radio_personal);
        radio_person.setOnClickListener(listener);
        randio_release = (RadioButton) findViewById(R.id.activity_radio_publish);
        randio_release.setOnClickListener(listener);
        // Every launch starts logged out: loadState is set to "退出登录" and both tokens are emptied,
        // so the personal and publish tabs open LoadActivity until something stores "登陆中".
        XMTools.save(MainActivity.this, "退出登录", "loadState");
        XMTools.save(MainActivity.this, "", "Token");
        XMTools.save(MainActivity.this, "", "WxToken");
        // 申请 android X 系统权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both permission requests use request code 1, which onRequestPermissionsResult
                // turns into a restart of location.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
            }
            if(ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
        }
    }


    /**
     * 初始化定位
     */
    private void initLocation() {

        // Re-running this method replaces mlocationClient and mLocationOption with new objects, so
        // the handler destroys the old client first. The 2 * 1000 interval asks for a fix every
        // 2000 ms until onLocationChanged succeeds.
        mlocationClient = new AMapLocationClient(MainActivity.this);
        mLocationOption = new AMapLocationClientOption();
        mlocationClient.setLocationListener(MainActivity.this);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(2 * 1000);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The logged-out state is stored again here so the next launch also starts logged out; the
        // receiver being unregistered is the one created in registerRecvice.
        XMTools.save(MainActivity.this, "退出登录", "loadState");
        mlocationClient.stopLocation();
        mlocationClient.onDestroy();
        unregisterReceiver(swfragment);
    }


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both codes rebuild the location client from scratch. 1001 comes from a permission
            // result and 1254 from a failed fix, and 1254 also stores "-2" under isDingWei.
            switch (msg.what) {
                case 1001:
                    mlocationClient.onDestroy();
                    initLocation();
                    break;
                case 1254:
                    mlocationClient.onDestroy();
                    initLocation();
                    XMTools.save(MainActivity.this, "-2", "isDingWei");
                    break;
            }
        }
    };


    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new transaction is begun on each click and handed to XMTools.HideShow with the
            // outgoing and incoming fragment. Clicking the tab that is already showing matches no
            // branch, so nothing changes.
            ftMain = fm.beginTransaction();
            switch (v.getId()) {
                case R.id.activity_radio_main:
                    // Once the publish tab has stored "geren" under GR, the main tab switches
                    // straight away; before that, the switch happens only when
                    // XMTools.isFastClick() returns true.
                    if(XMTools.get(MainActivity.this,"GR").equals("geren"))
                    {if (flagInt == 1)
                    {
                        XMTools.HideShow(personalFragment, mainFragment, ftMain);
                        XMTools.sendMainMessage("main", MainActivity.this);
                        flagInt = 0;
                    }else if(flagInt == 2 ){
                        XMTools.HideShow(releaseTwoFramgnet, mainFragment, ftMain);
                        XMTools.sendMainMessage("main",MainActivity.this);
                        flagInt = 0;
                    }
                    }else {
                        if (XMTools.isFastClick()) {
                            if (flagInt == 1) {
                                XMTools.HideShow(personalFragment, mainFragment, ftMain);
                                XMTools.sendMainMessage("main", MainActivity.this);
                                flagInt = 0;
                            } else if (flagInt == 2) {
                                XMTools.HideShow(releaseTwoFramgnet, mainFragment, ftMain);
                                XMTools.sendMainMessage("main", MainActivity.this);
                                flagInt = 0;
                            }
                        }
                    }
                    break;
                case R.id.activity_radio_personal:
                    Intent intent = null;
                    // Switching is allowed only while loadState, after trimming, equals "登陆中";
                    // otherwise LoadActivity opens with "dianjideF" set to "personal" and flagInt
                    // stays unchanged.
                    if(XMTools.get(MainActivity.this,"loadState").trim().equals("登陆中")){
                        if (flagInt == 0){
                            XMTools.HideShow(mainFragment, personalFragment, ftMain);
                            flagInt = 1 ;
                        }else if(flagInt == 2 ){
                            XMTools.HideShow(releaseTwoFramgnet, personalFragment, ftMain);
                            flagInt = 1 ;
                        }

                    }else {
                    /*
                     * 点击页面切换到登陆页面
                     * 跳转只登陆发布页面
                     * 注册和密码
                     *
                     * */
                        try {
                         intent = new Intent(MainActivity.this, LoadActivity.class);
                        intent.putExtra("dianjideF", "personal");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);

                    }
                    break;
                case R.id.activity_radio_publish:
                     // Writing GR here lifts the isFastClick gate on the main tab for later
                     // clicks, even when the user is not logged in and is sent to LoadActivity.
                     XMTools.save(MainActivity.this,"geren","GR");
                    if(XMTools.get(MainActivity.this,"loadState").trim().equals("登陆中")){
                        if (flagInt == 0){
                            XMTools.HideShow(mainFragment,releaseTwoFramgnet,ftMain);
                            flagInt = 2;
                        }else if(flagInt == 1){
                            XMTools.HideShow(personalFragment,releaseTwoFramgnet,ftMain);
                            flagInt = 2 ;
                        }
                    }else{
                        Intent intentt = new Intent(MainActivity.this, LoadActivity.class);
                        intentt.putExtra("dianjideF", "publish");
                        startActivity(intentt);
                    }
                    break;
            }

        }
    };

    //动态权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                    // The restart happens for any result with code 1, whether the permission was
                    // granted or denied, and once for each of the two requests that gets a result.
                    handler.sendEmptyMessage(1001);
                break;
        }
    }


    /**
     * Runs last in init, so the fragments do not exist yet when the location client and receiver
     * are started. mainFragment is put into activity_main_frame with replace, which matches
     * flagInt's starting value of 0.
     */
    private void initFragments() {
        mainFragment = new MainFragment();
        releaseFragment = new ReleaseFragment();
        releaseTwoFramgnet = new ReleaseTwoFragment();
        personalFragment = new PersonalFragment();
        fm = getSupportFragmentManager();
        ftMain = fm.beginTransaction();
        ftMain.replace(R.id.activity_main_frame, mainFragment);
        ftMain.commit();
    }

    private void registerRecvice() {
        swfragment = new SwitchFragment();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver only gets broadcasts with action "aaa"; senders pick the screen through the
        // "Fag" extra read in SwitchFragment.
        intentFilter.addAction("aaa"); //只有持有相同的action的接受者才能接收此广播
        // 动态注册广播接收器
        registerReceiver(swfragment, intentFilter);
    }

    /**
     * Turns a "Fag" extra into an action. "main", "personal" and "publish" go through the same tab
     * listener as a user click, so its login checks still apply. "guanbi" closes the activity, and
     * "dws" sets the location interval to 0.
     */
    public class SwitchFragment extends BroadcastReceiver {
        // 复写onReceiver()方法，接收到广播后，动态加载Fragment
        public void onReceive(Context context, Intent intent) {
            String flag = intent.getStringExtra("Fag");
            if (flag.equals("main")) {
                radio_main.performClick();
            } else if (flag.equals("personal")) {
                radio_person.performClick();
            } else if (flag.equals("publish")) {
                randio_release.performClick();
            } else if (flag.equals("guanbi")) {
                finish();
            } else if (flag.equals("dws")) {
                mLocationOption.setInterval(0);
            }

        }
    }

    /**
     * 两次点击退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mExitTime starts at 0, so the first back press always shows the toast. A second
            // press within 2000 ms, for example 1500 ms later, ends the process with
            // System.exit(0).
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 连续点击的时间间隔和防止点击过快
     */
    private boolean fangzhichongfudianji() {
        this.currtime = System.currentTimeMillis();
        // Returns true when the gap since the previous call is under clickInterval. For example,
        // calls 800 ms apart give true and calls 1200 ms apart give false; lastime is updated on
        // every call.
        boolean isFast = this.currtime - this.lastime < this.clickInterval;
        this.lastime = this.currtime;

        return isFast;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // A result with error code 0 saves province, city and district under "Sheng", "Shi"
            // and "Qu", and province and district again under "Sheng2" and "Qu2". It then requests
            // the province id and marks isDingWei "1" and dw "0". Any other error code goes to
            // handler code 1254, which restarts location.
            if (amapLocation.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                String location = amapLocation.getAddress();
                amapLocation.getCountry();
                String Sheng = amapLocation.getProvince();
                String Shi = amapLocation.getCity();
                String Qu = amapLocation.getDistrict();
                amapLocation.getStreet();
                amapLocation.getStreetNum();
                XMTools.save(MainActivity.this, Sheng, "Sheng");
                XMTools.save(MainActivity.this, Sheng, "Sheng2");
                XMTools.save(MainActivity.this, Shi, "Shi");
                XMTools.save(MainActivity.this, Qu, "Qu");
                //把获取成功后保存成功
                XMTools.save(MainActivity.this, Qu, "Qu2");
                connGet_City_Id(Sheng);
                // 3 * 3600 * 1000 is 10,800,000 ms, so after a successful fix the requested
                // interval grows from 2 seconds to 3 hours.
                mLocationOption.setInterval(3 * 3600 * 1000);
                XMTools.save(MainActivity.this, "1", "isDingWei");
                XMTools.save(MainActivity.this, "0", "dw");
            } else {
                //定位失败
                handler.sendEmptyMessage(1254);
            }
        }

    }

    /*
    * Get_City_Id
    * */
    private void connGet_City_Id(String Sheng) {
        // The last character is removed if the name contains "市" or "省" anywhere. "广东省" becomes
        // "广东" and "北京市" becomes "北京" before it is sent as the query value.
        if(Sheng.contains("市") || Sheng.trim().contains("省")){
             Sheng = Sheng.substring(0,Sheng.length() - 1) ;
        }
        retrofit2.Call<ResponseBody> call = XMTools.getRetrofit(false, "Get_City_Id").create(XmRetrofitService.class).get_City_Id(WebDomain.get_city_id, Sheng, "1");
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    String jsonString = response.body().string().trim();
                    JSONObject json = new JSONObject(jsonString);
                    // Only data.province_id is kept and stored as "Sheng_id"; a response body that
                    // is not JSON ends in the catch block and nothing is saved.
                    String data = json.optJSONObject("data").optString("province_id") ;
                    XMTools.save(MainActivity.this, data, "Sheng_id");
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /*
    * get tip
    * */
    private void conngetTip(){
        retrofit2.Call<ResponseBody> call = XMTools.getRetrofit(false, "tip").create(XmRetrofitService.class).Tip(WebDomain.tip);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    String jsonString = response.body().string() ;
                    // An empty body is skipped so that "tip" keeps its earlier value; otherwise
                    // the top-level "data" string is saved under "tip".
                    if(!jsonString.equals("")){
                    JSONObject jsonObject = new JSONObject(jsonString) ;
                        XMTools.save(MainActivity.this,jsonObject.optString("data"),"tip");
                        response.body().close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }


}
