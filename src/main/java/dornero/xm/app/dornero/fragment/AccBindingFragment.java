/*
 * Account-binding screen that shows whether the signed-in user has a username, a phone number and
 * a WeChat account linked, and lets them start each binding. onResume fetches the user's info each
 * time the screen becomes visible and rewrites the three status labels, so results from the phone
 * and username screens it launches appear on return. WeChat binding is a chain: a tap sends a
 * WeChat authorization request, a "bd" broadcast caught by Binding then triggers connBinding_WX,
 * and the outcome comes back through handler messages that hide the loading overlay and refresh
 * the labels. The WeChat label's text is also the state the click handler reads to decide whether
 * to start authorization.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import mimelio.jk.makeupanimation.Animators;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.tools.MyParams;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/*
    账户绑定
 */
public class AccBindingFragment extends Activity{
    /**
     * Kept in a field so registerRecvice can unregister an earlier instance before registering a
     * new one, and so onDestroy can unregister it.
     */
    private Binding bingd;//接收绑定通知
    /**
     * Replaced on every WeChat tap by WX(); stays null until the first tap, which is why onDestroy
     * checks it.
     */
    private BroadcastReceiver wxRefresh;//微信刷新通知
    private ImageView fragment_acc_binding_back;//返回
    private RelativeLayout fragment_acc_binding_wx;//绑定微信
    private RelativeLayout fragment_acc_binding_phone;//绑定手机号
    private RelativeLayout fragment_acc_binding_username;//绑定用户名
    private TextView fragment_acc_binding_phone_go_binding;//判断有没有绑定手机号

    /**
     * Its text doubles as the binding state: the click handler starts WeChat authorization only
     * when it reads exactly "未绑定".
     */
    private TextView fragment_acc_binding_wx_go_binding;//判断有没有绑定微信

