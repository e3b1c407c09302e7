/*
 * Runs the app's main screen: a full-screen WebView showing the store site, with a toolbar, a
 * navigation drawer and a social-login bar around it. onCreate reads saved preferences, picks the
 * start URL, configures the WebView and calls WebViewNavigation, which loads the first page and
 * installs clients that intercept links, inject scripts and styles, and read user data out of
 * callback URLs. Sign-in runs in a second, hidden WebView, and its progress is tracked through
 * static flags such as userLoggedThisSession that the drawer and menu handlers share. A remote
 * JSON file, fetched shortly after start, supplies the item-matching pattern, extra drawer entries
 * and the online app version used for update prompts.
 */
package com.ralvivo;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralvivo.notifications.NotificationActivity;
import com.ralvivo.search.SearchShortcutsActivity;
import com.ralvivo.settings.Fragment_Settings;
import com.ralvivo.settings.SettingsActivity;
import com.ralvivo.track.TrackAddActivity;
import com.ralvivo.track.TrackListActivity;
import com.ralvivo.utils.AE;
import com.ralvivo.utils.Adapter_ListviewDrawer;
import com.ralvivo.utils.AppAutoUpdate;
import com.ralvivo.utils.Dialog_Rate;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the drawer's item listener, so onNavigationItemSelected receives every drawer menu click.
 */
