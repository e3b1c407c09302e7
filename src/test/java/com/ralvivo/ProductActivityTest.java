/*
 * Robolectric tests of ProductActivity covering its menu actions and how its WebViewClient decides
 * which links to take. setUp sets the static fields the activity reads: the item regex, the
 * current item URL, the start URL, the deep-link hand-off and the tracking state. It then opens a
 * non-child product page for ITEM and finds its WebView. follow() calls shouldOverrideUrlLoading
 * directly, and any started intent is then inspected through the ShadowActivity.
 */
package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvivo.track.TrackAddActivity;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class ProductActivityTest {
    private static final String ITEM = "https://m.aliexpress.com/item/1005.html";
    private ProductActivity product;
    private ShadowActivity screen;
    private WebView web;

    @Before
    public void setUp() {
        // It starts empty; the cart test later expects HomeActivity to set it back to empty after
        // loading the hand-off.
        HomeActivity.urlFromDeeplink = "";
        HomeActivity.fromLoginScreen = false;
        AE.AppStartUrl = "https://m.aliexpress.com/";
        // Matches /item/ paths and storeHome.htm; ITEM and the child URLs used below all match.
        BaseActivity.regexItem = "(/item/|storeHome.htm)";
        BaseActivity.itemUrl = ITEM;
        TrackAddActivity.trackNumber = null;
        TrackAddActivity.trackCreate = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("Item", ITEM).putExtra("isChild", false);
        product = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        screen = shadowOf(product);
        ViewGroup content = product.findViewById(R.id.contentProduct);
        // Assumes the WebView is the first child of contentProduct's first child; a layout change
        // there breaks every test through this cast.
        web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private boolean follow(String url) {
        // true means the app took the URL itself; false leaves it for the WebView to load.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void cartHandsTheCartToHomeAndCloses() {
        assertEquals(ITEM, shadowOf(web).getLastLoadedUrl());
        screen.clickMenuItem(R.id.action_cart);
        assertEquals("https://s.click.aliexpress.com/e/_d64ACGY", HomeActivity.urlFromDeeplink);
        assertTrue(AE.closeAllStoreChildren && product.isFinishing());

        // Home, shown again, loads it
        AE.setted.putString("userLogged", "gg").apply();
        // HomeActivity is built with userLogged stored; it loads the cart URL into its static
        // webView and sets urlFromDeeplink back to empty.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("https://s.click.aliexpress.com/e/_d64ACGY", shadowOf(HomeActivity.webView).getLastLoadedUrl());
        assertEquals("", HomeActivity.urlFromDeeplink);
    }

    @Test
    public void refreshReloadsAndShareSendsThePageUrl() {
        screen.clickMenuItem(R.id.action_refresh);
        // The shadow counts reload() calls, so exactly one reload is expected.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        screen.clickMenuItem(R.id.action_share);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is wrapped in a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT and
        // carries the page URL as text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ITEM, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOpenTrackingAndChildItemsOnlyAfterThreeSeconds() {
        // The app takes a track_code/add link: the code after the last slash, LP00123456789 here,
        // goes into TrackAddActivity's static fields and that activity starts.
        assertTrue(follow("https://m.aliexpress.com/p/track_code/add/LP00123456789"));
        assertEquals(TrackAddActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertEquals("LP00123456789", TrackAddActivity.trackNumber);
        assertTrue(TrackAddActivity.trackCreate);

        String child = "https://m.aliexpress.com/item/2002.html";
        // Within three seconds of the page opening, another item's link is left to the WebView
        // (false) and nothing starts.
        assertFalse(follow(child + "?from=similar"));
        assertNull(screen.getNextStartedActivity());

        // After three seconds of looper time, the page's own item with a query (?sku=1) still
        // stays put, while another item opens a child ProductActivity with isChild set and an Item
        // extra that has the query removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(follow(ITEM + "?sku=1"));
        assertNull(screen.getNextStartedActivity());
        assertTrue(follow(child + "?from=similar"));
        Intent opened = screen.getNextStartedActivity();
        assertEquals(child, opened.getStringExtra("Item"));
        assertTrue(opened.getBooleanExtra("isChild", false));
    }

    @Test
    public void backOnTheParentItsOwnItemStaysAndOtherItemsOpenChildren() {
        String child = "https://m.aliexpress.com/item/2002.html";
        // A child page for the other item is built, as if the user then went back to the parent;
        // links are still followed through the parent's WebView.
        Robolectric.buildActivity(ProductActivity.class, new Intent(product, ProductActivity.class)
                .putExtra("Item", child).putExtra("isChild", true)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The parent keeps variants of its own item in place, while the child's item, even with a
        // different query, opens again as a new activity.
        assertFalse(follow(ITEM + "?sku=1"));
        assertNull(screen.getNextStartedActivity());
        assertTrue(follow(child + "?from=parent"));
        assertEquals(child, screen.getNextStartedActivity().getStringExtra("Item"));
    }

    @Test
    public void messengerLinksWithoutTheAppStayOnThePage() {
        // checkActivities(true) makes a start throw when no activity resolves the intent, so the
        // messenger links find no app to open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow("whatsapp://send?text=Look"));
        assertTrue(follow("https://m.aliexpress.com/share?app=com.facebook.orca"));
        // Both links return true and ITEM is still the last loaded URL, so the app neither loads
        // them nor leaves the page.
        assertEquals(ITEM, shadowOf(web).getLastLoadedUrl());
    }
}
