/*
 * Sends a new nickname for the current user. The confirm button rejects a blank entry; otherwise
 * connChangeUserInfo posts the trimmed nickname with the stored token to the user-info endpoint,
 * the same endpoint the head-image screen uses. The server's msg is shown and the screen closes
 * once the reply parses. A network failure leaves the screen open with no message.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 昵称设置: 把输入的昵称和token发给服务器
 */
public class SetUserNiceNameActivity extends Activity {
	private ImageView activity_set_user_nicename_back;// 返回鍵
	private EditText activity_set_user_nicename_edt;// 昵称
	private Button activity_set_user_nicename_ok;// 确定按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user_nicename);
		activity_set_user_nicename_back = (ImageView) findViewById(R.id.activity_set_user_nicename_back);
		activity_set_user_nicename_back.setOnClickListener(listener);
		activity_set_user_nicename_edt = (EditText) findViewById(R.id.activity_set_user_nicename_edt);
		activity_set_user_nicename_ok = (Button) findViewById(R.id.activity_set_user_nicename_ok);
		activity_set_user_nicename_ok.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_set_user_nicename_back:// 返回按钮
				finish();
				break;
			case R.id.activity_set_user_nicename_ok:
				// Because of the trim, an entry of only spaces counts as empty.
				if (activity_set_user_nicename_edt.getText().toString().trim().equals("")) {
					Toast.makeText(SetUserNiceNameActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
				} else {
					connChangeUserInfo();
				}
				break;
			}
		}
	};

	// 网络通信更改昵称
	private void connChangeUserInfo() {
		// The Token entry is used first, and WxToken is read only when Token is empty.
		String token = XMTools.get(this, "Token");
		if (token.equals("")) {
			token = XMTools.get(this, "WxToken");
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("nickname", activity_set_user_nicename_edt.getText().toString().trim());
		XMTools.getRetrofit(false, "UserInfo").create(XmRetrofitService.class)
				.subUserInfo(WebDomain.info, map).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					JSONObject jobj = new JSONObject(response.body().string().trim());
					Toast.makeText(SetUserNiceNameActivity.this, jobj.optString("msg"), Toast.LENGTH_SHORT).show();
					// The screen closes whatever msg says, as long as the body parses as JSON.
					finish();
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
