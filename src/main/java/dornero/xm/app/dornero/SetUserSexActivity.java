/*
 * Lets the user pick a sex from a two-entry wheel dialog and submit it to the server. Tapping the
 * selector builds the list and opens the dialog. The dialog's confirm button writes the pick into
 * the selector's TextView, and that text is the state the rest of the screen reads. The confirm
 * button at the bottom checks that text and, once a value is set, posts it with a stored token
 * through Retrofit. A reply that parses as JSON has its msg toasted and closes the screen; any
 * failure toasts 修改失败 and keeps the screen open.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mimelio.jk.makeupanimation.Logs;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dornero.xm.app.dornero.custom_view.WheelView;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class SetUserSexActivity extends Activity {
	private ImageView activity_set_user_sex_back;// 返回鍵
	private TextView activity_set_user_sex_xuanze_sex;// 选择性别
	private Button activity_set_user_sex_ok;// 确定按钮
	private List<String> sex_list;// 性别的集合
	private String sex;// 选中的性别

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user_info_sex);
		init();
	}

	private void init() {
		initView();
	}

	// 初始化控件
	private void initView() {
		activity_set_user_sex_ok = (Button) findViewById(R.id.activity_set_user_sex_ok);
		activity_set_user_sex_ok.setOnClickListener(listener);
		activity_set_user_sex_xuanze_sex = (TextView) findViewById(R.id.activity_set_user_sex_xuanze_sex);
		activity_set_user_sex_xuanze_sex.setOnClickListener(listener);
		activity_set_user_sex_back = (ImageView) findViewById(R.id.activity_set_user_sex_back);
		activity_set_user_sex_back.setOnClickListener(listener);
	}

	// 点击事件
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_set_user_sex_back:// 返回按钮。
				finish();
				break;
			case R.id.activity_set_user_sex_xuanze_sex:// 选择性别
				// The list is rebuilt on every tap, always as 男 then 女, so index 1 in
				// showSexDialog refers to 女.
				sex_list = new ArrayList<String>();
				sex_list.add("男");
				sex_list.add("女");
				showSexDialog(sex_list);
				break;
			case R.id.activity_set_user_sex_ok:// 选择成功。
				// Text equal to 请选择性别 after trimming means the dialog's confirm button has not
				// written a choice yet, so nothing is sent.
				if (activity_set_user_sex_xuanze_sex.getText().toString()
						.trim().equals("请选择性别")) {
					Toast.makeText(SetUserSexActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
				} else {
					connChangeUserInfo();
				}
				break;

			default:
				break;
			}
		}

	};

	// 显示性别对话框
	private void showSexDialog(List<String> sexTitle) {
		// A one-element array lets the anonymous wheel listener replace the value. It starts at
		// element 1, so confirming without scrolling yields 女 for the list built in onClick.
		final String[] xuanz = { sexTitle.get(1) };
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.city_swith, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setView(dialogView);
		final AlertDialog cityDialog = builder.create();
		cityDialog.setCanceledOnTouchOutside(true);
		cityDialog.show();
		WheelView wv = (WheelView) dialogView
				.findViewById(R.id.item_wheelview_city);
		wv.setOffset(1);
		wv.setItems(sexTitle);
		wv.setSeletion(1);
		// Each wheel selection only updates xuanz; nothing reaches the screen until ok is tapped.
		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int i, String s) {
				xuanz[0] = s;
			}
		});
		TextView diss = (TextView) dialogView.findViewById(R.id.diss);
		TextView ok = (TextView) dialogView.findViewById(R.id.ok);
		// Cancel closes the dialog without touching the TextView, leaving the previous choice or
		// 请选择性别 in place.
		diss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cityDialog.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sex = xuanz[0];
				activity_set_user_sex_xuanze_sex.setText(xuanz[0]);
				cityDialog.dismiss();
			}
		});
		// 设置对话框的大小
		Window window = cityDialog.getWindow();
		// Anchors the dialog to the bottom edge and stretches it to full width.
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.BOTTOM;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
	}

	// 网络通信更改性别
	private void connChangeUserInfo() {
		// Prefers the stored Token; when it reads as empty, the WxToken value is sent instead.
		String token = XMTools.get(this, "Token");
		if (token.equals("") || token == null) {
			token = XMTools.get(this, "WxToken");
		} else {
			token = XMTools.get(this, "Token");
		}
		XmRetrofitService service = XMTools.getRetrofit(false, "UserInfo").create(XmRetrofitService.class);// 创建实例
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		// The trimmed TextView text, not the sex field, is what gets uploaded.
		map.put("sex", activity_set_user_sex_xuanze_sex.getText().toString()
				.trim());
		Logs.Logshow("上传的值为" + map.get("sex"));
		Call<ResponseBody> call = service.subUserInfo(WebDomain.info, map);
		call.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
					Response<ResponseBody> response) {
				try {
					// response.body() is null for a non-2xx reply, so that case, an unreadable
					// body or non-JSON text all land in the catch and show 修改失败 instead of
					// closing.
					String info = response.body().string().trim();
					JSONObject jobj = new JSONObject(info);
					Logs.Logshow("返回的值为" + info);
					Toast.makeText(SetUserSexActivity.this,
							jobj.optString("msg"), Toast.LENGTH_SHORT).show();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SetUserSexActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// Network or request errors leave the screen open so the user can try again.
				Toast.makeText(SetUserSexActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
			}
		});

	}
}
