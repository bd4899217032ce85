/*
 * Robolectric tests drive the publishing screens against the stub HTTP server inherited from
 * ServerTest. They cover the publish tab's categories, form checks and submission, a paid category
 * answered through the WeChat pay entry screen, and the user's own post list with paging, refresh,
 * edit and delete, including runs with the server stopped. Each test registers a fresh user over
 * HTTP with logIn, stores its token and region strings where the app reads them, then builds
 * activities and advances the main looper with waitFor or settle until replies land. Server state
 * is checked directly with http, past the app, and tests that stop the server start it again on
 * PORT before returning.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import stubs.StubServer;

import dornero.xm.app.dornero.custom_view.WheelView;
import dornero.xm.app.dornero.fragment.MyReleaseFragment;
import dornero.xm.app.dornero.fragment.ReleaseTwoFragment;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing: the 发布 tab, the publish form, a paid category, 我的发布 and the edit form. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends ServerTest {
    /**
     * Shared by every test in the class; with the nanoTime suffix it gives each logIn call its own
     * username.
     */
    private static int users = 0;

    /** A fresh user registered over HTTP, its token saved as LoadActivity does. */
    private static String logIn() throws Exception {
        // The counter and suffix are concatenated as digits: the third call, with nanoTime %
        // 100000 equal to 4217, gives "pub34217".
        String name = "pub" + (++users) + System.nanoTime() % 100000;
        // Registers over HTTP and reads data.token from the reply; a reply without that path
        // throws JSONException, so the test fails here, before any screen is built.
        String token = new JSONObject(http("indexs", "username=" + name + "&password=123456", true)).getJSONObject("data").getString("token");
        // XMTools.save takes the value first and the key second, as in every call in these tests.
        XMTools.save(RuntimeEnvironment.getApplication(), token, "Token");
        XMTools.save(RuntimeEnvironment.getApplication(), "登陆中", "loadState");
        // MainActivity's location fix in 重庆 (AMap gives the city 重庆市 there too)
        XMTools.save(RuntimeEnvironment.getApplication(), "重庆市", "Sheng");
        // With the Sheng value, these are the labels the publish form shows on opening (the 重庆市
        // and 渝中区 asserted in the form test).
        XMTools.save(RuntimeEnvironment.getApplication(), "重庆市", "Shi");
        XMTools.save(RuntimeEnvironment.getApplication(), "渝中区", "Qu");
        // Returned so tests can put the token into the query strings they send with http.
        return token;
    }

    /**
     * Titles and the colour pair go into url-encoded form bodies, so "#43A047,#7CB342" is sent as
     * "%2343A047%2C%237CB342".
     */
    private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /**
     * Joins the shown texts of every row, one line each; a missing adapter gives "".
     */
    private static String adapterTexts(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = (ListAdapter) list.getAdapter();
        // Rows are built fresh with getView(i, null, list) rather than read from the screen, so
        // this sees the adapter's data even before the list lays out. Four categories give
        // "房屋出租\n二手物品\n招聘求职\n便民服务\n".
        for (int i = 0; a != null && i < a.getCount(); i++) sb.append(texts(a.getView(i, null, list)));
        return sb.toString();
    }

    /** 我的发布's list; a reload runs its onCreate again, which puts up a new one. */
    private static AdapterView<?> rows(Activity mine) {
        return mine.findViewById(R.id.fragment_my_release_list);
    }

    /**
     * Opens the publish form for a category and sub-category id; sub may be "" as in the
     * paid-category test.
     */
    private static ReleaseMessageActivity form(String type, String sub) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ReleaseMessageActivity.class);
        it.putExtra("shangjiId_1", type);
        it.putExtra("shangjiId_2", sub);
        // setup() runs create through resume, so the form's first requests are already under way
        // when it returns.
        return Robolectric.buildActivity(ReleaseMessageActivity.class, it).setup().get();
    }

    /** Waits until a private field of the screen is set: ids that arrive by get_city_id while the user looks on. */
    private static void waitForField(Object o, String name, String value) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, so a field
        // declared in a superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Until the reply arrives the field may be null; value.equals(null) is false, so the wait
        // simply continues.
        waitFor(() -> value.equals(f.get(o)));
    }

    /** A finger drags the pull view by dy: down (dy > 0) reloads, up pages on. */
    private static void pull(View v, int dy) {
        // Touches down at y = 300; the arguments are downTime, eventTime, action, x, y and
        // metaState.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10 * i, android.view.MotionEvent.ACTION_MOVE, 10, 300 + dy * i / 10, 0));
        // Lifts at the full offset, 20 ms of event time after the last move.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 120, android.view.MotionEvent.ACTION_UP, 10, 300 + dy, 0));
    }

    /** The row in the middle of the open picker's wheel: the one its 确定 is to take. */
    private static String centred() throws Exception {
        // Lets the wheel finish scrolling before its offset is read.
        settle(100);
        WheelView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.item_wheelview_city);
        // Treats each row as a third of the wheel's height: with a height of 300 and scrollY 0, 0
        // / 100 + 1 picks child 1, the middle of three. A wheel of height under 3 would divide by
        // zero.
        return ((TextView) ((ViewGroup) wheel.getChildAt(0)).getChildAt(wheel.getScrollY() / (wheel.getHeight() / 3) + 1)).getText().toString();
    }

    /**
     * Sets the content from the title, so an empty title still leaves the content field non-empty
     * and only the title is blank.
     */
    private static void fill(Activity a, String title, String phone) {
        ((EditText) a.findViewById(R.id.activity_release_message_title)).setText(title);
        ((EditText) a.findViewById(R.id.activity_release_message_phone)).setText(phone);
        ((EditText) a.findViewById(R.id.activity_release_message_message_boder)).setText(title + "的内容");
    }

    /**
     * Lists the four categories and checks which screen each entry starts, and with which ids.
     */
    @Test
    public void publishTabListsCategoriesAndOpensTheRightScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn();    // MainActivity starts logged out; LoadActivity saves these
        // The publish tab's fragment comes up after the click, so its list is waited for before
        // being read.
        main.findViewById(R.id.activity_radio_publish).performClick();
        waitFor(() -> main.findViewById(R.id.fragment_release_two_list) != null);
        AdapterView<?> list = main.findViewById(R.id.fragment_release_two_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("房屋出租\n二手物品\n招聘求职\n便民服务\n", adapterTexts(list));
        android.support.v4.view.ViewPager banner = main.findViewById(R.id.fragment_release_viewPager);
        // The banner only has to show at least one page.
        waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() > 0);

        // Drops the activities MainActivity started on its own, so each getNextStartedActivity
        // below returns the one started by the preceding click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.fragment_release_two_my_bg).performClick();
        // MyReleaseFragment is started and built as an activity in these tests.
        assertEquals(MyReleaseFragment.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Row 0 leads to the sub-category grid, marked as opened for publishing; row 3 goes
        // straight to the form.
        click(list, 0);
        Intent sub = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkMessageTwoActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("FaBu", sub.getStringExtra("mess"));
        click(list, 3);
        Intent direct = shadowOf(main).getNextStartedActivity();
        assertEquals(ReleaseMessageActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals("44", direct.getStringExtra("shangjiId_1"));

        // the sub-category grid, opened for publishing, leads to the form with both ids
        WorkMessageTwoActivity two = Robolectric.buildActivity(WorkMessageTwoActivity.class, sub).setup().get();
        AdapterView<?> grid = two.findViewById(R.id.activity_work_message_two_grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // The second sub-category: the form receives parent id 41 and sub-category id 412.
        click(grid, 1);
        Intent form = shadowOf(two).getNextStartedActivity();
        assertEquals(ReleaseMessageActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("41", form.getStringExtra("shangjiId_1"));
        assertEquals("412", form.getStringExtra("shangjiId_2"));
    }

    /**
     * Checks that categories whose icons cannot be fetched still show their names.
     */
    @Test
    public void publishTabListsCategoriesWhoseIconsFail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn();
        main.findViewById(R.id.activity_radio_publish).performClick();
        // The fragment's category list is read by reflection to see when the categories have
        // arrived.
        java.lang.reflect.Field cates = ReleaseTwoFragment.class.getDeclaredField("release_Two_list");
        cates.setAccessible(true);
        // one task at a time until the categories are in; the server goes down before their icons are fetched
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // The fragment is looked up again on each pass because it is added after the tab
            // click; the loop gives up silently after 15 s and the assertions below then fail.
            Object two = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ReleaseTwoFragment).findFirst().orElse(null);
            if (two != null && cates.get(two) != null) break;
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        server.stop();
        AdapterView<?> list = main.findViewById(R.id.fragment_release_two_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("房屋出租\n二手物品\n招聘求职\n便民服务\n", adapterTexts(list));
        // Assigned to the inherited static field so stopServer stops this new instance.
        server = StubServer.start(PORT);
    }

    /**
     * Walks the form through each local check and the server's refusal, then finds the post in the
     * region list and in 我的发布.
     */
    @Test
    public void publishChecksTheFormThenThePostIsListed() throws Exception {
        String token = logIn();
        ReleaseMessageActivity a = form("42", "421");
        AdapterView<?> colours = a.findViewById(R.id.activity_release_message_color_bar);
        waitFor(() -> colours.getAdapter() != null && colours.getAdapter().getCount() == 4);
        // Laying out the colour bar again must not make its adapter report a change.
        assertEquals(0, relayoutNotices(colours));
        // The province id the stub gives for the saved 重庆市, filled while the form is open.
        waitForField(a, "province_id", "500000000000");
        assertEquals("重庆市", texts(a.findViewById(R.id.activity_release_message_xz_sheng)).trim());
        assertEquals("渝中区", texts(a.findViewById(R.id.activity_release_message_xz_shi)).trim());

        // the pickers: 广东 (the wheel starts on the second province), then its first district
        a.findViewById(R.id.activity_release_message_xz_sheng).performClick();
        // 确定 without scrolling takes the row the wheel starts on.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitForField(a, "province_id", "440000000000");
        // After a province pick, city_id holds the province's id until a district is chosen.
        waitForField(a, "city_id", "440000000000");
        a.findViewById(R.id.activity_release_message_xz_shi).performClick();
        assertEquals("天河区", centred());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("广东", texts(a.findViewById(R.id.activity_release_message_xz_sheng)).trim());
        assertEquals("天河区", texts(a.findViewById(R.id.activity_release_message_xz_shi)).trim());

        // Ten digits: the phone check comes first, then the colour check, then the completeness
        // check, as the next toasts show.
        fill(a, "旧冰箱转让", "1380000000");
        a.findViewById(R.id.activity_release_message_tijiao).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        fill(a, "旧冰箱转让", "13800000001");
        a.findViewById(R.id.activity_release_message_tijiao).performClick();
        assertEquals("请选择颜色", ShadowToast.getTextOfLatestToast());
        click(colours, 1);
        fill(a, "", "13800000001");
        a.findViewById(R.id.activity_release_message_tijiao).performClick();
        // toast() gives "" when no toast was shown at all, instead of whatever
        // getTextOfLatestToast returns then.
        assertEquals("请填写完整信息", toast());
        fill(a, " ", "13800000001");     // the server's refusal comes back as a toast and closes the loading layer
        a.findViewById(R.id.activity_release_message_tijiao).performClick();
        waitFor(() -> "请填写标题".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> a.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        // The refusal leaves the form open for another try.
        assertFalse(a.isFinishing());
        fill(a, "旧冰箱转让", "13800000001");
        a.findViewById(R.id.activity_release_message_tijiao).performClick();
        // A successful submit closes the form.
        waitFor(a::isFinishing);
        waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));

        // the region's and category's list, as the sub-category grid opens it (MainFragment keeps the region)
        XMTools.save(a, "440000000000", "dangqianweizhi_Sheng");
        XMTools.save(a, "440106000000", "dangqianweizhi_city");
        Intent browse = new Intent(a, AllMessageActivity.class).putExtra("searchMessage", "").putExtra("city", "").putExtra("addressID", "")
                .putExtra("mess", "Work").putExtra("shangjiId_1", "42").putExtra("city_id", "").putExtra("extend_type", "421");
        // Opened as the sub-category grid would open it for browsing, with the 广东 and 天河区 ids
        // saved above as the current region.
        AllMessageActivity all = Robolectric.buildActivity(AllMessageActivity.class, browse).setup().get();
        waitFor(() -> adapterTexts(all.findViewById(R.id.fragment_all_message_list)).contains("旧冰箱转让"));
        // Absent from the 重庆 province list, so the post was stored with the picked region, not the
        // located one.
        assertFalse(http("allList", "page_now=1&page_size=10&province=500000000000&type=42", false).contains("旧冰箱转让"));
        MyReleaseFragment mine = Robolectric.buildActivity(MyReleaseFragment.class).setup().get();
        AdapterView<?> rows = mine.findViewById(R.id.fragment_my_release_list);
        waitFor(() -> rows.getAdapter() != null && adapterTexts(rows).contains("旧冰箱转让"));
        // Rows in 我的发布 show the phone number too.
        assertTrue(adapterTexts(rows).contains("13800000001"));
        assertEquals(0, relayoutNotices(rows));
    }

    /**
     * Paid category 43: the post is stored but stays out of the public list until a pay answer
     * arrives.
     */
    @Test
    public void paidCategoryStaysUnpaidAndPayAnswersCloseTheLoadingLayer() throws Exception {
        String token = logIn();
        ReleaseMessageActivity a = form("43", "");
        AdapterView<?> colours = a.findViewById(R.id.activity_release_message_color_bar);
        waitFor(() -> colours.getAdapter() != null && colours.getAdapter().getCount() == 4);
        waitForField(a, "province_id", "500000000000");
        fill(a, "招聘店员", "13800000002");
        click(colours, 2);
        View loading = a.findViewById(R.id.loading_rea);
        // Query for this user's own posts, used to count stored copies of the title.
        String mine = "token=" + token + "&page_now=1&page_size=10";
        for (int code : new int[]{PayResp.ErrCode.ERR_USER_CANCEL, PayResp.ErrCode.ERR_COMM}) {
            // Split with limit -1 keeps trailing empty pieces, so the length is matches + 1: no
            // match gives 1, one match gives 2.
            int before = http("lists", mine, false).split("招聘店员", -1).length;
            a.findViewById(R.id.activity_release_message_tijiao).performClick();
            // The loading layer is up as soon as the click returns, before any reply.
            assertEquals(View.VISIBLE, loading.getVisibility());
            // Each submit stores one more copy of the post under the user.
            waitFor(() -> http("lists", mine, false).split("招聘店员", -1).length > before);
            settle(500);    // app_weixin answers; WeChat is not here, so nothing more comes
            assertFalse(a.isFinishing());
            assertEquals(View.VISIBLE, loading.getVisibility());
            // Still absent from the category's public list.
            assertFalse(http("allList", "page_now=1&page_size=10&type=43", false).contains("招聘店员"));

            // A new pay entry screen receives the WeChat answer directly, as the SDK would deliver
            // it.
            WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
            PayResp resp = new PayResp();
            resp.errCode = code;
            pay.onResp(resp);
            assertEquals(code == PayResp.ErrCode.ERR_USER_CANCEL ? "取消支付" : "支付失败", ShadowToast.getTextOfLatestToast());
            assertTrue(pay.isFinishing());
            // The answer reaches the waiting form and hides its loading layer while the form stays
            // open for another attempt.
            waitFor(() -> loading.getVisibility() == View.GONE);
            assertFalse(a.isFinishing());
        }
        // a form opened and left before does not answer the payment; a volume key does not close
        // this one; paid, it opens 我的发布
        ActivityController<ReleaseMessageActivity> left = Robolectric.buildActivity(ReleaseMessageActivity.class, a.getIntent()).setup();
        left.pause().stop().destroy();
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(a.isFinishing());
        // A PayResp left at its default error code is taken as paid: the form closes and opens
        // 我的发布.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(new PayResp());
        waitFor(a::isFinishing);
        assertEquals(MyReleaseFragment.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The destroyed form starts nothing.
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    /**
     * Forms opened or submitted without a server neither crash nor close.
     */
    @Test
    public void formsWithoutTheServerStayUsable() throws Exception {
        server.stop();  // the region list does not come: the region taps do nothing
        // Both forms are created while the server is stopped, so their region requests fail.
        ReleaseMessageActivity early = form("42", "421");
        RegisterMessageActivity earlyEdit = Robolectric.buildActivity(RegisterMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterMessageActivity.class).putExtra("release_id", "1")).setup().get();
        for (int id : new int[]{R.id.activity_release_message_xz_sheng, R.id.activity_release_message_xz_shi})
            early.findViewById(id).performClick();
        for (int id : new int[]{R.id.activity_release_register_xz_sheng, R.id.activity_release_register_xz_shi})
            earlyEdit.findViewById(id).performClick();
        server = StubServer.start(PORT);
        String token = logIn();
        // A post made over HTTP, so the edit form has a release id to load.
        http("add", "token=" + token + "&title=" + enc("二手相机") + "&phone=13800000004&type=42&extend_type=422&content=c"
                + "&province=440000000000&city=440304000000&district=440304000000&bg_color=" + enc("#8E24AA,#5E35B1"), true);
        // The fresh user's only post, so the first item's id is the new one.
        String id = new JSONObject(http("lists", "token=" + token + "&page_now=1&page_size=10", false)).getJSONArray("data").getJSONObject(0).getString("id");
        RegisterMessageActivity e = Robolectric.buildActivity(RegisterMessageActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterMessageActivity.class)
                .putExtra("shangjiId_1", "42").putExtra("shangjiId_2", "422").putExtra("release_id", id).putExtra("colors", "#8E24AA,#5E35B1")).setup().get();
        ReleaseMessageActivity a = form("42", "421");
        AdapterView<?> colours = a.findViewById(R.id.activity_release_message_color_bar);
        waitFor(() -> colours.getAdapter() != null && colours.getAdapter().getCount() == 4);
        waitForField(a, "province_id", "500000000000");
        // The edit form takes its province from the stored post, not the located region.
        waitForField(e, "province_id", "440000000000");
        fill(a, "旧冰箱转让", "13800000001");
        click(colours, 1);
        server.stop();  // the submits fail on the network: a toast, and the loading layer closes
        for (Activity f : new Activity[]{a, e}) {
            // Each form has its own submit button id.
            f.findViewById(f == a ? R.id.activity_release_message_tijiao : R.id.activity_release_register_tijiao).performClick();
            waitFor(() -> f.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
            // Both forms show the same network-failure toast.
            assertEquals("当前网络不畅,请稍后再试", toast());
            assertFalse(f.isFinishing());
        }
        server = StubServer.start(PORT);
    }

    /**
     * Eleven posts against a page of ten exercise paging on, running out and reloading, then edit
     * and delete from the row menu.
     */
    @Test
    public void myPostsPageRefreshEditAndDelete() throws Exception {
        String token = logIn();
        for (int i = 1; i <= 11; i++)
            http("add", "token=" + token + "&title=" + enc("帖子" + i) + "&phone=13800000003&type=44&extend_type=&content=c&province=500000000000"
                    + "&city=500103000000&district=500103000000&bg_color=" + enc("#43A047,#7CB342"), true);
        MyReleaseFragment mine = Robolectric.buildActivity(MyReleaseFragment.class).setup().get();
        AdapterView<?> rows = mine.findViewById(R.id.fragment_my_release_list);
        View pullView = mine.findViewById(R.id.fragment_shua_xin_exhibition_one);
        // Newest first: the first page holds 帖子11 down to 帖子2.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 10);
        assertTrue(adapterTexts(rows).startsWith("帖子11\n"));
        ((View) rows.getParent()).scrollTo(0, 100000);
        pull(pullView, -400);
        // The second page adds the one remaining post.
        waitFor(() -> rows.getAdapter().getCount() == 11);
        assertEquals("已更新", ShadowToast.getTextOfLatestToast());
        // Lets the pull view settle before the next gesture.
        settle(100);
        ((View) rows.getParent()).scrollTo(0, 100000);
        pull(pullView, -400);
        // A third page is empty, so the count stays at 11.
        waitFor(() -> "暂时没有新数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, rows.getAdapter().getCount());
        ((View) rows.getParent()).scrollTo(0, 0);
        pull(pullView, 400);
        waitFor(() -> "已刷新".equals(ShadowToast.getTextOfLatestToast()));
        // A reload from the top goes back to one page of ten.
        assertEquals(10, rows.getAdapter().getCount());

        click(rows, 0);
        // Tapping a row opens the menu layer with edit and delete.
        assertTrue(mine.findViewById(R.id.fragment_my_release_rea).isShown());
        settle(200);
        mine.findViewById(R.id.bianji).performClick();
        Intent edit = shadowOf(mine).getNextStartedActivity();
        assertEquals(RegisterMessageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("44", edit.getStringExtra("shangjiId_1"));
        assertEquals("帖子11", edit.getStringExtra("titles"));
        // The edit intent carries the post's category, title and colours from the row.
        assertEquals("#43A047,#7CB342", edit.getStringExtra("colors"));

        mine.findViewById(R.id.shanchu).performClick();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("确定删除?"));
        // Confirms the delete dialog.
        ask.findViewById(R.id.ok).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // rows(mine) is looked up again because the reload puts up a new list.
        waitFor(() -> adapterTexts(rows(mine)).startsWith("帖子10\n"));
        // Exactly one receiver for "sxsx" after the reload, so the reload does not register it
        // again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("sxsx")).size());
        // A page of 20 covers all of the user's posts.
        assertFalse(http("lists", "token=" + token + "&page_now=1&page_size=20", false).contains("帖子11"));
        mine.findViewById(R.id.shanchu).performClick();  // the same post once more: the server refuses
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> "信息不存在或不是您发布的".equals(toast()));
    }

    /**
     * 我的发布 with the server down on opening, then between reloads.
     */
    @Test
    public void myPostsWhileTheServerIsDown() throws Exception {
        String net = "当前网络不畅,请稍后再试";
        server.stop();
        MyReleaseFragment mine = Robolectric.buildActivity(MyReleaseFragment.class).setup().get();
        // The first load fails with the network toast.
        waitFor(() -> net.equals(toast()));
        server = StubServer.start(PORT);
        // logIn runs first in the expression, so the post belongs to the new user whose token the
        // app now holds.
        http("add", "token=" + logIn() + "&title=" + enc("旧书") + "&phone=13800000006&type=44&extend_type=&content=c&province=500000000000"
                + "&city=500103000000&district=500103000000&bg_color=" + enc("#43A047,#7CB342"), true);
        AdapterView<?> rows = rows(mine);
        View pullView = mine.findViewById(R.id.fragment_shua_xin_exhibition_one);
        // A pull down reloads the list now that the server is back.
        pull(pullView, 400);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        click(rows, 0);     // the categories never came, so the tap does nothing yet
        assertFalse(mine.findViewById(R.id.fragment_my_release_rea).isShown());

        server.stop();
        // Cleared so the wait below sees a new toast, not the earlier one with the same text.
        ShadowToast.reset();
        pull(pullView, 400);
        waitFor(() -> net.equals(toast()));
        // After the failed reload the pull view is back at rest and the old row is kept.
        assertEquals(0, pullView.getScrollY());
        assertEquals(1, rows.getAdapter().getCount());
        server = StubServer.start(PORT);
        logIn();    // a user with no posts: the reload empties the list
        pull(pullView, 400);
        waitFor(() -> rows.getAdapter().getCount() == 0);
        // The emptied list also leaves the pull view at rest.
        assertEquals(0, pullView.getScrollY());
    }

    /**
     * The edit form opens filled from the post, runs the same checks as the publish form, and its
     * saved changes show in the lists.
     */
    @Test
    public void editFormComesFilledAndSavedChangesShowInMyPosts() throws Exception {
        String token = logIn();
        http("add", "token=" + token + "&title=" + enc("二手相机") + "&phone=13800000004&type=42&extend_type=422&content=" + enc("八成新")
                + "&province=440000000000&city=440304000000&district=440304000000&bg_color=" + enc("#8E24AA,#5E35B1"), true);
        MyReleaseFragment mine = Robolectric.buildActivity(MyReleaseFragment.class).setup().get();
        AdapterView<?> rows = mine.findViewById(R.id.fragment_my_release_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        click(rows, 0);
        settle(500);    // the user looks at the menu a moment
        mine.findViewById(R.id.bianji).performClick();
        Intent it = shadowOf(mine).getNextStartedActivity();
        assertEquals("42", it.getStringExtra("shangjiId_1"));
        assertEquals("422", it.getStringExtra("shangjiId_2"));
        // Built from the intent 我的发布 started.
        RegisterMessageActivity e = Robolectric.buildActivity(RegisterMessageActivity.class, it).setup().get();
        EditText title = e.findViewById(R.id.activity_release_register_title), phone = e.findViewById(R.id.activity_release_register_phone);
        // The fields fill only after the post's reply arrives.
        waitFor(() -> title.getText().toString().equals("二手相机"));
        assertEquals("八成新", ((EditText) e.findViewById(R.id.activity_release_register_message_boder)).getText().toString());
        assertEquals("广东", texts(e.findViewById(R.id.activity_release_register_xz_sheng)).trim());
        // The district label comes from the stored post's region.
        assertEquals("福田区", texts(e.findViewById(R.id.activity_release_register_xz_shi)).trim());
        waitForField(e, "province_id", "440000000000");
        e.findViewById(R.id.activity_release_register_xz_sheng).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();   // 广东 again
        waitForField(e, "city_id", "440000000000");
        e.findViewById(R.id.activity_release_register_xz_shi).performClick();
        assertEquals("天河区", centred());   // 广东's first district, which 确定 then takes
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        title.setText("");
        e.findViewById(R.id.activity_release_register_tijiao).performClick();
        // An empty title is refused locally, with no request sent.
        assertEquals("请填写完整信息", toast());
        title.setText(" ");     // the server's refusal: its toast, and the form stays open
        e.findViewById(R.id.activity_release_register_tijiao).performClick();
        waitFor(() -> "请填写标题".equals(toast()) && e.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        // Lets any late answer arrive before checking that the form stayed open.
        settle(200);
        assertFalse(e.isFinishing());
        phone.setText("1380000000");
        e.findViewById(R.id.activity_release_register_tijiao).performClick();
        // The phone check runs here too; ten digits are refused.
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000005");
        title.setText("二手单反");
        // Counted before the submit so the check below proves the success toast is shown exactly
        // once.
        int shown = ShadowToast.shownToastCount();
        e.findViewById(R.id.activity_release_register_tijiao).performClick();
        waitFor(e::isFinishing);
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        settle(200);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        // 我的发布 reloads with the edited title and phone.
        waitFor(() -> adapterTexts(rows(mine)).contains("二手单反"));
        assertTrue(adapterTexts(rows(mine)).contains("13800000005"));
        // The public list filtered by the newly picked district has the edited post.
        assertTrue(http("allList", "page_now=1&page_size=10&province=440000000000&city=440106000000&type=42&extend_type=422", false).contains("二手单反"));
    }
}
