/*
 * Shows a self-advancing banner carousel with dot indicators, plus links to category screens.
 * onCreateView wires the links and the hint overlay, then fetches the banner list. The image URLs
 * are collected and message 444 starts a thread that downloads them into the bitmap list. Message
 * 555 then builds the pager adapter, starts the auto-advance loop driven by message 1001 and
 * builds the dots. curr is shared by that loop and the swipe listener, and onDestroy drops pending
 * messages and sets isStop to end both the loop and the download.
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
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import dornero.xm.app.dornero.AllMessageActivity;
import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.WorkMessageActivity;
import dornero.xm.app.dornero.adapter.View2Adapter;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class ReleaseFragment extends Fragment{
	private View v;
	private ViewPager  f_release_viewPager;
	private LinearLayout f_release_laydor;
	private TextView fragment_release_title,fragment_release_my,fragment_release_zhaop,fragment_release_fangchan,fragment_release_zonghe;
	private int[] imgs = {R.mipmap.xxx,R.mipmap.xxxx,R.mipmap.xxx,R.mipmap.xxxx};//图片数
	/**
	 * Index of the next page the auto-advance loop will show; a swipe resets it to the page the
	 * user picked.
	 */
	private int curr = 0;
	/**
	 * Filled by the download thread in URL order, then read by the adapter, the loop and the dots;
	 * its size sets the number of pages and dots.
	 */
	private List<Bitmap> bitmap = new ArrayList<Bitmap>();
	/**
	 * Checked before each URL; onDestroy sets it so the download thread returns without posting
	 * 555.
	 */
	private boolean isStop = false;
	/**
	 * Appended by the banner callback and read by the download thread after message 444.
	 */
	private List<String> imgurladdress = new ArrayList<>();
	private RelativeLayout imgtishi;//提示层
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			///设置当前 viewpager显示哪一个页面 
			case 1001 :
				// Example with 3 banners: the ticks show pages 0, 1 and 2, and after page 2 curr
				// reaches 3, equals the size and resets to 0. Each tick re-posts 1001 after 2000
				// ms, so the loop runs until onDestroy removes the message.
				f_release_viewPager.setCurrentItem(curr, false);
				curr ++ ;
				if (curr == bitmap.size()) {
					curr = 0 ;
				}
				handler.sendEmptyMessageDelayed(1001, 2000);
				break;
			case 444:
				setNetWorkImgs();
				break;
			case 555:
				initViewPager(f_release_viewPager);
				break;
			}
		}
	};
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fragment_release_my:
				ReleaseFragment.this.startActivity(new Intent(getActivity(), MyReleaseFragment.class));
				break;
			case R.id.fragment_release_zhaop:
				// The two category links that open WorkMessageActivity differ only in the "title"
				// extra they pass.
				Intent intent_zhaop = new Intent(getActivity(), WorkMessageActivity.class);
				intent_zhaop.putExtra("title", "工作消息");
				ReleaseFragment.this.startActivity(intent_zhaop);
				break;
			case R.id.fragment_release_zonghe:
				ReleaseFragment.this.startActivity(new Intent(getActivity(), AllMessageActivity.class));
				break;
			case R.id.fragment_release_fangchan:
				Intent intent_fangchan = new Intent(getActivity(), WorkMessageActivity.class);
				intent_fangchan.putExtra("title", "租房消息");
				ReleaseFragment.this.startActivity(intent_fangchan);
				break;
			case R.id.tishi:
				// Tapping the hint overlay hides it.
				imgtishi.setVisibility(View.GONE);
				break;

			default:
				break;
			}
			
		}
	};
	private List<ImageView> dicatorList = new ArrayList<>();//圆点指示器
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_release, null);
		init();
		return v;
	}
	private void init() {
		initView();
		connBanner();
	}
	private void initView() {
		fragment_release_my = (TextView) v.findViewById(R.id.fragment_release_my);
		fragment_release_my.setOnClickListener(listener);
		imgtishi = (RelativeLayout) v.findViewById(R.id.tishi);
		imgtishi.setOnClickListener(listener);
		fragment_release_title = (TextView) v.findViewById(R.id.fragment_release_title);
		f_release_viewPager = (ViewPager) v.findViewById(R.id.fragment_release_viewPager);
		f_release_laydor = (LinearLayout) v.findViewById(R.id.fragment_release_dian);
		fragment_release_zhaop = (TextView) v.findViewById(R.id.fragment_release_zhaop);
		fragment_release_zhaop.setOnClickListener(listener);
		fragment_release_fangchan = (TextView) v.findViewById(R.id.fragment_release_fangchan);
		fragment_release_fangchan.setOnClickListener(listener);
		fragment_release_zonghe = (TextView) v.findViewById(R.id.fragment_release_zonghe);
		fragment_release_zonghe.setOnClickListener(listener);
	}
	private void initViewPager(ViewPager viewPager) {
		// The adapter gets the bitmap list itself, so it shows whatever entries the download
		// thread added, nulls included.
		View2Adapter adapter = new View2Adapter(bitmap,getActivity());
		viewPager.setAdapter(adapter);
		// With an offscreen limit of 3 on each side, up to four banners keep all their pages
		// built.
		viewPager.setOffscreenPageLimit(3);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Setting curr here makes the next tick reselect the swiped page before advancing,
				// so a swiped page stays for about one extra period.
				curr = position ;
				setIndicator(position); 
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The loop starts only here, and 555 is posted once per download run.
		handler.sendEmptyMessage(1001);
		//设置圆点指示器
		initDor(f_release_laydor);
	}
	private void connBanner() {
		XMTools.getRetrofit(false, "Banner").create(XmRetrofitService.class).getBanner(WebDomain.banner,17).enqueue(new retrofit2.Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,Response<ResponseBody> response) {
				try {
					String s = response.body().string().trim();
					JSONObject jsonObject = new JSONObject(s);
					JSONArray jsonArray = jsonObject.optJSONArray("data");
					// Each array item's "image" string is kept in order; a missing "data" array
					// throws on length(), and the catch skips message 444, so no carousel is
					// built.
					for (int i = 0; i < jsonArray.length(); i++) {
				    	imgurladdress.add(jsonArray.optJSONObject(i).optString("image"));
					}
					handler.sendEmptyMessage(444);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
			}
		});
		
	}
	//加载网络图片
	private void setNetWorkImgs() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Reads the URL list that the callback filled before posting 444.
				for(int i = 0; i < imgurladdress.size();i ++){
					if(isStop){
						return;
					}
					OkHttpClient okHttpClient = new OkHttpClient();
					Request request = new Request.Builder().url(imgurladdress.get(i)).build();
					try {
						okhttp3.Response response = okHttpClient.newCall(request).execute();
						byte[] picture = response.body().bytes();
						// A thrown request skips the add, so this list can be shorter than the URL
						// list; an undecodable body adds a null entry.
						bitmap.add(getPicFromBytes(picture));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Sent after every URL is tried, even if no image was added, unless isStop ended
				// the loop first.
				handler.sendEmptyMessage(555);
			}
		}).start();
	}
	//将获取到的网络图片转化成bitmap类型的图片
	public static Bitmap getPicFromBytes(byte[] bytes){
		// Empty bytes give null; decodeByteArray also returns null when the bytes are not an
		// image.
		if(bytes.length != 0){
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return null;
	}
	//初始化圆点指示器
		private void initDor(LinearLayout linearLayout) {
			// Old child views are removed first; dicatorList itself is cleared only in onDestroy.
			linearLayout.removeAllViews();
			try {
				for(int i=0;i<bitmap.size();i++){
					ImageView imageView = getIndicatorImageView();
					// 圆点之间的间隔
					TextView textView = new TextView(getActivity());
					ViewGroup.LayoutParams margin = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size),getResources().getDimensionPixelSize(R.dimen.dot_size));
					textView.setLayoutParams(margin);
					dicatorList.add(imageView);// 加入集合，以待取用
					// Each dot is followed by its spacer, so n banners give 2n children, and
					// dicatorList index i matches page i, which setIndicator relies on.
					linearLayout.addView(imageView);//加入 线性布局中
					linearLayout.addView(textView);//加入 线性布局中
					
				}
				setIndicator(0);//设置第0位置为选中状态
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * @param position
		 * 设置index 对应的下标处的圆点指示器为选中状态
		 */
		private void setIndicator(int position) {
			try {
				// Resets every dot to the normal image, then marks the one at position; an
				// out-of-range position is caught and logged after the reset.
				for(int i=0;i<bitmap.size();i++){
					dicatorList.get(i).setImageResource(R.mipmap.dor_namal);
				}
				dicatorList.get(position).setImageResource(R.mipmap.dor_click);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 获得一个设置好大小的 ImageView
		private ImageView getIndicatorImageView() {
			ImageView dot = new ImageView(getActivity());
			// Width and height both come from dot_size, so the dots are square.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dot_size),getResources().getDimensionPixelSize(R.dimen.dot_size));
			dot.setLayoutParams(lp);
			return dot;
		}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing every pending message stops the 1001 loop and drops any pending 444 or 555.
		handler.removeCallbacksAndMessages(null);
		dicatorList.clear();
		f_release_laydor.removeAllViews();
		// The download thread reads this before its next URL and returns without posting 555.
		isStop = true;
	}
	

}
