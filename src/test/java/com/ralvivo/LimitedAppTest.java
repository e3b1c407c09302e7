/*
 * Robolectric tests that run MainActivity with isLimitedApp set and check its tabs, the pages
 * reached through them and the links those pages open. Each test builds the activity, selects a
 * tab, then advances the paused main looper with idle so that posted loading work finishes before
 * the views are read. The page roots come from the static fields rootViewFragmentTrack,
 * rootViewFragmentMain and rootViewFragmentNotifications rather than from the activity. Clicks are
 * checked through the data string of the next started activity.
 */
package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvivo.main.MainActivity;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class LimitedAppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static fields survive between tests in one JVM, so both are reset before each test.
        AE.isLimitedApp = true;
        AE.localAppJson = null;
    }

    private static void idle(long seconds) {
        // The paused looper runs nothing posted until time is advanced; idleFor runs every task
        // due within the span, so idle(4) covers delays up to 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int count(View root, int id) {
        // Assumes the view under id is an AdapterView whose adapter is already set; otherwise the
        // cast or the getCount call throws and the test fails.
        return ((AdapterView<?>) root.findViewById(id)).getAdapter().getCount();
    }

    private String opened() {
        // Each call consumes the next recorded activity start; if nothing was started it returns
        // null and getDataString throws.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void fourTabsShowTrackingTheMainPageAndNotificationsAndTheAlertWhenNotificationsAreOff() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications start disabled so the visible-alert case is checked first; the same shadow
        // turns them on near the end of the test.
        shadowOf(manager).setNotificationsEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(1);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        View alert = main.findViewById(R.id.alert_enable_notif);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(View.VISIBLE, AE.rootViewFragmentTrack.findViewById(R.id.track_page_no_codes_background).getVisibility());

        tabs.getTabAt(1).select();
        // Four seconds of looper time lets the main page finish filling, which the hidden progress
        // bar confirms below.
        idle(4);
        View page = AE.rootViewFragmentMain;
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(3, ((ViewPager) page.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(3, ((TabLayout) page.findViewById(R.id.tabDots)).getTabCount());
        assertEquals(6, count(page, R.id.gridCategories));
        assertEquals(4, count(page, R.id.gridBrands));
        assertEquals(View.VISIBLE, page.findViewById(R.id.specialPromo).getVisibility());
        assertEquals(4, count(page, R.id.gridHotDeals));
        assertEquals(24, count(page, R.id.gridBestSellers));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        page.findViewById(R.id.specialDealBanner).performClick();
        // Only the suffix of the started intent's data is checked, so any prefix passes.
        assertTrue(opened().endsWith("dl_target_url=https://www.aliexpress.com/sale/deal.html&aff_short_key=AFFILIATE_KEY"));
        AdapterView<?> best = page.findViewById(R.id.gridBestSellers);
        // getView with a null convertView builds a fresh row for position 0; performClick runs
        // that row's own click listener, not the grid's item listener.
        best.getAdapter().getView(0, null, best).performClick();
        assertTrue(opened().startsWith("https://s.click.aliexpress.com/"));

        tabs.getTabAt(3).select();
        idle(2);
        ListView feed = AE.rootViewFragmentNotifications.findViewById(R.id.notification_listview);
        assertEquals(3, feed.getAdapter().getCount());
        // performItemClick with a null view, position 0 and id 0 calls the list's
        // OnItemClickListener directly, so the handler cannot depend on the clicked view.
        feed.performItemClick(null, 0, 0);
        assertTrue(opened().contains("dl_target_url=https://www.aliexpress.com/sale/weekly.html"));

        shadowOf(manager).setNotificationsEnabled(true);
        // The pause/resume cycle must make the activity notice the re-enabled notifications;
        // idle(1) then runs anything it posts before the alert is checked.
        controller.pause().resume();
        idle(1);
        assertEquals(View.GONE, alert.getVisibility());
    }

    @Test
    public void theMainPageLoadsWhenItsTabIsOpenedAtOnce() {
        // The main tab is selected right after setup with no idle first, so the page must still
        // load when its tab opens before the activity has settled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle(4);
        assertEquals(6, count(AE.rootViewFragmentMain, R.id.gridCategories));
        assertEquals(View.GONE, AE.rootViewFragmentMain.findViewById(R.id.progressBar).getVisibility());
    }
}
