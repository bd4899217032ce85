/*
 * Login screen: the user signs in with account and password through a Retrofit form request, or
 * starts WeChat authorization through the WeChat Open SDK. Password login only runs once the
 * agreement checkbox is ticked, and that state, like the remember-password state, is persisted
 * through XMTools. onCreate calls init, which sets up the views, reads the "dianjideF" extra into
 * biaoji, registers with WeChat, registers the Colse receiver and fetches the logo. Background
 * work hands results back through the handler: message 44 shows the logo and message 12 shows a
 * toast. On success an "aaa" broadcast carries biaoji and the activity finishes; onDestroy
 * unregisters both receivers registered during init.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import dornero.xm.app.dornero.tools.CircleImageView;
import dornero.xm.app.dornero.tools.MyParams;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class LoadActivity extends FragmentActivity {
    private TextView activity_load_forget_the_psd, activity_load_go_register, xieyi, yinsi;

    private EditText activity_load_edt_acc, activity_load_edt_psd;
    private Button activity_load_btn;
    private Colse colse;
    private BroadcastReceiver wxRefresh;//微信启动广播
    /**
     * Holds the "dianjideF" extra. It is forwarded to RegisterPhoneActivity and broadcast by
     * sendMessage after a successful login, so listeners can tell which page to return to.
     */
    private String biaoji;
    /**
     * Mirrors the remember-password checkbox. It is persisted under "CheckBoxBoo" and read back in
     * initView.
     */
    private boolean isclick = false;
    private CheckBox activity_load_jizhu_psd;
    private CheckBox xieyi_Chekes;
    /**
     * Mirrors the agreement checkbox and is persisted under "XieyiCheke"; connLoad sends no
     * request while it is false.
     */
    private boolean xieyiCheke;
    private ImageView activity_load_logo;

    /**
     * Written by the worker thread in setNetWorkImgs and read on the main thread once message 44
     * arrives, so the message is what hands the decoded image across threads.
     */
    private Bitmap bitmap;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 44:
                    activity_load_logo.setImageBitmap(bitmap);
                    break;
                case 12:
                    Toast.makeText(LoadActivity.this, tishi, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Last "msg" value pulled from a logged response line in connLoad; message 12 toasts it.
     */
    private String tishi;
    private ImageView loading;//加载中旋转图片控件
    private RelativeLayout loading_rea;//加载中布局控件
    private ImageView back;
    private CircleImageView activity_load_wx;

    private IWXAPI api;
    private Animators animators = new Animators();//旋转动画
    /**
     * Counts back-key presses in onKeyDown; only the first press runs the leave-to-main path.
     */
    private long backCount = 0;//记录返回键次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        init();
    }

    /**
     * getIntents must run before any click handler reads biaoji. initView must run before http,
     * because message 44 writes into activity_load_logo.
     */
    private void init() {
        initView();
        getIntents();
        WX();
        registerRecvice();
        http();//联网获取登陆页LOGO
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from sending the "main" broadcasts twice
                // before finish takes effect.
                back.setEnabled(false);
                sendMessage("main");
                XMTools.sendMainMessage("main", LoadActivity.this);
                finish();
            }
        });

        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        // The empty listener makes the overlay clickable, so while it is visible it consumes taps
        // and the form underneath cannot be used.
        loading_rea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        loading = (ImageView) findViewById(R.id.loading);//加载中旋转图片控件
        // Starts the endless spinner rotation once. Whether it shows depends only on loading_rea's
        // visibility.
        animators.LoopRotaAnimaotion(loading, -360, 360);//旋转

        activity_load_forget_the_psd = (TextView) findViewById(R.id.activity_load_forget_the_psd);
        activity_load_forget_the_psd.setOnClickListener(listener);
        activity_load_logo = (ImageView) findViewById(R.id.activity_load_logo);
        activity_load_edt_acc = (EditText) findViewById(R.id.activity_load_edt_acc);
        activity_load_edt_psd = (EditText) findViewById(R.id.activity_load_edt_psd);

        xieyi = (TextView) findViewById(R.id.xieyi);
        xieyi.setOnClickListener(listener);
        yinsi = (TextView) findViewById(R.id.yinsi);
        yinsi.setOnClickListener(listener);
        activity_load_btn = (Button) findViewById(R.id.activity_load_btn);
        activity_load_btn.setOnClickListener(listener);
        activity_load_go_register = (TextView) findViewById(R.id.activity_load_go_register);
        activity_load_go_register.setOnClickListener(listener);

        activity_load_jizhu_psd = (CheckBox) findViewById(R.id.activity_load_jizhu_psd);
        activity_load_jizhu_psd.setOnClickListener(listener);

        xieyi_Chekes = (CheckBox) findViewById(R.id.xieyicheke);
        xieyi_Chekes.setOnClickListener(listener);
        activity_load_wx = (CircleImageView) findViewById(R.id.activity_load_wx);
        activity_load_wx.setOnClickListener(listener);
        activity_load_jizhu_psd.setChecked(isclick);//设置记住密码的默认勾选状态

        // XMTools.save takes the value first and the key second. With the remember flag set, both
        // the account and the password are restored. Without it, only the account is restored and
        // the stored password is overwritten with an empty string.
        if (XMTools.getCheckBox(LoadActivity.this, "CheckBoxBoo")) {  //这里使用这个方法来判断是否需要记住密码和登录
            activity_load_jizhu_psd.setChecked(true);
            isclick = true;
            activity_load_edt_acc.setText(XMTools.get(LoadActivity.this, "acc")); //如果需要就把用户的号码和密码回显在界面
            activity_load_edt_psd.setText(XMTools.get(LoadActivity.this, "psd"));
        } else {
            activity_load_jizhu_psd.setChecked(false);
            isclick = false;
            activity_load_edt_acc.setText(XMTools.get(LoadActivity.this, "acc"));//只回显账号，并清空保存的密码
            XMTools.save(LoadActivity.this, "", "psd");
        }
        // Restores the agreement state. Both link texts are tinted with setTxtEffect: blue #00A0E9
        // when agreed, grey #cfcfcf when not, and the label wording switches to match.
        if (XMTools.getCheckBox(LoadActivity.this, "XieyiCheke")) {  //判断是否已同意协议
            xieyi_Chekes.setChecked(true);
            xieyiCheke = true;
            xieyi.setText("已同意《用户服务协议》及");
            XMTools.setTxtEffect(xieyi, yinsi, Color.parseColor("#00A0E9"));
        } else {
            xieyi_Chekes.setChecked(false);
            xieyiCheke = false;
            xieyi.setText("请同意《用户服务协议》及");
            XMTools.setTxtEffect(xieyi, yinsi, Color.parseColor("#cfcfcf"));
        }
    }

    private void http() {
        connApi();
    }

    private void WX() {
        // The third argument asks the SDK to check the app signature. Registration is repeated
        // whenever the refresh broadcast below arrives.
        api = WXAPIFactory.createWXAPI(this, MyParams.Wx_AppId, true);
        //将应用注册到微信
        api.registerApp(MyParams.Wx_AppId);
        //建议动态监听微信启动广播进行注册到微信
        registerReceiver(wxRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // 将该app注册到微信
                api.registerApp(MyParams.Wx_AppId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Shared by every clickable view in initView and dispatched by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_load_forget_the_psd:
                    //忘记密码
                    startActivity(new Intent(LoadActivity.this, ForgetPsdActivity.class));
                    break;
                case R.id.activity_load_go_register:
                    //免费注册
                    Intent intent = new Intent(LoadActivity.this, RegisterPhoneActivity.class);
                    intent.putExtra("dianjideF", biaoji);
                    startActivity(intent);
                    break;
                case R.id.activity_load_btn:
                    //登陆
                    connLoad();
                    break;
                case R.id.activity_load_jizhu_psd:
                    // The new state comes from the field rather than from the box's own toggle. It
                    // is pushed back into the checkbox and persisted, so after each click the
                    // field, the box and the stored flag agree.
                    if (isclick == false) {
                        isclick = true;
                        //根据点击的次数换用CheckBox
                        activity_load_jizhu_psd.setChecked(isclick);
                        XMTools.saveCheckBox(LoadActivity.this, isclick, "CheckBoxBoo"); //记录勾选的赋值情况

                    } else {
                        isclick = false;
                        //根据点击的次数换用CheckBox
                        activity_load_jizhu_psd.setChecked(isclick);
                        XMTools.saveCheckBox(LoadActivity.this, isclick, "CheckBoxBoo");//记录勾选的赋值情况

                    }
                    break;

                case R.id.xieyicheke:
                    // Same toggle as remember-password, but it also recolours the links and
                    // changes the label text, in step with the restore logic in initView.
                    if (xieyiCheke == false) {
                        xieyiCheke = true;
                        //根据点击的次数换用CheckBox
                        xieyi_Chekes.setChecked(xieyiCheke);
                        XMTools.setTxtEffect(xieyi, yinsi, Color.parseColor("#00A0E9"));
                        XMTools.saveCheckBox(LoadActivity.this, xieyiCheke, "XieyiCheke"); //记录勾选的赋值情况
                        xieyi.setText("已同意《用户服务协议》及");
                    } else {
                        xieyiCheke = false;
                        //根据点击的次数换用CheckBox
                        xieyi_Chekes.setChecked(xieyiCheke);
                        XMTools.saveCheckBox(LoadActivity.this, xieyiCheke, "XieyiCheke");//记录勾选的赋值情况
                        XMTools.setTxtEffect(xieyi, yinsi, Color.parseColor("#cfcfcf"));
                        xieyi.setText("请同意《用户服务协议》及");
                    }
                    break;

                case R.id.xieyi:
                    // Both links open XieYiActivity; only the "ids" extra differs between this one
                    // and yinsi.
                    Intent intent1 = new Intent(LoadActivity.this, XieYiActivity.class);
                    intent1.putExtra("ids", "32");
                    startActivity(intent1);
                    break;

                case R.id.yinsi:
                    Intent intent2 = new Intent(LoadActivity.this, XieYiActivity.class);
                    intent2.putExtra("ids", "31");
                    startActivity(intent2);
                    break;

                case R.id.activity_load_wx:
                    // Without WeChat installed no request is sent and the overlay stays hidden.
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(LoadActivity.this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The request uses the userinfo scope and a fixed state string. "WXbd" is
                    // stored as "load" before sending. The overlay shown afterwards is hidden
                    // again only when a "colse" broadcast arrives (see Colse).
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "xianmin_wx_login";
                    XMTools.save(LoadActivity.this, "load", "WXbd");
                    api.sendReq(req);
                    loading_rea.setVisibility(View.VISIBLE);//显示加载中界面
                    break;
            }
        }
    };

    /**
     * 联网请求,登陆
     */
    private void connLoad() {
        // Everything up to the matching else runs only when the agreement box is ticked; otherwise
        // the user just gets a toast.
        if (xieyiCheke) {
        // At BODY level the interceptor logs each request and response line. Any line containing
        // "msg" is parsed as JSON and its msg is toasted through message 12. Lines that are not
        // valid JSON throw and are only printed. This runs on an OkHttp thread, which is why it
        // posts to the handler instead of toasting directly.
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
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        //拦截返回内容，含有msg的话弹出提示
        OkHttpClient okhttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

        // A new client and Retrofit instance are built on each login press. The form map sends the
        // raw, untrimmed field text as username and password.
        XmRetrofitService xmRetrofitService = new Retrofit.Builder()
                .baseUrl(WebDomain.url)
                .client(okhttpClient)
                .build()
                .create(XmRetrofitService.class);
        Map<String, String> map = new HashMap<>();
        map.put("username", activity_load_edt_acc.getText().toString());
        map.put("password", activity_load_edt_psd.getText().toString());
        xmRetrofitService.Xm_Load(WebDomain.load, map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // string() consumes the body, so it is read once and parsed from the copy. If
                    // "data" is absent, optJSONObject returns null and the exception is caught:
                    // nothing is saved, no broadcast goes out and the screen stays open.
                    String string = response.body().string();
                    JSONObject object = new JSONObject(string);
                    XMTools.save(LoadActivity.this, object.optJSONObject("data").optString("token").trim(), "Token");
                    //保存Exp到本地
                    XMTools.save(LoadActivity.this, object.optJSONObject("data").optString("exp").trim(), "Exp");
                    //保存账号密码
                    XMTools.save(LoadActivity.this, activity_load_edt_acc.getText().toString().trim(), "acc");
                    // The password is saved here whatever the remember flag says; initView later
                    // blanks it when the flag is off.
                    XMTools.save(LoadActivity.this, activity_load_edt_psd.getText().toString().trim(), "psd");
                    XMTools.save(LoadActivity.this, "登陆中", "loadState");
                    //保存登录类型
                    XMTools.save(LoadActivity.this, "pt", "loadleixing");
                    //保存为个人用户
                    XMTools.save(LoadActivity.this, "geren", "GR");
                    // The broadcast goes out before finish, so listeners learn the target page
                    // from biaoji while this screen closes.
                    sendMessage(biaoji);
                    response.body().close();
                    LoadActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached only on transport failures; HTTP error statuses arrive in onResponse
                // instead.
                Toast.makeText(LoadActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        });
        }else {
            Toast.makeText(LoadActivity.this, "请同意协议", Toast.LENGTH_SHORT).show();
        }
    }

    private void getIntents() {
        biaoji = getIntent().getExtras().getString("dianjideF");
    }

    /**
     * 初始化广播
     */
    private void registerRecvice() {
        // Listens for action "colse"; the receiver is unregistered in onDestroy.
        colse = new Colse();
        IntentFilter filter = new IntentFilter();
        filter.addAction("colse");
        this.registerReceiver(colse, filter);
    }

    /**
     * 联网获取图片
     */
    private void connApi() {
        XmRetrofitService xxservice = XMTools.getRetrofit(false, "Load")
                .create(XmRetrofitService.class);
        // Callbacks arrive on the main thread, but the image download itself is blocking, so it is
        // pushed to a worker thread in setNetWorkImgs.
        xxservice.getImg(WebDomain.XMget_pic + "?id=10&icon_size=xx", 10, "xxxh")
                .enqueue(new Callback<ResponseBody>() {
                             @Override
                             public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                 try {
                                     // The image address is read from data.image. Any parse
                                     // problem or missing data lands in the catch blocks, and the
                                     // logo is left unchanged.
                                     String string = response.body().string().trim();
                                     JSONObject jsonObject = new JSONObject(string);
                                     //取出图片地址
                                     String string1 = jsonObject.optJSONObject("data").optString("image");
                                     setNetWorkImgs(string1);
                                     response.body().close();
                                 } catch (IOException e) {
                                     e.printStackTrace();
                                 } catch (Exception e) {//无data或错误状态(body为null)时不设置图片
                                     e.printStackTrace();
                                 }
                             }

                             @Override
                             public void onFailure(Call<ResponseBody> call, Throwable t) {

                             }
                         }
                );
    }

    /**
     * 从网络获取图片
     */
    private void setNetWorkImgs(final String url) {
        // execute() blocks, so it runs on a plain thread. The result returns only through the
        // bitmap field and message 44.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                okhttp3.Response response = null;
                try {
                    response = client.newCall(request).execute();
                    byte[] Picture_bt = response.body().bytes();
                    // getPicFromBytes returns null for an empty body, and BitmapFactory returns
                    // null for undecodable bytes. In either case message 44 sets a null image,
                    // which clears the view.
                    bitmap = getPicFromBytes(Picture_bt);
                    handler.sendEmptyMessage(44);
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 把字节转化成图片
     */
    public static Bitmap getPicFromBytes(byte[] bytes) {
        // An empty array returns null without calling the decoder.
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }

    /**
     * Reacts to the "Colse" extra. "guanbi" and "loadcg" hide the overlay, broadcast biaoji and
     * finish; "loadcg" also stores GR as "geren" and toasts. "quxiao" only hides the overlay, and
     * any other value does nothing.
     */
    public class Colse extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String colse = intent.getStringExtra("Colse");
            if (colse.equals("guanbi")) {
                //关闭时
                loading_rea.setVisibility(View.GONE);
                sendMessage(biaoji);//发送登陆或者注册成功后回到的哪个页面的广播
                LoadActivity.this.finish();
            } else if (colse.equals("quxiao")) {
                //取消时
                loading_rea.setVisibility(View.GONE);
            } else if (colse.equals("loadcg")) {
                //当登陆成功时
                XMTools.save(LoadActivity.this, "geren", "GR");
                Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
                loading_rea.setVisibility(View.GONE);
                sendMessage(biaoji);//发送登陆或者注册成功后回到的哪个页面的广播
                LoadActivity.this.finish();
            }

        }
    }

    //发送带页面标记的广播
    private void sendMessage(String fag) {
        // Listeners filter on action "aaa" and read the target page from the "Fag" extra.
        Intent inte = new Intent();
        inte.setAction("aaa");
        inte.putExtra("Fag", fag);
        sendBroadcast(inte);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press broadcasts "main", stores GR as "xxgeren" and finishes. Further
        // presses before the activity is gone skip that block. super is still called in both
        // cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backCount++;
            if (backCount > 1) {

            } else {
                sendMessage("main");
                XMTools.sendMainMessage("main", LoadActivity.this);
                XMTools.save(LoadActivity.this, "xxgeren", "GR");
                LoadActivity.this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending 44 and 12 messages so work that finishes after destruction cannot touch
        // these views. It then unregisters both receivers registered during init.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(colse);
        unregisterReceiver(wxRefresh);
    }
}
