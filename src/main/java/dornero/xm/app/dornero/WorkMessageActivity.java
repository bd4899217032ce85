/*
 * Shows a message category screen with a title taken from the launching Intent, a two-row list
 * chosen by that title, and an auto-advancing image carousel with dot indicators. onCreate runs
 * initView, which reads the title and fills the list, then initViewPager, which starts the
 * carousel loop and builds the dots. A Handler advances the carousel by re-posting message 1001
 * every 2000 ms, and the page listener writes the shown page back into curr, which both share. The
 * bottom buttons broadcast which main page to open and then finish.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mimelio.jk.makeupanimation.MyListView;

import dornero.xm.app.dornero.adapter.F_Release_Ex_Two_List_Adapter;
import dornero.xm.app.dornero.adapter.ViewAdapter;
import dornero.xm.app.dornero.bean.F_Release_Ex_Two_List_Bean;

/**
 * 工作消息Activity
 */
public class WorkMessageActivity extends Activity {
	private TextView fragment_work_message_title;// 标题
	private LinearLayout fragment_work_message_dian;// 轮播图的点
	private ViewPager fragment_work_message_viewPager;// 轮播图
	private MyListView fragment_work_message_list;// 列表
	private ImageView fragment_work_message_back;// 返回键
	private Button btn_main;// 首页按钮
	private Button btn_release;// 发布按钮
	private Button btn_person;// 个人按钮
	private List<F_Release_Ex_Two_List_Bean> f_release_list;
	private String title;// 传递过来的值，判定是哪一个标题。
	private int[] imgs = { R.mipmap.xxx, R.mipmap.xxxx, R.mipmap.xxx,
			R.mipmap.xxxx };// 图片数组
	private int curr = 0;// 当前轮播位置
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shows page curr, then advances it with wrap-around, so the ticks show 0, 1, 2, 3, 0
			// and so on. A user swipe sets curr to the swiped page, so the next tick shows that
			// page once more before moving on.
			if (msg.what == 1001) {
				fragment_work_message_viewPager.setCurrentItem(curr, false);
				curr++;
				if (curr == imgs.length) {
					curr = 0;
				}
				// Re-posts itself, so the loop runs until onDestroy clears the queue.
				handler.sendEmptyMessageDelayed(1001, 2000);
			}
		}
	};
	private List<ImageView> dicatorList = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_message);
		init();
	}

	// 初始化
	private void init() {
		initView();
		initViewPager(fragment_work_message_viewPager);
	}

	// 初始化控件
	private void initView() {
		fragment_work_message_title = (TextView) findViewById(R.id.fragment_work_message_title);
		fragment_work_message_dian = (LinearLayout) findViewById(R.id.fragment_work_message_dian);
		fragment_work_message_viewPager = (ViewPager) findViewById(R.id.fragment_work_message_viewPager);
		fragment_work_message_list = (MyListView) findViewById(R.id.fragment_work_message_list);
		fragment_work_message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(WorkMessageActivity.this,
						AllMessageActivity.class);
				startActivity(intent);
			}
		});
		btn_main = (Button) findViewById(R.id.activity_work_message_main);
		btn_main.setOnClickListener(listener);
		btn_release = (Button) findViewById(R.id.activity_work_message_publish);
		btn_release.setOnClickListener(listener);
		btn_person = (Button) findViewById(R.id.activity_work_message_personal);
		btn_person.setOnClickListener(listener);
		fragment_work_message_back = (ImageView) findViewById(R.id.fragment_work_message_back);
		fragment_work_message_back.setOnClickListener(listener);
		getIntents();// 获取传过来的数据
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing queued 1001 messages ends the self-rescheduling carousel. Without it, the
		// Handler would keep driving the pager after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		dicatorList.clear();
		fragment_work_message_dian.removeAllViews();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Each tab button broadcasts a key naming the target page and then closes this screen.
			case R.id.activity_work_message_main:// 首页
				sendMessage("main");
				finish();
				break;
			case R.id.activity_work_message_publish:// 发布
				sendMessage("publish");
				finish();
				break;
			case R.id.activity_work_message_personal:// 个人
				sendMessage("personal");
				finish();
				break;
			case R.id.fragment_work_message_back:// 返回
				// Back explicitly opens ChaKanMessageActivity instead of relying on the back
				// stack.
				startActivity(new Intent(WorkMessageActivity.this,
						ChaKanMessageActivity.class));
				finish();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 得到基层数据
	 */
	private List<F_Release_Ex_Two_List_Bean> getDataList() {
		// Only the titles 工作消息 and 租房消息 fill the list; for any other title, the field keeps its
		// previous value.
		if (title.equals("工作消息")) {
			f_release_list = new ArrayList<F_Release_Ex_Two_List_Bean>();
			f_release_list.add(new F_Release_Ex_Two_List_Bean("个人信息", "我要找工作",
					R.mipmap.zf));
			f_release_list.add(new F_Release_Ex_Two_List_Bean("招聘消息", "我要招人",
					R.mipmap.sf));
		} else if (title.equals("租房消息")) {
			f_release_list = new ArrayList<F_Release_Ex_Two_List_Bean>();
			f_release_list.add(new F_Release_Ex_Two_List_Bean("租房", "一整套房子",
					R.mipmap.zf));
			f_release_list.add(new F_Release_Ex_Two_List_Bean("售房", "可用于出售的二手房",
					R.mipmap.sf));
		}
		return f_release_list;
	}

	/**
	 * 轮播图控件初始化
	 */
	private void initViewPager(ViewPager viewPager) {
		viewPager.setAdapter(new ViewAdapter(imgs, this));
		// Keeps up to three pages alive on each side of the current one, which with four images
		// retains every page.
		viewPager.setOffscreenPageLimit(3);// 设置缓存页数
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {// 当前页发生改变的时候调用
				curr = arg0;
				setIndicator(arg0);
			}
		});
		// Starts the loop at once. The message goes through the main thread's queue, so it is
		// handled only after onCreate returns.
		handler.sendEmptyMessage(1001);// 先发一次
		initDor(fragment_work_message_dian);// 初始化点数
		// setIndicator needs dicatorList filled, so initDor must run first.
		setIndicator(0);// 默认第一个被被选中
	}

	/**
	 * 点的轮播
	 */
	private void initDor(LinearLayout llt) {
		llt.removeAllViews();
		// Each pass adds a dot and then a blank TextView of the same dot_size as a spacer. The
		// layout therefore holds twice imgs.length children, while dicatorList holds only the
		// dots, in page order.
		for (int i = 0; i < imgs.length; i++) {
			ImageView imageView = getIndicatorImageView();
			TextView tv = new TextView(this);
			ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(getResources()
					.getDimensionPixelSize(R.dimen.dot_size),
					getResources().getDimensionPixelSize(R.dimen.dot_size));
			tv.setLayoutParams(l);
			dicatorList.add(imageView);
			llt.addView(imageView);
			llt.addView(tv);
		}
	}

	/**
	 * 获取传过来的值
	 */
	private void getIntents() {
		// Requires the launching Intent to carry an extras bundle with a title string, which also
		// decides the list contents in getDataList.
		title = getIntent().getExtras().getString("title");
		fragment_work_message_title.setText(title);// 标题
		fragment_work_message_list.setAdapter(new F_Release_Ex_Two_List_Adapter(
				this, getDataList()));
	}

	// 设置被选中事件
	private void setIndicator(int index) {
		// Resets every dot, then marks the one at index. index must be below dicatorList's size,
		// which initDor sets to imgs.length.
		for (int i = 0; i < imgs.length; i++) {
			dicatorList.get(i).setImageResource(R.mipmap.dor_namal);
		}
		dicatorList.get(index).setImageResource(R.mipmap.dor_click);
	}

	// 设置imageview大小
	private ImageView getIndicatorImageView() {
		ImageView imageView = new ImageView(this);
		ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(getResources()
				.getDimensionPixelSize(R.dimen.dot_size), getResources()
				.getDimensionPixelSize(R.dimen.dot_size));
		imageView.setLayoutParams(l);
		return imageView;
	}

	/**
	 * 发送页面跳转的消息
	 * @param fag
	 *            判断跳转到那个页面
	 */
	private void sendMessage(String fag) {
		Intent intent = new Intent();
		// Sends action aaa with the Fag extra set to main, publish or personal, as passed by the
		// click handler.
		intent.setAction("aaa");
		intent.putExtra("Fag", fag);
		sendBroadcast(intent);
	}
}
