package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvivo.track.Adapter_TrackSQL;
import com.ralvivo.track.TrackAddActivity;
import com.ralvivo.track.TrackListActivity;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class TrackingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String page = "https://global.cainiao.com/detail.htm?mailNoList=";
    private Adapter_TrackSQL db;

    @Before
    public void setUp() {
        TrackAddActivity.trackCreate = false;
        TrackAddActivity.trackNumber = null;
        db = new Adapter_TrackSQL(context);
        db.open();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ListView openList() {
        return Robolectric.buildActivity(TrackListActivity.class).setup().get().findViewById(R.id.trackListView);
    }

    private static View row(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (code.equals(text(v, R.id.list_item_track_code))) return v;
        }
        throw new AssertionError("no row " + code);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.list_item_track_image)).getDrawable()).getCreatedFromResId();
    }

    /** code -> {name, status, date, status code} */
    private Map<String, String[]> rows() {
        Map<String, String[]> m = new HashMap<>();
        Cursor c = db.getAllRows();
        for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) {
            m.put(c.getString(2), new String[]{c.getString(1), c.getString(3), c.getString(4), c.getString(5)});
        }
        c.close();
        return m;
    }

    private static PopupMenu menu(ListView list, String code) {
        row(list, code).findViewById(R.id.list_item_track_edit).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int item) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return dialog;
    }

    private TrackAddActivity add(String name, String code) {
        TrackAddActivity add = Robolectric.buildActivity(TrackAddActivity.class,
                new Intent().putExtra("trackCreate", "true")).setup().get();
        ((EditText) add.findViewById(R.id.add_code_editext_name)).setText(name);
        ((EditText) add.findViewById(R.id.add_code_editext)).setText(code);
        ((ViewGroup) add.findViewById(R.id.add_code_zone)).getChildAt(2).performClick();
        return add;
    }

    private static void awaitRefresh(ListView list) throws InterruptedException {
        SwipeRefreshLayout swipe = ((View) list.getParent()).findViewById(R.id.swiperefresh);
        idle(200);
        for (int i = 0; i < 400 && swipe.isRefreshing(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    @Test
    public void startRefreshStoresLocalizedStatusesShowsIconsAndNotifiesChanges() throws Exception {
        Object[][] cases = {
                {"ST000000001CN", R.string.WAIT4PICKUP, R.drawable.ic_track_icons_packing},
                {"ST000000002CN", R.string.PICKEDUP, R.drawable.ic_track_icons_shipped},
                {"ST000000003CN", R.string.DEPART_FROM_ORIGINAL_COUNTRY, R.drawable.ic_track_icons_departured},
                {"ST000000004CN", R.string.ARRIVED_AT_DEST_COUNTRY, R.drawable.ic_track_icons_arrived},
                {"ST000000005CN", R.string.DELIVERING, R.drawable.ic_track_icons_out_to_delivery},
                {"ST000000006CN", R.string.SIGNIN, R.drawable.ic_track_icons_delivered},
                {"ST000000007CN", R.string.RETURN, R.drawable.ic_track_icons_returned},
                {"ST000000008CN", R.string.DEPART_FROM_ORIGINAL_COUNTRY_EXC, R.drawable.ic_track_icons_exc},
                {"AB123456789CN", R.string.ORDER_NOT_EXISTS, R.drawable.ic_track_icons_exc}};
        for (Object[] c : cases) {
            db.insertRow("Order " + c[0], (String) c[0], "Tap", "2024-01-01 00:00:00", "WHCACCEPT");
        }
        ListView list = openList();
        awaitRefresh(list);

        db.open();
        Map<String, String[]> stored = rows();
        assertEquals("2024-04-18 07:30:00", stored.get("ST000000005CN")[2]);
        assertEquals("ORDER_NOT_EXISTS", stored.get("AB123456789CN")[3]);
        Map<String, String> notified = new HashMap<>();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertEquals(AE.CHANNEL_ID_TRACK, n.getChannelId());
            notified.put(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT));
        }
        for (Object[] c : cases) {
            String status = context.getString((Integer) c[1]);
            assertEquals(status, stored.get(c[0])[1]);
            View row = row(list, (String) c[0]);
            assertEquals(status, text(row, R.id.list_item_track_status));
            assertEquals(c[0].toString(), (int) c[2], icon(row));
            assertEquals(status, notified.get("Order " + c[0]));
        }
    }

    @Test
    public void addedCodesAreListedOnEveryOpeningADuplicateIsRefusedAndADeletedOneCanBeAddedAgain() {
        TrackAddActivity add = add("Shoes", "ST000000001CN");
        assertEquals(page + "ST000000001CN", shadowOf((WebView) add.findViewById(R.id.add_code_webview)).getLastLoadedUrl());
        assertEquals(View.GONE, add.findViewById(R.id.add_code_zone).getVisibility());
        add("", "ST000000002CN");
        add = add("Again", "ST000000001CN");
        AlertDialog error = confirm();
        assertEquals(context.getString(R.string.txt_track_code_exists),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertTrue(add.isFinishing());
        add("Again", "st000000002cn");
        confirm();

        Map<String, String[]> stored = rows();
        assertEquals(2, stored.size());
        assertEquals("Shoes", stored.get("ST000000001CN")[0]);
        assertEquals(context.getString(R.string.txt_orders_click_to_check), stored.get("ST000000001CN")[1]);
        assertEquals("ST000000002CN", stored.get("ST000000002CN")[0]);
        ListView list = openList();
        assertEquals("Shoes", text(row(list, "ST000000001CN"), R.id.list_item_track_name));
        assertEquals(R.drawable.ic_track_icons_packing, icon(row(list, "ST000000001CN")));

        choose(menu(list, "ST000000001CN"), R.id.menu_track_delete);
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        add("Shoes", "ST000000001CN");
        assertEquals(2, rows().size());

        ActivityController<TrackListActivity> again = Robolectric.buildActivity(TrackListActivity.class).setup();
        ListView second = again.get().findViewById(R.id.trackListView);
        assertEquals(2, second.getAdapter().getCount());
        again.get().findViewById(R.id.fab).performClick();
        assertEquals(TrackAddActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        add("Cup", "ST000000003CN");
        again.pause().resume();
        assertEquals(3, second.getAdapter().getCount());
    }

    @Test
    public void onlyAThirteenCharacterClipboardCodeIsPastedUpperCased() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String[][] cases = {{"st000000003cn", "ST000000003CN"}, {"st00000003cn", ""}};
        for (String[] c : cases) {
            clipboard.setPrimaryClip(ClipData.newPlainText("code", c[0]));
            TrackAddActivity add = Robolectric.buildActivity(TrackAddActivity.class,
                    new Intent().putExtra("trackCreate", "true")).setup().get();
            idle(600);
            assertEquals(c[1], ((EditText) add.findViewById(R.id.add_code_editext)).getText().toString());
        }
    }

    @Test
    public void rowIconsFollowTheStatusAndTheRowMenuRenamesAndSharesAndARowOpensItsPage() {
        db.insertRow("Lamp", "ST000000004CN", "Old", "2024-01-02 00:00:00", "WAIT4SIGNIN");
        db.insertRow("Cup", "ST000000006CN", "Old", "2024-01-01 00:00:00", "DELIVERING_FAIL");
        ListView list = openList();
        assertEquals(R.drawable.ic_track_icons_waiting, icon(row(list, "ST000000004CN")));
        assertEquals(R.drawable.ic_track_icons_exc, icon(row(list, "ST000000006CN")));

        PopupMenu menu = menu(list, "ST000000004CN");
        assertEquals(context.getString(R.string.btn_refresh) + " Lamp",
                menu.getMenu().findItem(R.id.menu_track_refresh_this).getTitle().toString());
        choose(menu, R.id.menu_track_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(R.id.custom)).getChildAt(0)).setText("Desk lamp");
        confirm();
        assertEquals("Desk lamp", rows().get("ST000000004CN")[0]);
        assertEquals("Desk lamp", text(row(list, "ST000000004CN"), R.id.list_item_track_name));

        choose(menu, R.id.menu_track_copycode);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ST000000004CN", share.getStringExtra(Intent.EXTRA_TEXT));

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TrackAddActivity page = Robolectric.buildActivity(TrackAddActivity.class, open).setup().get();
        assertEquals("Desk lamp", page.getSupportActionBar().getTitle().toString());
        assertEquals(this.page + "ST000000004CN", shadowOf((WebView) page.findViewById(R.id.add_code_webview)).getLastLoadedUrl());
    }

    @Test
    public void theRowMenusRefreshQueriesThatRowAloneAtOnce() throws Exception {
        db.insertRow("Lamp", "ST000000004CN", "Tap", "2024-01-02 00:00:00", "WHCACCEPT");
        db.insertRow("Cup", "ST000000006CN", "Tap", "2024-01-01 00:00:00", "WHCACCEPT");
        ListView list = openList();
        awaitRefresh(list);
        db.open();
        Cursor c = db.getAllRows();
        for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) {
            db.updateRow(c.getLong(0), c.getString(1), c.getString(2), "Old", "2024-01-01 00:00:00", "WHCACCEPT");
        }
        c.close();
        choose(menu(list, "ST000000006CN"), R.id.menu_track_refresh_this);
        awaitRefresh(list);
        db.open();
        assertEquals(context.getString(R.string.SIGNIN), rows().get("ST000000006CN")[1]);
        assertEquals("Old", rows().get("ST000000004CN")[1]);
    }

    @Test
    public void leavingASavedCodesPageByUpLeavesNeitherItsPageNorItsDateToTheNextAdd() {
        TrackAddActivity page = Robolectric.buildActivity(TrackAddActivity.class, new Intent()
                .putExtra("trackOpenCode", "true").putExtra("trackNumber", "ST000000004CN")
                .putExtra("trackName", "Lamp").putExtra("trackDate", "2024-01-02 00:00:00")).setup().get();
        page.onSupportNavigateUp();
        TrackAddActivity add = Robolectric.buildActivity(TrackAddActivity.class,
                new Intent().putExtra("trackCreate", "true")).setup().get();
        assertEquals("about:blank", shadowOf((WebView) add.findViewById(R.id.add_code_webview)).getLastLoadedUrl());
        ((EditText) add.findViewById(R.id.add_code_editext)).setText("ST000000005CN");
        ((ViewGroup) add.findViewById(R.id.add_code_zone)).getChildAt(2).performClick();
        assertNotEquals("2024-01-02 00:00:00", rows().get("ST000000005CN")[2]);
    }
}
