/*
 * Fragment with a phone-number change form whose code link runs a local 60-second countdown.
 * Tapping the link disables it, resets curr to 60 and posts handler message 1. That message
 * reposts itself each second until curr reaches 0 and then restores the link's color, text and
 * clickability. onDestroy removes any pending tick so the loop ends with the fragment.
 */
package dornero.xm.app.dornero.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dornero.xm.app.dornero.R;

/*
    更换手机号码
 */
public class ChangePhoneFragment extends Fragment {

    private FragmentManager fm;//碎片管理器
    private Fragment settingFragment;
    private EditText fragment_change_message_phone_edt, fragment_change_message_vc_edt;//手机号码及验证码输入框
    private TextView fragment_change_message_vc_txt;
    private Button fragment_change_message_replace;//绑定手机号码
    private ImageView fragment_change_message_back;//返回
    private View v;
    /**
     * Countdown seconds; reset to 60 on each tap of the code link.
     */
    private int curr = 60;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // container.
        v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_change_phone, null);
        init();
        return v;
    }

    private void init() {
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        fragment_change_message_replace = (Button) v.findViewById(R.id.fragment_change_message_replace);
        fragment_change_message_replace.setOnClickListener(listener);
        fragment_change_message_phone_edt = (EditText) v.findViewById(R.id.fragment_change_message_phone_edt);
        fragment_change_message_vc_edt = (EditText) v.findViewById(R.id.fragment_change_message_vc_edt);
        fragment_change_message_vc_txt = (TextView) v.findViewById(R.id.fragment_change_message_vc_txt);
        fragment_change_message_vc_txt.setOnClickListener(listener);
        fragment_change_message_back = (ImageView) v.findViewById(R.id.fragment_change_message_back);
        fragment_change_message_back.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_change_message_back://返回
                    break;
                case R.id.fragment_change_message_vc_txt:
                    // Disabling the link first stops a second tap from starting a parallel chain
                    // of tick messages while one is running.
                    fragment_change_message_vc_txt.setEnabled(false);
                    curr = 60;
                    handler.sendEmptyMessage(1);
                    break;
            }

        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://每秒刷新倒计时
                    // Starting from 60, the link shows 59 at once and is re-enabled with "获取验证码"
                    // after 59 more one-second ticks.
                    curr--;
                    fragment_change_message_vc_txt.setText(String.valueOf(curr));
                    fragment_change_message_vc_txt.setTextColor(Color.parseColor("#e3e3e3"));
                    if (curr > 0) {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {//停止倒计时
                        fragment_change_message_vc_txt.setTextColor(Color.parseColor("#8EB6FF"));
                        fragment_change_message_vc_txt.setEnabled(true);
                        fragment_change_message_vc_txt.setText("获取验证码");
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so the countdown does not keep updating the link after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
