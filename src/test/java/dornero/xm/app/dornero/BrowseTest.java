/*
 * Robolectric tests that drive the browsing screens against an HTTP server on PORT: the region
 * screen, the category screen, the post list in its Main, ChaKan and Work modes, the web page, and
 * the release links and fragments. seed() adds posts once per class, and place() writes the chosen
 * place through XMTools before each screen is built, because the screens read it back for
 * locations and back links. The static server is shared by every test. A test that stops it must
 * start StubServer again and call seed() before it ends, so that later tests see the same data.
 * Helpers read adapter contents, drag the refresh view, and pop the activities and broadcasts that
 * a click starts.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import dornero.xm.app.dornero.bean.F_Release_List_Bean;
import dornero.xm.app.dornero.bean.F_Release_two_List_Bean;
import dornero.xm.app.dornero.bean.I_ChaKan_Message_Grid_Bean;
import dornero.xm.app.dornero.bean.I_Work_Message_Two_Bean;
import dornero.xm.app.dornero.custom_view.ShuaXinScr;
import dornero.xm.app.dornero.fragment.ChangePhoneFragment;
import dornero.xm.app.dornero.fragment.ReleaseFragment;
import dornero.xm.app.dornero.tools.XMTools;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing: region, category, all posts and search, the web page, and the screens of the release links. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ServerTest {
    /**
     * CQ is sent as the province and YZ as both the city and the district in seed(). The same pair
     * goes into the po_id and city_id extras and is expected back in the return intents.
     */
    static final String CQ = "500000000000", YZ = "500103000000";

    /** 渝中区 gets 11 more 整租 posts and one 便民服务 post: 13 there, 12 of them 房屋出租/整租. */
    @BeforeClass
    public static void seed() throws Exception {
        // Logs in with the demo account and reads data.token from the reply. Every add call needs
        // the token. If the login reply lacks that path, the JSON getters throw, and JUnit then
        // fails every test in the class.
        String token = new org.json.JSONObject(http("load", "username=demo&password=123456", true)).getJSONObject("data").getString("token");
        // For i from 1 to 11 this builds type 41 with extend 411 and titles 观音岩单间1 to 观音岩单间11. For
        // i = 12 it builds type 44 with an empty extend_type, titled 管道疏通. That makes 11 整租 posts
        // and one 便民服务 post.
        for (int i = 1; i <= 12; i++) {
            String t = i <= 11 ? "type=41&extend_type=411&title=观音岩单间" + i : "type=44&extend_type=&title=管道疏通";
            // Content and bg_color are URL-encoded so that '#', ',' and the non-ASCII text reach
            // the server as part of their values. The content text 内容1 to 内容12 is what the Work
            // search for 内容1 later matches.
            http("add", t + "&token=" + token + "&province=" + CQ + "&city=" + YZ + "&district=" + YZ
                    + "&phone=13800000000&content=" + URLEncoder.encode("内容" + i, "UTF-8") + "&bg_color=" + URLEncoder.encode("#E53935,#FB8C00", "UTF-8"), true);
        }
    }

    /** The chosen place as MainFragment saves it before it opens the region screen. */
    private static Application place() {
        // The application is returned so that callers can use it as the intent context. It is the
        // same context the screens later read these four saved keys from.
        Application app = RuntimeEnvironment.getApplication();
        XMTools.save(app, "渝中区", "Qu");
        XMTools.save(app, "重庆", "Sheng");
        XMTools.save(app, YZ, "dangqianweizhi_city");
        XMTools.save(app, CQ, "dangqianweizhi_Sheng");
        return app;
    }

    /**
     * Maps each adapter item to its label by type. Any item that is not one of the first three
     * bean types is cast to I_Work_Message_Two_Bean, so an unexpected type fails with a
     * ClassCastException.
     */
    private static List<String> titles(AdapterView<?> list) {
        List<String> l = new ArrayList<>();
        // The adapter is checked on each pass, so a view without an adapter gives an empty list
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            l.add(o instanceof F_Release_List_Bean ? ((F_Release_List_Bean) o).getTitle() : o instanceof F_Release_two_List_Bean
                    ? ((F_Release_two_List_Bean) o).getTitle() : o instanceof I_ChaKan_Message_Grid_Bean
                    ? ((I_ChaKan_Message_Grid_Bean) o).getText() : ((I_Work_Message_Two_Bean) o).getTitle());
        }
        return l;
    }

    /**
     * Returns -1 when no adapter is set, which keeps "not loaded yet" apart from "loaded but
     * empty" (0). all() waits on >= 0, and the empty-page checks wait on == 0.
     */
    private static int count(AdapterView<?> v) {
        return v.getAdapter() == null ? -1 : v.getAdapter().getCount();
    }

    /** A finger drag of dy pixels on the refresh view, its scroll content first moved to the end the drag pulls at. */
    private static void pull(ShuaXinScr s, int dy) {
        ((ScrollView) s.getChildAt(1)).scrollTo(0, dy < 0 ? 1 << 20 : 0);
        // scrollTo above puts the content at its bottom for an upward drag: ScrollView clamps 1 <<
        // 20 (1048576) to the real end. A downward drag starts at the top instead. All three
        // events share one timestamp. DOWN is at y = 500 and MOVE and UP are at 500 + dy, so dy =
        // -300 ends at 200, a 300 px pull toward the footer.
        long t = SystemClock.uptimeMillis();
        s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 500, 0));
        s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 500 + dy, 0));
        s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 500 + dy, 0));
    }

    /**
     * Consumes the next intent the activity started, so repeated calls walk through the starts in
     * order. If nothing was started, the intent is null and the assertion fails with a
     * NullPointerException.
     */
    private static Intent next(Activity a, Class<?> c) {
        return next(shadowOf(a).getNextStartedActivity(), c);
    }

    private static Intent next(Intent it, Class<?> c) {
        // Only the target class name is compared; extras are checked by the caller on the returned
        // intent.
        assertEquals(c.getName(), it.getComponent().getClassName());
        return it;
    }

    /**
     * Scans the recorded broadcasts newest first and returns the latest one with the action, or
     * null if none was sent.
     */
    private static Intent lastBroadcast(String action) {
        List<Intent> l = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = l.size() - 1; i >= 0; i--) if (action.equals(l.get(i).getAction())) return l.get(i);
        return null;
    }

    /**
     * place() has to run first because the region screen reads the saved place as well as the
     * city_id and po_id extras.
     */
    private ChaKanMessageActivity region() throws Exception {
        Intent it = new Intent(place(), ChaKanMessageActivity.class).putExtra("city_id", YZ).putExtra("po_id", CQ);
        ChaKanMessageActivity a = Robolectric.buildActivity(ChaKanMessageActivity.class, it).setup().get();
        AdapterView<?> grid = a.findViewById(R.id.fragment_chakan_message_grid);
        // Ready means the four category cells are in the grid and the loading overlay has closed.
        // The tests that follow rely on both.
        waitFor(() -> count(grid) == 4 && a.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Region screen: three banners, four categories and paged posts. A pull toward the footer adds
     * the next page, and a pull toward the header reloads page one.
     */
    @Test
    public void regionBannerGridPostsPagingAndCategories() throws Exception {
        ChaKanMessageActivity a = region();
        AbsListView list = a.findViewById(R.id.fragment_chakan_message_list);
        AdapterView<?> grid = a.findViewById(R.id.fragment_chakan_message_grid);
        ShuaXinScr scr = a.findViewById(R.id.fragment_chakan_message_exhibition_one);
        // YZ holds 13 posts, which are the 12 seeded plus the pre-existing 解放碑 post. The first
        // page holds 10 of them.
        waitFor(() -> count(list) == 10);
        assertEquals(0, relayoutNotices(list));
        assertEquals(3, ((ViewPager) a.findViewById(R.id.fragment_chakan_message_viewPager)).getAdapter().getCount());
        assertEquals("[房屋出租, 二手物品, 招聘求职, 便民服务]", titles(grid).toString());
        // The last post seeded comes first and the pre-existing post comes last at index 12, so
        // the list is newest first.
        assertEquals("管道疏通", titles(list).get(0));
        assertEquals("渝中区", ((TextView) a.findViewById(R.id.fragment_chakan_message_current_location)).getText().toString());

        // A footer pull appends page two: 10 + 3 = 13.
        pull(scr, -300);
        waitFor(() -> count(list) == 13);
        assertEquals("已更新", ShadowToast.getTextOfLatestToast());
        assertEquals("解放碑精装一室整租", titles(list).get(12));
        pull(scr, -300);   // past the last page: nothing to add
        waitFor(() -> "暂时没有新数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(13, count(list));
        // A header pull goes back to page one, so the count drops from 13 to 10.
        pull(scr, 300);
        waitFor(() -> count(list) == 10 && "已刷新".equals(ShadowToast.getTextOfLatestToast()));

        // Drops any intents already recorded, so next() sees only the one this click starts.
        shadowOf(a).clearNextStartedActivities();
        // Cell 0 opens the category screen with the type code 41 as title and its name as bt. The
        // region screen then finishes, so the next click needs a fresh screen.
        click(grid, 0);
        Intent two = next(a, WorkMessageTwoActivity.class);
        assertEquals("41", two.getStringExtra("title"));
        assertEquals("房屋出租", two.getStringExtra("bt"));
        assertEquals("ChaKan", two.getStringExtra("mess"));
        assertTrue(a.isFinishing());

        // Cell 3 (便民服务) opens the post list directly, passing the category name and the city and
        // also saving the name under MessageTag.
        ChaKanMessageActivity b = region();
        click((AdapterView<?>) b.findViewById(R.id.fragment_chakan_message_grid), 3);
        Intent all = next(b, AllMessageActivity.class);
        assertEquals("便民服务", all.getStringExtra("searchMessage"));
        assertEquals("ChaKan", all.getStringExtra("mess"));
        assertEquals(YZ, all.getStringExtra("city_id"));
        assertEquals("便民服务", XMTools.get(b, "MessageTag"));
    }

    /** Server down, an error status, then back: pulls end, the overlay closes, a failed footer page comes on the next pull. */
    @Test
    public void regionWhenServerFailsAndPlaceWithoutPosts() throws Exception {
        ChaKanMessageActivity a = region();
        AbsListView list = a.findViewById(R.id.fragment_chakan_message_list);
        ShuaXinScr scr = a.findViewById(R.id.fragment_chakan_message_exhibition_one);
        waitFor(() -> count(list) == 10);
        // With the server stopped, the footer pull must still end: the refresh view scrolls back
        // to 0.
        server.stop();
        pull(scr, -300);
        waitFor(() -> scr.getScrollY() == 0);
        // A screen built while the server is down must still close its loading overlay.
        ChaKanMessageActivity off = Robolectric.buildActivity(ChaKanMessageActivity.class, a.getIntent()).setup().get();
        waitFor(() -> off.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        // erring() supplies the phase that replies with an error status. Both the overlay and a
        // header pull must still finish.
        HttpServer down = erring();
        ChaKanMessageActivity b = Robolectric.buildActivity(ChaKanMessageActivity.class, a.getIntent()).setup().get();
        ShuaXinScr bscr = b.findViewById(R.id.fragment_chakan_message_exhibition_one);
        waitFor(() -> b.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        pull(bscr, 300);
        waitFor(() -> bscr.getScrollY() == 0);
        // stop(0) closes that server without waiting, and then StubServer starts again on PORT and
        // is reseeded.
        down.stop(0);
        server = StubServer.start(PORT);
        seed();
        // The footer pull that failed on a did not lose its place: the same pull now gives 13,
        // which is 10 plus the 3 on page two.
        pull(scr, -300);
        waitFor(() -> count(list) == 13);

        // 南岸区 has no posts: a header pull ends on the empty page
        Intent nan = new Intent(a.getIntent()).putExtra("city_id", "500108000000");
        // The city_id for 南岸区, where no posts were seeded.
        ChaKanMessageActivity c = Robolectric.buildActivity(ChaKanMessageActivity.class, nan).setup().get();
        ShuaXinScr cscr = c.findViewById(R.id.fragment_chakan_message_exhibition_one);
        waitFor(() -> c.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        settle(500);
        pull(cscr, 300);
        // Success needs both the spinner gone and an adapter that is set but empty, so -1 would
        // not pass.
        waitFor(() -> cscr.getScrollY() == 0 && count((AdapterView<?>) c.findViewById(R.id.fragment_chakan_message_list)) == 0);

        // The server goes after the replies and before the icons and banner pictures: each keeps its place
        ChaKanMessageActivity d = Robolectric.buildActivity(ChaKanMessageActivity.class, a.getIntent()).create().get();
        // d was only created, not resumed. Its first requests are in flight when
        // stopOnceRepliesWait stops the server.
        try {
            stopOnceRepliesWait();
            AdapterView<?> dg = d.findViewById(R.id.fragment_chakan_message_grid);
            ViewPager dvp = d.findViewById(R.id.fragment_chakan_message_viewPager);
            // The grid and banner must still fill from the replies that arrived before the stop,
            // even though the icon and picture fetches after it fail.
            waitFor(() -> count(dg) == 4 && dvp.getAdapter() != null && dvp.getAdapter().getCount() == 3);
        } finally {
            // In finally so that the server comes back for later tests even when the wait above
            // fails.
            server = StubServer.start(PORT);
            seed();
        }
    }

    /**
     * Category screen for type 41 in browse mode and in publish mode (FaBu), which opens the
     * release form.
     */
    @Test
    public void categoryGridPostsBrowseAndPublish() throws Exception {
        // title carries the type code, bt the heading shown, and mess the mode that decides the
        // screen's links.
        Intent it = new Intent(place(), WorkMessageTwoActivity.class).putExtra("title", "41").putExtra("bt", "房屋出租").putExtra("mess", "ChaKan");
        WorkMessageTwoActivity a = Robolectric.buildActivity(WorkMessageTwoActivity.class, it).setup().get();
        AdapterView<?> grid = a.findViewById(R.id.activity_work_message_two_grid);
        AdapterView<?> list = a.findViewById(R.id.activity_work_message_two_list);
        // Type 41 has two sub-categories. It has 12 posts in YZ (11 seeded plus 解放碑), of which the
        // first page shows 10.
        waitFor(() -> count(grid) == 2 && count(list) == 10);
        assertEquals(0, relayoutNotices(grid) + relayoutNotices(list));
        assertEquals("房屋出租", ((TextView) a.findViewById(R.id.fragment_work_message_two_title)).getText().toString());
        assertEquals("[整租, 合租]", titles(grid).toString());
        assertTrue(titles(list).get(0).startsWith("观音岩单间"));

        // a category without posts here: a pull shows the empty list and ends its spinner; 个人 disables itself
        WorkMessageTwoActivity e = Robolectric.buildActivity(WorkMessageTwoActivity.class, new Intent(it).putExtra("title", "42")).setup().get();
        // Type 42 has no posts in this place, so a header pull must end on an empty adapter.
        ShuaXinScr scr = e.findViewById(R.id.fragment_work_message_two_exhibition_one);
        waitFor(() -> e.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        pull(scr, 300);
        waitFor(() -> scr.getScrollY() == 0 && count((AdapterView<?>) e.findViewById(R.id.activity_work_message_two_list)) == 0);
        // The personal button sends an "aaa" broadcast with Fag set to personal and disables
        // itself, so it cannot fire twice.
        View me = e.findViewById(R.id.activity_work_message_two_personal);
        me.performClick();
        assertEquals("personal", lastBroadcast("aaa").getStringExtra("Fag"));
        assertTrue(!me.isEnabled());

        // Sub-category 0 (整租) opens the Work post list with the parent code 41 and extend type
        // 411.
        click(grid, 0);
        Intent all = next(a, AllMessageActivity.class);
        assertEquals("Work", all.getStringExtra("mess"));
        assertEquals("41", all.getStringExtra("shangjiId_1"));
        assertEquals("411", all.getStringExtra("extend_type"));

        // publishing, as ReleaseTwoFragment opens it: no post list, a sub-category opens the form
        Intent pub = new Intent(it).putExtra("mess", "FaBu");
        // In FaBu mode the location row is hidden and no post list is loaded, so its adapter stays
        // null.
        WorkMessageTwoActivity p = Robolectric.buildActivity(WorkMessageTwoActivity.class, pub).setup().get();
        AdapterView<?> pgrid = p.findViewById(R.id.activity_work_message_two_grid);
        waitFor(() -> count(pgrid) == 2);
        assertEquals(View.GONE, p.findViewById(R.id.fragment_work_message_current_location).getVisibility());
        // Cell 1 is 合租, so the form gets parent 41, child 412 and the sub-category name as title.
        click(pgrid, 1);
        Intent form = next(p, ReleaseMessageActivity.class);
        assertEquals("41", form.getStringExtra("shangjiId_1"));
        assertEquals("412", form.getStringExtra("shangjiId_2"));
        assertEquals("合租", form.getStringExtra("title"));
        assertNull(((AdapterView<?>) p.findViewById(R.id.activity_work_message_two_list)).getAdapter());
    }

    /** The category screen as the server goes: an icon that fails leaves its slot empty; no banner still clears the overlay; a failed pull ends its spinner. */
    @Test
    public void categoryScreenWithoutServer() throws Exception {
        Intent it = new Intent(place(), WorkMessageTwoActivity.class).putExtra("title", "41").putExtra("bt", "房屋出租").putExtra("mess", "ChaKan");
        try {
            // Only create() runs, so the first requests are sent but their replies are not handled
            // yet.
            WorkMessageTwoActivity a = Robolectric.buildActivity(WorkMessageTwoActivity.class, it).create().get();   // asks, reads nothing yet
            stopOnceRepliesWait();   // before the icons are fetched
            AdapterView<?> grid = a.findViewById(R.id.activity_work_message_two_grid);
            waitFor(() -> count(grid) == 2);
            // Cell 1's icon fetch failed after the stop, so its image stays null while the cell
            // itself is shown.
            assertNull(((I_Work_Message_Two_Bean) grid.getAdapter().getItem(1)).getImg());

            // b is built with no server at all. Its overlay must still close and a header pull
            // must still end.
            WorkMessageTwoActivity b = Robolectric.buildActivity(WorkMessageTwoActivity.class, it).setup().get();
            waitFor(() -> b.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
            ShuaXinScr scr = b.findViewById(R.id.fragment_work_message_two_exhibition_one);
            pull(scr, 300);
            waitFor(() -> scr.getScrollY() == 0);
        } finally {
            // Restarted and reseeded in finally for the tests that follow.
            server = stubs.StubServer.start(PORT);
            seed();
        }
    }

    /** Stops the stand-in once a screen's first replies are in and still unread: what they start next finds no server. */
    private static void stopOnceRepliesWait() throws Exception {
        // Waits up to 1500 × 10 ms = 15 s while the main looper is idle, which is until a reply
        // posts work to it. It then sleeps 500 ms before stopping the shared server. If nothing
        // arrives in 15 s, it stops the server anyway.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        Thread.sleep(500);
        server.stop();
    }

    /**
     * Built with setup(), then ready once the list has an adapter (count >= 0) and the overlay is
     * gone.
     */
    private AllMessageActivity all(Intent it) throws Exception {
        AllMessageActivity a = Robolectric.buildActivity(AllMessageActivity.class, it).setup().get();
        waitFor(() -> count((AdapterView<?>) a.findViewById(R.id.fragment_all_message_list)) >= 0
                && a.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        return a;
    }

    /**
     * The post list in each mode: its opening list, local search, and where back leads.
     */
    @Test
    public void allPostsModesSearchAndWayBack() throws Exception {
        // Main, as the home search box opens it
        Intent it = new Intent(place(), AllMessageActivity.class).putExtra("searchMessage", "单间").putExtra("addressID", "单间")
                .putExtra("city", "重庆市").putExtra("city_id", "").putExtra("extend_type", "").putExtra("mess", "Main").putExtra("shangjiId_1", "");
        // Main mode with 单间 and an empty city_id lists the 11 seeded 观音岩单间 posts.
        AllMessageActivity m = all(it);
        AdapterView<?> list = m.findViewById(R.id.fragment_all_message_list);
        waitFor(() -> count(list) == 11);
        assertEquals(0, relayoutNotices(list));
        for (String t : titles(list)) assertTrue(t, t.startsWith("观音岩单间"));
        assertEquals("重庆市", ((TextView) m.findViewById(R.id.fragment_work_message_current_location)).getText().toString());
        EditText search = m.findViewById(R.id.search_badge);
        // The search result is checked right after the click without waiting, so filtering has
        // already happened in the adapter by the time performClick returns.
        search.setText("管道疏通");
        m.findViewById(R.id.activity_all_message_sousuo).performClick();
        assertEquals("[管道疏通]", titles(list).toString());
        search.setText("");   // searching for nothing shows the opening list again
        m.findViewById(R.id.activity_all_message_sousuo).performClick();
        waitFor(() -> count(list) == 11);
        // Back in Main mode sends an "sss" broadcast with Fag set to main and finishes.
        m.findViewById(R.id.fragment_all_message_back).performClick();
        assertEquals("main", lastBroadcast("sss").getStringExtra("Fag"));
        assertTrue(m.isFinishing());

        // ChaKan, as the region grid opens it: posts of the saved province and city; back to the region
        Intent ck = new Intent(it).putExtra("searchMessage", "便民服务").putExtra("city", "渝中区").putExtra("mess", "ChaKan").putExtra("shangjiId_1", "23");
        // ChaKan mode for 便民服务 finds only the one seeded 管道疏通 post.
        AllMessageActivity c = all(ck);
        AdapterView<?> clist = c.findViewById(R.id.fragment_all_message_list);
        waitFor(() -> count(clist) == 1);
        assertEquals("管道疏通", titles(clist).get(0));
        c.findViewById(R.id.activity_all_message_personal).performClick();
        assertEquals("personal", lastBroadcast("aaa").getStringExtra("Fag"));
        assertTrue(c.isFinishing());
        // c is finishing, so a second screen checks back. ck keeps the empty city_id of it, so the
        // CQ and YZ asserted below come from what place() saved.
        AllMessageActivity c2 = all(ck);
        c2.findViewById(R.id.fragment_all_message_back).performClick();
        Intent back = next(c2, ChaKanMessageActivity.class);
        assertEquals(CQ, back.getStringExtra("po_id"));
        assertEquals(YZ, back.getStringExtra("city_id"));

        // Work, as a sub-category opens it: the 整租 posts of the place; back to the category
        XMTools.save(c, "房屋出租", "Biaotis");
        // wk has no bt extra. The 房屋出租 that the back intent carries as bt matches the Biaotis
        // value saved just above.
        Intent wk = new Intent(it).putExtra("searchMessage", "").putExtra("city", "").putExtra("mess", "Work")
                .putExtra("shangjiId_1", "41").putExtra("extend_type", "411");
        AllMessageActivity w = all(wk);
        AdapterView<?> wlist = w.findViewById(R.id.fragment_all_message_list);
        // 12 type 41 posts in the place, the first page showing 10.
        waitFor(() -> count(wlist) == 10);
        EditText wsearch = w.findViewById(R.id.search_badge);
        wsearch.setText("内容1");   // a word inside the text of two posts on this page (内容11, 内容10)
        w.findViewById(R.id.activity_all_message_sousuo).performClick();
        // The two matches are read without waiting, so this search runs on the loaded page.
        assertEquals(2, count(wlist));
        wsearch.setText("");   // back to the page, each post once
        w.findViewById(R.id.activity_all_message_sousuo).performClick();
        settle(100);
        assertEquals(10, count(wlist));
        for (String t : titles(wlist)) assertTrue(t, t.contains("整租") || t.startsWith("观音岩单间"));
        w.findViewById(R.id.fragment_all_message_back).performClick();
        Intent cat = next(w, WorkMessageTwoActivity.class);
        // Back from Work mode returns to the category whose code was passed as shangjiId_1.
        assertEquals("41", cat.getStringExtra("title"));
        assertEquals("房屋出租", cat.getStringExtra("bt"));
        assertEquals("ChaKan", cat.getStringExtra("mess"));
    }

    /** A category without posts here, a server that does not answer, then none: back, search and pulls still work. */
    @Test
    public void allPostsEmptySilentAndDownServer() throws Exception {
        // A ChaKan post list for YZ, reused below with other modes and server states.
        Intent ck = new Intent(place(), AllMessageActivity.class).putExtra("searchMessage", "").putExtra("city", "渝中区")
                .putExtra("city_id", YZ).putExtra("extend_type", "").putExtra("addressID", "").putExtra("mess", "ChaKan").putExtra("shangjiId_1", "23");
        // Work mode for type 43 and extend 431, which have no posts, so a header pull must end on
        // an empty list.
        AllMessageActivity e = Robolectric.buildActivity(AllMessageActivity.class,
                new Intent(ck).putExtra("mess", "Work").putExtra("shangjiId_1", "43").putExtra("extend_type", "431")).setup().get();
        ShuaXinScr escr = e.findViewById(R.id.fragment_all_message_exhibition_one);
        waitFor(() -> e.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        settle(500);
        pull(escr, 300);
        waitFor(() -> escr.getScrollY() == 0 && count((AdapterView<?>) e.findViewById(R.id.fragment_all_message_list)) == 0);

        // The server goes after the replies and before the banner pictures: each page keeps its place
        AllMessageActivity p = Robolectric.buildActivity(AllMessageActivity.class, ck).create().get();
        // The server is stopped here and stays down until the end of the test. Only create() ran
        // on p, so its replies were already on the way.
        stopOnceRepliesWait();
        ViewPager pvp = p.findViewById(R.id.fragment_all_message_viewPager);
        // The three banners still appear even though their pictures can no longer be fetched.
        waitFor(() -> pvp.getAdapter() != null && pvp.getAdapter().getCount() == 3);
        try (ServerSocket silent = new ServerSocket(PORT)) {   // takes the calls and answers none
            AllMessageActivity s = Robolectric.buildActivity(AllMessageActivity.class, ck).setup().get();
            // Even while requests hang unanswered, the back key leads to the region screen with
            // the saved province.
            s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(CQ, next(s, ChaKanMessageActivity.class).getStringExtra("po_id"));
        }
        for (int i = 0; i < 2; i++) {   // an error status, then no server
            // On the first pass an erring server answers. On the second, nothing listens on the
            // port, because the main server is still stopped.
            HttpServer down = i == 0 ? erring() : null;
            AllMessageActivity d = Robolectric.buildActivity(AllMessageActivity.class, ck).setup().get();
            ShuaXinScr scr = d.findViewById(R.id.fragment_all_message_exhibition_one);
            waitFor(() -> d.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
            ((EditText) d.findViewById(R.id.search_badge)).setText("单间");
            d.findViewById(R.id.activity_all_message_sousuo).performClick();
            pull(scr, 300);
            waitFor(() -> scr.getScrollY() == 0);
            if (down != null) down.stop(0);
        }
        // Restores the shared server and its posts for the tests that follow.
        server = StubServer.start(PORT);
        seed();
    }

    /**
     * Banner clicks open WebPage with the banner's link, and the page shows its overlay until the
     * load finishes.
     */
    @Test
    public void bannerLinkOpensWebPage() throws Exception {
        ChaKanMessageActivity a = region();
        ViewPager vp = a.findViewById(R.id.fragment_chakan_message_viewPager);
        shadowOf(a).clearNextStartedActivities();
        // Clicks the image of every banner page the ViewPager has created.
        for (int i = 0; i < vp.getChildCount(); i++) vp.getChildAt(i).findViewById(R.id.item_vp_main_img).performClick();
        List<String> urls = new ArrayList<>();
        // Drains every started intent. Each one must target WebPage and contributes its Urls
        // extra.
        for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null; ) urls.add(next(it, WebPage.class).getStringExtra("Urls"));
        java.util.Collections.sort(urls);   // the banner without a link opens nothing
        String base = "http://localhost:" + PORT + "/img/";
        // Of the three banners, only two carry a link. Sorting makes the order of the clicks
        // irrelevant.
        assertEquals("[" + base + "banner_a.png, " + base + "banner_c.png]", urls.toString());

        // urls.get(1) is the banner_c link after sorting.
        WebPage w = Robolectric.buildActivity(WebPage.class, new Intent().putExtra("Urls", urls.get(1))).setup().get();
        WebView web = w.findViewById(R.id.activity_web_page_web);
        assertEquals(urls.get(1), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, w.findViewById(R.id.loading_rea).getVisibility());
        // Calls onPageFinished directly, because no real page load happens here, and then expects
        // the overlay hidden.
        shadowOf(web).getWebViewClient().onPageFinished(web, urls.get(1));
        assertEquals(View.GONE, w.findViewById(R.id.loading_rea).getVisibility());
        w.findViewById(R.id.activity_web_page_back).performClick();
        assertTrue(w.isFinishing());
    }

    /** The back key takes the back arrow's way, once: a second press starts nothing more. */
    @Test
    public void backKeyReturnsOnce() throws Exception {
        Intent ck = new Intent(place(), AllMessageActivity.class).putExtra("searchMessage", "").putExtra("city", "渝中区")
                .putExtra("city_id", YZ).putExtra("extend_type", "").putExtra("addressID", "").putExtra("mess", "ChaKan").putExtra("shangjiId_1", "23");
        AllMessageActivity c = all(ck);
        // Two back presses in a row. The test expects only one started activity, checked by the
        // null below.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(CQ, next(c, ChaKanMessageActivity.class).getStringExtra("po_id"));
        assertNull(shadowOf(c).getNextStartedActivity());

        // it carries no city_id or po_id, so the YZ and CQ checked below come from the place saved
        // earlier.
        Intent it = new Intent(c, WorkMessageTwoActivity.class).putExtra("title", "42").putExtra("bt", "二手物品").putExtra("mess", "ChaKan");
        WorkMessageTwoActivity w = Robolectric.buildActivity(WorkMessageTwoActivity.class, it).setup().get();
        w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = next(w, ChaKanMessageActivity.class);
        assertEquals(YZ, back.getStringExtra("city_id"));
        assertEquals(CQ, back.getStringExtra("po_id"));
        assertTrue(w.isFinishing());
    }

    /**
     * Hosts the fragment in a plain FragmentActivity. commitNow runs the transaction at once, so
     * getView is set on return.
     */
    private static View attach(Fragment f) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView();
    }

    /**
     * The release screen's housing link, the WorkMessageActivity it opens, TestActivity, and the
     * verification code countdown in ChangePhoneFragment.
     */
    @Test
    public void releaseLinksWorkMessageTestActivityAndFragments() throws Exception {
        ReleaseFragment rf = new ReleaseFragment();
        View v = attach(rf);
        ViewPager vp = v.findViewById(R.id.fragment_release_viewPager);
        // The release screen is ready once its three banners are loaded.
        waitFor(() -> vp.getAdapter() != null && vp.getAdapter().getCount() == 3);
        // The housing button opens WorkMessageActivity titled 租房消息.
        v.findViewById(R.id.fragment_release_fangchan).performClick();
        Intent it = next(rf.getActivity(), WorkMessageActivity.class);
        assertEquals("租房消息", it.getStringExtra("title"));

        WorkMessageActivity w = Robolectric.buildActivity(WorkMessageActivity.class, it).setup().get();
        settle(100);
        assertEquals("租房消息", ((TextView) w.findViewById(R.id.fragment_work_message_title)).getText().toString());
        AdapterView<?> list = w.findViewById(R.id.fragment_work_message_list);
        // After settling, this list holds two entries.
        assertEquals(2, count(list));
        // Publish sends an "aaa" broadcast with Fag set to publish and finishes the screen.
        w.findViewById(R.id.activity_work_message_publish).performClick();
        assertEquals("publish", lastBroadcast("aaa").getStringExtra("Fag"));
        assertTrue(w.isFinishing());

        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        // TestActivity is expected to show exactly one view as its content.
        assertTrue(((android.view.ViewGroup) t.findViewById(android.R.id.content)).getChildCount() == 1);

        View cp = attach(new ChangePhoneFragment());
        TextView vc = cp.findViewById(R.id.fragment_change_message_vc_txt);
        assertTrue(cp.findViewById(R.id.fragment_change_message_phone_edt).isShown());
        // Requesting a code starts a countdown: the button soon reads 59 and is disabled.
        vc.performClick();
        settle(100);
        assertEquals("59", vc.getText().toString());
        assertTrue(!vc.isEnabled());
        // Advances the main looper clock by 60 s, which runs the remaining countdown steps and
        // enables the button again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertTrue(vc.isEnabled());
        vc.performClick();   // a second request once the countdown is over starts again at 60
        settle(100);
        assertEquals("59", vc.getText().toString());
    }
}
