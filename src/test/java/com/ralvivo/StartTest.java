package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralvivo.main.MainActivity;
import com.ralvivo.search.SearchShortcutsActivity;
import com.ralvivo.search.SearchWidget;
import com.ralvivo.track.TrackListActivity;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

@RunWith(AppTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HomeActivity.fromLoginScreen = false;
        HomeActivity.urlFromDeeplink = "";
    }

    private Intent launch() {
        return open(context.getPackageManager().getLaunchIntentForPackage("com.ralvivo"));
    }

    private Intent open(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    private Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(context, SplashActivity.class);
    }

    private HomeActivity openHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return home;
    }

    @Test
    public void userWhoNeverChoseASignInLandsOnLogin() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void googleUserLandsOnHomeWhoseHiddenWebViewLoadsTheGoogleLogin() {
        AE.setted.putString("userLogged", "gg").apply();
        Intent next = launch();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = openHome(next);
        WebView loginWebView = home.findViewById(R.id.loginWebView);
        assertTrue(shadowOf(loginWebView).getLastLoadedUrl().contains("login.htm?type=gg"));
    }

    @Test
    public void choosingASignInStoresItAndHomeLoadsThatLoginPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginFB).performClick();
        assertEquals("fb", AE.sett.getString("userLogged", "no"));

        openHome(shadowOf(login).getNextStartedActivity());
        assertTrue(shadowOf(HomeActivity.webView).getLastLoadedUrl().contains("login.htm?type=fb"));
    }

    @Test
    public void startCreatesTheChannelsTheStartUrlAndEachHourlyWorkOnce() throws Exception {
        launch();
        launch();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(AE.CHANNEL_ID_TRACK));
        assertNotNull(notifications.getNotificationChannel(AE.CHANNEL_ID_MSG));
        assertEquals("https://m.aliexpress.com/", AE.AppStartUrl);
        for (String work : new String[]{"Worker_TrackOrders", "Worker_CheckMessages"}) {
            List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork(work).get();
            assertEquals(1, works.size());
            assertFalse(works.get(0).getState().isFinished()); // enqueued, or already running its first turn
        }
    }

    @Test
    public void linksOpenTheirScreens() {
        assertEquals(TrackListActivity.class.getName(), open(link("aliexplorer://track_page")).getComponent().getClassName());

        AE.setted.putString("userLogged", "gg").apply();
        String item = "https://www.aliexpress.com/item/100.html";
        assertEquals(HomeActivity.class.getName(), open(link("aliexplorer://" + item)).getComponent().getClassName());
        assertEquals(item, HomeActivity.urlFromDeeplink);
        open(link(item + "?x=1"));
        assertEquals(item + "?x=1", HomeActivity.urlFromDeeplink);

        AE.isLimitedApp = true;
        AE.setted.putString("userLogged", "no").apply();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void widgetOpensTheSearchPage() {
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(SearchWidget.class, R.layout.search_widget);
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget).findViewById(R.id.widget_search).performClick();
        assertEquals(SearchShortcutsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareShortcutSharesTheApp() throws Exception {
        Intent shortcut = new Intent(context, SearchShortcutsActivity.class);
        XmlResourceParser xml = context.getResources().getXml(R.xml.shortcuts);
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if ("extra".equals(xml.getName()) && xml.getEventType() == XmlResourceParser.START_TAG) {
                shortcut.putExtra(xml.getAttributeValue(ANDROID, "name"), xml.getAttributeValue(ANDROID, "value"));
            }
        }
        SearchShortcutsActivity activity = Robolectric.buildActivity(SearchShortcutsActivity.class, shortcut).setup().get();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AE.downloadURL, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationSoundResolves() throws Exception {
        try (InputStream sound = context.getContentResolver().openInputStream(AE.soundUri)) {
            assertTrue(sound.read() >= 0);
        }
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
}
