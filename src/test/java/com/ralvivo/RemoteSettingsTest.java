/*
 * Robolectric tests that start HomeActivity, let it load its remote settings and check for an
 * update, then assert the drawer buttons, the item-link rule and the update path. setUp runs async
 * tasks in line, reports a connected Wi-Fi network and watches the external cache directory, where
 * the update file appears and is deleted. homeAfterUpdateCheck builds the activity and advances
 * the looper six seconds, and apkEvents reads the file events that follow. tearDown closes the
 * watcher and resets openItemWithCode, which one test switches on.
 */
package com.ralvivo;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ralvivo.utils.AE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class RemoteSettingsTest {
    private WatchService apkDir;

    @Before
    public void setUp() throws Exception {
        HomeActivity.fromLoginScreen = false;
        HomeActivity.urlFromDeeplink = "";
        BaseActivity.regexItem = "(/item/|storeHome.htm)";
        AE.AppStartUrl = "https://m.aliexpress.com/";
        AE.setted.putString("userLogged", "gg").apply();
        // the update task runs in line, and Wi-Fi is on
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The cache directory may not exist yet, and register() throws on a missing directory, so
        // mkdirs comes first.
        File cache = app.getExternalCacheDir();
        cache.mkdirs();
        apkDir = FileSystems.getDefault().newWatchService();
        // Only creations and deletions are watched, so a download shows up as one ENTRY_CREATE
        // followed by one ENTRY_DELETE, each as "KIND name".
        cache.toPath().register(apkDir, ENTRY_CREATE, ENTRY_DELETE);
    }

    @After
    public void tearDown() throws Exception {
        // openItemWithCode is static and is switched on by the first test, so resetting it keeps
        // later tests on the default item rule.
        BaseActivity.openItemWithCode = false;
        apkDir.close();
    }

    private HomeActivity homeAfterUpdateCheck() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Six seconds of looper time covers what HomeActivity posts for the settings load and the
        // update check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return home;
    }

    private List<String> apkEvents() throws InterruptedException {
        List<String> events = new ArrayList<>();
        WatchKey key;
        // Stops after two events, or when a poll waits 2 s with nothing new; reset() re-arms the
        // key, without which no further events would be signalled for it.
        while (events.size() < 2 && (key = apkDir.poll(2, TimeUnit.SECONDS)) != null) {
            for (WatchEvent<?> e : key.pollEvents()) events.add(e.kind().name() + " " + e.context());
            key.reset();
        }
        return events;
    }

    @Test
    public void stubSettingsFillTheDrawerSetTheItemRuleAndTheUpdateDownloadsOverWifi() throws Exception {
        HomeActivity home = homeAfterUpdateCheck();

        // version 126, country US: the buttons shown everywhere or in US, not BR-only, 127+ or hidden
        NavigationView nav = home.findViewById(R.id.nav_view);
        ListView buttons = nav.getHeaderView(0).findViewById(R.id.listview_json_items);
        assertEquals(2, buttons.getAdapter().getCount());
        View flash = buttons.getAdapter().getView(0, null, buttons);
        View coupons = buttons.getAdapter().getView(1, null, buttons);
        assertEquals("Flash deals", text(flash, R.id.listview_drawer_title));
        assertEquals("Coupon center", text(coupons, R.id.listview_drawer_title));
        // The coupon row hides its empty subtitle; the recycled-row check below relies on that.
        assertEquals(View.GONE, coupons.findViewById(R.id.listview_drawer_subtitle).getVisibility());

        flash.performClick();
        assertEquals("https://www.aliexpress.com/flashdeals.html", shadowOf(HomeActivity.webView).getLastLoadedUrl());
        coupons.performClick();
        Intent external = shadowOf(home).getNextStartedActivity();
        assertEquals("https://shopapp.example/coupons/", external.getDataString());
        // Flags must equal FLAG_ACTIVITY_NEW_TASK exactly, so any extra flag on the external
        // intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, external.getFlags());
        // the row that hid the coupons' empty subtitle, reused for flash deals, shows its subtitle
        assertEquals(View.VISIBLE, buttons.getAdapter().getView(0, coupons, buttons)
                .findViewById(R.id.listview_drawer_subtitle).getVisibility());

        // the stub's regexItem adds "/i/" links; its openItemWithCode is off
        String item = "https://m.aliexpress.com/i/100.html";
        // The call returns true and starts an activity whose Item extra is the link with the
        // ?spm=1 query removed.
        assertTrue(shadowOf(HomeActivity.webView).getWebViewClient()
                .shouldOverrideUrlLoading(HomeActivity.webView, item + "?spm=1"));
        assertEquals(item, shadowOf(home).getNextStartedActivity().getStringExtra("Item"));
        // With openItemWithCode on, the Item extra becomes a deep link whose dl_target_url is the
        // percent-encoded item URL, with ":" as %3A and "/" as %2F.
        BaseActivity.openItemWithCode = true;
        shadowOf(HomeActivity.webView).getWebViewClient().shouldOverrideUrlLoading(HomeActivity.webView, item);
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("Item")
                .startsWith("https://s.click.aliexpress.com/deep_link.htm?dl_target_url=https%3A%2F%2Fm.aliexpress.com%2Fi%2F100.html"));

        // online version 127 > 126: the apk is fetched over Wi-Fi, then deleted as it is not signed as the app
        assertEquals(List.of("ENTRY_CREATE com_ralvivo.apk", "ENTRY_DELETE com_ralvivo.apk"), apkEvents());
    }

    @Test
    public void storeInstallsShowTheUpdateSnackbarInsteadOfDownloading() throws Exception {
        // The store flag is set before the activity is built, so the update check shows the
        // snackbar instead of downloading.
        AE.hasAmazonAppStore = true;
        HomeActivity home = homeAfterUpdateCheck();

        assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.txt_update_available)));
        // An empty list is returned only after a poll waits 2 s with nothing new, so this check
        // costs about two seconds.
        assertEquals(List.of(), apkEvents());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose whole text equals the string,
        // so the snackbar is found without knowing its view ids.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
