/*
 * Robolectric tests of NotificationActivity covering the feed list and where its item clicks lead,
 * the message-center button, the enable-notifications prompt, the extension cards and a
 * row-recycling case for icon loading. Some item clicks pass a URL to HomeActivity through the
 * static urlFromDeeplink and finish the activity; others start an ACTION_VIEW intent. setUp clears
 * urlFromDeeplink so each test sees only its own hand-off. Feed data arrives after setup, so tests
 * advance the main looper before reading the list.
 */
package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvivo.notifications.NotificationActivity;
import com.ralvivo.utils.AE;
import com.ralvivo.utils.Dialog_SendEmail;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class NotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HomeActivity.urlFromDeeplink = null;
    }

    /**
     * Reads a TextView's text by id; throws if the id is missing under v or is not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsItemsWhoseClicksOpenTheirLinksAndTheMessageCenter() {
        // The unread count is stored before setup; it shows in the message-center line as "3" plus
        // three spaces and the unread label.
        AE.setted.putInt("AEUserMsg", 3).apply();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ListView list = activity.findViewById(R.id.notification_listview);
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row, so the texts checked come from
        // binding alone.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Your weekly deals are here", text(first, R.id.notification_ttl));
        assertEquals("Up to 50% off on gadgets", text(first, R.id.notification_txt));
        assertEquals("Browser extension", text(list.getAdapter().getView(2, null, list), R.id.notification_ttl));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Position 0 goes to HomeActivity: its URL lands in urlFromDeeplink and the activity
        // finishes. Position 2 starts an external ACTION_VIEW intent instead. The route depends on
        // the item, not on how it is clicked.
        list.performItemClick(null, 0, 0);
        assertEquals("https://www.aliexpress.com/sale/weekly.html", HomeActivity.urlFromDeeplink);
        assertTrue(activity.isFinishing());
        list.performItemClick(null, 2, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shopapp.example/extension/chrome/", view.getDataString());

        View messages = activity.findViewById(R.id.btn_not_message_center);
        assertEquals(View.VISIBLE, messages.getVisibility());
        // The helper finds views by id under any root, so the decor view lets it reach the
        // message-center text in the activity's window.
        assertEquals("3   " + context.getString(R.string.txt_general_msg_unread), text(activity.getWindow().getDecorView(), R.id.txt_not_message_center));
        messages.performClick();
        assertEquals("https://msg.aliexpress.com/", HomeActivity.urlFromDeeplink);
    }

    @Test
    public void extensionCardsOfferTheEmailAndThePromptFollowsTheNotificationSetting() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        NotificationActivity activity = controller.get();
        // The prompt is checked after window-focus events; focus is later dropped and regained so
        // that the re-enabled state shows.
        controller.windowFocusChanged(true);
        View prompt = activity.findViewById(R.id.alert_enable_notif);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        activity.findViewById(R.id.btn_enable_notif).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent must carry the app's package name so that the system opens this
        // app's notification page.
        assertEquals("com.ralvivo", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(manager).setNotificationsEnabled(true);
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(View.GONE, prompt.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This test stores no unread count, so the message-center button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_not_message_center).getVisibility());

        assertEquals(View.GONE, activity.findViewById(R.id.card_yandex).getVisibility());
        activity.findViewById(R.id.card_chrome).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof Dialog_SendEmail);
        // Clicking a card shows the email dialog and stores dialogInstallExtension as true; the
        // default false means a missing key fails the check.
        assertTrue(AE.sett.getBoolean("dialogInstallExtension", false));
    }

    @Test
    public void aRowRecycledForAnItemWithoutIconKeepsItHiddenWhenTheEarlierLoadEnds() throws Exception {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListView list = activity.findViewById(R.id.notification_listview);
        // Invalidating the icon URL makes Picasso fetch it again instead of serving a cached
        // bitmap, so the load for row 0 is still pending when the row is rebound.
        Picasso.get().invalidate("https://shopapp.example/_src-app/icons/deals.png");
        View row = list.getAdapter().getView(0, null, list);
        // The same row view is rebound to position 1, whose item has no icon, while position 0's
        // load is still in flight; the late completion must not show the icon again.
        list.getAdapter().getView(1, row, list);
        // Picasso finishes on a background thread and delivers on the main looper, so each round
        // sleeps in real time to let the fetch run, then idles to deliver it. Forty rounds give 2
        // s of real time and 4 s of looper time.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.GONE, row.findViewById(R.id.notification_icon).getVisibility());
    }
}
