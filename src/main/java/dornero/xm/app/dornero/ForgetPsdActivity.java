/*
 * Lets a user reset a password by phone number. Tapping the code text view requests a verification
 * code, and the handler then runs a countdown that keeps the view disabled until the server's
 * resend time runs out. The OK button posts the phone, code and both password entries to the reset
 * endpoint. The server's message is read from the logged response body and shown as a toast, and
 * the screen closes only when the returned code is "1". onDestroy clears pending handler messages
 * so the countdown stops with the screen.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class ForgetPsdActivity extends Activity{
	private View v;
	private EditText activity_forget_the_phone_edt;
	private EditText activity_change_message_vc_edt;
	private EditText activity_forget_the_new_psd_edt;
	private EditText activity_forget_the_re_new_psd_edt;
	private Button activity_forget_the_ok;
	private TextView activity_forget_the_vc_txt;
	/**
	 * Seconds left before another code may be requested; set from the send response and lowered by
	 * one on each countdown tick.
	 */
	private int curr=0;
	private ImageView activity_forget_the_back;
	/**
	 * Reset message kept here because the logger runs off the main thread; the handler reads it
	 * when it shows message 12.
	 */
	private String tishi;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_the_psd);
		init();
	}
	
	private void init(){
		initView();
	}
	
	private void initView(){
		activity_forget_the_phone_edt=(EditText)findViewById(R.id.activity_forget_the_phone_edt);
		activity_change_message_vc_edt=(EditText)findViewById(R.id.activity_change_message_vc_edt);
		activity_forget_the_new_psd_edt=(EditText)findViewById(R.id.activity_forget_the_new_psd_edt);
		activity_forget_the_re_new_psd_edt=(EditText)findViewById(R.id.activity_forget_the_re_new_psd_edt);
		activity_forget_the_ok=(Button)findViewById(R.id.activity_forget_the_ok);
		activity_forget_the_ok.setOnClickListener(listener);
		activity_forget_the_vc_txt=(TextView)findViewById(R.id.activity_forget_the_vc_txt);
		activity_forget_the_vc_txt.setOnClickListener(listener);
		activity_forget_the_back=(ImageView)findViewById(R.id.activity_forget_the_back);
		activity_forget_the_back.setOnClickListener(listener);
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				curr--;
				activity_forget_the_vc_txt.setText(String.valueOf(curr));
				activity_forget_the_vc_txt.setTextColor(0xffe3e3e3);
				if(curr>0){
					handler.sendEmptyMessageDelayed(1, 1000);
				}else{
					activity_forget_the_vc_txt.setTextColor(0xff8EB6FF);
					activity_forget_the_vc_txt.setEnabled(true);
					// Restoring the label at zero replaces the last number shown.
					activity_forget_the_vc_txt.setText("获取验证码");
				}
				break;
			case 12:
				Toast.makeText(ForgetPsdActivity.this, tishi, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};
	
	private View.OnClickListener listener=new View.OnClickListener(){
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.activity_forget_the_vc_txt:
			// Empty and wrong-length input are rejected before any request is made. The length
			// test counts the untrimmed text, because trim is used only for the empty check.
			if(activity_forget_the_phone_edt.getText().toString().trim().equals("")){
				Toast.makeText(ForgetPsdActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}else if(activity_forget_the_phone_edt.length()!=11){
				Toast.makeText(ForgetPsdActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			}else{
				sendVC();
			}
			break;
		case R.id.activity_forget_the_ok://修改密码
			// Sent without local checks, so a wrong code or mismatched passwords are left to the
			// server to reject.
			connForgethePsd();
			break;
		case R.id.activity_forget_the_back:
			ForgetPsdActivity.this.finish();
			break;

		default:
			break;
		}
	}
};

	private void connForgethePsd(){
		// the server's "msg" is picked out of the logged response body and shown as a toast
		HttpLoggingInterceptor logs=new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
			@Override
			public void log(String s){
				// At BODY level the logger receives header lines and the body as separate calls,
				// and only lines containing "msg" are parsed. A non-JSON line that contains "msg"
				// only prints the JSONException.
				if(s.contains("msg")){
					JSONObject results=null;
					try {
						results=new JSONObject(s);
						tishi=results.optString("msg");
						handler.sendEmptyMessage(12);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// BODY level is needed here, because without it the body never reaches the logger and no
		// toast appears.
		logs.setLevel(HttpLoggingInterceptor.Level.BODY);
		OkHttpClient httpclient=new OkHttpClient.Builder().addInterceptor(logs).build();
		Retrofit retrofit=new Retrofit.Builder().baseUrl(WebDomain.url).client(httpclient).build();
		XmRetrofitService services=retrofit.create(XmRetrofitService.class);
		Map<String, String> params=new HashMap<String, String>();
		params.put("phone", activity_forget_the_phone_edt.getText().toString());
		params.put("code", activity_change_message_vc_edt.getText().toString());
		params.put("password", activity_forget_the_new_psd_edt.getText().toString());
		params.put("repassword", activity_forget_the_re_new_psd_edt.getText().toString());
		Call<ResponseBody> call=services.Reset_Password(WebDomain.reset_password,params);
		call.enqueue(new Callback<ResponseBody>(){
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response){
				try {
					// 只有重置成功(code 为 1)才关闭, 被拒绝时留在本页改正重试
					if (new JSONObject(response.body().string()).optString("code").equals("1")) {
						ForgetPsdActivity.this.finish();
					}
					response.body().close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t){
			}
		});
	}
	
	private void sendVC(){
			try {
				// Non-digit input makes Long.valueOf throw before anything is sent or disabled,
				// and the outer catch absorbs it.
				Long numberLong = Long.valueOf(activity_forget_the_phone_edt.getText().toString());
				final XmRetrofitService services=XMTools.getRetrofit(false, "VC").create(XmRetrofitService.class);
				Call<ResponseBody> call=services.send_msg_code(WebDomain.send_msg_code, numberLong);
				// Disabled before enqueueing so repeated taps cannot start a second request. Both
				// a failure and a parse error re-enable it.
				activity_forget_the_vc_txt.setEnabled(false);
				call.enqueue(new Callback<ResponseBody>() {

					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						try {
							String json=response.body().string().trim();
							JSONObject results=new JSONObject(json);
							// A missing "data" object makes this line throw, which leads to the
							// catch that re-enables the view. A missing resend_time yields 0, so
							// the first tick shows -1 and resets the view at once.
							curr=results.optJSONObject("data").optInt("resend_time");
							handler.sendEmptyMessage(1);
							response.body().close();
						} catch (Exception e) {
							e.printStackTrace();
							activity_forget_the_vc_txt.setEnabled(true);
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						activity_forget_the_vc_txt.setEnabled(true);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops the self-reposting countdown so it no longer updates views of a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
	}
}
