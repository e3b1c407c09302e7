/*
 * Drives HomeActivity in Robolectric through drawer items, toolbar menu items and its WebView
 * clients, and reads the results from the shadows: pages loaded, activities started, text shared,
 * preferences written and views shown. setUp resets the static fields the activity and its clients
 * read, so each test starts from the same values. open stores a login choice and then builds and
 * idles a new activity; the WebView is static, so the shadow is taken again after each open.
 */
package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ralvivo.notifications.NotificationActivity;
import com.ralvivo.search.SearchShortcutsActivity;
import com.ralvivo.track.TrackAddActivity;
import com.ralvivo.track.TrackListActivity;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(AppTestRunner.class)
public class HomeActivityTest {
    /**
     * The page loaded for a login redirect without return_url and for the help item.
     */
    private static final String ACCOUNT = "https://www.aliexpress.com/account/index.html";
    private HomeActivity home;
    private ShadowActivity screen;
    private ShadowWebView web;

    @Before
    public void setUp() {
        HomeActivity.fromLoginScreen = false;
        HomeActivity.urlFromDeeplink = "";
        BaseActivity.reloadCount = 0;
        BaseActivity.openItemWithCode = false;
        TrackAddActivity.navigateToPage = "";
        AE.AppStartUrl = "https://m.aliexpress.com/";
    }

    private void open(String userLogged) {
        AE.setted.putString("userLogged", userLogged).apply();
        // setup() runs create, start and resume; one idle second lets posted start-up work finish.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1);
        screen = shadowOf(home);
        web = shadowOf(HomeActivity.webView);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Menu drawer() {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    private String nextScreen() {
        // Each call takes the next started intent off the queue, so calls must follow the order in
        // which activities were started.
        return screen.getNextStartedActivity().getComponent().getClassName();
    }

    private String sharedText() {
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser that wraps the SEND intent, so the text is read from the
        // inner intent.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void drawerAndMenuLoadPagesAndOpenScreens() {
        open("gg");
        // The start URL set in setUp gets the language query appended.
        assertEquals("https://m.aliexpress.com/?lan=none&lang=none", web.getLastLoadedUrl());

        // performIdentifierAction goes through the same selection callback as a tap.
        drawer().performIdentifierAction(R.id.nav_home, 0);
        assertEquals("https://s.click.aliexpress.com/e/_AUipnK", web.getLastLoadedUrl());
        drawer().performIdentifierAction(R.id.nav_help, 0);
        assertEquals(ACCOUNT, web.getLastLoadedUrl());
        drawer().performIdentifierAction(R.id.nav_track, 0);
        assertEquals(TrackListActivity.class.getName(), nextScreen());
        drawer().performIdentifierAction(R.id.nav_notifications, 0);
        assertEquals(NotificationActivity.class.getName(), nextScreen());
        drawer().performIdentifierAction(R.id.nav_categories, 0);
        assertEquals("https://m.aliexpress.com/category.html", screen.getNextStartedActivity().getStringExtra("Item"));
        drawer().performIdentifierAction(R.id.nav_share, 0);
        assertEquals(AE.downloadURL, sharedText());

        screen.clickMenuItem(R.id.action_cart);
        assertEquals("https://s.click.aliexpress.com/e/_d64ACGY", web.getLastLoadedUrl());
        screen.clickMenuItem(R.id.action_search);
        assertEquals(SearchShortcutsActivity.class.getName(), nextScreen());
        screen.clickMenuItem(R.id.action_share);
        // The toolbar share sends the page now shown, which is the cart link loaded just above.
        assertEquals("https://s.click.aliexpress.com/e/_d64ACGY", sharedText());
    }

    @Test
    public void webViewRulesOpenItemsAndTrackingAndFollowDealAndLoginLinks() {
        open("gg");
        WebViewClient client = web.getWebViewClient();

        // Handled item links return true and open the product screen with the query string
        // dropped.
        assertTrue(client.shouldOverrideUrlLoading(HomeActivity.webView, "https://m.aliexpress.com/item/1005.html?sku=2"));
        Intent item = screen.getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("https://m.aliexpress.com/item/1005.html", item.getStringExtra("Item"));

        String logistics = "https://track.aliexpress.com/logistics.html?orderId=8001";
        assertTrue(client.shouldOverrideUrlLoading(HomeActivity.webView, logistics));
        assertEquals(TrackAddActivity.class.getName(), nextScreen());
        // The tracking page reaches TrackAddActivity through its static field, not an extra.
        assertEquals(logistics, TrackAddActivity.navigateToPage);

        String deal = "https://star.aliexpress.com/goto?url=https%3A%2F%2Fm.aliexpress.com%2Fsale.html";
        assertTrue(client.shouldOverrideUrlLoading(HomeActivity.webView, deal));
        // The first deal link loads its decoded target and raises the counter to 1.
        assertEquals("https://m.aliexpress.com/sale.html", web.getLastLoadedUrl());
        assertEquals(1, BaseActivity.reloadCount);
        BaseActivity.reloadCount = 4;
        // At 4 the client returns false so the WebView loads the link itself, and dealDeepLink is
        // not called, which leaves the counter at 4.
        assertFalse(client.shouldOverrideUrlLoading(HomeActivity.webView, deal));
        assertEquals(4, BaseActivity.reloadCount);

        assertTrue(client.shouldOverrideUrlLoading(HomeActivity.webView,
                "https://login.aliexpress.com/login_check.htm?return_url=https%3A%2F%2Fm.aliexpress.com%2Forders.html"));
        assertEquals("https://m.aliexpress.com/orders.html", web.getLastLoadedUrl());
        // A login check without return_url falls back to the account page.
        assertTrue(client.shouldOverrideUrlLoading(HomeActivity.webView, "https://login.aliexpress.com/login_check.htm?x=1"));
        assertEquals(ACCOUNT, web.getLastLoadedUrl());
    }

    @Test
    public void userDataAndUnreadCountFromThePageAreStoredAndShown() {
        open("gg");
        WebViewClient client = web.getWebViewClient();
        Supplier<String> notifications = () -> drawer().findItem(R.id.nav_notifications).getTitle().toString();
        String plain = home.getString(R.string.ttl_settings_notifications);

        // The page reports user data after "#AEUserData=" as name|avatar; %20 in the name decodes
        // to a space.
        client.onPageFinished(HomeActivity.webView, "https://m.aliexpress.com/#AEUserData=Ann%20Lee|https://shopapp.example/ann.png");
        client.onPageFinished(HomeActivity.webView, "https://m.aliexpress.com/#AEUserMsg=3");
        assertEquals("https://shopapp.example/ann.png", AE.sett.getString("userAvatar", ""));
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.userName)).getText().toString());
        assertEquals(3, AE.sett.getInt("AEUserMsg", 0));
        // A count above zero is shown after the title as three spaces and [n]; 0 restores the
        // plain title.
        assertEquals(plain + "   [3]", notifications.get());