public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Public and static so other screens can reach the drawer and main WebView; each onCreate
     * replaces them with this instance's views.
     */
    public static DrawerLayout drawerLayout;
    public static WebView webView;
    /**
     * Filled in from outside this class; HandleDeepLinks consumes it and always resets it to an
     * empty string, so a deep link is acted on once.
     */
    public static String urlFromDeeplink = "";

    /**
     * urlLogin is chosen by socialLoginTypes from the four provider URLs or the store login page;
     * SocialWebViewURL holds the last page the hidden login WebView finished, for the 20-second
     * stuck-login check.
     */
    private static String urlLogin, ggLogin, fbLogin, twLogin, vkLogin, loginTypeName, UserAvatar, SocialWebViewURL;
    /**
     * views counts resumes for the rate and extension prompts and drops to 0 on any keyboard show
     * or hide; checkMsg caps how often get_messages.js is injected; intentsOfLogin counts
     * login-gated taps since the last login snackbar.
     */
    private static int views, rateAppVersionClicked, checkMsg, intentsOfLogin, numMsgSaved;
    /**
     * onFinished gates the one-time work in onPageFinished and is set back to false before nearly
     * every new navigation; redirectHome makes the next /account page start jump to homeURL.
     */
    private static boolean SettingsOpened, userLoggedThisSession, redirectHome, onFinished;
    private static MenuItem notifications;
    /**
     * Stays 0 when the remote settings fail, and 0 is never above the installed version, so no
     * update is offered.
     */
    private static int appVersionOnline;
    /**
     * Per instance, unlike the static counters, so a new HomeActivity may show the rate dialog
     * once again.
     */
    private boolean doNotShowRateThisSession;
    private WebView loginWebView;
    private ProgressBar progressBar;
    private SwitchCompat switchChat;
    private static String listStartPage;

    private NavigationView navigationView;
    private LinearLayout socialLoginBar;

    /**
     * Drawer extras built from the remote JSON; appended to and never cleared, so it relies on
     * getAppSettingsJson running once per instance.
     */
    private final ArrayList<Adapter_ListviewDrawer.ListviewDrawer_Item> mNavItems = new ArrayList<>();

    public static boolean fromLoginScreen;

    // Upload files
    private static ValueCallback<Uri[]> file_path;
    /**
     * Upload state shared between onShowFileChooser and onActivityResult: file_path is the WebView
     * callback waiting for files, and cam_file_data is the file: URI of the capture target offered
     * to the camera.
     */
    private static String file_type, cam_file_data;
    private static String[] mimetypes;
    private static int file_req_code;

    /**
     * Completes a pending file-chooser request. A cancel hands null back to the page, a success
     * hands back the chosen URIs, and the callback is then cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Uri[] results = null;

        // The WebView expects the callback to be answered even on cancel, or the page's upload
        // control stays waiting.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == file_req_code) {
            file_path.onReceiveValue(null);
            return;
        }

        if (resultCode == Activity.RESULT_OK && requestCode == file_req_code) {
            if (null == file_path) {
                return;
            }
            // Camera captures may come back without intent data
            ClipData clipData = intent != null ? intent.getClipData() : null;
            String stringData = intent != null ? intent.getDataString() : null;

            // No data and no clip means the camera wrote straight to the EXTRA_OUTPUT file, so the
            // saved cam_file_data path becomes the single result.
            if (clipData == null && stringData == null && cam_file_data != null) {
                results = new Uri[]{Uri.parse(cam_file_data)};
            } else {
                // A multi-select returns its items in ClipData; for three picked images results
                // holds three URIs in pick order.
                if (clipData != null) { // checking if multiple files selected or not
                    final int numSelectedFiles = clipData.getItemCount();
                    results = new Uri[numSelectedFiles];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else {
                    results = new Uri[]{Uri.parse(stringData)};
                }
            }
        }

        // Reached for any result with this request code and with other codes as well; results
        // stays null unless the RESULT_OK branch filled it.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    /**
     * Setup order matters: preferences and URLs first, then the toolbar and drawer, the login bar
     * (which sets urlLogin), the start-page choice, WebView settings, and finally
     * WebViewNavigation, which performs the first load and needs all of those.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // "aliexpress" is the default start-page choice; it is compared again below to set
        // startURL.
        listStartPage = AE.defaultPref.getString("preference_list_startpage", "aliexpress");
        // Both lan and lang carry the app language; for language "de" the home URL ends in
        // "?lan=de&lang=de".
        homeURL = AE.AppStartUrl + "?lan=" + AE.AppLanguage + "&lang=" + AE.AppLanguage;
        startURL = "https://www.aliexpress.com?lan=" + AE.AppLanguage + "&lang=" + AE.AppLanguage;
        onFinished = false;
        // The last app version for which the rate dialog was acted on; rateDialog compares it with
        // the installed version.
        rateAppVersionClicked = AE.sett.getInt("rateAppVersionClicked", 0);

        // Social Login and Avatar
        ggLogin = "https://thirdparty.aliexpress.com/login.htm?type=gg"
                + "&from=msite&return_url=https%3A%2F%2Fwww.aliexpress.com%2Faccount%2Findex.html";
        fbLogin = "https://thirdparty.aliexpress.com/login.htm?type=fb"
                + "&from=msite&return_url=https%3A%2F%2Fwww.aliexpress.com%2Faccount%2Findex.html";
        twLogin = "https://thirdparty.aliexpress.com/login.htm?type=tt"
                + "&from=msite&return_url=https%3A%2F%2Fwww.aliexpress.com%2Faccount%2Findex.html";
        vkLogin = "https://thirdparty.aliexpress.com/login.htm?type=vk"
                + "&from=msite&return_url=https%3A%2F%2Fwww.aliexpress.com%2Faccount%2Findex.html";

        // Unread count starts at 0 and is updated from AEUserMsg callback URLs seen in
        // onPageFinished.
        numMsgSaved = 0;

        // Upload files
        file_req_code = 1;
        // The GET_CONTENT intent accepts any type, while EXTRA_MIME_TYPES narrows the picker to
        // images and videos.
        file_type = "*/*";
        mimetypes = new String[]{"image/*", "video/*"};
        // Cleared so a capture path from an earlier chooser is not reported for a new request.
        cam_file_data = null;

        // Set Mobile or Desktop UserAgent
        setMobileDesktopMode();

        String screenType = getResources().getString(R.string.screen_type);

        // Toolbar design
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 36 is raw pixels, not dp, so the toolbar's physical height varies with screen density.
        try {
            if (screenType.equals("desktop") || switchComputerMode) {
                ViewGroup.LayoutParams rl = toolbar.getLayoutParams();
                rl.height = 36;
                toolbar.setLayoutParams(rl);
            }
        } catch (Exception ignored) {
        }

        // Navigation Drawer Menu
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the hamburger icon to the drawer; syncState draws it in the right open
        // or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        Menu menu = navigationView.getMenu();
        // Kept so onPageFinished can put the unread count in this item's title.
        notifications = menu.findItem(R.id.nav_notifications);

        // Progress Circle
        progressBar = findViewById(R.id.progressBar);

        // Load remote app settings
        AE.handler.postDelayed(this::getAppSettingsJson, 500);

        // Social Login buttons bar - recover user logged option
        socialLoginBar = findViewById(R.id.login_social_buttons);
        // socialLoginTypes must run first: it sets urlLogin and loginTypeName, which
        // WebViewNavigation, loginWebview and the snackbar read.
        socialLoginTypes();
        socialLoginBarFunction();

        // Social Login buttons bar - show it for AliExpress login users
        if (userLogged.equals("ae")) {
            socialLoginBar.setVisibility(View.VISIBLE);
            StartBgAnimation(findViewById(R.id.txtView_social_login));
        }

        // The bar hides itself after 15 seconds whether or not it was shown.
        AE.handler.postDelayed(() -> socialLoginBar.setVisibility(View.GONE), 15000);
        Button close_social_login = findViewById(R.id.socialCloseBtn);
        close_social_login.setOnClickListener(v -> socialLoginBar.setVisibility(View.GONE));

        // Start page url
        if (listStartPage.equals("aliexpress")) {
            startURL = homeURL;
        }

        if (listStartPage.equals("flashdeals")) {
            startURL = "https://s.click.aliexpress.com/e/_A9ndsG";
            if (AE.isRussiaCIS) {
                startURL = "https://alitems.co/g/vv3q4oey1v780233a1c9b6d1781017/?ulp=https%3A%2F%2Fflashdeals.aliexpress.com%2F";
            }
        }

        // && binds tighter than ||, so this reads (tmall and CIS) or (tmall and Russian).
        if (listStartPage.equals("tmall") && AE.isRussiaCIS || listStartPage.equals("tmall") && AE.AppLanguage.equals("ru")) {
            startURL = "https://alitems.co/g/vv3q4oey1v780233a1c9b6d1781017/?ulp=https%3A%2F%2Ftmall.aliexpress.ru";
        }

        // Failures here are ignored, so a missing action bar or home button leaves the screen
        // working without them.
        try {
            // Action Bar without title
            ActionBar ab = Objects.requireNonNull(getSupportActionBar());
            ab.setDisplayShowTitleEnabled(false);

            // Home button from toolbar
            ImageButton home = findViewById(R.id.toolbar_home_button);
            home.setOnClickListener(v -> {
                onFinished = false;
                webView.loadUrl(homeURL);
            });

            // 11.11 sale icon during November 1-12
            Calendar cal = Calendar.getInstance();
            int currentMonth = cal.get(Calendar.MONTH);
            int currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            if (currentMonth == Calendar.NOVEMBER && currentDayOfMonth <= 12) {
                home.setImageResource(R.drawable.ic_1111);
            }

        } catch (Exception ignored) {
        }

        // Main Webview
        webView = findViewById(R.id.webView);

        // DOM storage and JavaScript are required by the injected scripts; file URLs may not reach
        // other files or other origins.
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        // The WebView's own user agent is saved before any override, so other code can restore or
        // compare it.
        AE.realUserAgent = webSettings.getUserAgentString();

        // Portrait forces the mobile user agent; landscape keeps whatever setMobileDesktopMode
        // chose.
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            webView.getSettings().setUserAgentString(AE.userAgentMobile);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Performs the first page load and installs the WebView and Chrome clients; everything the
        // clients read must be set before this call.
        WebViewNavigation();

        // Handle deep links from other apps
        HandleDeepLinks();

        // Tmall and Yandex from the menu
        try {
            MenuItem yandex = menu.findItem(R.id.nav_yandex);
            MenuItem tmall = menu.findItem(R.id.nav_tmall);
            if (AE.isRussiaCIS || AE.SystemLang.equals("ru") || AE.AppLanguage.equals("ru")) {
                yandex.setVisible(true);
                tmall.setVisible(true);
            }
        } catch (Exception ignored) {
        }

        // OneSignal Triggers
        try {
            HashMap<String, Object> triggers = new HashMap<>();
            triggers.put("userLang", AE.DefaultLanguage);
            triggers.put("userCountry", AE.UserCountry);
            triggers.put("appVersion", AE.currAppVersion);
            OneSignal.addTriggers(triggers);
        } catch (Exception ignored) {
        }

        // Any keyboard change zeroes views, so the rate prompt waits for four quiet resumes
        // without typing in between.
        KeyboardVisibilityEvent.setEventListener(HomeActivity.this, isOpen -> views = 0);

        // Ask to enable notifications if they are off
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            enableNotificationsDialog();
        }

        AE.handler.postDelayed(AE::checkTrackCodesOnUserPresent, 5000);

        // Message Center optimization ON/OFF
        switchChat = findViewById(R.id.switch_oldchat);
        boolean switchChatVal = AE.sett.getBoolean("switchChat", false);

        if ((!switchChatVal && AE.isTablet) || (!switchChatVal && AE.isTabletLarge) || (switchChatVal)) {
            switchChat.setChecked(true);
        }

        msgCenterOptimization = !switchChat.isChecked();
        // The listener is attached after the initial setChecked, so the start-up state does not
        // trigger a save or reload.
        switchChat.setOnCheckedChangeListener((buttonView, isChecked) -> switchChatFunction());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs on every return to the screen: refreshes mode flags, handles pending deep links,
     * applies settings changes, counts the view for prompts and repairs a broken current URL.
     */
    @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public void onResume() {
        super.onResume();

        AE.searchFromHome = false;
        AE.appIsOpen = true;
        setMobileDesktopMode();

        // Get deep link
        Intent intent = getIntent();
        // The intent is stored back with its action removed before the deep-link URL is checked.
        intent.setAction(null);
        setIntent(intent);

        HandleDeepLinks();

        // comes from settings changing language and/or currency
        if (SettingsOpened && AE.isMobile) {

            onFinished = false;
            SettingsOpened = false;
            listCurrency = Fragment_Settings.settingsCurrency;
            AE.currencyCode = listCurrency;
            // Prices are shown in USD by default, so a rate is only needed for other currencies.
            if (!listCurrency.equals("USD")) {
                getCurrency();
            }

            if (AE.userChangedLang) {
                // The reload waits 500 ms; English goes to the global mobile site, other languages
                // to a language subdomain, e.g. "es" loads m.es.aliexpress.com with lan and lang
                // set to es.
                AE.handler.postDelayed(() -> {
                    onFinished = false;
                    try {
                        AE.DefaultLanguage = Fragment_Settings.settingsLanguage;
                        if (AE.DefaultLanguage.equals("en")) {
                            webView.loadUrl("https://m.aliexpress.com/?site=glo&lan=en&lang=en");
                        } else {
                            webView.loadUrl("https://m." + AE.DefaultLanguage + ".aliexpress.com/" + "?lan=" + AE.DefaultLanguage + "&lang=" + AE.DefaultLanguage);
                        }
                    } catch (Exception e) {
                        // If the language value is missing the reload falls back to the home URL.
                        webView.loadUrl(homeURL);
                    }

                    AE.userChangedLang = false;
                }, 500);
            }
        }

        // Progress Circle
        progressBar.setVisibility(View.GONE);

        // rateDialog increments views, and dialogInstallExtension reads it, so this order matters.
        rateDialog();
        dialogInstallExtension();

        // getUrl may return null; the exception that follows is caught and treated the same as a
        // "/null/" URL.
        try {
            // Reload the start page if the current URL is broken
            if (webView.getUrl().contains("/null/")) {
                webView.loadUrl(AE.AppStartUrl);
            }
        } catch (Exception e) {
            webView.loadUrl(AE.AppStartUrl);
        }

        System.gc();
    }

    /**
     * Back first closes an open drawer, then walks WebView history with a 5-second spinner, and
     * only leaves the activity when there is no history.
     */
    @SuppressLint("GestureBackNavigation")
    @Override
    public void onBackPressed() {

        onFinished = false;
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (webView.canGoBack()) {
                progressBar.setVisibility(View.VISIBLE);
                AE.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears cache, form data and history only when the clear-on-exit setting is on.
        deleteAppCache();
    }

    /**
     * Search appears only in mobile mode and refresh only outside it, so exactly one of the two is
     * visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        if (!AE.isMobile) {
            MenuItem action_search = menu.findItem(R.id.action_search);
            action_search.setVisible(false);
        }

        if (AE.isMobile) {
            MenuItem action_refresh = menu.findItem(R.id.action_refresh);
            action_refresh.setVisible(false);
        }

        // Avatar on Toolbar
        try {
            RelativeLayout user_info = findViewById(R.id.userArea);
            // The toolbar avatar either waits for the hidden social login to finish or, once
            // signed in this session, opens the account page.
            user_info.setOnClickListener(v -> {
                onFinished = false;
                if (!userLoggedThisSession) {
                    waitForSocialLogin();
                } else {
                    webView.loadUrl("https://www.aliexpress.com/account/index.html");
                    startNavigationFromDrawer();
                }
            });
            StartBgAnimation(findViewById(R.id.userArea));
        } catch (Exception ignored) {
        }

        return true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item presses here.
        int id = item.getItemId();
        onFinished = false;
        // The cart link depends on region and on mobile or desktop mode; this branch returns at
        // once and skips the handler chain below.
        if (id == R.id.action_cart) {
            if (AE.isRussiaCIS) {
                if (AE.isMobile) {
                    webView.loadUrl("https://alitems.co/g/vv3q4oey1v780233a1c9b6d1781017/?ulp=https%3A%2F%2Fm.aliexpress.com%2Fp%2Fshoppingcart%2Findex.html");
                } else {
                    webView.loadUrl("https://alitems.co/g/vv3q4oey1v780233a1c9b6d1781017/?ulp=https%3A%2F%2Fwww.aliexpress.com%2Fp%2Fshoppingcart%2Findex.html");
                }
            } else {
                if (AE.isMobile) {
                    webView.loadUrl("https://s.click.aliexpress.com/e/_d64ACGY");
                } else {
                    webView.loadUrl("https://s.click.aliexpress.com/e/_dZV9Lx2");
                }
            }

            progressBar.setVisibility(View.VISIBLE);
            return true;

        } else if (id == R.id.action_search) {
            AE.searchFromHome = true;
            Intent intent = new Intent(HomeActivity.this, SearchShortcutsActivity.class);
            startActivity(intent);
        }

        if (id == R.id.action_share) {
            shareWebviewFunction(webView);
        }

        if (id == R.id.action_refresh) {
            webView.reload();
            progressBar.setVisibility(View.VISIBLE);
        }

        // Share and refresh are reported as not consumed; super decides the final result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * setIntent makes the new intent the one getIntent returns in the next onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        HandleDeepLinks();
    }

    /**
     * Each id is checked with its own if, then the drawer is closed and a 5-second spinner shown
     * for every item, including ones that open other screens or dialogs.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        onFinished = false;

        if (id == R.id.nav_home) {
            // homeURL is replaced too, so the toolbar home button later returns to this page
            // rather than the start-up one.
            homeURL = AE.isRussiaCIS ? "https://alitems.co/g/vv3q4oey1v780233a1c9b6d1781017" : "https://s.click.aliexpress.com/e/_AUipnK";
            webView.loadUrl(homeURL);
        }

        if (id == R.id.nav_tmall) {
            homeURL = "https://alitems.co/g/vv3q4oey1v780233a1c9b6d1781017/?ulp=https%3A%2F%2Ftmall.aliexpress.ru";
            webView.loadUrl(homeURL);
        }

        if (id == R.id.nav_track) {
            Intent intent = new Intent(HomeActivity.this, TrackListActivity.class);
            startActivity(intent);
        }

        if (id == R.id.nav_notifications) {
            Intent intent = new Intent(HomeActivity.this, NotificationActivity.class);
            startActivity(intent);
        }

        // Login-gated items first wait for the hidden social login; once userLoggedThisSession is
        // true they load their page directly.
        if (id == R.id.nav_myorders) {
            if (!userLoggedThisSession) {
                waitForSocialLogin();
            } else {
                itemUrl = "https://trade.aliexpress.com/orderList.htm";
                if (AE.isMobile) {
                    itemUrl = "https://m.aliexpress.com/orderlist.html";
                }
                // Orders go through WebViewOpenItem, which strips the query string and opens it in
                // ProductActivity.
                WebViewOpenItem();
            }
        }

        if (id == R.id.nav_message) {
            if (!userLoggedThisSession) {
                waitForSocialLogin();
            } else {
                webView.loadUrl("https://msg.aliexpress.com/");
            }
        }

        if (id == R.id.nav_categories) {
            if (AE.isMobile) {
                itemUrl = "https://m.aliexpress.com/category.html";
                WebViewOpenItem();
            } else {
                webView.loadUrl("https://www.aliexpress.com/all-wholesale-products.html");
            }
        }

        if (id == R.id.nav_wishlist) {
            if (!userLoggedThisSession) {
                waitForSocialLogin();
            } else {
                if (AE.isMobile) {
                    itemUrl = "https://m.aliexpress.com/wishlist.html";
                    WebViewOpenItem();
                } else {
                    webView.loadUrl("https://my.aliexpress.com/wishlist/wish_list_product_list.htm");
                }
            }
        }

        if (id == R.id.nav_flashdeals) {
            String deals = "https://s.click.aliexpress.com/e/_A9ndsG";
            if (AE.isRussiaCIS) {
                deals = "https://alitems.co/g/vv3q4oey1v780233a1c9b6d1781017/?ulp=https%3A%2F%2Fflashdeals.aliexpress.com%2F";
            }

            if (AE.isMobile) {
                itemUrl = deals;
                WebViewOpenItem();
            } else {
                webView.loadUrl(deals);
            }
        }

        if (id == R.id.nav_chrome) {
            AE.extensionChrome(this);
        }

        if (id == R.id.nav_edge || id == R.id.nav_yandex) {
            AE.extensionSendEmail(this);
        }

        if (id == R.id.nav_firefox) {
            AE.extensionFirefox(this);
        }

        if (id == R.id.nav_settings) {
            // Flag read in onResume to pick up a changed currency or language; NO_HISTORY keeps
            // settings off the back stack.
            SettingsOpened = true;
            Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }

        if (id == R.id.nav_help) {
            webView.loadUrl("https://www.aliexpress.com/account/index.html");
        }

        if (id == R.id.nav_share) {
            shareAppFunction();
        }

        if (id == R.id.nav_rate) {
            showRateDialog();
        }

        if (id == R.id.nav_instagram) {
            AE.followInstagram();
        }

        if (id == R.id.nav_exit) {
            deleteAppCache();
            // With clear-on-exit on, a snackbar is shown and the task is finished 2 seconds later
            // so the message can be seen.
            if (switchClearCacheExit) {
                Snackbar.make(webView, getResources().getString(R.string.txt_clear_cache) + "...", 1300).show();
                AE.handler.postDelayed(HomeActivity.this::finishAndRemoveTask, 2000);
            } else {
                finishAndRemoveTask();
            }
        }

        startNavigationFromDrawer();
        return true;
    }

    /**
     * Item URLs, matched by regexItem case-insensitively, load the start page and open the product
     * 3.5 seconds later; other http links load directly in the main WebView; any other value is
     * ignored.
     */
    private void HandleDeepLinks() {

        try {
            // Both pattern and URL are lowercased, so "/ITEM/" in a link matches a "/item/"
            // pattern.
            Pattern regExPattern = Pattern.compile(regexItem.toLowerCase());
            Matcher matcher = regExPattern.matcher(urlFromDeeplink.toLowerCase());

            // check if valid item from deeplink
            if (matcher.find()) {
                // urlFromDeeplink is emptied before WebViewOpenItem runs, which matters because
                // WebViewOpenItem does nothing while that field contains "/item/".
                itemUrl = urlFromDeeplink;
                urlFromDeeplink = "";

                // load the start page first
                webView.loadUrl(startURL);

                // then open the item
                AE.handler.postDelayed(HomeActivity.this::WebViewOpenItem, 3500);

                // or just open normal deeplink
            } else if (urlFromDeeplink.startsWith("http")) {
                onFinished = false;
                webView.loadUrl(urlFromDeeplink);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Cleared on every path so the same link is not replayed on the next resume.
            urlFromDeeplink = "";
        } catch (Exception ignored) {
        }
    }

    /**
     * Performs the first page load and installs the link-handling WebViewClient and the
     * file-upload WebChromeClient.
     */
    @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n"})
    public void WebViewNavigation() {

        onFinished = false;
        // After the login screen, or for store-account and not-signed-in users, the hidden login
        // is dropped (which marks the session as signed in) and the main view shows the login page
        // itself.
        if (fromLoginScreen || userLogged.equals("ae") || userLogged.equals("no")) {
            removeLoginWebview(false);

            webView.loadUrl(urlLogin);
        } else {

            webView.loadUrl(startURL);

            // Social login in a hidden webview after the first page started loading
            AE.handler.postDelayed(HomeActivity.this::loginWebview, 1000);
        }

        webView.setWebViewClient(new WebViewClient() {

            // Returning true means the app handled the link and the WebView stays put; false lets
            // the WebView load it. Only http or // links can reach a false; every other scheme
            // ends at the final return true.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                // FB Messenger
                if (url.contains("com.facebook.orca")) {
                    Intent messenger = new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/000000000000"));
                    try {
                        startActivity(messenger);
                    } catch (ActivityNotFoundException ignored) {
                    }

                    return true;

                } else if (url.startsWith("whatsapp://")
                        || url.startsWith("fb-messenger://")) {
                    Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Without the app installed the link is dropped
                    try {
                        startActivity(external);
                    } catch (ActivityNotFoundException ignored) {
                    }

                    // open product
                } else if (url.startsWith("http") || url.startsWith("//")) {

                    try {
                        Pattern regExPattern = Pattern.compile(regexItem.toLowerCase());
                        Matcher matcher = regExPattern.matcher(url.toLowerCase());

                        // check if valid item url
                        if (matcher.find()) {

                            if (listStartPage.equals("flashdeals") && url.contains("__mobile")) {
                                return false;
                            }

                            itemUrl = url;
                            WebViewOpenItem();

                            return true;
                        }
                    } catch (Exception ignore) {
                    }

                    // Order tracking links open the track screen
                    if (url.contains("logistics.html?orderId=")) {
                        TrackAddActivity.navigateToPage = url;
                        startActivity(new Intent(HomeActivity.this, TrackAddActivity.class));
                        return true;
                    }

                    // Ignore app data callback URLs
                    if (url.contains("AEUser")) {
                        return true;
                    }

                    // Remember which social login is used
                    if (url.contains("thirdparty")) {
                        if (url.contains("type=gg")) {
                            AE.setted.putString("userLogged", "gg").apply();
                        }
                        if (url.contains("type=fb")) {
                            AE.setted.putString("userLogged", "fb").apply();
                        }
                        if (url.contains("type=tt")) {
                            AE.setted.putString("userLogged", "tw").apply();
                        }
                        if (url.contains("type=vk")) {
                            AE.setted.putString("userLogged", "vk").apply();
                        }
                    }

                    // Product ping links open the product
                    if (url.contains("/p4p/ping")) {
                        String id = Uri.parse(url).getQueryParameter("productId");
                        itemUrl = "https://www.aliexpress.com/item/" + id + ".html";
                        WebViewOpenItem();
                        return true;

                    }

                    // others deeplinks
                    else if (url.contains("goto?url") && reloadCount <= 3) {
                        dealDeepLink(view, url);
                        return true;

                        // Re-login if session expires (precaution)
                    } else if (url.contains("best.") && !userLoggedThisSession) {
                        webviewLoginRedirects(view, url);
                    }

                    // Login check redirect
                    if (url.contains("/login_check.htm")) {
                        webviewLoginRedirects(view, url);
                        return true;

                        // Open some links in an external app
                    } else if (url.contains("is.gd") || url.contains("youtube.com/watch?v=") || url.contains("?sub_confirmation=1") || url.contains("facebook") && (url.contains("sharer.php"))) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;

                        // Ignore Play Store links to AliExpress apps
                    } else if (url.contains("play.google.com") && url.contains("com.alibaba")) {
                        return true;

                        // Links to this app open the store
                    } else if (url.contains(AE.appID)) {
                        AE.goToMarket();
                        return true;

                        // close pages load the account page
                    } else if (url.contains(".com/close.htm") || url.contains("snscb.htm")) {
                        view.loadUrl("https://www.aliexpress.com/account/index.html");
                        return true;

                    } else {

                        // Let the WebView load everything else
                        progressBar.setVisibility(View.VISIBLE);
                        AE.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
                        return false;
                    }
                }

                return true;
            }

            // Runs for every resource of a page. It shows the chat switch only on the message
            // center, and on that site's CSS requests either strips all stylesheets (optimized
            // mode) or injects a rule hiding the side navigation.
            @Override
            public void onLoadResource(WebView view, String url) {

                try {

                    // Show the chat switch only on the message center
                    String webViewURL = view.getUrl();
                    Objects.requireNonNull(webViewURL);
                    if (webViewURL.contains("msg.ali")) {
                        switchChat.setVisibility(View.VISIBLE);
                    } else {
                        switchChat.setVisibility(View.GONE);
                    }

                    // The forceNoOptimization marker in the page URL opts that page out of both
                    // CSS changes.
                    if (Objects.requireNonNull(view.getUrl()).contains("msg.ali")
                            && !view.getUrl().contains("forceNoOptimization")
                            && url.contains(".css")) {

                        // Optimized styling applies to phones and small tablets only; large
                        // tablets always get the lighter style injection.
                        if ((msgCenterOptimization && AE.isMobile) || (msgCenterOptimization && AE.isTablet && !AE.isTabletLarge)) {
                            view.loadUrl("javascript:(function(){document.querySelectorAll('link[rel=\"stylesheet\"]').forEach(item => item.remove());})()");
                        } else {
                            view.loadUrl("javascript:(function(){" +
                                    "css='#nav-box{display:none!important}#page-content .me-body-container,#root{width:100%!important}',style=document.createElement('style'),document.head.appendChild(style),style.appendChild(document.createTextNode(css));})()");
                        }
                    }

                } catch (Exception ignored) {
                }

                super.onLoadResource(view, url);
            }

            // Skipped for redirect and social-provider pages. Otherwise it consumes redirectHome,
            // injects head content, adds message-center helpers and resets onFinished so the next
            // onPageFinished does its one-time work.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (!url.contains("s.click") && !url.contains("thirdparty") && !url.contains("google.c")
                        && !url.contains("facebook.c") && !url.contains("twitter.c") && !url.contains("vk.c")) {

                    // redirectHome is set after a close or callback page; the next /account page
                    // start is swapped for homeURL once.
                    if (redirectHome && url.contains("/account")) {
                        redirectHome = false;
                        view.loadUrl(homeURL);
                    }

                    // Head injections
                    webviewInjectOnHead(view);

                    // Chat balloon helper on mobile site
                    if ((msgCenterOptimization && AE.isMobile) || (msgCenterOptimization && AE.isTablet && !AE.isTabletLarge)) {
                        if (url.contains("msg.ali") && !url.contains("forceNoOptimization")) {
                            // set strings
                            view.loadUrl("javascript:(function(){txt_msgCenter = '" + getResources().getString(R.string.btn_message) + "';txt_problem = '" + getResources().getString(R.string.txt_general_problems) + "';txt_refresh = '" + getResources().getString(R.string.btn_refresh) + "';})()");

                            // set js file
                            AE.injectJsCssFile(webView, "js/msg_center.js", "js", "head");

                            // The two stylesheets follow the script at 150 and 300 ms, so they
                            // land in a fixed order after it.
                            AE.handler.postDelayed(() -> {
                                // set css file
                                AE.injectJsCssFile(webView, "css/msg_center_chat.css", "css", "head");
                            }, 150);

                            AE.handler.postDelayed(() -> {
                                // set css2 file
                                AE.injectJsCssFile(webView, "css/msg_center.css", "css", "head");
                            }, 300);
                        }
                    }

                    onFinished = false;
                }
            }

            // Gated by onFinished, so one-time injections happen once per navigation until
            // something resets the flag. The avatar refresh, user-data, unread-count, purchase and
            // resolution checks below run on every finish.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (!onFinished) {
                    if (!url.contains("s.click") && !url.contains("AEUser") && (url.indexOf("aliexpress") < 30)) {

                        // prevent back to login screen, force load home after it
                        if (url.contains("snscb.htm") || url.contains(".com/close.htm")) {
                            redirectHome = true;
                            view.loadUrl("https://www.aliexpress.com/account/index.html");
                        }

                        // Payment error page redirects to unpaid orders
                        if (url.contains("alipay.com/error.htm")) {
                            view.loadUrl("https://m.aliexpress.com/orderlist.html?orderStatus=aeWaitPaymentOrders");
                        }

                        // javascript snippet - currency converter bubble
                        try {
                            // "0.00" means no rate was loaded; the script gets the currency code
                            // and local rate as page globals before it loads.
                            if (AE.isMobile && !AE.currencyVal.equals("0.00") && !AE.currencyCode.equals("USD")) {
                                String currSnippet = "(function(){bd=document.body;Moeda='" + AE.currencyCode + "';" + "LocalRate='" + AE.currencyVal + "';" + "js=document.createElement('script'),js.async=!0,js.src='https://assets.example/_src-app/currency/_app-currency-converter.js',document.body.appendChild(js);})()";
                                view.loadUrl("javascript:" + currSnippet);
                            }
                        } catch (Exception ignored) {
                        }

                        // --------------------------------------------------
                        // INJECT CSS AND JS FILES (After Page Finished)
                        // --------------------------------------------------

                        if (!url.contains("thirdparty") && !url.contains("google.c")
                                && !url.contains("facebook.c") && !url.contains("twitter.c")
                                && !url.contains("vk.c")) {

                            // Body injections
                            webviewInjectOnBody(view);

                            // Custom App snippets
                            AE.injectJsCssFile(webView, "js/app_functions.js", "js", "body");

                            // Get messages js
                            checkMsg++;
                            if (checkMsg <= 5) {
                                AE.injectJsCssFile(webView, "js/get_messages.js", "js", "body");
                            }
                        }

                        // Get messages CSS and JS on Message center
                        if (msgCenterOptimization && url.contains("msg.ali")
                                && !url.contains("forceNoOptimization")) {

                            // Mobile adjusts
                            if (AE.isMobile || AE.isTablet && !AE.isTabletLarge) {
                                AE.handler.postDelayed(() -> {
                                    AE.injectJsCssFile(webView, "css/msg_center_chat_balloon.css", "css", "head");
                                }, 300);
                            }

                            AE.injectJsCssFile(webView, "js/get_messages.js", "js", "body");
                        }

                        // Further finishes of the same navigation skip the block above until
                        // onFinished is cleared again.
                        onFinished = true;
                    }
                }

                // Refresh avatar and user name
                setAvatar();

                // Fetch avatar and user data
                try {

                    // Avatar data is fetched while only the default image is known, or whenever an
                    // account page loads.
                    if (UserAvatar.contains("user-avatar-default.png") || (url.indexOf("/account") > 0)) {
                        AE.injectJsCssFile(webView, "js/get_avatar.js", "js", "body");
                    }

                    // get username
                    if (url.contains("AEUserData")) {
                        // Expected shape is AEUserData=name|avatarUrl; "[|]" escapes the pipe for
                        // split. A URL without a pipe throws on index 1 and nothing is saved.
                        String data = url.split("AEUserData=")[1];
                        String name = data.split("[|]")[0];
                        String avatar = data.split("[|]")[1];

                        AE.setted.putString("userName", name).apply();
                        AE.setted.putString("userAvatar", avatar).apply();
                    }

                } catch (Exception ignored) {
                }

                // Get notifications number saved
                try {

                    if (url.contains("AEUserMsg")) {
                        // The value after AEUserMsg= must be a plain integer; "…AEUserMsg=3" sets
                        // the drawer title to "Notifications   [3]", and 0 restores the plain
                        // title. Non-numbers throw and are ignored.
                        numMsgSaved = Integer.parseInt(url.split("AEUserMsg=")[1]);
                        AE.setted.putInt("AEUserMsg", numMsgSaved).apply();

                        if (numMsgSaved != 0) {
                            notifications.setTitle(getString(R.string.ttl_settings_notifications) + "   [" + numMsgSaved + "]");
                        } else {
                            notifications.setTitle(getString(R.string.ttl_settings_notifications));
                        }
                    }

                } catch (Exception ignored) {
                }

                // Share prompt after a successful purchase
                try {

                    // && binds tighter than ||: a payment result with both cashier values, or any
                    // AEUserSuccess URL, triggers the share prompt.
                    if (url.contains("payresult.htm") && url.contains("cashierRequestNo") && url.contains("cashierRequestToken") || url.contains("AEUserSuccess")) {
                        showShareAfterBuy(HomeActivity.this);
                    }

                } catch (Exception ignored) {
                }

                // Suggest high resolution on large tablets
                try {
                    // Asked only on large tablets not already in computer mode, on the home page
                    // link, until either answer saves "1".
                    if (url.contains("_AUipnK") && AE.isTabletLarge && !switchComputerMode && AE.sett.getString("showHighResolution", "0").equals("0")) {
                        showHighResolution(HomeActivity.this);
                    }
                } catch (Exception ignored) {
                }

                // Progress Circle
                progressBar.setVisibility(View.GONE);

                // clean memory
                System.gc();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Takes over the page's file input when permissions are granted: it stores
            // filePathCallback, builds optional photo and video capture intents plus a content
            // picker, and launches them in one chooser; onActivityResult later answers the
            // callback.
            @SuppressLint("IntentReset")
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Permissions required to use camera and external storage
                if (file_permission()) {

                    file_path = filePathCallback;
                    boolean image = false;
                    boolean video = false;

                    for (String s : fileChooserParams.getAcceptTypes()) {
                        for (String type : s.split(", ?+")) {
                            switch (type) {
                                case "image/*":
                                    image = true;
                                    break;
                                case "video/*":
                                    video = true;
                                    break;
                                case "*/*":
                                    image = true;
                                    video = true;
                                    break;
                            }
                        }
                    }

                    // No specification
                    if (fileChooserParams.getAcceptTypes().length == 0) {
                        image = true;
                        video = true;
                    }

                    Intent ImageIntent = null;
                    // Check if image was selected
                    if (image) {
                        // For Camera Photo
                        ImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure Device has Camera to Handle the Intent
                        if (ImageIntent.resolveActivity(getPackageManager()) != null) {

                            // Create File to Hold the Image
                            File photoFile = null;

                            try {
                                photoFile = create_image();
                                ImageIntent.putExtra("PhotoPath", cam_file_data);
                            } catch (IOException ex) {
                                // Print Stack exception
                                ex.printStackTrace();
                            }

                            // Continue if File was Successfully Created
                            if (photoFile != null) {
                                // The file: URI is saved so onActivityResult can return it when
                                // the camera answers without data.
                                cam_file_data = "file:" + photoFile.getAbsolutePath();
                                ImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                // If the file cannot be created the photo option is dropped rather
                                // than launched without an output target.
                                ImageIntent = null;
                            }
                        }
                    }

                    Intent videoIntent = null;
                    // Check if video was selected
                    if (video) {
                        // For Video
                        videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        // Ensure Device has Camera to Handle the Intent
                        if (videoIntent.resolveActivity(getPackageManager()) != null) {

                            // Create File to Hold the Video
                            File videoFile = null;

                            try {
                                videoFile = create_video();
                            } catch (IOException ex) {
                                // Print Stack exception
                                ex.printStackTrace();
                            }

                            // Continue if File was successfully created
                            if (videoFile != null) {
                                // A video comes back with its Uri in the result, so when a photo
                                // is offered too the saved path stays the photo's
                                if (ImageIntent == null) {
                                    cam_file_data = "file:" + videoFile.getAbsolutePath();
                                }

                                videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                            } else {
                                videoIntent = null;
                            }
                        }
                    }

                    // For GetContent Intent
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);

                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(file_type);
                    i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

                    // Setup chooser intent, selections
                    Intent chooserIntent;
                    Intent[] intentArray;

                    // Capture intents go in EXTRA_INITIAL_INTENTS so they appear beside the
                    // content picker; with neither, only the picker shows.
                    if (ImageIntent != null && videoIntent != null) {
                        intentArray = new Intent[]{ImageIntent, videoIntent};
                    } else if (ImageIntent != null) {
                        intentArray = new Intent[]{ImageIntent};
                    } else if (videoIntent != null) {
                        intentArray = new Intent[]{videoIntent};
                    } else {
                        intentArray = new Intent[0];
                    }


                    chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // Init file chooser result
                    startActivityForResult(chooserIntent, file_req_code);
                    return true;

                // No permissions to use filechooser, return false
                // Permission request was made in the file_permission() function
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Signs in with the saved provider in a second, view-only WebView without images or cache;
     * WebView cookies are shared app-wide, so a login completed here applies to the main WebView.
     */
    @SuppressLint("JavascriptInterface")
    private void loginWebview() {

        loginWebView = findViewById(R.id.loginWebView);
        WebSettings webSettings = loginWebView.getSettings();
        webSettings.setBlockNetworkImage(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        loginWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // best. and callback pages are pushed on toward the account page by the same
                // redirects the main WebView uses.
                if (url.contains("best.")) {
                    webviewLoginRedirects(view, url);
                }

                if (url.contains("snscb.htm") || url.contains("/close.htm")) {
                    view.loadUrl("https://www.aliexpress.com/account/index.html");
                }

                // Login done once an AliExpress page is reached
                if (!url.contains("google.") && !url.contains("facebook.")
                        && !url.contains("twitter.") && !url.contains("vk.")) {
                    if (url.startsWith("https://home.a") || url.contains("/account")
                            || url.contains("/best.") || url.contains("/mbest.")) {
                        removeLoginWebview(true);
                    }
                }

                // Back on the login page: retry the social login
                if (url.contains("https://login.aliexpress.com/?flag=1")) {
                    socialLoginTypes();
                    view.loadUrl(urlLogin);
                }

                // Last URL Visited (OAUTH page for example)
                SocialWebViewURL = url;
            }
        });

        loginWebView.loadUrl(urlLogin);
        SnackbarLogin();

        // After 20 seconds CheckSocialLoginWorking decides whether the login got stuck.
        AE.handler.postDelayed(HomeActivity.this::CheckSocialLoginWorking, 20000);
    }

    // If login is still stuck on the OAuth page, show the login bar again
    private void CheckSocialLoginWorking() {
        try {
            if (SocialWebViewURL.contains("google.") || SocialWebViewURL.contains("facebook.")
                    || SocialWebViewURL.contains("twitter.") || SocialWebViewURL.contains("vk.")) {
                String txtError = getResources().getText(R.string.txt_error) + ": " + getResources().getText(R.string.txt_general_try_again);
                ((TextView) findViewById(R.id.txtView_social_login)).setText(txtError);
                ((TextView) findViewById(R.id.txtView_quick_access)).setText(getResources().getText(R.string.nav_header_subtitle));

                AE.handler.postDelayed(() -> removeLoginWebview(false), 1000);

                socialLoginBar.setVisibility(View.VISIBLE);
                StartBgAnimation(findViewById(R.id.txtView_social_login));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Ends the hidden login, whether it succeeded or was given up, and always sets
     * userLoggedThisSession, so gated menu items stop waiting. With showWelcome true and a social
     * type saved, a welcome banner slides in.
     */
    private void removeLoginWebview(Boolean showWelcome) {

        userLoggedThisSession = true;
        try {
            // Failures after the WebView is gone are ignored, so a second call is harmless.
            SocialWebViewURL = "";
            ((ViewManager) loginWebView.getParent()).removeView(loginWebView);
            loginWebView.destroy();
        } catch (Exception ignored) {
        }

        userLogged = AE.sett.getString("userLogged", "no");

        // Welcome back message (Social Login)
        if (showWelcome && !userLogged.equals("no") && !userLogged.equals("ae")) {
            try {
                FrameLayout welcome_frame = findViewById(R.id.welcome_frame);
                welcome_frame.setVisibility(View.VISIBLE);
                LinearLayout welcome_grid = findViewById(R.id.welcome_grid);
                welcome_grid.setClipToOutline(true);

                // Welcome text
                String getTxt_welcome = getResources().getString(R.string.txt_welcome);
                String getUserName = AE.sett.getString("userName", "AliExplorer");
                TextView welcome_text = findViewById(R.id.welcome_text);
                welcome_text.setText(getTxt_welcome + ", " + getUserName + "!");

                // Avatar
                ImageView welcome_avatar = findViewById(R.id.welcome_avatar);
                Picasso.get().load(UserAvatar).into(welcome_avatar);

                // Notifications
                if (numMsgSaved != 0) {
                    TextView welcome_unread_msgs = findViewById(R.id.welcome_unread_msgs);
                    String getTxt_notifications = getResources().getString(R.string.txt_general_msg_unread);
                    welcome_unread_msgs.setText(numMsgSaved + " " + getTxt_notifications);
                    welcome_unread_msgs.setVisibility(View.VISIBLE);
                } else {
                    // Without the unread line the grid gets extra top padding in its place.
                    welcome_grid.setPadding(getResources().getDimensionPixelSize(R.dimen.dp10),
                            getResources().getDimensionPixelSize(R.dimen.dp48),
                            getResources().getDimensionPixelSize(R.dimen.dp10), 0);
                }

                // Slide the welcome banner in
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) welcome_frame.getLayoutParams();
                // The banner slides from its layout bottom margin to 0 in 300 ms, reverses at 3.5
                // s taking another 300 ms, and is hidden at 3.8 s when it is back off screen.
                ValueAnimator animator = ValueAnimator.ofInt(layoutParams.bottomMargin, 0);
                animator.addUpdateListener(animation -> {
                    layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                    welcome_frame.requestLayout();
                });
                animator.setDuration(300);

                // Reverse after 3.5 seconds
                AE.handler.postDelayed(animator::reverse, 3500);
                animator.start();

                AE.handler.postDelayed(() -> welcome_frame.setVisibility(View.GONE), 3800);
            } catch (Exception ignored) {
            }
        }

        // Free memory
        System.gc();
    }

    // Open item in App
    private void WebViewOpenItem() {

        if (!urlFromDeeplink.contains("/item/")) {

            Intent intent = new Intent(HomeActivity.this, ProductActivity.class);

            if (openItemWithCode) {
                intent.putExtra("Item", "https://s.click.aliexpress.com/deep_link.htm?dl_target_url=" + Uri.encode(itemUrl.split("[?]")[0]) + "&aff_short_key=_AUipnK");

            } else {
                intent.putExtra("Item", itemUrl.split("[?]")[0]);
            }

            intent.putExtra("isChild", false);
            startActivity(intent);
        }
    }

    // Get social user logged
    private void socialLoginTypes() {

        userLogged = AE.sett.getString("userLogged", "no");
        if (!userLogged.equals("no")) {
            switch (userLogged) {
                case "gg":
                    loginTypeName = "Google";
                    urlLogin = ggLogin;
                    break;
                case "fb":
                    loginTypeName = "Facebook";
                    urlLogin = fbLogin;
                    break;
                case "tw":
                    loginTypeName = "Twitter";
                    urlLogin = twLogin;
                    break;
                case "vk":
                    loginTypeName = "VK";
                    urlLogin = vkLogin;
                    break;
                case "ae":
                    loginTypeName = "AliExpress";
                    urlLogin = "https://login.aliexpress.com/";
                    break;
            }
        } else {
            // Not signed in yet: the store's own login page
            urlLogin = "https://login.aliexpress.com/";
        }
    }

    /**
     * Each provider button logs the main WebView out, hides the bar and saves the type before
     * loading that provider's login, so the next start uses the same provider.
     */
    private void socialLoginBarFunction() {

        Button buttonGoogleLogin = findViewById(R.id.loginGG);
        buttonGoogleLogin.setOnClickListener(v -> {
            AE.clearWebviewAndLogout(webView);

            socialLoginBar.setVisibility(View.GONE);
            AE.setted.putString("userLogged", "gg").apply();
            webView.loadUrl(ggLogin);
        });

        Button buttonFacebookLogin = findViewById(R.id.loginFB);
        buttonFacebookLogin.setOnClickListener(v -> {
            AE.clearWebviewAndLogout(webView);

            socialLoginBar.setVisibility(View.GONE);
            AE.setted.putString("userLogged", "fb").apply();
            webView.loadUrl(fbLogin);
        });

        Button buttonTwitterLogin = findViewById(R.id.loginTW);
        buttonTwitterLogin.setOnClickListener(v -> {
            AE.clearWebviewAndLogout(webView);

            socialLoginBar.setVisibility(View.GONE);
            AE.setted.putString("userLogged", "tw").apply();
            webView.loadUrl(twLogin);
        });

        Button buttonVKLogin = findViewById(R.id.loginVK);
        buttonVKLogin.setOnClickListener(v -> {
            AE.clearWebviewAndLogout(webView);

            socialLoginBar.setVisibility(View.GONE);
            AE.setted.putString("userLogged", "vk").apply();
            webView.loadUrl(vkLogin);
        });
    }

    @SuppressLint("SetTextI18n")
    private void SnackbarLogin() {
        // Resets the gated-tap counter, so each new auto-login gets its own two taps before the
        // fallback in waitForSocialLogin.
        intentsOfLogin = 0;

        try {
            Snackbar snackbar = Snackbar.make(webView, this.getResources().getString(R.string.snackbar_autologin) + ": " + loginTypeName, 5000);
            View snackBarView = snackbar.getView();
            snackBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_animation));
            StartBgAnimation(snackBarView);

            snackbar.show();
        } catch (Exception ignored) {
        }
    }

    private void showRateDialog() {
        Dialog_Rate myRatingDialog = new Dialog_Rate(HomeActivity.this);
        myRatingDialog.show();
    }

    /**
     * Shown 3 seconds after start while the saved version is below the current one; "No" stores
     * the current version so the question waits for an update, while "Yes" stores nothing.
     */
    private void enableNotificationsDialog() {
        AE.handler.postDelayed(() -> {

            if (AE.sett.getInt("enableNotifications", 0) < AE.currAppVersion) {

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle(getResources().getString(R.string.ttl_settings_notifications));
                builder.setMessage(getResources().getString(R.string.txt_enable_notifications_promo) + " " + getResources().getString(R.string.txt_enable_notifications));
                builder.setPositiveButton(getResources().getString(R.string.txt_general_yes), (dialog, which) -> AE.enableNotifications(HomeActivity.this));
                builder.setNegativeButton(getResources().getString(R.string.txt_general_no), (dialog, which) -> AE.setted.putInt("enableNotifications", AE.currAppVersion).apply());
                builder.show();
            }
        }, 3000);
    }

    private void setAvatar() {
        try {
            UserAvatar = AE.sett.getString("userAvatar", "https://assets.example/_src-app/user-avatar-default.png");
            String UserName = AE.sett.getString("userName", "AliExplorer");

            // Avatar and username from Social Login
            ImageView userImage = findViewById(R.id.userImage);
            Picasso.get().load(UserAvatar).into(userImage);
            TextView userName = findViewById(R.id.userName);
            // Names stored from callback URLs may still contain %20, which is shown as a space.
            userName.setText(UserName.replace("%20", " "));
            TextView userMsg = findViewById(R.id.userMsg);
            userMsg.setText(getResources().getString(R.string.btn_myaliexpress));
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts this resume and shows the rate dialog once per instance when views is exactly 4, the
     * version was not rated yet and fewer than 4 stars were given; a keyboard event resets the
     * count to 0.
     */
    @SuppressLint("ShowToast")
    private void rateDialog() {
        views++;
        if (!doNotShowRateThisSession) {
            int starRatingClicked = AE.sett.getInt("starRating", 0);

            // Show once per session on the fourth view, if this version was not rated yet
            if (rateAppVersionClicked < AE.currAppVersion && views == 4 && starRatingClicked < 4) {
                Dialog_Rate myRatingDialog = new Dialog_Rate(HomeActivity.this);
                myRatingDialog.show();
                doNotShowRateThisSession = true;
            }
        }
    }

    private void switchChatFunction() {
        AE.setted.putBoolean("switchChat", switchChat.isChecked()).apply();
        // Unchecked means optimized; the message center is reloaded so the new styling applies at
        // once.
        msgCenterOptimization = !switchChat.isChecked();
        webView.loadUrl("https://msg.aliexpress.com/");
    }

    private void dialogInstallExtension() {

        int starRatingClicked = AE.sett.getInt("starRating", 0);
        boolean dialogInstallExtension = AE.sett.getBoolean("dialogInstallExtension", false);

        // Offered after more than five views to users who have given any star rating, unless the
        // saved flag is set.
        if (views > 5 && !dialogInstallExtension && starRatingClicked > 0) {
            AE.extensionSendEmail(HomeActivity.this);
        }

    }

    private void showHighResolution(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.txt_settings_computer_mode));
        builder.setMessage(getResources().getString(R.string.txt_dialog_activate_high_resolution));
        builder.setIcon(R.drawable.ic_high_resolution);
        builder.setPositiveButton(getResources().getString(R.string.txt_general_yes), (dialog, which) -> {

            AE.setted.putString("showHighResolution", "1").apply();

            Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        });

        builder.setNegativeButton(getResources().getString(R.string.txt_general_no), (dialog, which) -> AE.setted.putString("showHighResolution", "1").apply());

        builder.show();
    }

    /**
     * Snackbar action that opens the store listing for the update.
     */
    static class openStore implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AE.goToMarket();
        }
    }

    /**
     * Downloads the remote settings JSON and reads the item regex, online version, open-with-code
     * flag and drawer extras. On a failed response or any error the fallback regex is used, the
     * online version becomes 0 and links open without the code; the finally block always rebuilds
     * the drawer list.
     */
    public void getAppSettingsJson() {
        try {
            OkHttpClient client = new OkHttpClient();
            URL _url = new URL("https://assets.example/_src-app/android/_appJSON.js");

            Request request = new Request.Builder().url(_url).build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                AE.localAppJson = response.body().string();
                AE.localAppJsonObject = new JSONObject(AE.localAppJson);

                JSONArray matchArray = AE.localAppJsonObject.getJSONArray("specialButtons");
                regexItem = AE.localAppJsonObject.getString("regexItem");
                appVersionOnline = AE.localAppJsonObject.getInt("appVersion");
                // These keys are read before the loop, so a missing one throws and sends the whole
                // load to the fallback values.
                openItemWithCode = AE.localAppJsonObject.getBoolean("openItemWithCode");

                int j = matchArray.length();
                for (int i = 0; i < j; i++) {

                    JSONObject mObj = matchArray.getJSONObject(i);
                    JSONObject title = mObj.getJSONObject("title");
                    JSONObject subtitle = mObj.getJSONObject("subtitle");
                    boolean show = mObj.getBoolean("show");
                    boolean external = mObj.getBoolean("external");
                    String icon = mObj.getString("icon");
                    String showCountry = mObj.getString("showCountry");
                    String url = mObj.getString("url");

                    String setTitle;
                    String setSubtitle;

                    try {
                        // getString throws when the language key is missing, so titles fall back
                        // to English.
                        setTitle = title.getString(AE.SystemLang);
                    } catch (Exception e) {
                        setTitle = title.getString("en");
                    }

                    try {
                        setSubtitle = subtitle.getString(AE.SystemLang);
                    } catch (Exception e) {
                        setSubtitle = subtitle.getString("en");
                    }

                    int showMinVersion = mObj.getInt("showMinVersion");
                    int showMaxVersion = mObj.getInt("showMaxVersion");
                    // min and max versions are inclusive
                    if (showMinVersion <= AE.currAppVersion && showMaxVersion >= AE.currAppVersion
                            && ((show && showCountry.equals("all")) || (show && showCountry.contains(AE.UserCountry)))) {
                        mNavItems.add(new Adapter_ListviewDrawer.ListviewDrawer_Item(setTitle, setSubtitle, url, external, icon));
                    }
                }
                System.gc();
            } else {
                response.close();
                regexItem = "(/item/|storeHome.htm)";
                appVersionOnline = 0;
                openItemWithCode = false;
            }
        } catch (Exception e) {
            regexItem = "(/item/|storeHome.htm)";
            appVersionOnline = 0;
            openItemWithCode = false;
        } finally {
            try {
                ListView mListView = navigationView.getHeaderView(0).findViewById(R.id.listview_json_items);
                mListView.setAdapter(new Adapter_ListviewDrawer(this, mNavItems));
                setListViewHeightBasedOnChildren(mListView);
                // An empty list is hidden so no blank block remains in the drawer header.
                if (mNavItems.isEmpty()) {
                    mListView.setVisibility(View.GONE);
                }
                System.gc();
            } catch (Exception ignored) {
            }
        }

        // Update the app or delete an old downloaded apk
        AE.handler.postDelayed(() -> InstallAppUpdate(webView), 5000);
    }

    /**
     * Store-managed installs only get a 20-second snackbar linking to the store; other installs
     * download the newer build or, when current, remove a leftover downloaded package.
     */
    public void InstallAppUpdate(View view) {

        if (AE.hasAmazonAppStore || AE.isSamsungDevice) {
            if (AE.currAppVersion < appVersionOnline) {
                Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.txt_update_available), 20000);
                snackbar.setAction(R.string.txt_update, new openStore());
                snackbar.setActionTextColor(Color.YELLOW);

                View snackBarView = snackbar.getView();
                snackBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_animation));
                StartBgAnimation(snackBarView);
                snackbar.show();
            }
        } else {
            if (AE.currAppVersion < appVersionOnline) {
                AppAutoUpdate Update = new AppAutoUpdate();
                Update.setActivity(this);
                Update.setContext(getApplicationContext());
                Update.execute();
            } else {
                AppAutoUpdate Update = new AppAutoUpdate();
                Update.setContext(getApplicationContext());
                Update.DeleteDownloadedApk();
            }
        }
    }

    // upload files start
    public boolean file_permission() {

        // Before API 23 permissions come with the install; from 23 both storage and camera must be
        // granted or they are requested and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(HomeActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(HomeActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the photo capture target in the app's external Pictures folder; createTempFile adds
     * a random part to the timestamp prefix, so two captures in the same second still get distinct
     * files.
     */
    @SuppressLint("SimpleDateFormat")
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String new_name = "img_"+file_name+"_";
        File sd_directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(new_name, ".jpg", sd_directory);
    }

    /**
     * Same scheme as create_image, with a video_ prefix and .3gp suffix, also in the Pictures
     * folder.
     */
    @SuppressLint("SimpleDateFormat")
    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String new_name = "video_"+file_name+"_";
        File sd_directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(new_name, ".3gp", sd_directory);
    }
    // upload files end

    // Wait dialog while the social login finishes
    @SuppressLint("StaticFieldLeak")
    private class WaitForLogin extends AsyncTask<String, String, String> {
        ProgressDialog dialogWait;

        @SuppressLint("ShowToast")
        @Override
        protected void onPreExecute() {
            dialogWait = ProgressDialog.show(HomeActivity.this,
                    getResources().getString(R.string.txt_general_please_wait),
                    getResources().getString(R.string.snackbar_autologin) + ": " + loginTypeName);

            // dismiss anyway after a timeout
            AE.handler.postDelayed(() -> dialogWait.dismiss(), 3500);
        }

        @Override
        protected String doInBackground(String... strings) {

            // Poll until the login is done, then close the dialog
            AE.handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!userLoggedThisSession) {
                        AE.handler.postDelayed(this, 1000);
                    } else {
                        dialogWait.dismiss();
                    }
                }
            }, 1000);
            return "nope";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("yep")) {
                dialogWait.dismiss();
            }
        }
    }

    /**
     * The first gated tap only shows the wait dialog; the second and later give up the hidden
     * login and load the login page in the main WebView, with the counter reset by each login
     * snackbar.
     */
    private void waitForSocialLogin() {

        intentsOfLogin++;

        startNavigationFromDrawer();
        if (intentsOfLogin >= 2) {
            removeLoginWebview(false);
            webView.loadUrl(urlLogin);
        }

        new WaitForLogin().execute();
    }

    /**
     * Shared by drawer actions: closes the drawer and shows the spinner, which hides after at most
     * 5 seconds even if no page loads.
     */
    private void startNavigationFromDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
        progressBar.setVisibility(View.VISIBLE);
        AE.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
    }

    private void deleteAppCache() {
        if (switchClearCacheExit) {
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
        }
    }
}
