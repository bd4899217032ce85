/*
 * Shows a username-and-password sign-up screen that also offers WeChat login and a jump to the
 * phone-number sign-up screen. onCreate wires the views, reads the "dianjideF" extra into biaoji,
 * registers the app with WeChat and two broadcast receivers, then loads the logo over the network.
 * Account sign-up posts both fields through Retrofit and, on a "1" code, saves the returned token
 * and expiry before closing. WeChat login hands off to the WeChat app and waits behind a loading
 * overlay until a "colse" broadcast arrives, which may forward biaoji on the "aaa" action.
 * onDestroy undoes both receiver registrations and clears pending handler messages.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mimelio.jk.makeupanimation.Animators;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dornero.xm.app.dornero.tools.CircleImageView;
import dornero.xm.app.dornero.tools.MyParams;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 注册页(新建的账号的界面)
 */

public class RegisterAccActivity extends FragmentActivity {
    /**
     * back closes the screen; loading spins inside loading_rea while WeChat authorization is
     * pending.
     */
    private ImageView back, loading;
    // 返回键
    private Animators animators = new Animators();// 动画集合
    private RelativeLayout loading_rea;// 微信登录动画加载框父布局
    private ImageView activity_register_acc_phone__logo;// 注册界面logo
    private EditText activity_register_acc_phone__edt_acc,
            activity_register_acc_phone__edt_psd;
    // 账号 ,密码
    private RelativeLayout activity_register_acc_phone__register;
    // 立即注册
    private TextView activity_load_go_load;// 转到登录
    private Button activity_register_acc_phone__btn;
    // 注册按钮
    private CircleImageView activity_register_acc_phone__wx;
    // 微信登录
    private String biaoji;
    // 用于标记点击的是什么
    private IWXAPI api;
    private Colse colse;// 内部类,广播用
    private BroadcastReceiver wxRefresh;// 微信启动广播
    /**
     * Written by the download thread in setNetWorkImgs and read on the main thread when message 44
     * arrives, so it is assigned before that message is sent.
     */
    private Bitmap bitmap;
    /**
     * Runs on the main looper; what 44 is the only handled message and applies the downloaded
     * bitmap to the logo, a view change the worker thread cannot make itself. onDestroy clears its
     * queue so this inner handler delivers nothing to a finished activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 44:
                    activity_register_acc_phone__logo.setImageBitmap(bitmap);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_acc);
        init();
    }

    /**
     * 开始初始化一系列
     */
    private void init() {
        // initView comes first because the listener, the receivers and the image callback all use
        // the view fields it fills; WX and registerRecvice run before the WeChat button can be
        // tapped, since that path dereferences api and relies on the colse receiver to hide the
        // overlay.
        initView();// 初始化VIEW
        getIntents();// 获取意图
        WX();// 微信登录初始化
        registerRecvice();// 注册广播
        connSetImg();// 配置图片
    }

