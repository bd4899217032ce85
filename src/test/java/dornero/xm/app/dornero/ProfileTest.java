/*
 * Drives the profile, settings and account-binding screens of a logged-in user against the
 * StubServer and checks both what the screens show and what the server then reports. login calls
 * the server over HTTP and writes the Token and loadState values the app reads, so no login screen
 * is needed. next follows each click into the started screen by building it from that intent,
 * keeping its extras. Usernames and phone numbers come from System.nanoTime so each test gets a
 * fresh user. Failure paths use erring(), a stopped server and a stale token, and expect a toast,
 * a hidden loading layer and a screen left open.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import dornero.xm.app.dornero.custom_view.WheelView;
import dornero.xm.app.dornero.fragment.AccBindingFragment;
import dornero.xm.app.dornero.fragment.BindingPhoneFragment;
import dornero.xm.app.dornero.fragment.PersonalFragment;
import dornero.xm.app.dornero.fragment.RegisterPsdFragment;
import dornero.xm.app.dornero.fragment.SettingFragment;
import dornero.xm.app.dornero.fragment.UserNameBindingFragment;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import stubs.StubServer;
import dornero.xm.app.dornero.tools.XmRetrofitService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile (avatar, nickname, sex), settings (password, logout, rows) and account binding of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTest {

    /** Calls the stand-in over HTTP as the app would; form is k1, v1, k2, v2 ... */
    private static JSONObject call(String name, String... form) throws Exception {
        // Keys and values alternate; only values are URL-encoded, so call("load", "username", "a",
        // "password", "b") sends username=a&password=b. An odd count throws on form[i + 1].
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) q.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        // The third argument is false only for info.
        return new JSONObject(http(name, q.toString(), !name.equals("info")));
    }

    /** A fresh user logged in as LoadActivity leaves it (null name: a WeChat user without password); returns the token. */
    private static String login(String name) throws Exception {
        // A null name logs in by openid, unique per call through nanoTime; otherwise the user logs
        // in with password 123456, which later tests use as the old password.
        JSONObject r = name == null ? call("app_login", "openid", "wx" + System.nanoTime(), "access_token", "at")
                : call("indexs", "username", name, "password", "123456");
        // The token is read from the data object of the reply.
        String token = r.getJSONObject("data").getString("token");
        // Both values go to the application's storage, where every screen built later reads them.
        XMTools.save(RuntimeEnvironment.getApplication(), token, "Token");
        XMTools.save(RuntimeEnvironment.getApplication(), "登陆中", "loadState");
        return token;
    }

    private static JSONObject info(String token) throws Exception {
        return call("info", "token", token).getJSONObject("data");
    }

    /** Follows the screen's next started activity into that screen. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // Asserts the started class first, so a wrong screen fails here rather than at a missing
        // view.
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        // Built from the same intent so the screen sees the extras the click put in.
        return Robolectric.buildActivity(cls, it).setup();
    }

    @Test
    public void avatarNicknameAndSexShowOnPersonalTab() throws Exception {
        // nanoTime modulo 100000000 keeps the name to at most eight digits after the prefix.
        String name = "p" + System.nanoTime() % 100000000;
        // The activity is built before login; the personal tab reads the saved token only when
        // clicked.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        String token = login(name);
        main.findViewById(R.id.activity_radio_personal).performClick();
        // The personal fragment's views exist only after the tab click, so wait before looking one
        // up.
        waitFor(() -> main.findViewById(R.id.fragment_person_name) != null);
        TextView nick = main.findViewById(R.id.fragment_person_name);
        // Before any change the nickname shown is the username.
        waitFor(() -> nick.getText().toString().equals(name));
        // Dropped so next() sees the screen started by the message row.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.fragment_person_message).performClick();
        UserInfoSetActivity set = next(main, UserInfoSetActivity.class).get();

        set.findViewById(R.id.activity_set_user_info_head_img).performClick();
        SetUserHeadImgActivity head = next(set, SetUserHeadImgActivity.class).get();
        head.findViewById(R.id.activity_set_user_head_img_ok).performClick();
        // Confirming with nothing picked gives a toast and no upload.
        assertEquals("请选择头像", toast());
        head.findViewById(R.id.activity_set_user_head_img_xuanze).performClick();
        Intent pick = shadowOf(head).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File txt = File.createTempFile("head", ".txt");
        java.nio.file.Files.write(txt.toPath(), "not a picture".getBytes());
        // A text file handed back as the picked picture must be refused with a toast, the loading
        // layer hidden and the screen left open.
        shadowOf(head).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        head.findViewById(R.id.activity_set_user_head_img_ok).performClick();
        waitFor(() -> "请上传PNG或JPEG图片".equals(toast()) && head.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        assertTrue(!head.isFinishing());
        File png = File.createTempFile("head", ".png");
        // An 8x8 PNG of one known colour lets the avatar be matched later by a single pixel.
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.rgb(200, 30, 30));
        try (OutputStream o = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(head).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        head.findViewById(R.id.activity_set_user_head_img_ok).performClick();
        waitFor(head::isFinishing);
        // The server now holds an uploaded picture as the user's headimg.
        assertTrue(info(token).getString("headimg").contains("/img/upload_"));
        // the same picture through the upload that also takes parameters
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "headimg",
                RequestBody.create(MediaType.parse("image/*"), java.nio.file.Files.readAllBytes(png.toPath())));
        // The upload_pic call through Retrofit sends the same bytes together with a token map; its
        // body must contain 上传成功.
        String up = XMTools.getRetrofit(false, "UploadPic").create(XmRetrofitService.class)
                .subUpload_pic(WebDomain.upload_pic, Collections.singletonMap("token", token), part).execute().body().string();
        assertTrue(up, up.contains("上传成功"));

        set.findViewById(R.id.activity_set_user_info_nicename).performClick();
        SetUserNiceNameActivity nn = next(set, SetUserNiceNameActivity.class).get();
        ((EditText) nn.findViewById(R.id.activity_set_user_nicename_edt)).setText("新昵称" + name);
        nn.findViewById(R.id.activity_set_user_nicename_ok).performClick();
        waitFor(nn::isFinishing);

        // Pausing and resuming the activity makes the personal tab reload, after which both the
        // new nickname and the red avatar pixel at (4, 4) must show.
        mc.pause().resume();
        ImageView img = main.findViewById(R.id.fragment_person_head);
        waitFor(() -> nick.getText().toString().equals("新昵称" + name) && img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(4, 4) == Color.rgb(200, 30, 30));

        set.findViewById(R.id.activity_set_user_info_sex).performClick();
        SetUserSexActivity sex = next(set, SetUserSexActivity.class).get();
        sex.findViewById(R.id.activity_set_user_sex_ok).performClick();
        // Confirming before choosing a sex gives a toast and sends nothing.
        assertEquals("请选择性别", toast());
        sex.findViewById(R.id.activity_set_user_sex_xuanze_sex).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        settle(100);
        WheelView wv = d.findViewById(R.id.item_wheelview_city);
        // Scrolling to 0 puts the first row in the centre, and the ACTION_UP settles the wheel
        // there, so 确定 sets the label to 男.
        wv.scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        wv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        settle(300);
        d.findViewById(R.id.ok).performClick();
        assertEquals("男", ((TextView) sex.findViewById(R.id.activity_set_user_sex_xuanze_sex)).getText().toString());
        // The first save meets an error status and must say 修改失败.
        HttpServer h = erring();   // an error status, then no server: not saved, and said so
        sex.findViewById(R.id.activity_set_user_sex_ok).performClick();
        waitFor(() -> "修改失败".equals(toast()));
        // Toasts are cleared so the next wait sees a new 修改失败, not the old one.
        ShadowToast.reset();
        h.stop(0);
        // With nothing listening the save fails again with the same toast.
        sex.findViewById(R.id.activity_set_user_sex_ok).performClick();
        waitFor(() -> "修改失败".equals(toast()));
        server = StubServer.start(PORT);   // reseeded: the user again
        // After the restart the previous token is not known, so the user logs in again before the
        // save that must succeed.
        token = login(name);
        sex.findViewById(R.id.activity_set_user_sex_ok).performClick();
        waitFor(sex::isFinishing);
        // The saved sex is read back from the server, not the screen.
        assertEquals("男", info(token).getString("sex"));
    }

    @Test
    public void settingsChangePasswordRowsAndLogout() throws Exception {
        String name = "s" + System.nanoTime() % 100000000;
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        // mc is kept so the test can check that logging out finishes this first MainActivity.
        login(name);
        SettingFragment st = Robolectric.buildActivity(SettingFragment.class).setup().get();
        st.findViewById(R.id.fragment_setting_bd).performClick();
        // The binding and forget-password rows each start their own screen; next asserts the
        // class.
        next(st, AccBindingFragment.class);
        st.findViewById(R.id.fragment_setting_forgethe_psd).performClick();
        next(st, ForgetPsdActivity.class);

        st.findViewById(R.id.fragment_setting_register_psd).performClick();
        RegisterPsdFragment ps = next(st, RegisterPsdFragment.class).get();
        View oldRow = ps.findViewById(R.id.fragment_register_old_psd_lay);
        // The old password row appears only after the screen learns, asynchronously, that the user
        // has a password.
        waitFor(() -> oldRow.getVisibility() == View.VISIBLE);
        ((EditText) ps.findViewById(R.id.fragment_register_old_psd)).setText("111111");
        ps.findViewById(R.id.fragment_register_psd_ok).performClick();
        // Empty new password fields are refused locally with a toast, before any request.
        assertEquals("请输入完整信息", toast());
        ((EditText) ps.findViewById(R.id.fragment_register_new_psd)).setText("654321");
        ((EditText) ps.findViewById(R.id.fragment_register_re_new_psd)).setText("654322");
        ps.findViewById(R.id.fragment_register_psd_ok).performClick();
        // Mismatched new passwords are also refused locally.
        assertEquals("两次输入的密码不一致", toast());
        ((EditText) ps.findViewById(R.id.fragment_register_re_new_psd)).setText("654321");
        ps.findViewById(R.id.fragment_register_psd_ok).performClick();
        // A wrong old password reaches the server and is refused; the screen must still be open
        // 300 ms later.
        waitFor(() -> "原密码错误".equals(toast()));
        settle(300);
        assertFalse(ps.isFinishing());
        ((EditText) ps.findViewById(R.id.fragment_register_old_psd)).setText("123456");
        ps.findViewById(R.id.fragment_register_psd_ok).performClick();
        // With the right old password the screen closes and reports success.
        waitFor(() -> ps.isFinishing() && "密码修改成功".equals(toast()));
        // The new password now logs in with code 1 and the old one gets code 0.
        assertEquals(1, call("load", "username", name, "password", "654321").getInt("code"));
        assertEquals(0, call("load", "username", name, "password", "123456").getInt("code"));

        st.findViewById(R.id.fragment_setting_log_out).performClick();
        // Logout starts a fresh MainActivity and finishes both the old one and the settings
        // screen.
        ActivityController<MainActivity> again = next(st, MainActivity.class);
        waitFor(() -> mc.get().isFinishing());
        assertTrue(st.isFinishing());
        // Logout leaves Token empty and loadState 退出登录, so the personal tab sends the user to
        // LoadActivity again.
        assertEquals("", XMTools.get(again.get(), "Token"));
        assertEquals("退出登录", XMTools.get(again.get(), "loadState"));
        again.get().findViewById(R.id.activity_radio_personal).performClick();
        assertEquals(LoadActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstPasswordWithoutOldPasswordRow() throws Exception {
        // A user logged in by openid has no password, so the old password row must hide and the
        // new pair alone is enough.
        String token = login(null);
        RegisterPsdFragment ps = Robolectric.buildActivity(RegisterPsdFragment.class).setup().get();
        View oldRow = ps.findViewById(R.id.fragment_register_old_psd_lay);
        waitFor(() -> oldRow.getVisibility() == View.GONE);
        ((EditText) ps.findViewById(R.id.fragment_register_new_psd)).setText("abcdef");
        ((EditText) ps.findViewById(R.id.fragment_register_re_new_psd)).setText("abcdef");
        ps.findViewById(R.id.fragment_register_psd_ok).performClick();
        waitFor(ps::isFinishing);
        // has_password then reads 1 on the server.
        assertEquals("1", info(token).getString("has_password"));
    }

    @Test
    public void bindingPhoneAndUserNameChangeWhatIsShown() throws Exception {
        String token = login(null), name = "b" + System.nanoTime() % 100000000;
        // The phone is 139 plus eight zero-padded digits, e.g. 4521 gives 13900004521, always
        // eleven digits.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
        ActivityController<AccBindingFragment> ac = Robolectric.buildActivity(AccBindingFragment.class).setup();
        AccBindingFragment acc = ac.get();
        TextView ph = acc.findViewById(R.id.fragment_acc_binding_phone_go_binding);
        TextView un = acc.findViewById(R.id.fragment_acc_binding_username_go_binding);
        TextView wx = acc.findViewById(R.id.fragment_acc_binding_wx_go_binding);
        // The user logged in by openid, so the wx row must turn 已绑定 while phone and username still
        // offer 去绑定.
        waitFor(() -> wx.getText().toString().equals("已绑定"));  // the layout's default is 未绑定
        assertEquals("去绑定", ph.getText().toString());
        assertEquals("去绑定", un.getText().toString());

        acc.findViewById(R.id.fragment_acc_binding_phone).performClick();
        BindingPhoneFragment bp = next(acc, BindingPhoneFragment.class).get();
        EditText phEdt = bp.findViewById(R.id.fragment_binding_phone_edt);
        TextView vc = bp.findViewById(R.id.fragment_binding_phone_vc_txt);
        phEdt.setText("1390000");
        vc.performClick();
        // Seven digits are refused locally with a toast.
        assertEquals("请输入正确的手机号", toast());
        phEdt.setText("23900000000");
        vc.performClick();
        // Eleven digits starting with 2 start no countdown: after 2 s the code button is still
        // enabled.
        settle(2000);
        assertTrue(vc.isEnabled());
        phEdt.setText(phone);
        vc.performClick();
        // A valid number disables the button and shows the countdown's seconds in its place.
        waitFor(() -> !vc.isEnabled() && vc.getText().toString().matches("\\d+"));
        ((EditText) bp.findViewById(R.id.fragment_binding_phone_vc_edt)).setText("0");
        bp.findViewById(R.id.fragment_binding_phone_replace).performClick();
        // The code 0 is refused by the server, and the screen must stay open.
        waitFor(() -> "验证码错误或已失效".equals(toast()));
        settle(300);
        assertFalse(bp.isFinishing());
        ((EditText) bp.findViewById(R.id.fragment_binding_phone_vc_edt)).setText(server.lastCode(phone));
        bp.findViewById(R.id.fragment_binding_phone_replace).performClick();
        waitFor(() -> bp.isFinishing() && "手机号绑定成功".equals(toast()));
        // Resuming reloads the bindings so the phone row shows the bound number.
        ac.pause().resume();
        waitFor(() -> ph.getText().toString().equals(phone));

        acc.findViewById(R.id.fragment_acc_binding_username).performClick();
        UserNameBindingFragment ub = next(acc, UserNameBindingFragment.class).get();
        ((EditText) ub.findViewById(R.id.activity_user_name_binding_edt_acc)).setText(name);
        ub.findViewById(R.id.activity_user_name_binding_ok).performClick();
        // Username without password is refused locally.
        assertEquals("账户名或密码不能为空", toast());
        ((EditText) ub.findViewById(R.id.activity_user_name_binding_edt_psd)).setText("123456");
        ub.findViewById(R.id.activity_user_name_binding_ok).performClick();
        waitFor(ub::isFinishing);
        ac.pause().resume();
        waitFor(() -> un.getText().toString().equals(name));
        // Binding a username keeps the bound phone shown.
        assertEquals(phone, ph.getText().toString());
        // The new username now logs in with the password set here.
        assertEquals(1, call("load", "username", name, "password", "123456").getInt("code"));
        assertEquals(phone, info(token).getString("phone"));
    }

    @Test
    public void staleLoginAndStoppedServerLeaveNoLoadingLayer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A token the server does not know, with loadState 登陆中, makes the personal tab load and
        // fail.
        XMTools.save(main, "stale", "Token");
        XMTools.save(main, "登陆中", "loadState");
        main.findViewById(R.id.activity_radio_personal).performClick();
        settle(100);
        // The layer is looked up inside PersonalFragment's own view, so a view with the same id
        // elsewhere is not found instead.
        View mask = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PersonalFragment)
                .findFirst().get().getView().findViewById(R.id.loading_rea);
        // The failed load must hide the loading layer.
        waitFor(() -> !mask.isShown());

        login("w" + System.nanoTime() % 100000000);
        AccBindingFragment acc = Robolectric.buildActivity(AccBindingFragment.class).setup().get();
        // The server stops after the binding screen is built, so only the broadcast's request
        // fails.
        server.stop();
        acc.findViewById(R.id.loading_rea).setVisibility(View.VISIBLE);   // as while WeChat's answer is awaited
        // The bd broadcast with wx_bd makes the screen send its binding request, which fails with
        // the server down; the layer must still hide.
        acc.sendBroadcast(new Intent("bd").putExtra("bd", "wx_bd"));
        try {
            waitFor(() -> !acc.findViewById(R.id.loading_rea).isShown());
            BindingPhoneFragment bp = Robolectric.buildActivity(BindingPhoneFragment.class).setup().get();   // said so; the code can be asked again
            TextView vc = bp.findViewById(R.id.fragment_binding_phone_vc_txt);
            ((EditText) bp.findViewById(R.id.fragment_binding_phone_edt)).setText("13900000001");
            vc.performClick();
            // The code button is disabled at once on click and must be enabled again after the
            // network toast, so the code can be asked again.
            assertFalse(vc.isEnabled());
            waitFor(() -> "当前网络不畅,请稍后再试".equals(toast()) && vc.isEnabled());
            ShadowToast.reset();
            bp.findViewById(R.id.fragment_binding_phone_replace).performClick();
            // The replace button fails the same way with the same toast.
            waitFor(() -> "当前网络不畅,请稍后再试".equals(toast()));
        } finally {
            // Restarted in finally so the server field again holds a running server whether or not
            // the waits passed.
            server = StubServer.start(PORT);
        }
    }
}
