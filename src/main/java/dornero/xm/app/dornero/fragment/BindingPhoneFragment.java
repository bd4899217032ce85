/*
 * Phone-binding screen: the user enters a phone number, requests an SMS code, then submits both to
 * bind the number to the logged-in account. sendVC asks the server for a code and starts a
 * countdown whose length comes from the response's resend_time; handler message 1 drives it once
 * per second and keeps the code button disabled until it ends. connBindingPhone posts the token,
 * phone and code. A response code of 1 closes the screen, and any server "msg" text is shown as a
 * toast through the logging interceptor and handler message 12.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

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
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 手机号绑定
 */
public class BindingPhoneFragment extends Activity{
    private Button fragment_binding_phone_replace;//确认按钮
    private FragmentManager fm;//碎片管理器
    private Fragment bindingFragment;//碎片
    private EditText fragment_binding_phone_vc_edt, fragment_binding_phone_edt;//验证号 以及手机号编辑框
    private TextView fragment_binding_phone_vc_txt;//获取验证码
    private ImageView fragment_binding_phone_back;//返回键
    /**
     * Seconds left before another code can be requested. It starts at 60 and is overwritten with
     * the server's resend_time before each countdown.
     */
    private int curr = 60;
    /**
     * Set by the logging interceptor in connBindingPhone and shown by handler case 12.
     */
    private String tishi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_binding_phone);
        init();
    }

    private void init() {
        initView();
    }

    private void initView() {
        fragment_binding_phone_replace = (Button) findViewById(R.id.fragment_binding_phone_replace);
        fragment_binding_phone_replace.setOnClickListener(listener);
        fragment_binding_phone_vc_edt = (EditText) findViewById(R.id.fragment_binding_phone_vc_edt);
        fragment_binding_phone_edt = (EditText) findViewById(R.id.fragment_binding_phone_edt);
        fragment_binding_phone_vc_txt = (TextView) findViewById(R.id.fragment_binding_phone_vc_txt);
        fragment_binding_phone_vc_txt.setOnClickListener(listener);
        fragment_binding_phone_back = (ImageView) findViewById(R.id.fragment_binding_phone_back);
        fragment_binding_phone_back.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_binding_phone_replace:
//                    点击确认 进行绑定手机号
                    connBindingPhone();
                    break;
                case R.id.fragment_binding_phone_vc_txt://发送验证码
                    // The empty check uses trimmed text, but the length check counts the raw text,
                    // so exactly 11 characters are required; a 10-character entry gets the
                    // "请输入正确的手机号" toast.
                    if (fragment_binding_phone_edt.getText().toString().trim().equals("")) {
                        Toast.makeText(BindingPhoneFragment.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    } else if (fragment_binding_phone_edt.length() != 11) {
                        Toast.makeText(BindingPhoneFragment.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    } else {
                        sendVC();
                    }
                    break;
                case R.id.fragment_binding_phone_back://返回
                    BindingPhoneFragment.this.finish();
                    break;
            }

        }
    };

    //绑定手机号
    private void connBindingPhone() {
        String Token = XMTools.get(this, "Token");
        String LoginToken = "";
        // Same token choice as on the account-binding screen: "WxToken" when "Token" is empty,
        // "Token" otherwise.
        if(Token.equals("")||Token==null){
            LoginToken = XMTools.get(this, "WxToken");
        }else {
            LoginToken = XMTools.get(this, "Token");
        }

        // Every logged line containing "msg" is parsed as JSON and its text is toasted through
        // handler case 12. The server's message therefore appears on success and on failure alike,
        // independently of the code check below.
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
        OkHttpClient build = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(WebDomain.url)
                .client(build)
                .build();
        XmRetrofitService service = retrofit.create(XmRetrofitService.class);
        Map<String, String> map = new HashMap<>();
        map.put("token", LoginToken);

        map.put("phone", fragment_binding_phone_edt.getText().toString());
        map.put("code", fragment_binding_phone_vc_edt.getText().toString());
        Call<ResponseBody> call = service.Bind_mobile(WebDomain.bind_mobile, map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Only code 1 closes the screen, after which AccBindingFragment, which
                    // launches this screen, reloads its labels in onResume. Any other code, or an
                    // unreadable body, leaves the form open.
                    if (new JSONObject(response.body().string()).optInt("code") == 1) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(BindingPhoneFragment.this, "当前网络不畅,请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // 发送验证码
    private void sendVC() {
        try {
            // Parsing runs before the button is disabled. A non-numeric entry throws here, is
            // caught by the outer catch and leaves the code button usable.
            Long aLong = Long.valueOf(fragment_binding_phone_edt.getText().toString());
            Retrofit retrofit = XMTools.getRetrofit(false, "VC");
            XmRetrofitService apiService = retrofit.create(XmRetrofitService.class);
            Call<ResponseBody> call = apiService.send_msg_code(WebDomain.send_msg_code, aLong);
            // Disabled only once the call is ready to queue. Both failure paths below re-enable
            // it, while a good response keeps it disabled until the countdown ends.
            fragment_binding_phone_vc_txt.setEnabled(false);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String string = response.body().string().trim();
                        JSONObject object = new JSONObject(string);
                        // For resend_time 60, message 1 first shows 59, and the button returns
                        // after 59 more ticks. A missing "data" object throws and re-enables the
                        // button. A missing resend_time gives 0, so the first tick reaches -1 and
                        // resets the button at once.
                        curr = object.optJSONObject("data").optInt("resend_time");
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        fragment_binding_phone_vc_txt.setEnabled(true);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    fragment_binding_phone_vc_txt.setEnabled(true);
                    Toast.makeText(BindingPhoneFragment.this, "当前网络不畅,请稍后再试", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Created when the activity is constructed on the main thread, so network callbacks and the
     * interceptor can post here to update views. Message 1 is the countdown tick and 12 the server
     * message toast.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://每秒刷新倒计时
                    // The count drops before it is shown, so starting from N the text shows N-1 at
                    // once and reaches 0 after N-1 more seconds.
                    curr--;
                    fragment_binding_phone_vc_txt.setText(String.valueOf(curr));
                    fragment_binding_phone_vc_txt.setTextColor(Color.parseColor("#e3e3e3"));
                    if (curr > 0) {
                        // Each tick schedules the next one, so only one pending message 1 keeps
                        // the countdown going.
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {//停止倒计时
                        fragment_binding_phone_vc_txt.setTextColor(Color.parseColor("#8EB6FF"));
                        fragment_binding_phone_vc_txt.setEnabled(true);
                        fragment_binding_phone_vc_txt.setText("获取验证码");
                    }
                    break;
                case 12:
                    Toast.makeText(BindingPhoneFragment.this, tishi, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the countdown stops touching views once the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
