/*
 * Checks that MainActivity starts on the home tab with 首页, 发布 and 个人 below, that the 发布 and 个人
 * tabs start LoadActivity until loadState holds 登陆中 and then open in place, and that closing each
 * listening screen leaves the application with no registered receivers.
 */
package dornero.xm.app.dornero;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dornero.xm.app.dornero.fragment.AccBindingFragment;

import dornero.xm.app.dornero.tools.XMTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch: the home tab under the three bottom tabs; 发布 and 个人 ask for a login first. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerTest {
    @Test
    public void homeTabThenLoginGateThenOwnTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home fragment's views are read only after the loading layer hides.
        waitFor(() -> main.findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        assertNotNull(main.findViewById(R.id.fragment_main_edtMessage));
        // The three bottom tab labels must appear together and in this order in the window's text.
        assertTrue(texts(main.getWindow().getDecorView()).contains("首页\n发布\n个人"));

        // Launch-time starts are dropped so the next intent is the one the tab click started.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.activity_radio_publish).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), login.getComponent().getClassName());
        // dianjideF tells the login screen which tab asked for it: publish here, personal below.
        assertEquals("publish", login.getStringExtra("dianjideF"));
        main.findViewById(R.id.activity_radio_personal).performClick();
        assertEquals("personal", shadowOf(main).getNextStartedActivity().getStringExtra("dianjideF"));

        // With loadState set to 登陆中 the same clicks open the tabs in place; no token is needed for
        // that.
        XMTools.save(main, "登陆中", "loadState");
        main.findViewById(R.id.activity_radio_publish).performClick();
        // Lets the fragment switch run before looking up its views.
        settle(200);
        assertNotNull(main.findViewById(R.id.fragment_release_two_list));
        main.findViewById(R.id.activity_radio_personal).performClick();
        settle(200);
        assertTrue(main.findViewById(R.id.fragment_person_name).isShown());
        // Neither tab click queued a login screen this time.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Screens that listen for broadcasts stop listening once closed, however often they registered. */
    @Test
    public void closedScreensLeaveNoReceivers() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> main.get().findViewById(R.id.loading_rea).getVisibility() == View.GONE);
        ActivityController<AccBindingFragment> acc = Robolectric.buildActivity(AccBindingFragment.class).setup();
        // Pressed twice, so a screen that registers on each press would have two receivers to
        // drop.
        acc.get().findViewById(R.id.fragment_acc_binding_wx).performClick();
        acc.get().findViewById(R.id.fragment_acc_binding_wx).performClick();
        // ReleaseMessageActivity is given the two shangjiId extras; the login and register screens
        // get dianjideF personal.
        Intent form = new Intent().putExtra("shangjiId_1", "44").putExtra("shangjiId_2", ""), from = new Intent().putExtra("dianjideF", "personal");
        for (ActivityController<?> c : new ActivityController<?>[]{main, acc, Robolectric.buildActivity(LoadActivity.class, from).setup(),
                Robolectric.buildActivity(RegisterAccActivity.class, from).setup(), Robolectric.buildActivity(ReleaseMessageActivity.class, form).setup()})
            c.pause().stop().destroy();
        // Zero counts receivers across the whole application, so any screen left registered fails
        // the test.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