        client.onPageFinished(HomeActivity.webView, "https://m.aliexpress.com/#AEUserMsg=0");
        assertEquals(plain, notifications.get());
    }

    @Test
    public void loginBarStoresTheChoiceAndLoadsThatLogin() {
        open("ae");
        View bar = home.findViewById(R.id.login_social_buttons);
        // The "ae" choice loads the store login page and shows the social login bar.
        assertEquals("https://login.aliexpress.com/", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, bar.getVisibility());

        home.findViewById(R.id.loginTW).performClick();
        assertEquals("tw", AE.sett.getString("userLogged", ""));
        // Tapping TW stores "tw", loads the third-party login with type tt and hides the bar.
        assertTrue(web.getLastLoadedUrl().startsWith("https://thirdparty.aliexpress.com/login.htm?type=tt&"));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void exitClearsTheCacheFirstWhenClearOnExitIsOn() {
        open("gg");
        drawer().performIdentifierAction(R.id.nav_exit, 0);
        // With clear-on-exit off, exit finishes at once without clearing anything.
        assertFalse(web.wasClearCacheCalled());
        assertTrue(home.isFinishing());

        AE.defaultPref.edit().putBoolean("preference_switch_clear_cache_exit", true).apply();
        // A fresh activity is opened after setting the preference.
        open("gg");
        drawer().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled());
        // With clear-on-exit on, cache and history are cleared first and finishing waits; after 2
        // idle seconds the activity is finishing.
        assertFalse(home.isFinishing());
        idle(2);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aUserNotSignedInGetsTheStoreLoginAndMessengerLinksWithoutTheAppAreDropped() {
        open("gg");
        // "no" means not signed in, so the store login page loads.
        open("no");
        assertEquals("https://login.aliexpress.com/", web.getLastLoadedUrl());

        // With this on, starting an activity that nothing can handle throws, so these calls prove
        // the messenger links are consumed (true) without an app for them.
        shadowOf(home.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(HomeActivity.webView, "whatsapp://send?text=Look"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(HomeActivity.webView, "https://m.aliexpress.com/?app=com.facebook.orca"));
    }

    @Test
    public void aPhotoTakenWhenImagesAndVideosAreAcceptedIsTheFileHandedToThePage() throws Exception {
        open("gg");
        // Granted up front so the chooser is built without a permission request.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(camera);
        // A fake camera answering both capture actions lets the chooser offer capture intents.
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(camera, filter);
        List<Uri> handed = new ArrayList<>();
        web.getWebChromeClient().onShowFileChooser(HomeActivity.webView, uris -> handed.addAll(List.of(uris)),
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*", "video/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        // The first extra intent in the chooser is expected to be the photo capture.
        Intent photo = (Intent) screen.getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // A camera that wrote to EXTRA_OUTPUT returns no data, so the page must get the file the
        // photo intent pointed at.
        home.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(photo.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath(), handed.get(0).getPath());
    }
}
