/*
 * Shows the signed-in user's nickname and avatar, and opens other screens from three rows.
 * onCreateView inflates the layout, wires the rows, starts the spinner rotation and requests user
 * info; onResume requests it again. A successful response fills a one-element user list and posts
 * message 444, which starts a background avatar download. That thread stores the decoded bitmap
 * and posts 555, which sets the image and hides the loading layer. The list and the bitmap are
 * written in the network callback and the download thread, and read in handleMessage only after
 * the message that follows each write.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mimelio.jk.makeupanimation.Animators;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.bean.UserInfoBean;
import dornero.xm.app.dornero.tools.CircleImageView;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class PersonalFragment extends Fragment{
	private View v;
	private RelativeLayout loading_rea,fragment_person_message,fragment_person_release,fragment_person_setting;//加载,个人信息，我的发布，设置
	private CircleImageView fragment_person_head;//头像
	private TextView fragment_person_name;//用户名
	private ImageView loading;//加载的动画
	private List<UserInfoBean> user_info_lsit;//用户信息
	private UserInfoBean userInfoBean = new UserInfoBean();//实体类
	private FragmentManager fm;//碎片
	/**
	 * Checked once by the avatar thread before it downloads; when true the thread returns without
	 * posting 555.
	 */
	private boolean isStop = false;//是否运行图片线程
	/**
	 * Written by the avatar download thread and read when message 555 arrives.
	 */
	private Bitmap bitmap;//网络图片转换————头像
	private Fragment personalMessFragment,settingFragment;//碎片
	private Animators animators = new Animators();//动画
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 444:
				// Index 0 is the only entry, because each response replaces the list with a new
				// one holding one user.
				setNetWorkImgs(user_info_lsit.get(0).getHeadimg());
				fragment_person_name.setText(user_info_lsit.get(0).getNickname());
				break;
			case 555:
				fragment_person_head.setImageBitmap(bitmap);
				loading_rea.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * Shared by the three rows and the loading layer; the loading layer's id matches no case, so
	 * its clicks fall to default and do nothing, but having a listener makes it consume taps over
	 * the content beneath.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fragment_person_message:
				PersonalFragment.this.startActivity(new Intent(getActivity(), dornero.xm.app.dornero.UserInfoSetActivity.class));
				break;
			case R.id.fragment_person_release:
				PersonalFragment.this.startActivity(new Intent(getActivity(), MyReleaseFragment.class));
				break;
			case R.id.fragment_person_setting:
				PersonalFragment.this.startActivity(new Intent(getActivity(), SettingFragment.class));
				break;

			default:
				break;
			};
			}
	};
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
				// Inflated with a null parent, so the root's layout_* attributes are not applied
				// against the container.
				v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_personal, null);
		 init();
		return v;
	}
	private void init() {
		initView();
		conngetUserInfo();
	}
	private void initView() {
		loading_rea = (RelativeLayout) v.findViewById(R.id.loading_rea);
		loading_rea.setOnClickListener(listener);
		loading = (ImageView) v.findViewById(R.id.loading);
		// Starts the looping rotation shown while the loading layer is visible.
		animators.LoopRotaAnimaotion(loading,-360f,360f);
		fragment_person_head = (CircleImageView) v.findViewById(R.id.fragment_person_head);
		fragment_person_name = (TextView) v.findViewById(R.id.fragment_person_name);
		fragment_person_message = (RelativeLayout) v.findViewById(R.id.fragment_person_message);
		fragment_person_message.setOnClickListener(listener);
		fragment_person_release = (RelativeLayout) v.findViewById(R.id.fragment_person_release);
		fragment_person_release.setOnClickListener(listener);
		fragment_person_setting = (RelativeLayout) v.findViewById(R.id.fragment_person_setting);
		fragment_person_setting.setOnClickListener(listener);
	}
	@Override
	public void onResume() {
		super.onResume();
		XMTools.get(getActivity(), "Token");
		// On first display onCreateView has already sent the same request, so two responses each
		// post 444 and each starts its own avatar download.
		conngetUserInfo();
	}
	/**
	 * 获取用户信息
	 */
	private void conngetUserInfo() {
		String token;
		String Token = XMTools.get(getActivity(), "Token");
		// Uses the stored "Token" when it is non-empty and otherwise falls back to "WxToken"; for
		// example, an empty "Token" sends the "WxToken" value.
		if (!Token.equals("") && Token != null) {
			token = XMTools.get(getActivity(), "Token");
		}else{
			token = XMTools.get(getActivity(), "WxToken");
		}
			XMTools.getRetrofit(false, "UserInfo").create(XmRetrofitService.class).getUserInfo(WebDomain.info,token).enqueue(new retrofit2.Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,Response<ResponseBody> response) {
				try {
					// A new list per response keeps exactly one user in it, so index 0 in the
					// handler is the latest response.
					user_info_lsit = new ArrayList<UserInfoBean>();
					String s = response.body().string().trim();
					JSONObject jsonObject = new JSONObject(s);
					// A missing "data" object throws here. The catch then skips message 444 and
					// hides the loading layer.
					user_info_lsit.add(new UserInfoBean(jsonObject.optJSONObject("data").optString("nickname"),jsonObject.optJSONObject("data").optString("headimg"),jsonObject.optJSONObject("data").optString("sex"),jsonObject.optJSONObject("data").optString("phone"),jsonObject.optJSONObject("data").optString("username"),jsonObject.optJSONObject("data").optString("openid"),jsonObject.optJSONObject("data").optString("has_password")));
					handler.sendEmptyMessage(444);
					response.body().close();
				} catch (Exception e) {
					// Any parse error hides the loading layer and leaves the old name and avatar
					// in place.
					loading_rea.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// A network failure also hides the layer, with no message to the user.
				loading_rea.setVisibility(View.GONE);
			}
		});

	}
	//加载头像网络图片
		private void setNetWorkImgs(final String url) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop body runs once, for i = 0.
					for(int i = 0; i < 1; i ++){
						if(isStop){
							return;
						}
						OkHttpClient okHttpClient = new OkHttpClient();
						Request request = new Request.Builder().url(url).build();
						try {
							okhttp3.Response response = okHttpClient.newCall(request).execute();
							byte[] picture = response.body().bytes();
							// A thrown request leaves the previous bitmap, while an empty or
							// undecodable body sets it to null, and 555 then shows that value.
							bitmap = PersonalFragment.getPicFromBytes(picture);
							response.body().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Sent whether or not the download worked, so the loading layer is hidden once
					// this thread finishes, unless isStop made it return.
					handler.sendEmptyMessage(555);
				}
			}).start();
		}
		//将获取到的网络图片转化成bitmap类型的图片
		public static Bitmap getPicFromBytes(byte[] bytes){
			// An empty body returns null without decoding; otherwise decodeByteArray also returns
			// null for bytes that are not an image.
			if(bytes.length != 0){
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			return null;
		}
}
