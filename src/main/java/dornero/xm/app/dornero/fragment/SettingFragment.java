/*
 * Settings screen, implemented as an Activity, that routes taps on five views through one click
 * listener. Log out disables its button, broadcasts "guanbi", opens MainActivity and finishes;
 * back only finishes; the other three rows open the account-binding, set-password and
 * forgot-password screens and keep this one on the stack.
 */
package dornero.xm.app.dornero.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dornero.xm.app.dornero.ForgetPsdActivity;
import dornero.xm.app.dornero.MainActivity;
import dornero.xm.app.dornero.R;

public class SettingFragment extends Activity
{
    private Button fragment_setting_log_out;                //设置退出
    private ImageView fragment_setting_back;                //设置返回
    private RelativeLayout fragment_setting_bd;             //账号绑定
    private RelativeLayout fragment_setting_psd;            //设置密码
    private RelativeLayout fragment_setting_repsd;          //忘记密码
    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting);
        init();
    }

    private void init()
    {
        initView();
    }

    private void initView()
    {
        fragment_setting_log_out = findViewById(R.id.fragment_setting_log_out);
        fragment_setting_log_out.setOnClickListener(listener);
        fragment_setting_back = findViewById(R.id.fragment_setting_back);
        fragment_setting_back.setOnClickListener(listener);
        fragment_setting_bd = findViewById(R.id.fragment_setting_bd);
        fragment_setting_bd.setOnClickListener(listener);
        // The set-password row is found by fragment_setting_register_psd, and the listener's
        // switch matches that same id.
        fragment_setting_psd = findViewById(R.id.fragment_setting_register_psd);
        fragment_setting_psd.setOnClickListener(listener);
        fragment_setting_repsd = findViewById(R.id.fragment_setting_forgethe_psd);
        fragment_setting_repsd.setOnClickListener(listener);
    }


    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.fragment_setting_log_out:
                    // Disabling first stops a second tap from sending another broadcast and
                    // starting MainActivity again before finish() takes effect.
                    fragment_setting_log_out.setEnabled(false);
                    sendMessage("guanbi");
                    startActivity(new Intent(SettingFragment.this,MainActivity.class));
                    // Removing this screen means back from MainActivity does not return to
                    // settings.
                    finish();
                    break;
                case R.id.fragment_setting_back:
                    finish();
                    break;
                case R.id.fragment_setting_bd:
                    // AccBindingFragment and RegisterPsdFragment are started through Intents, so
                    // they run as activities.
                    startActivity(new Intent(SettingFragment.this, AccBindingFragment.class));
                    break;
                case R.id.fragment_setting_register_psd:
                    startActivity(new Intent(SettingFragment.this, RegisterPsdFragment.class));
                    break;
                case R.id.fragment_setting_forgethe_psd:
                    startActivity(new Intent(SettingFragment.this, ForgetPsdActivity.class));
                    break;
            }
        }
    };

    /**
     * 描述：发送信息
     */
    private void sendMessage(String str)
    {
        // An implicit broadcast with action "aaa" reaches receivers registered for that action,
        // carrying the given string under "Fag".
        Intent it = new Intent();
        it.setAction("aaa");
        it.putExtra("Fag", str);
        sendBroadcast(it);
    }
}