    private TextView fragment_acc_binding_username_go_binding;//判断有没有绑定用户名
    /**
     * Shown while a WeChat bind is in flight. It gets the shared click listener, which has no case
     * for it, so taps on the overlay are taken by it and do not reach the rows underneath.
     */
    private RelativeLayout loading_rea;//加载中界面
    /**
     * Created by WX() on each WeChat tap; null until then.
     */
    private IWXAPI api;
    /**
     * Holds the "msg" text pulled from the bind response by the logging interceptor. It is written
     * on an OkHttp thread and read by handler case 12 on the main thread after that message is
     * posted.
     */
    private String tishi = "";
    private ImageView loading;//加载中动画图标
    private Animators animators = new Animators();//动画加载



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_acc_binding);
        init();
    }

    private void init() {
        initView();
        registerRecvice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so the labels reflect binds done on the phone or
        // username screens after the user returns.
        conngetUserInfo();
    }

    private void initView() {
        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        loading_rea.setOnClickListener(listener);
        //加载中的 动画旋转图片
        loading = (ImageView) findViewById(R.id.loading);
        // The spinner rotates from the start; the overlay is only shown or hidden around it, and
        // the animation is never restarted.
        animators.LoopRotaAnimaotion(loading, -360f, 360f);

        fragment_acc_binding_username_go_binding = (TextView) findViewById(R.id.fragment_acc_binding_username_go_binding);
        fragment_acc_binding_phone_go_binding = (TextView) findViewById(R.id.fragment_acc_binding_phone_go_binding);
        fragment_acc_binding_wx_go_binding = (TextView) findViewById(R.id.fragment_acc_binding_wx_go_binding);

        fragment_acc_binding_back = (ImageView) findViewById(R.id.fragment_acc_binding_back);
        fragment_acc_binding_back.setOnClickListener(listener);
        fragment_acc_binding_phone = (RelativeLayout) findViewById(R.id.fragment_acc_binding_phone);
        fragment_acc_binding_phone.setOnClickListener(listener);
        fragment_acc_binding_wx = (RelativeLayout) findViewById(R.id.fragment_acc_binding_wx);
        fragment_acc_binding_wx.setOnClickListener(listener);
        //用户名
        fragment_acc_binding_username = (RelativeLayout) findViewById(R.id.fragment_acc_binding_username);
        fragment_acc_binding_username.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_acc_binding_back://返回
                    AccBindingFragment.this.finish();
                    break;
                case R.id.fragment_acc_binding_wx://微信绑定
                    // WX() must run before the label check so that api exists for isWXAppInstalled
                    // below. It also recreates the API object and the refresh receiver on every
                    // tap.
                    WX();
                    XMTools.save(AccBindingFragment.this, "bd", "WXbd");
                    if (fragment_acc_binding_wx_go_binding.getText().toString().trim().equals("未绑定")) {
                        if (!api.isWXAppInstalled()) {
                            Toast.makeText(AccBindingFragment.this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        loading_rea.setVisibility(View.VISIBLE);// 加载中界面
                        final SendAuth.Req req = new SendAuth.Req();
                        // Requests the user-info scope; the state string is returned by WeChat
                        // together with the authorization result.
                        req.scope = "snsapi_userinfo";
                        req.state = "xianmin_wx_bd";
                        api.sendReq(req);
                    } else {
                        // Any label other than "未绑定" is treated as already bound and only reset to
                        // "已绑定"; no request is made.
                        fragment_acc_binding_wx_go_binding.setText("已绑定");
                    }
                    break;
                case R.id.fragment_acc_binding_phone://手机号绑定
                    // The outcome of this screen is picked up by conngetUserInfo in onResume when
                    // the user comes back.
                    startActivity(new Intent(AccBindingFragment.this, BindingPhoneFragment.class));
                    break;
                case R.id.fragment_acc_binding_username://用户名绑定
                    startActivity(new Intent(AccBindingFragment.this, UserNameBindingFragment.class));
                    break;
            }
        }
    };

    /**
     * 申请授权微信登录
     */
    private void WX() {
        // The third argument turns on WeChat's app signature check for this API instance.
        api = WXAPIFactory.createWXAPI(AccBindingFragment.this, MyParams.Wx_AppId, true);
        api.registerApp(MyParams.Wx_AppId);
        // Unregistering the previous receiver first keeps at most one refresh receiver registered
        // across repeated taps.
        if (wxRefresh != null) unregisterReceiver(wxRefresh);
        registerReceiver(wxRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(MyParams.Wx_AppId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * 获取个人账户信息
     */
    private void conngetUserInfo() {
        String Token = XMTools.get(this, "Token");
        String LoginToken = "";
        // Uses the stored "WxToken" when "Token" is empty and otherwise "Token" itself;
        // connBinding_WX and BindingPhoneFragment choose the login token the same way.
        if (Token.equals("") || Token == null) {
            LoginToken = XMTools.get(this, "WxToken");
        } else {
            LoginToken = XMTools.get(this, "Token");
        }
        Retrofit retrofit = XMTools.getRetrofit(false, "UserInfo");
        XmRetrofitService service = retrofit.create(XmRetrofitService.class);
        Call<ResponseBody> userinfo = service.getUserInfo(WebDomain.info, LoginToken);
        userinfo.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit delivers this callback on the main thread, so the labels are set
                    // directly. A missing body, invalid JSON or a missing "data" object throws
                    // into the catch and leaves every label as it was.
                    String trim = response.body().string().trim();
                    JSONObject object = new JSONObject(trim);
                    // optString returns "" for a missing key, so an absent username shows "去绑定"
                    // just as an empty one does.
                    if (object.optJSONObject("data").optString("username").equals("")) {
                        fragment_acc_binding_username_go_binding.setText("去绑定");
                    } else {
                        fragment_acc_binding_username_go_binding.setText(object.optJSONObject("data").optString("username"));
                    }

                    if (object.optJSONObject("data").optString("phone").equals("")) {
                        fragment_acc_binding_phone_go_binding.setText("去绑定");
                    } else {
                        fragment_acc_binding_phone_go_binding.setText(object.optJSONObject("data").optString("phone"));
                    }
                    // An empty openid sets "未绑定", which is exactly the text the WeChat click
                    // handler checks before starting authorization.
                    if (object.optJSONObject("data").optString("openid").equals("")) {
                        fragment_acc_binding_wx_go_binding.setText("未绑定");
                    } else {
                        fragment_acc_binding_wx_go_binding.setText("已绑定");
                    }

                    // When the stored "loadleixing" is "wx", the WeChat label is forced to "已绑定"
                    // whatever the server's openid is, overriding the result set just above.
                    String loadleixing = XMTools.get(AccBindingFragment.this, "loadleixing");
                    if (loadleixing.trim().equals("wx")) {//微信登录时显示已绑定
                        fragment_acc_binding_wx_go_binding.setText("已绑定");
                    } else {

                        fragment_acc_binding_wx_go_binding.setVisibility(View.VISIBLE);
                    }

                    // Skipped when any earlier step throws.
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // On network failure the labels keep whatever text they already had.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * 微信绑定
     * 微信请求
     */
    private void connBinding_WX() {
        // Reads the WeChat access_token and openid saved after authorization; they are posted
        // together with the login token.
        String Token = XMTools.get(this, "Token");
        String openid = XMTools.get(this, "openid");
        String access_token = XMTools.get(this, "access_token");
        String LoginToken = "";
        if (Token.equals("") || Token == null) {
            LoginToken = XMTools.get(this, "WxToken");
        } else {
            LoginToken = XMTools.get(this, "Token");
        }
        Map<String, String> map = new HashMap<>();
        map.put("access_token", access_token);
        map.put("openid", openid);
        map.put("token", LoginToken);
        // This logger is how the server's message reaches the UI. At BODY level the response body
        // is logged as one line, and any logged line containing "msg" is parsed as JSON. Lines
        // that contain "msg" but are not JSON end in the JSONException and are only printed. The
        // logger runs on an OkHttp thread, so it hands the text to handler case 12 instead of
        // touching views.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (message.contains("msg")) {
                    try {
                        JSONObject object = new JSONObject(message);
                        tishi = object.optString("msg");
                        handler.sendEmptyMessage(12);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The response body reaches the logger only at BODY level.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor);
        OkHttpClient build = builder.build();
        // A separate Retrofit instance on WebDomain.url is built here so that requests go through
        // the client carrying the interceptor above, rather than through XMTools.getRetrofit.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(WebDomain.url)
                .client(build)
                .build();
        XmRetrofitService xmservice = retrofit.create(XmRetrofitService.class);
        Call<ResponseBody> call = xmservice.Bind_wechat_app(WebDomain.bind_wechat_app, map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String trim = response.body().string();
//                    绑定成功后 发送信息 改变状态
                    JSONObject jsonObject = new JSONObject(trim);
                    String msg = jsonObject.optString("msg");
                    // Success is detected by "成功" appearing anywhere in msg. A msg such as "绑定成功"
                    // therefore triggers both case 12 from the logger and case 4421 here.
                    if (msg.contains("成功")) {
                        handler.sendEmptyMessage(4421);
                    }
                    response.body().close();
                } catch (Exception e) {
                    // Hides the overlay when the body cannot be read or parsed, so the screen is
                    // not left blocked.
                    loading_rea.setVisibility(View.GONE);// 加载中界面
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loading_rea.setVisibility(View.GONE);// 加载中界面
            }
        });

    }

    //接收绑定通知
    public class Binding extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            // A "wx_bd" extra starts the server-side bind with the saved WeChat credentials. A
            // "wx_qx" extra hides the overlay, clears the stored WeChat values and shows a notice.
            // Any other value is ignored.
            String bd = i.getStringExtra("bd");
            if (bd.equals("wx_bd")) {//微信绑定
                connBinding_WX();
            } else if (bd.equals("wx_qx")) {//取消绑定
                loading_rea.setVisibility(View.GONE);
                clears();
                XMTools.tishi(AccBindingFragment.this, "取消绑定");
            }
        }
    }

    //定义一个注册广播的方法
    private void registerRecvice() {
        // Dropping an earlier receiver keeps a single Binding registered when this runs again
        // through onCreate(null) after a successful bind.
        if (bingd != null) unregisterReceiver(bingd);
        bingd = new Binding();

        // Only broadcasts with the action "bd" reach Binding.
        IntentFilter filter = new IntentFilter();
//        添加接收广播的事件
        filter.addAction("bd");

//        注册一个广播
        registerReceiver(bingd, filter);

    }

    /**
     * Created when the activity is constructed on the main thread, so messages posted from OkHttp
     * threads run here on the UI thread. 4421 comes from connBinding_WX on success and 12 from the
     * logging interceptor.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4421:
                    loading_rea.setVisibility(View.GONE);// 加载中界面
                    Toast.makeText(AccBindingFragment.this, "绑定成功", Toast.LENGTH_SHORT).show();
                    // Calling onCreate again reruns setContentView and init. The views are
                    // inflated again, the listeners are reattached, the label fields point to the
                    // new views and the Binding receiver is swapped. conngetUserInfo then fills
                    // the new labels.
                    onCreate(null);
                    conngetUserInfo();
                    break;
                case 5484://取消绑定
                    loading_rea.setVisibility(View.GONE);// 加载中界面
                    XMTools.tishi(AccBindingFragment.this, "取消绑定");
                    break;
                case 12:
                    loading_rea.setVisibility(View.GONE);// 加载中界面
                    // A message containing "绑定成功" only gets a toast. Any other text is shown
                    // through XMTools.tishi, and the stored WeChat values are emptied through
                    // clears().
                    if (tishi.contains("绑定成功")) {
                        Toast.makeText(AccBindingFragment.this, "绑定成功", Toast.LENGTH_SHORT).show();
                    } else {
                        XMTools.tishi(AccBindingFragment.this, tishi);
                        clears();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bingd is always registered by onCreate, so it is unregistered without a check; wxRefresh
        // exists only after a WeChat tap.
        unregisterReceiver(bingd);
        if (wxRefresh != null) unregisterReceiver(wxRefresh);
    }

    /**
     * 清空一些信息
     */
    private void clears() {
        // Each call saves an empty string with one of these names. Once "loadleixing" is emptied,
        // conngetUserInfo no longer forces the WeChat label to "已绑定".
        XMTools.save(this, "", "WxToken");
        XMTools.save(this, "", "Openid");
        XMTools.save(this, "", "Nickname");
        XMTools.save(this, "", "Headimgurl");


        XMTools.save(this, "", "loadleixing");
        XMTools.save(this, "", "access_token");
        XMTools.save(this, "", "openid");
    }
}
