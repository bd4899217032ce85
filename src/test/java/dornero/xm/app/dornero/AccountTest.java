/*
 * Drives the account screens under Robolectric against the local server in server: login with its
 * agreement checks and remembered credentials, registration by phone and by name, password reset
 * by SMS code, the personal tab, and the WeChat entry points. Each test builds real activities,
 * types into their fields, clicks only enabled views, and waits on asynchronous replies before
 * checking toasts, stored preferences and started intents. logsIn is the shared proof that a name
 * and password are accepted, and the other helpers at the end open screens and compare served
 * images.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;

import dornero.xm.app.dornero.fragment.AccBindingFragment;
import dornero.xm.app.dornero.fragment.MyReleaseFragment;
import dornero.xm.app.dornero.fragment.SettingFragment;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.wxapi.WXEntryActivity;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: login, registration, forgotten password, the personal tab and WeChat's edges. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends ServerTest {
    /**
     * The application context reads the same XMTools preferences the activities write, so stored
     * tokens and states can be checked directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loginRefusesWrongThenLogsInAndRemembers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing earlier starts makes the next started activity the one the tab click opens.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.activity_radio_personal).performClick();
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView logo = (ImageView) a.findViewById(R.id.activity_load_logo);
        Bitmap served = served("logo.png");
        // The logo arrives asynchronously, so it is waited for; sameAs compares pixels with the
        // image fetched straight from the server.
        waitFor(() -> pic(logo) != null && pic(logo).sameAs(served));

        a.findViewById(R.id.xieyi).performClick();
        // [\s\S]* lets the match run across line breaks in the article body.
        assertTrue(article(shadowOf(a).getNextStartedActivity()).matches("用户服务协议\\|[\\s\\S]*欢迎使用[\\s\\S]*"));
        a.findViewById(R.id.yinsi).performClick();
        assertTrue(article(shadowOf(a).getNextStartedActivity()).matches("隐私政策\\|[\\s\\S]*我们仅收集[\\s\\S]*"));

        type(a, R.id.activity_load_edt_acc, "demo");
        type(a, R.id.activity_load_edt_psd, "654321");
        tap(a, R.id.activity_load_btn);
        // Asserted right after the tap, so the agreement is checked before any request goes out.
        assertEquals("请同意协议", toast());
        tap(a, R.id.xieyicheke);
        tap(a, R.id.activity_load_btn);
        waitFor(() -> toast().equals("账号或密码错误"));
        assertFalse(a.isFinishing());
        // A refused login leaves the logged-out state and no token.
        assertEquals("退出登录", XMTools.get(app, "loadState"));
        assertEquals("", XMTools.get(app, "Token"));
        server.stop();   // no server: the failure is shown
        tap(a, R.id.activity_load_btn);
        waitFor(() -> toast().equals("登录失败"));
        // The server returns on the same port so the rest of this flow reaches it.
        server = StubServer.start(PORT);

        // Ticking the remember box before the good login is what fills the fields on the later
        // screen.
        tap(a, R.id.activity_load_jizhu_psd);
        type(a, R.id.activity_load_edt_psd, "123456");
        tap(a, R.id.activity_load_btn);
        waitFor(a::isFinishing);
        // A successful login stores a 32-character token.
        assertEquals(32, XMTools.get(app, "Token").length());
        assertEquals("登陆中", XMTools.get(app, "loadState"));
        waitFor(() -> main.findViewById(R.id.fragment_person_name).isShown());   // back on the tab that asked

        // A fresh login screen opened for another tab shows the remembered name and password.
        LoadActivity again = load("publish");
        assertEquals("demo", ((EditText) again.findViewById(R.id.activity_load_edt_acc)).getText().toString());
        assertEquals("123456", ((EditText) again.findViewById(R.id.activity_load_edt_psd)).getText().toString());
    }

    @Test
    public void registerByPhoneAndByNameThenLogIn() throws Exception {
        LoadActivity a = load("personal");
        tap(a, R.id.activity_load_go_register);
        Intent i = shadowOf(a).getNextStartedActivity();
        // The tab that asked for login is carried as dianjideF to every screen this flow opens.
        assertEquals("personal", i.getStringExtra("dianjideF"));
        RegisterPhoneActivity p = Robolectric.buildActivity(RegisterPhoneActivity.class, i).setup().get();
        type(p, R.id.activity_register_phone_edt_phone, "1391111");
        tap(p, R.id.activity_register_phone_vc_txt);
        // Seven digits are refused locally, before any request.
        assertEquals("请输入正确的手机号", toast());
        type(p, R.id.activity_register_phone_edt_phone, "13911112222");
        tap(p, R.id.activity_register_phone_vc_txt);
        // The server records the code it generated; the test reads it there instead of from an
        // SMS.
        waitFor(() -> server.lastCode("13911112222") != null);
        type(p, R.id.activity_register_phone_edt_vc, server.lastCode("13911112222"));
        type(p, R.id.activity_register_phone_edt_psd, "phone66");
        tap(p, R.id.activity_register_phone_btn);
        waitFor(p::isFinishing);
        assertEquals("注册成功", toast());
        assertTrue(logsIn("13911112222", "phone66"));

        // A second phone screen built from the same intent leads to name registration, which still
        // carries the tab.
        RegisterPhoneActivity p2 = Robolectric.buildActivity(RegisterPhoneActivity.class, i).setup().get();
        tap(p2, R.id.activity_register_phone_go_acc);
        Intent j = shadowOf(p2).getNextStartedActivity();
        assertEquals("personal", j.getStringExtra("dianjideF"));
        RegisterAccActivity r = Robolectric.buildActivity(RegisterAccActivity.class, j).setup().get();
        tap(r, R.id.activity_register_acc_phone__btn);
        assertEquals("账户名或密码不能为空", toast());
        type(r, R.id.activity_register_acc_phone__edt_acc, "newbie");
        type(r, R.id.activity_register_acc_phone__edt_psd, "12345");
        tap(r, R.id.activity_register_acc_phone__btn);
        // With a name present the five-character password is refused first; the next case isolates
        // the two-letter name.
        assertEquals("密码长度不能小于6", toast());
        type(r, R.id.activity_register_acc_phone__edt_acc, "nb");
        type(r, R.id.activity_register_acc_phone__edt_psd, "123456");
        tap(r, R.id.activity_register_acc_phone__btn);
        assertEquals("用户名长度不能小于3", toast());
        HttpServer h = erring();   // error status: new login and name screens open without picture, no crash; the button again
        load("personal");
        RegisterAccActivity r2 = Robolectric.buildActivity(RegisterAccActivity.class, j).setup().get();
        type(r2, R.id.activity_register_acc_phone__edt_acc, "newbie");
        type(r2, R.id.activity_register_acc_phone__edt_psd, "123456");
        tap(r2, R.id.activity_register_acc_phone__btn);
        // The button is disabled while the request is out; its return means the error reply was
        // handled.
        waitFor(r2.findViewById(R.id.activity_register_acc_phone__btn)::isEnabled);
        settle(500);
        h.stop(0);
        server = StubServer.start(PORT);
        // The first name screen is reused: an existing name is refused, then newbie registers,
        // showing the failed attempt left no account.
        type(r, R.id.activity_register_acc_phone__edt_acc, "demo");
        tap(r, R.id.activity_register_acc_phone__btn);
        waitFor(() -> toast().equals("用户名已被注册"));   // refused: the reason, and the button again
        type(r, R.id.activity_register_acc_phone__edt_acc, "newbie");
        tap(r, R.id.activity_register_acc_phone__btn);
        waitFor(r::isFinishing);
        assertTrue(logsIn("newbie", "123456"));
    }

    @Test
    public void forgotPasswordCountsDownAndResetsOnlyWithTheCode() throws Exception {
        String phone = "13922223333";
        // The account is created through direct requests so the reset starts from a known old
        // password.
        http("send_msg_code", "mobile=" + phone, false);
        http("register_phone", "mobile=" + phone + "&password=old666&code=" + server.lastCode(phone), true);
        LoadActivity a = load("personal");
        tap(a, R.id.activity_load_forget_the_psd);
        Intent i = shadowOf(a).getNextStartedActivity();
        ForgetPsdActivity f = Robolectric.buildActivity(ForgetPsdActivity.class, i).setup().get();
        tap(f, R.id.activity_forget_the_vc_txt);
        assertEquals("手机号不能为空", toast());
        type(f, R.id.activity_forget_the_phone_edt, "1392222");
        tap(f, R.id.activity_forget_the_vc_txt);
        assertEquals("请输入正确的手机号", toast());
        TextView vc = (TextView) f.findViewById(R.id.activity_forget_the_vc_txt);
        type(f, R.id.activity_forget_the_phone_edt, "23922223333");   // refused by the server: no countdown
        tap(f, R.id.activity_forget_the_vc_txt);
        assertFalse(vc.isEnabled());   // at once: no second tap before the reply
        waitFor(vc::isEnabled);
        type(f, R.id.activity_forget_the_phone_edt, phone);
        tap(f, R.id.activity_forget_the_vc_txt);
        // The countdown begins only after the server accepts, showing 59 first and then lower
        // values while the link stays disabled.
        waitFor(() -> vc.getText().toString().equals("59"));
        assertFalse(vc.isEnabled());
        waitFor(() -> vc.getText().toString().equals("57"));
        String code = server.lastCode(phone);

        // Picks a code certain to differ from the real one: 111111 when the server sent 000000.
        assertFalse(reset(i, phone, "000000".equals(code) ? "111111" : "000000", "new777").isFinishing());
        assertEquals("验证码错误或已失效", toast());
        assertFalse(logsIn(phone, "new777"));
        // The same intent is reused, so each reset attempt gets a fresh screen.
        assertTrue(reset(i, phone, code, "new777").isFinishing());
        assertEquals("密码重置成功", toast());
        assertTrue(logsIn(phone, "new777"));
        assertFalse(logsIn(phone, "old666"));
    }

    @Test
    public void personalTabShowsUserAndOpensItsRows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logging in before opening the tab lets it load the user at once.
        assertTrue(logsIn("demo", "123456"));
        main.findViewById(R.id.activity_radio_personal).performClick();
        ImageView head = (ImageView) main.findViewById(R.id.fragment_person_head);
        Bitmap served = served("avatar.png");
        TextView name = (TextView) main.findViewById(R.id.fragment_person_name);
        waitFor(() -> name.getText().toString().equals("演示用户") && pic(head) != null && pic(head).sameAs(served));

        shadowOf(main).clearNextStartedActivities();
        // Parallel arrays: row k must open class k.
        Class<?>[] opens = {UserInfoSetActivity.class, MyReleaseFragment.class, SettingFragment.class};
        int[] rows = {R.id.fragment_person_message, R.id.fragment_person_release, R.id.fragment_person_setting};
        for (int k = 0; k < rows.length; k++) {
            main.findViewById(rows[k]).performClick();
            assertEquals(opens[k].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void weChatWithoutAppAnswersAndOwnServerCalls() throws Exception {
        LoadActivity a = load("personal");
        // Robolectric has no WeChat app installed, so each WeChat button ends at this toast.
        tap(a, R.id.activity_load_wx);
        assertEquals("您还未安装微信客户端", toast());
        RegisterAccActivity r = Robolectric.buildActivity(RegisterAccActivity.class, new Intent().putExtra("dianjideF", "personal")).setup().get();
        // The toast text repeats, so clearing it proves this tap raised a new one.
        ShadowToast.reset();
        tap(r, R.id.activity_register_acc_phone__wx);
        assertEquals("您还未安装微信客户端", toast());

        assertTrue(logsIn("demo", "123456"));
        AccBindingFragment b = Robolectric.buildActivity(AccBindingFragment.class).setup().get();
        // The binding screen loads the bound phone number from the server.
        waitFor(() -> texts(b.getWindow().getDecorView()).contains("13800000000"));
        ShadowToast.reset();
        tap(b, R.id.fragment_acc_binding_wx);
        assertEquals("您还未安装微信客户端", toast());
        // A refused WeChat attempt must not leave the loading layer up.
        assertFalse(b.findViewById(R.id.loading_rea).isShown());

        // WeChat's answer that ends the sign-in closes the loading layers (as after api.sendReq)
        a.findViewById(R.id.loading_rea).setVisibility(View.VISIBLE);
        b.findViewById(R.id.loading_rea).setVisibility(View.VISIBLE);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity cancel = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // onResp is called directly with a cancelled response: the entry activity closes and both
        // open screens hide their layers.
        cancel.onResp(resp);
        assertTrue(cancel.isFinishing());
        waitFor(() -> !a.findViewById(R.id.loading_rea).isShown() && !b.findViewById(R.id.loading_rea).isShown());
        assertEquals("取消绑定", toast());

        // The exchange with WeChat's servers can't run here; from what it leaves behind, the app's own calls
        WXEntryActivity e = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // save takes the value first, so these store access_token and openid.
        XMTools.save(app, "wx-access-token", "access_token");
        XMTools.save(app, "wx-union-demo", "openid");
        // sendBinding is private, so it is called by reflection with wx_bd.
        ReflectionHelpers.callInstanceMethod(e, "sendBinding", ReflectionHelpers.ClassParameter.from(String.class, "wx_bd"));
        waitFor(() -> toast().equals("绑定成功"));   // the open binding screen shows what the server now holds
        waitFor(() -> texts(b.getWindow().getDecorView()).contains("13800000000\n微信\n已绑定"));

        a.findViewById(R.id.loading_rea).setVisibility(View.VISIBLE);   // a login the server refuses closes the layer
        // An empty union id is refused by the server: the layer hides and the login screen stays.
        ReflectionHelpers.callInstanceMethod(e, "getWxload", ReflectionHelpers.ClassParameter.from(String.class, "wx-access-token"),
                ReflectionHelpers.ClassParameter.from(String.class, ""));
        waitFor(() -> !a.findViewById(R.id.loading_rea).isShown());
        assertFalse(a.isFinishing());
        ReflectionHelpers.callInstanceMethod(e, "getWxload", ReflectionHelpers.ClassParameter.from(String.class, "wx-access-token"),
                ReflectionHelpers.ClassParameter.from(String.class, "wx-union-new"));
        waitFor(a::isFinishing);
        assertEquals("登录成功", toast());
        // A WeChat login stores its token under WxToken, which UserNameBindingFragment reads when
        // Token is empty, and marks loadleixing as wx.
        assertEquals(32, XMTools.get(app, "WxToken").length());
        assertEquals("wx", XMTools.get(app, "loadleixing"));
        assertEquals("登陆中", XMTools.get(app, "loadState"));
    }

    /**
     * Builds a fresh reset screen, fills phone, code and both password fields, and returns it
     * after the reply's toast appears and a further half-second pause.
     */
    private ForgetPsdActivity reset(Intent i, String phone, String code, String psd) throws Exception {
        ForgetPsdActivity f = Robolectric.buildActivity(ForgetPsdActivity.class, i).setup().get();
        type(f, R.id.activity_forget_the_phone_edt, phone);
        type(f, R.id.activity_change_message_vc_edt, code);
        type(f, R.id.activity_forget_the_new_psd_edt, psd);
        type(f, R.id.activity_forget_the_re_new_psd_edt, psd);
        // Cleared first so a toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        tap(f, R.id.activity_forget_the_ok);
        waitFor(() -> !toast().isEmpty());
        settle(500);
        return f;
    }

    /** Logs in on the login screen with the agreement accepted; true when it closes logged in. */
    private boolean logsIn(String name, String psd) throws Exception {
        // Accepting the agreement and clearing Token first make the result depend on this login
        // alone.
        XMTools.saveCheckBox(app, true, "XieyiCheke");
        XMTools.save(app, "", "Token");
        LoadActivity a = load("personal");
        type(a, R.id.activity_load_edt_acc, name);
        type(a, R.id.activity_load_edt_psd, psd);
        ShadowToast.reset();
        tap(a, R.id.activity_load_btn);
        // Either outcome ends the wait; a screen that closes without a token still counts as
        // failure.
        waitFor(() -> a.isFinishing() || toast().equals("账号或密码错误"));
        return a.isFinishing() && !XMTools.get(app, "Token").isEmpty();
    }

    private LoadActivity load(String tab) {
        // dianjideF names the tab that asked for login.
        return Robolectric.buildActivity(LoadActivity.class, new Intent(app, LoadActivity.class).putExtra("dianjideF", tab)).setup().get();
    }

    /** Opens the agreement screen started by i; "title|text" once loaded. */
    private String article(Intent i) throws Exception {
        // Fails at once if the link opened any other screen.
        assertEquals(XieYiActivity.class.getName(), i.getComponent().getClassName());
        XieYiActivity x = Robolectric.buildActivity(XieYiActivity.class, i).setup().get();
        // The body loads asynchronously; the title is read once the body has text.
        waitFor(() -> ((TextView) x.findViewById(R.id.boder_xieyi)).length() > 0);
        return ((TextView) x.findViewById(R.id.title)).getText() + "|" + ((TextView) x.findViewById(R.id.boder_xieyi)).getText();
    }

    /** Clicks as a user can: only an enabled view. */
    private static void tap(Activity a, int id) {
        // performClick runs the listener even on a disabled view, so enabled is asserted first.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    /**
     * setText replaces the whole field, so retyping needs no clearing.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static Bitmap served(String img) throws Exception {
        // Fetched from the server's img/ path so pixel comparisons use exactly what was served.
        try (InputStream in = new URL(server.baseUrl() + "img/" + img).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Bitmap pic(ImageView v) {
        // null unless the drawable is a BitmapDrawable, so callers check for null before sameAs.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }
}
