/*
 * Runs the real tracking and message workers through WorkManager as one-time jobs, idling
 * Robolectric's main looper while real worker threads finish. The tracking test seeds three rows,
 * then checks the one notification posted and the statuses stored afterwards. The message test
 * clears the worker's cached WebView, then plays page-finished callbacks with unread counts in the
 * fragment and checks the stored count and the notifications.
 */
package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralvivo.track.Adapter_TrackSQL;
import com.ralvivo.utils.AE;
import com.ralvivo.utils.BG_Function_CheckMsg;
import com.ralvivo.utils.Worker_CheckMessages;
import com.ralvivo.utils.Worker_TrackOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class BackgroundChecksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds: each moves the main looper 100 ms of virtual time and sleeps 50 ms of
        // real time so background threads can move on, which is about 20 s of real time in all.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a worker that never finishes fails here.
        assertTrue(done.getAsBoolean());
    }

    /**
     * A one-time request runs at once instead of waiting for the hourly schedule.
     */
    private void run(Class<? extends ListenableWorker> worker) throws InterruptedException {
        OneTimeWorkRequest work = OneTimeWorkRequest.from(worker);
        WorkManager.getInstance(context).enqueue(work);
        idleUntil(() -> {
            try {
                // isFinished is true for succeeded, failed and cancelled alike, so a failed worker
                // also ends the wait and the assertions that follow catch it.
                return WorkManager.getInstance(context).getWorkInfoById(work.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void trackWorkerNotifiesOnlyRowsWhoseDateChanged() throws Exception {
        // The three rows get different fates: "Gift" is the only one expected to notify, "Same"
        // gets a new status without a notification, and "Lost" keeps ORDER_NOT_EXISTS.
        Adapter_TrackSQL db = new Adapter_TrackSQL(context);
        db.open();
        db.insertRow("Same", "ST000000005CN", "Old", "2024-04-18 07:30:00", "ARRIVED_AT_DEST_COUNTRY");
        db.insertRow("Gift", "ST000000006CN", "Old", "2024-04-10 16:45:00", "DELIVERING");
        db.insertRow("Lost", "AB123456789CN", "Old", "2024-01-01 00:00:00", "ORDER_NOT_EXISTS");

        run(Worker_TrackOrders.class);

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(AE.CHANNEL_ID_TRACK, n.getChannelId());
        assertEquals("Gift", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is the app string named after the row's new status, SIGNIN here.
        assertEquals(context.getString(R.string.SIGNIN), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        StringBuilder stored = new StringBuilder();
        Cursor c = db.getAllRows();
        for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) {
            // Columns 2 and 5 hold the tracking number and the status, as the expected string
            // shows; it lists rows in the order getAllRows returns them.
            stored.append(c.getString(2)).append('=').append(c.getString(5)).append(' ');
        }
        c.close();
        assertEquals("AB123456789CN=ORDER_NOT_EXISTS ST000000005CN=DELIVERING ST000000006CN=SIGNIN ", stored.toString());
    }

    @Test
    public void messageWorkerStoresTheUnreadCountAndNotifiesOnlyANewCount() throws Exception {
        Field field = BG_Function_CheckMsg.class.getDeclaredField("bg_wv");
        field.setAccessible(true);
        // bg_wv is a static, so it is cleared first; otherwise a WebView from an earlier test
        // would be reused instead of one created by this run.
        field.set(null, null);
        run(Worker_CheckMessages.class);
        // One more idle runs main-thread work posted as the worker finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebView wv = (WebView) field.get(null);
        assertEquals("https://mbest.aliexpress.com/m/promote.htm", shadowOf(wv).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());
        String page = "https://mbest.aliexpress.com/m/promote.htm#AEUserMsg=";

        // The page reports the unread count after "#AEUserMsg=" in the URL fragment; 3 is stored
        // and posts one notification titled with the count.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, page + 3);
        assertEquals(3, AE.sett.getInt("AEUserMsg", 0));
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(AE.CHANNEL_ID_MSG, posted.get(0).getChannelId());
        assertEquals("3 " + context.getString(R.string.txt_general_msg_unread),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The notifications are cleared so the rest only shows what these calls post.
        AE.notificationManager.cancelAll();
        // The same count of 3 again posts nothing, and a drop to 0 posts nothing either.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, page + 3);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, page + 0);
        // A default of -1 proves that 0 was actually written.
        assertEquals(0, AE.sett.getInt("AEUserMsg", -1));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