    /**
     * 初始化
     */
    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        // 返回键
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The overlay gets an empty click listener so it is clickable and swallows taps, keeping
        // the form beneath unusable while WeChat authorization is shown.
        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        // 微信登录动画加载框父布局
        loading_rea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The spin is started once here and keeps looping; it is only seen while loading_rea is
        // visible.
        loading = (ImageView) findViewById(R.id.loading);
        // 微信登录动画加载框
        animators.LoopRotaAnimaotion(loading, -360.0F, 360.0F);
        activity_register_acc_phone__logo = (ImageView) findViewById(R.id.activity_register_acc_phone__logo);
        // 注册界面的logo
        activity_register_acc_phone__edt_acc = (EditText) findViewById(R.id.activity_register_acc_phone__edt_acc);
        // 账号
        activity_register_acc_phone__edt_psd = (EditText) findViewById(R.id.activity_register_acc_phone__edt_psd);
        // 密码
        activity_register_acc_phone__register = (RelativeLayout) findViewById(R.id.activity_register_acc_phone__register);
        // 立即注册
        activity_register_acc_phone__register.setOnClickListener(listener);
        activity_load_go_load = (TextView) findViewById(R.id.activity_load_go_load);
        // 转到登录
        activity_load_go_load.setOnClickListener(listener);
        // All four clickable views share listener, which tells them apart by view id.
        activity_register_acc_phone__btn = (Button) findViewById(R.id.activity_register_acc_phone__btn);
        // 注册
        activity_register_acc_phone__btn.setOnClickListener(listener);
        activity_register_acc_phone__wx = (CircleImageView) findViewById(R.id.activity_register_acc_phone__wx);
        // 微信登录
        activity_register_acc_phone__wx.setOnClickListener(listener);
    }

    /**
     * 按钮点击事件
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_register_acc_phone__btn:// 注册按钮
                    // The "empty" toast appears only when both trimmed fields are blank; a single
                    // blank field falls through to the length checks, e.g. an empty password has
                    // length 0 < 6 and gets the password toast, while a blank account with a
                    // 6-character password fails the 3-character account check.
                    if (activity_register_acc_phone__edt_acc.getText()
                            .toString().trim().equals("")
                            && activity_register_acc_phone__edt_psd.getText()
                            .toString().trim().equals("")) {
                        // 用户截取后得到的账号与密码都等于""
                        Toast.makeText(RegisterAccActivity.this,
                                "账户名或密码不能为空", Toast.LENGTH_SHORT).show();
                    } else {// 密码长度不能小于6
                        if (activity_register_acc_phone__edt_psd.getText()
                                .toString().trim().length() < 6) {
                            Toast.makeText(RegisterAccActivity.this,
                                    "密码长度不能小于6", Toast.LENGTH_SHORT).show();
                        } else {
                            // 用户名长度不能小于3
                            if (activity_register_acc_phone__edt_acc.getText()
                                    .toString().trim().length() < 3) {
                                Toast.makeText(RegisterAccActivity.this,
                                        "用户名长度不能小于3", Toast.LENGTH_SHORT).show();
                            } else {
                                // 开始注册
                                activity_register_acc_phone__btn.setEnabled(false);
                                // The button was disabled just before the request so repeated taps
                                // cannot send duplicate sign-ups; both callbacks in
                                // connRegisterAcc re-enable it.
                                connRegisterAcc();
                            }
                        }
                    }
                    break;
                case R.id.activity_register_acc_phone__register:// 立即注册
                    // Disabled so a double tap cannot open the phone screen twice before finish
                    // takes effect; biaoji is passed on under the same "dianjideF" key this screen
                    // read it from.
                    activity_register_acc_phone__register.setEnabled(false);
                    Intent it = new Intent(RegisterAccActivity.this,
                            RegisterPhoneActivity.class);
                    it.putExtra("dianjideF", biaoji);
                    startActivity(it);
                    finish();
                    break;
                case R.id.activity_register_acc_phone__wx:// 微信登录
                    // Checked before building the request, because sendReq needs the WeChat app
                    // installed to handle it.
                    if (!api.isWXAppInstalled()) {
                        // 判断是否安装了微信客户端
                        Toast.makeText(RegisterAccActivity.this,
                                "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The scope asks WeChat for user-info access; the state string is returned
                    // with the authorization response.
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "xianmin_wx_login";
                    // 在本地保存常量
                    XMTools.save(RegisterAccActivity.this, "load", "WXbd");
                    api.sendReq(req);
                    // The overlay stays up until the colse receiver gets "guanbi" or "quxiao".
                    loading_rea.setVisibility(View.VISIBLE);
                    break;
                case R.id.activity_load_go_load:// 转到登录
                    finish();
                    break;
            }
        }
    };

    /**
     * 按键事件, 返回键关闭当前界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen here, and the event is still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 从前一个Activity里获取传递过来的值
     */
    private void getIntents() {
        // getString returns null when the key is absent, which is why Colse checks biaoji for null
        // before forwarding it.
        biaoji = getIntent().getExtras().getString("dianjideF");
    }

    /**
     * 开始注册
     */
    private void connRegisterAcc() {
        // Validation trimmed the fields, but the text is sent here as typed.
        XmRetrofitService service = XMTools.getRetrofit(false, "Register").create(XmRetrofitService.class);
        Map<String, String> params = new HashMap<>();
        params.put("username", activity_register_acc_phone__edt_acc.getText().toString());
        params.put("password", activity_register_acc_phone__edt_psd.getText().toString());
        // Retrofit delivers these callbacks on the main thread, so toasts and finish run directly.
        service.Xm_register_Acc(WebDomain.indexs, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                activity_register_acc_phone__btn.setEnabled(true);
                try {
                    // A non-success HTTP status leaves body() null; that exception, like a JSON
                    // parse error, is caught below and only logged, with the button already
                    // re-enabled.
                    String str = response.body().string();
                    JSONObject json = new JSONObject(str);
                    // Only code "1" counts as success; any other value, including a missing code
                    // (optString gives ""), shows the server's msg and keeps the screen open.
                    if (!json.optString("code").equals("1")) {// 注册被拒绝, 提示原因
                        Toast.makeText(RegisterAccActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If data is absent, optJSONObject returns null and this line throws, so
                    // nothing is saved, no success toast shows and the screen stays open.
                    XMTools.save(RegisterAccActivity.this, json.optJSONObject("data").optString("token").trim(), "Token");
                    XMTools.save(RegisterAccActivity.this, json.optJSONObject("data").optString("exp").trim(), "Exp");
                    Toast.makeText(RegisterAccActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only re-enables the button; no message is shown.
                activity_register_acc_phone__btn.setEnabled(true);
            }
        });
    }

    /**
     * 微信登录
     */
    private void WX() {
        // The third argument enables signature checking in the WeChat SDK; registerApp then ties
        // the app id to this install.
        api = WXAPIFactory.createWXAPI(this, MyParams.Wx_AppId, true);
        api.registerApp(MyParams.Wx_AppId);//将应用的appId注册到微信
        // WeChat broadcasts this refresh action when it starts, and re-registering then keeps the
        // app id known to it; the receiver is kept in wxRefresh so onDestroy can unregister it.
        registerReceiver(wxRefresh = new BroadcastReceiver() {//动态监听微信启动广播进行注册到微信
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(MyParams.Wx_AppId);//将该app注册到微信
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * 配置图片
     */
    private void connSetImg() {
        XmRetrofitService service = XMTools.getRetrofit(false, "Img").create(XmRetrofitService.class);
        // The response's data.image field is read as a URL and handed to setNetWorkImgs, which
        // downloads it off the main thread.
        service.getImg(WebDomain.XMget_pic, 10, "xxxh").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String str = response.body().string().trim();
                    JSONObject json = new JSONObject(str);
                    JSONObject jsondata = json.optJSONObject("data");
                    final String url = jsondata.optString("image");
                    setNetWorkImgs(url);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {// 无data或错误状态(body为null)时不设置图片
                    e.printStackTrace();
                }
            }

            // On failure the logo keeps whatever the layout gave it.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * 释放
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing messages keeps a late message 44 from touching the logo after destruction; both
        // receivers registered in init are unregistered here.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(colse);
        unregisterReceiver(wxRefresh);
    }

    /**
     * 子线程取bytes
     */
    private void setNetWorkImgs(final String url) {
        // A separate thread is used because OkHttp's execute blocks, and Android refuses network
        // calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                try {
                    // An empty body gives length 0, getPicFromBytes returns null, and the logo is
                    // cleared when message 44 arrives.
                    byte[] imgBytes = client.newCall(request).execute().body().bytes();
                    bitmap = getPicFromBytes(imgBytes);
                    handler.sendEmptyMessage(44);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 注册广播
     */
    private void registerRecvice() {
        colse = new Colse();
        IntentFilter filter = new IntentFilter();
        // The sender puts the outcome in the "Colse" extra, which onReceive reads.
        filter.addAction("colse");
        registerReceiver(colse, filter);
    }

    /**
     * 内部类,广播接收
     */
    public class Colse extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String colse = intent.getStringExtra("Colse");
            // "guanbi" hides the overlay, forwards a non-empty biaoji and closes; "quxiao" only
            // hides the overlay so the user can try again; other values change nothing.
            if (colse.equals("guanbi")) {
                // 关闭当前界面
                loading_rea.setVisibility(View.GONE);
                if (biaoji != null && !biaoji.equals("")) {
                    sendMessage(biaoji);
                }
                finish();
            } else if (colse.equals("quxiao")) {
                loading_rea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 图片处理, 字节为空时返回null
     */
    public static Bitmap getPicFromBytes(byte[] picByte) {
        // decodeByteArray itself returns null for bytes it cannot decode, so callers get null for
        // both empty and undecodable input.
        if (picByte.length != 0) {
            return BitmapFactory.decodeByteArray(picByte, 0, picByte.length);
        }
        return null;
    }

    /**
     * 发送广播
     *
     * @param biaoji 判断是哪个界面点击的微信登录
     */
    private void sendMessage(String biaoji) {
        Intent intent = new Intent();
        // Called only from Colse after "guanbi" with a non-empty biaoji, just before this screen
        // finishes.
        intent.setAction("aaa");
        intent.putExtra("Fag", biaoji);
        sendBroadcast(intent);
    }
}
