/*
 * An Activity that binds an account name and password to the signed-in user. The back image
 * finishes it; the confirm button rejects a blank field with a toast, otherwise
 * connBindingUserName posts token, name and password to the bind_username path and, on a parseable
 * reply, shows the server's msg and closes.
 */
package dornero.xm.app.dornero.fragment;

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

import dornero.xm.app.dornero.R;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 用户名绑定
 */
public class UserNameBindingFragment extends Activity {
    private ImageView activity_user_name_binding_back;//返回键
    private EditText activity_user_name_binding_edt_acc, activity_user_name_binding_edt_psd;//用户名, 密码
    private Button activity_user_name_binding_ok;//确认按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name_binding);
        activity_user_name_binding_back = (ImageView) findViewById(R.id.activity_user_name_binding_back);
        activity_user_name_binding_back.setOnClickListener(listener);
        activity_user_name_binding_edt_acc = (EditText) findViewById(R.id.activity_user_name_binding_edt_acc);
        activity_user_name_binding_edt_psd = (EditText) findViewById(R.id.activity_user_name_binding_edt_psd);
        activity_user_name_binding_ok = (Button) findViewById(R.id.activity_user_name_binding_ok);
        activity_user_name_binding_ok.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_user_name_binding_back://返回
                    finish();
                    break;
                case R.id.activity_user_name_binding_ok://绑定用户名
                    // Both fields are trimmed for this check, so input made only of spaces counts
                    // as empty.
                    if (activity_user_name_binding_edt_acc.getText().toString().trim().equals("")
                            || activity_user_name_binding_edt_psd.getText().toString().trim().equals("")) {
                        Toast.makeText(UserNameBindingFragment.this, "账户名或密码不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        connBindingUserName();
                    }
                    break;
            }
        }
    };

    //绑定用户名
    private void connBindingUserName() {
        String token = XMTools.get(this, "Token");
        // XMTools.get returns "" for an unsaved key, so a user with no saved Token falls back to
        // the token stored under WxToken.
        if (token.equals("")) {
            token = XMTools.get(this, "WxToken");
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("username", activity_user_name_binding_edt_acc.getText().toString().trim());
        // Unlike the name, the password is sent untrimmed, so surrounding spaces are kept.
        map.put("password", activity_user_name_binding_edt_psd.getText().toString());
        // Logging is off here; the path is resolved against WebDomain.url.
        XMTools.getRetrofit(false, "BindUserName").create(XmRetrofitService.class)
                .Bind_username(WebDomain.bind_username, map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit on Android delivers this callback on the main thread, so toast and
                    // finish run directly; the screen closes whatever msg says, and optString
                    // gives "" if the reply has none.
                    JSONObject object = new JSONObject(response.body().string().trim());
                    Toast.makeText(UserNameBindingFragment.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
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
