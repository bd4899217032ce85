/*
 * Drives MainActivity's home screen under Robolectric against a StubServer on PORT, checking that
 * region lists, banner pages and adverts load and that clicks start the expected screens with the
 * expected extras. Most tests go through start(), which sets the shared main field once the
 * loading layer hides and drops any activities queued during launch. The helpers pick, prompt and
 * opened then act on the latest dialog or the next started activity. Holding the StubServer's
 * board object while the main looper advances 600 ms orders the app's timed step before the
 * server's answer. The last test builds the two banner adapters on a bare host activity.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.StubServer;

import dornero.xm.app.dornero.adapter.BannaerViewAdapter;
import dornero.xm.app.dornero.adapter.View2Adapter;
import dornero.xm.app.dornero.custom_view.WheelView;
import dornero.xm.app.dornero.tools.XMTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home (MainFragment): region data, banner and adverts from the server, the pickers, search and the locate prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTest {
    /**
     * Set by start() in most tests and assigned directly in the retry test; each test builds its
     * own activity.
     */
    private MainActivity main;

    @Test
    public void bannerAdvertsPickersAndSearch() throws Exception {
        start();
        // Banner and advert links the app passes on are expected to be absolute URLs on this port.
        String base = "http://localhost:" + PORT + "/";
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_main_viewPager);
        // Three banner pages and six children under fragment_main_dor are what the seeded data is
        // expected to produce.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(6, ((ViewGroup) main.findViewById(R.id.fragment_main_dor)).getChildCount());
        View page = pager.getChildAt(0).findViewById(R.id.item_vp_main_img);
        // A 150 px bitmap height shows the page background is the image decoded from the server's
        // response.
        assertEquals(150, ((BitmapDrawable) page.getBackground()).getBitmap().getHeight());
        page.performClick();
        // The first banner's page click starts a screen whose Urls extra is that banner's image
        // URL.
        assertEquals(base + "img/banner_a.png", shadowOf(main).getNextStartedActivity().getStringExtra("Urls"));
        pager.getChildAt(1).findViewById(R.id.item_vp_main_img).performClick();
        // The second banner's click starts nothing, so no intent is queued.
        assertNull(shadowOf(main).getNextStartedActivity());

        final ListView ads = (ListView) main.findViewById(R.id.fragment_main_list_advert);
        // Adverts arrive after start() returns, so wait until the adapter exists and holds both
        // items before using it.
        waitFor(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 2);
        // The advert adapter's items are the decoded Bitmaps themselves.
        assertEquals(100, ((Bitmap) ads.getAdapter().getItem(0)).getHeight());
        // A freshly built item view is passed so the click goes through the list's item click
        // listener like a tap.
        ads.performItemClick(ads.getAdapter().getView(0, null, ads), 0, 0);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), web.getComponent().getClassName());
        assertEquals(base + "img/ad_a.png", web.getStringExtra("Urls"));
        // The second advert's click, like the second banner's, starts no screen.
        ads.performItemClick(ads.getAdapter().getView(1, null, ads), 1, 1);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.fragment_main_region).performClick();
        // pick(2) scrolls to the third row; with rows 重庆,广东,四川 that is 四川, which then shows as the
        // region text and is stored under MainQu.
        assertEquals("重庆,广东,四川", pick(2));
        assertEquals("四川|四川", text(R.id.fragment_main_region) + "|" + XMTools.get(main, "MainQu"));
        main.findViewById(R.id.fragment_main_txt_Sheng).performClick();
        // Leaving the wheel where it opened takes 广东 as the province.
        pick(-1);
        assertEquals("广东", text(R.id.fragment_main_txt_Sheng));
        main.findViewById(R.id.fragment_main_txt_Shi).performClick();
        // Once the lock is taken, the stub server waits before answering.
        synchronized (board()) {    // the province id comes after the app's clock has run 600 ms
            assertEquals("天河区,福田区", pick(-1));
            // The main looper runs 600 ms of the app's clock inside the lock, so the app's timed
            // step has run before any province id reply can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        assertEquals("天河区", text(R.id.fragment_main_txt_Shi));
        // The results screen starts only after the province id arrives, so opened() waits for it
        // rather than reading the queue at once.
        Intent chakan = opened();
        assertEquals(ChaKanMessageActivity.class.getName(), chakan.getComponent().getClassName());
        // city_id and po_id pair the chosen district with its province's id.
        assertEquals("440106000000|440000000000", chakan.getStringExtra("city_id") + "|" + chakan.getStringExtra("po_id"));

        ((EditText) main.findViewById(R.id.fragment_main_edtMessage)).setText(" 电脑 ");
        // The query is typed with spaces around it; the intent is expected to carry it trimmed to
        // 电脑, mess Main, and city 四川 from the region picked earlier.
        main.findViewById(R.id.fragment_main_btnSearch).performClick();
        Intent all = shadowOf(main).getNextStartedActivity();
        assertEquals(AllMessageActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("电脑|Main|四川", all.getStringExtra("searchMessage") + "|" + all.getStringExtra("mess") + "|" + all.getStringExtra("city"));
    }

    @Test
    public void cityBeforeProvinceThenLocatePromptWithoutAndWithFix() throws Exception {
        start();
        // The city picker is opened before any province has been chosen.
        main.findViewById(R.id.fragment_main_txt_Shi).performClick();
        // With no province the wheel is empty, so pick returns "" and the 城市 label stays; the
        // dialog still showing is then closed with diss.
        assertEquals("", pick(-1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("城市", text(R.id.fragment_main_txt_Shi));
        ShadowDialog.getLatestDialog().findViewById(R.id.diss).performClick();

        // Without a fix, ok on the locate prompt shows the network/permission toast and opens the
        // system location settings.
        main.findViewById(R.id.dw).performClick();
        prompt(R.id.ok);
        assertEquals("当前网络不畅或权限没开启,请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        AMapLocation fix = new AMapLocation("lbs");
        fix.setErrorCode(0);
        fix.setProvince("重庆市");
        fix.setCity("重庆市");
        fix.setDistrict("江北区");
        // The fix is fed straight to the activity's listener with error code 0, as a successful
        // locate would deliver it.
        main.onLocationChanged(fix);
        main.findViewById(R.id.dw).performClick();
        // As in the first test, the lock is held while 600 ms run so the timed step precedes the
        // province id reply.
        synchronized (board()) {
            prompt(R.id.ok);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // The region shows the full 重庆市 while the province label shows 重庆 without the trailing 市;
        // the district label is 江北区.
        assertEquals("重庆市|重庆|江北区", text(R.id.fragment_main_region) + "|" + text(R.id.fragment_main_txt_Sheng) + "|" + text(R.id.fragment_main_txt_Shi));
        Intent chakan = opened();
        assertEquals("500105000000|500000000000", chakan.getStringExtra("city_id") + "|" + chakan.getStringExtra("po_id"));
        // The same ids are also stored as the current position, and MainQu takes the located city.
        assertEquals("500105000000|500000000000|重庆市", XMTools.get(main, "dangqianweizhi_city") + "|"
                + XMTools.get(main, "dangqianweizhi_Sheng") + "|" + XMTools.get(main, "MainQu"));

        main.findViewById(R.id.dw).performClick();
        prompt(R.id.diss);
        // Dismissing the prompt with diss puts back the 省份 and 城市 placeholders and leaves Sheng
        // empty, hence the string ending in a bare separator.
        assertEquals("省份|城市|", text(R.id.fragment_main_txt_Sheng) + "|" + text(R.id.fragment_main_txt_Shi) + "|" + XMTools.get(main, "Sheng"));
    }

    @Test
    public void regionDataRetriedWhileServerDownAndReadOnce() throws Exception {
        // The server is down before the activity is built, so its first region request fails.
        server.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After 3.5 s the loading layer still shows: the app keeps waiting and retrying instead of
        // giving up.
        settle(3500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_rea).getVisibility());
        // The field takes the new server so later reads such as board() use the running instance.
        server = StubServer.start(PORT);
        waitFor(() -> main.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        // Letting 6 s more pass after success gives any pending retry time to run; the region list
        // and banners must still appear once, not doubled.
        settle(6000);
        main.findViewById(R.id.fragment_main_region).performClick();
        assertEquals("重庆,广东,四川", pick(-1));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.fragment_main_viewPager)).getAdapter().getCount());
    }

    /** Banner pagers paged on keep only the pages beside the shown one: the endless one, and one of 8 pages kept 3 a side as the screens set it. */
    @Test
    public void bannersPagedOnKeepOnlyNearbyPages() throws Exception {
        // A bare Activity hosts the pagers so the adapters run without MainActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Eight copies of one small bitmap are enough, since only page count and retention are
        // checked.
        List<Bitmap> bms = Collections.nCopies(8, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ViewPager vp = new ViewPager(host);
        host.setContentView(vp);
        vp.setAdapter(new BannaerViewAdapter(bms, host));
        // Positions up to 10 pass the 8 bitmaps; the endless adapter accepts them, and with the
        // default limit of one page a side only 3 pages stay.
        for (int i = 1; i <= 10; i++) {
            vp.setCurrentItem(i, false);
            settle(50);
        }
        // Three children: the shown page plus one neighbour on each side.
        assertEquals(3, vp.getChildCount());
        ViewPager v2 = new ViewPager(host);
        host.setContentView(v2);
        // Limit 3 matches the screens that use View2Adapter.
        v2.setOffscreenPageLimit(3);
        v2.setAdapter(new View2Adapter(bms, host));
        for (int i = 1; i < 8; i++) {
            v2.setCurrentItem(i, false);
            settle(50);
        }
        // At the last page, 7, there is no right neighbour, so pages 4 to 7 remain: 3 on the left
        // plus the shown one gives 4.
        assertEquals(4, v2.getChildCount());
    }

    private void start() throws Exception {
        // Builds the activity through create, start, resume and visible.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loading layer hides once the region data is in; views read before that would be
        // empty.
        waitFor(() -> main.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        // Screens started during launch are dropped so each later getNextStartedActivity sees only
        // what a click started.
        shadowOf(main).clearNextStartedActivities();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The open picker: turns the wheel to row (row < 0: leaves it), checks the centred row is the one taken, presses 确定; returns the rows. */
    private String pick(int row) throws Exception {
        // Gives the dialog time to lay out so the wheel has a height.
        settle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView wheel = (WheelView) d.findViewById(R.id.item_wheelview_city);
        // The wheel shows three rows, so each row is a third of its height and row n sits at
        // scrollY n*h.
        int h = wheel.getHeight() / 3;
        if (row >= 0) {
            wheel.scrollTo(0, row * h);
            // The ACTION_UP ends the gesture so the wheel settles on the scrolled row before it is
            // read.
            wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            settle(200);
        }
        // texts ends every row with a newline, so 重庆\n广东\n四川\n becomes 重庆,广东,四川, with a trailing
        // comma removed below.
        String rows = texts(wheel).replace('\n', ',');
        // The centre of the three visible rows is child scrollY/h + 1; with h 40 and row 2,
        // scrollY 80 gives child 3.
        String centred = ((TextView) ((ViewGroup) wheel.getChildAt(0)).getChildAt(wheel.getScrollY() / h + 1)).getText().toString();
        d.findViewById(R.id.ok).performClick();
        settle(50);
        // Only when 确定 closed the dialog must the centred row's text appear on screen; an empty
        // wheel keeps it open and skips this check.
        if (!d.isShowing()) assertTrue(texts(main.getWindow().getDecorView()).contains(centred + "\n"));
        // An empty wheel yields "" instead of substring(0, -1), which would throw.
        return rows.isEmpty() ? "" : rows.substring(0, rows.length() - 1);
    }

    /** The locate prompt opened by dw: presses button. */
    private void prompt(int button) throws Exception {
        // Gives the prompt time to show before its button is looked up.
        settle(400);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The results screen, opened once the province id is in. */
    private Intent opened() throws Exception {
        // peek leaves the intent queued, so getNextStartedActivity below returns that same intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The server stand-in's state: it answers each call under this lock, so a test that holds it makes the server slow. */
    private static Object board() throws Exception {
        // Reflection reads StubServer's private board field from the running server instance.
        Field f = StubServer.class.getDeclaredField("board");
        f.setAccessible(true);
        return f.get(server);
    }
}
