/*
 * Activity screen for setting or changing the account password. onCreate shows the layout, wires
 * the back and confirm buttons, and asks the server whether the user already has a password; the
 * old-password row is shown only when "has_password" is "1". Confirm checks that both new-password
 * fields are filled and match, then connChangePsd posts the form through its own Retrofit client.
 * The server's prompt reaches the user through that client's logging interceptor, which stores it
 * in tishi and posts message 12, while the response callback finishes the activity on code 1.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class RegisterPsdFragment extends Activity {
	private ImageView fragment_register_psd_back;//返回键
	private Button fragment_register_psd_ok;//确认
	private EditText fragment_register_old_psd,fragment_register_new_psd,fragment_register_re_new_psd;//旧密码，新密码，再次输入密码
	private LinearLayout fragment_register_old_psd_lay;
	private FragmentManager fm;//碎片
	private Fragment settingFragment;
	/**
	 * Written by the logger on OkHttp's thread and read by message 12 on the handler's thread.
	 */
	private String tishi;//提示语
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 12:
				Toast.makeText(RegisterPsdFragment.this,tishi,Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fragment_register_psd_back:
				//返回上一个界面
				finish();
				break;
			case R.id.fragment_register_psd_ok:
				//判断信息是否输入完整
				if (fragment_register_new_psd.getText().toString().trim().equals("") || fragment_register_re_new_psd.getText().toString().trim().equals("")) {
					Toast.makeText(RegisterPsdFragment.this, "请输入完整信息", Toast.LENGTH_SHORT).show();
				}else if (!fragment_register_new_psd.getText().toString().trim().equals(fragment_register_re_new_psd.getText().toString().trim())) {
					Toast.makeText(RegisterPsdFragment.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				}else{
					// The request is sent only after both checks pass.
					connChangePsd();
				}
				break;

			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_register_psd);
		init();
	}
	private void init() {
		initView();
		// Runs once in onCreate, so whether the old-password row shows is decided when the screen
		// opens.
		conngetUserInfo();
	}
	private void initView() {
		fragment_register_old_psd_lay = (LinearLayout) findViewById(R.id.fragment_register_old_psd_lay);
		fragment_register_psd_ok = (Button) findViewById(R.id.fragment_register_psd_ok);
		fragment_register_psd_ok.setOnClickListener(listener);
		fragment_register_old_psd = (EditText) findViewById(R.id.fragment_register_old_psd);
		fragment_register_new_psd = (EditText) findViewById(R.id.fragment_register_new_psd);
		fragment_register_re_new_psd = (EditText) findViewById(R.id.fragment_register_re_new_psd);
		fragment_register_psd_back = (ImageView) findViewById(R.id.fragment_register_psd_back);
		fragment_register_psd_back.setOnClickListener(listener);
	}
	/**
	 * 连接修改密码接口
	 */
	private void connChangePsd() {
		String token_s;
		String Token = XMTools.get(this, "Token");
		// Same fallback as the user-info request: "Token" when non-empty, otherwise "WxToken".
		if (!Token.equals("") && Token != null) {
			token_s = XMTools.get(this, "Token");
		}else {
			token_s = XMTools.get(this, "WxToken");
		}
		Map<String ,String > map = new HashMap<>();
		// A blank old-password field sends only token and new_password; any text there also adds a
		// trimmed "password" entry.
		if (fragment_register_old_psd.getText().toString().trim().equals("")&&fragment_register_old_psd.getText().toString().trim()!=null) {
			map.put("token", token_s);map.put("new_password", fragment_register_new_psd.getText().toString());
		}else{
			map.put("token", token_s);map.put("password", fragment_register_old_psd.getText().toString().trim());map.put("new_password", fragment_register_new_psd.getText().toString());
		}
		// 从返回内容中取出提示语
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
			@Override
			public void log(String message) {
				if (message.contains("msg")) {
					try {
						JSONObject jsonObject = new JSONObject(message);
						tishi = jsonObject.optString("msg");
						// The logger runs on OkHttp's thread, so the toast is posted to the
						// handler and not shown here.
						handler.sendEmptyMessage(12);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		// This client is built for each password request; the user-info request uses
		// XMTools.getRetrofit instead.
		OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor)
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(WebDomain.url)
				.client(client)
				.build();
		XmRetrofitService service = retrofit.create(XmRetrofitService.class);
		// The request is made from the update_password path in WebDomain and the form map built
		// above.
		Call<ResponseBody> repos = service.Update_password(WebDomain.update_password, map);
		repos.enqueue(new retrofit2.Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,Response<ResponseBody> response) {
				try {
					// This closes only on the success code; the prompt toast comes from the
					// logger, not from here.
					if (new JSONObject(response.body().string()).optInt("code") == 1) {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
			}
		});
	}
	/**
	 * 获取用户信息
	 */
	private void conngetUserInfo() {
		String token;
		String Token = XMTools.get(this, "Token");
		if (!Token.equals("") && Token != null) {
			token = XMTools.get(this, "Token");
		}else{
			token = XMTools.get(this, "WxToken");
		}
			XMTools.getRetrofit(false, "UserInfo").create(XmRetrofitService.class).getUserInfo(WebDomain.info,token).enqueue(new retrofit2.Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,Response<ResponseBody> response) {
				try {
					String s = response.body().string().trim();
					JSONObject jsonObject = new JSONObject(s);
					// Only the exact string "1" shows the row; any other value, including a
					// missing field read as empty by optString, hides it. A missing "data" object
					// throws and is caught, leaving the layout's default visibility.
					if (jsonObject.optJSONObject("data").optString("has_password").equals("1")) {
						fragment_register_old_psd_lay.setVisibility(View.VISIBLE);
					}else {
						fragment_register_old_psd_lay.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				
			}
		});
	}
}
