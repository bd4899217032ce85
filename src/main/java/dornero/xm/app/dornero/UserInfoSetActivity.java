/*
 * Serves as a menu for editing profile details: three rows each open their own editing screen, and
 * the back image closes this one. One listener handles all four views by switching on the clicked
 * view's id. Editing screens are started without finishing this activity, so leaving them returns
 * here.
 */
package dornero.xm.app.dornero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 个人信息设置Acvitity
 */
public class UserInfoSetActivity extends FragmentActivity {
	private ImageView activity_set_user_info_back;// 返回键
	private RelativeLayout activity_set_user_info_head_img;// 设置头像的实现
	private RelativeLayout activity_set_user_info_nicename;// 设置昵称
	private RelativeLayout activity_set_user_info_sex;// 设置性别

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user_info);
		init();
	}

	private void init() {
		initView();
	}

	// 初始化控件
	private void initView() {
		activity_set_user_info_head_img = (RelativeLayout) findViewById(R.id.activity_set_user_info_head_img);
		activity_set_user_info_head_img.setOnClickListener(listener);
		activity_set_user_info_nicename = (RelativeLayout) findViewById(R.id.activity_set_user_info_nicename);
		activity_set_user_info_nicename.setOnClickListener(listener);
		activity_set_user_info_sex = (RelativeLayout) findViewById(R.id.activity_set_user_info_sex);
		activity_set_user_info_sex.setOnClickListener(listener);
		activity_set_user_info_back = (ImageView) findViewById(R.id.activity_set_user_info_back);
		activity_set_user_info_back.setOnClickListener(listener);
	}

	/**
	 * Shared by all four clickable views; any other id falls to the empty default.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_set_user_info_back:// 返回
				finish();
				break;
			case R.id.activity_set_user_info_head_img:// 头像设置
				// Each row only launches its screen with a plain Intent; no data is passed and no
				// result is awaited.
				startActivity(new Intent(UserInfoSetActivity.this,
						SetUserHeadImgActivity.class));
				break;
			case R.id.activity_set_user_info_nicename:// 昵称设置
				startActivity(new Intent(UserInfoSetActivity.this,
						SetUserNiceNameActivity.class));
				break;
			case R.id.activity_set_user_info_sex:// 性别设置
				startActivity(new Intent(UserInfoSetActivity.this,
						SetUserSexActivity.class));
				break;

			default:
				break;
			}
		}
	};
}
