/*
 * Registers an account with a phone number in two requests. Tapping the code text sends the number
 * to the code endpoint, and the register button posts the mobile, code and password. The code
 * reply's resend_time seeds curr. The handler then counts it down once a second on that same text,
 * which stays disabled until the count reaches zero. A successful registration stores the returned
 * token and exp through XMTools and closes the screen, and the account link passes the dianjideF
 * extra on to RegisterAccActivity. onDestroy drops any countdown ticks still pending.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import mimelio.jk.makeupanimation.Animators;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 手机号注册 (短信验证码 + 密码); 链接转到账号注册
 */
public class RegisterPhoneActivity extends Activity {
    private ImageView activity_register_phone_back, loading;// 返回键, 加载中旋转图片
    private RelativeLayout loading_rea;// 加载中布局
    private EditText activity_register_phone_edt_phone, activity_register_phone_edt_vc,
            activity_register_phone_edt_psd;// 手机号, 验证码, 密码
    private TextView activity_register_phone_vc_txt, activity_register_phone_go_acc;// 获取验证码, 转到账号注册
    private Button activity_register_phone_btn;// 注册按钮
    private Animators animators = new Animators();
    private String biaoji;// 从哪个页面点击的登录, 转给账号注册
    /**
     * Seconds left before another code can be requested. It is set from resend_time in the code
     * reply and then lowered only by the handler's ticks.
     */
    private int curr = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://每秒刷新倒计时
                    // The count drops before it is shown. With resend_time 60, the immediate first
                    // tick shows 59, and the 59 delayed ticks that follow bring it to 0 about 59
                    // seconds later, when the else branch restores the enabled blue 获取验证码 label. A
                    // missing resend_time gives 0, so the single tick shows -1 and restores at
                    // once.
                    curr--;
                    activity_register_phone_vc_txt.setText(String.valueOf(curr));
                    activity_register_phone_vc_txt.setTextColor(0xffe3e3e3);
                    if (curr > 0) {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {//停止倒计时
                        activity_register_phone_vc_txt.setTextColor(0xff8EB6FF);
                        activity_register_phone_vc_txt.setEnabled(true);
                        activity_register_phone_vc_txt.setText("获取验证码");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);
        biaoji = getIntent().getStringExtra("dianjideF");
        activity_register_phone_back = (ImageView) findViewById(R.id.activity_register_phone_back);
        activity_register_phone_back.setOnClickListener(listener);
        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        // Registering the listener makes the loading layer clickable, so it takes taps while
        // visible. The switch has no case for it, so those taps do nothing.
        loading_rea.setOnClickListener(listener);
        loading = (ImageView) findViewById(R.id.loading);
        animators.LoopRotaAnimaotion(loading, -360, 360);
        activity_register_phone_edt_phone = (EditText) findViewById(R.id.activity_register_phone_edt_phone);
        activity_register_phone_edt_vc = (EditText) findViewById(R.id.activity_register_phone_edt_vc);
        activity_register_phone_edt_psd = (EditText) findViewById(R.id.activity_register_phone_edt_psd);
        activity_register_phone_vc_txt = (TextView) findViewById(R.id.activity_register_phone_vc_txt);
        activity_register_phone_vc_txt.setOnClickListener(listener);
        activity_register_phone_go_acc = (TextView) findViewById(R.id.activity_register_phone_go_acc);
        activity_register_phone_go_acc.setOnClickListener(listener);
        activity_register_phone_btn = (Button) findViewById(R.id.activity_register_phone_btn);
        activity_register_phone_btn.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_register_phone_back:
                    finish();
                    break;
                case R.id.activity_register_phone_vc_txt://发送验证码
                    // Only the trimmed length is checked here; sendVC parses the digits.
                    if (activity_register_phone_edt_phone.getText().toString().trim().length() != 11) {
                        Toast.makeText(RegisterPhoneActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    } else {
                        sendVC();
                    }
                    break;
                case R.id.activity_register_phone_btn://注册
                    // Only the password is checked before registering, and the phone and code are
                    // sent as typed. The check trims, so "12345 " counts as 5 and is refused, yet
                    // the password itself is sent without trimming.
                    if (activity_register_phone_edt_psd.getText().toString().trim().length() < 6) {
                        Toast.makeText(RegisterPhoneActivity.this, "密码长度不能小于6", Toast.LENGTH_SHORT).show();
                    } else {
                        connRegisterPhone();
                    }
                    break;
                case R.id.activity_register_phone_go_acc://账号注册, 同账号注册页的"立即注册"一样带上标记
                    Intent it = new Intent(RegisterPhoneActivity.this, RegisterAccActivity.class);
                    it.putExtra("dianjideF", biaoji);
                    startActivity(it);
                    // Finishing keeps this screen off the back stack, so going back from account
                    // registration skips it.
                    finish();
                    break;
            }
        }
    };

    // 发送验证码
    private void sendVC() {
        try {
            // If an 11-character entry is not all digits, Long.valueOf throws. The outer catch
            // swallows it, so no request is sent and nothing is shown.
            Long aLong = Long.valueOf(activity_register_phone_edt_phone.getText().toString().trim());
            XmRetrofitService service = XMTools.getRetrofit(false, "VC").create(XmRetrofitService.class);
            service.send_msg_code(WebDomain.send_msg_code, aLong).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // Disabling the text stops further taps, and so further codes, until the
                        // countdown enables it again at zero.
                        activity_register_phone_vc_txt.setEnabled(false);
                        JSONObject object = new JSONObject(response.body().string().trim());
                        curr = object.optJSONObject("data").optInt("resend_time");
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 手机号注册, 成功时保存Token和Exp并关闭
    private void connRegisterPhone() {
        // The loading layer stays up until one of the two callbacks hides it.
        loading_rea.setVisibility(View.VISIBLE);
        XmRetrofitService service = XMTools.getRetrofit(false, "RegisterPhone").create(XmRetrofitService.class);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", activity_register_phone_edt_phone.getText().toString().trim());
        params.put("code", activity_register_phone_edt_vc.getText().toString().trim());
        params.put("password", activity_register_phone_edt_psd.getText().toString());
        service.Xm_register_Phone(WebDomain.register_phone, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loading_rea.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // The server's msg is shown whether or not the registration went through.
                    Toast.makeText(RegisterPhoneActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    // A refusal has no data: the exception below keeps the screen open.
                    XMTools.save(RegisterPhoneActivity.this, json.optJSONObject("data").optString("token").trim(), "Token");
                    XMTools.save(RegisterPhoneActivity.this, json.optJSONObject("data").optString("exp").trim(), "Exp");
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loading_rea.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending tick, so a countdown still running cannot update the views of a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
    }
}
