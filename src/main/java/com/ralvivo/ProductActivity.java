/*
 * Shows one store page, whose URL comes in the "Item" extra, in a WebView built in code with a
 * centered spinner above it inside the contentProduct layout. WebViewNavigation installs a client
 * that decides for each link whether the WebView loads it, another app gets it, TrackAddActivity
 * opens, or a new child ProductActivity opens for an item link. The flags onFinished,
 * openChildAfterSeconds and redirected404 are static, so parent and child screens read and write
 * the same values. A child is marked by the "isChild" extra, and AE.closeAllStoreChildren makes
 * each resumed screen finish in turn until the stack is unwound.
 */
package com.ralvivo;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ralvivo.track.TrackAddActivity;
import com.ralvivo.utils.AE;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class ProductActivity extends BaseActivity {
    /**
     * Static, so each newly created screen overwrites it; WebViewNavigation loads whatever it
     * holds at that moment.
     */
    private static String currentURL;

    private String lastPartOfUrl;
    private WebView prodWebView;
    /**
     * onFinished limits body injection to once per load; openChildAfterSeconds stays false for 3
     * seconds after each page start or resume so links followed during a load are not opened as
     * children; redirected404 is never cleared in this class, so the 404 fallback happens only
     * once.
     */
    private static boolean onFinished, openChildAfterSeconds, redirected404;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        onFinished = false;
        AE.appIsOpen = true;

        openChildAfterSeconds = false;
        AE.closeAllStoreChildren = false;

        Intent intent = getIntent();
        currentURL = intent.getStringExtra("Item");
        boolean isChild = intent.getBooleanExtra("isChild", false);
        try {
            // The query is cut off before parsing, so only the path decides lastPartOfUrl.
            URI uri = new URI(currentURL.split("[?]")[0]);
            String path = uri.getPath();
            String[] segments = path.split("/");
            lastPartOfUrl = segments[segments.length - 1];
        } catch (URISyntaxException e) {

        }

        setMobileDesktopMode();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Throws at once if no support action bar is present, rather than failing later.
        Objects.requireNonNull(actionBar).setDisplayShowTitleEnabled(false);

        try {
            String screenType = getResources().getString(R.string.screen_type);
            // Desktop layouts or computer mode get a 36-pixel toolbar; LayoutParams.height is in
            // raw pixels, not dp.
            if (screenType.equals("desktop") || switchComputerMode) {
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                params.height = 36;
                toolbar.setLayoutParams(params);
            }
        } catch (Exception ignore) {
        }

        ImageButton toolbar_back_button = findViewById(R.id.toolbar_back_button);
        ImageButton toolbar_home_button = findViewById(R.id.toolbar_home_button);

        // A top-level screen hides back and its home button just closes it; a child shows back,
        // routed through onBackPressed, and its home button sets closeAllStoreChildren so each
        // ProductActivity beneath it finishes in onResume.
        if (!isChild) {
            toolbar_back_button.setVisibility(View.GONE);
            toolbar_home_button.setOnClickListener(v -> ProductActivity.this.finish());
        } else {
            toolbar_back_button.setVisibility(View.VISIBLE);
            toolbar_back_button.setOnClickListener(v -> ProductActivity.this.onBackPressed());

            toolbar_home_button.setOnClickListener(v -> {
                AE.closeAllStoreChildren = true;
                ProductActivity.this.finish();
            });
        }

        // The spinner is added after the WebView, so it draws above the page.
        RelativeLayout relativeLayout = new RelativeLayout(ProductActivity.this);
        prodWebView = new WebView(this);

        WebSettings webSettings = prodWebView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // File access is allowed, but pages loaded from file URLs cannot read other files or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Use the mobile user agent in portrait orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            prodWebView.getSettings().setUserAgentString(AE.userAgentMobile);
        }

        prodWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        relativeLayout.addView(prodWebView);
        // Loading starts here before progressBar is assigned; the client callbacks that use it run
        // later on the main thread, after onCreate has returned.
        WebViewNavigation();

        progressBar = new ProgressBar(ProductActivity.this, null, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        relativeLayout.addView(progressBar);

        RelativeLayout rl = findViewById(R.id.contentProduct);
        rl.addView(relativeLayout);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        // The page fades in over 600 ms after a 500 ms delay, so it is fully visible 1.1 s after
        // the animation starts.
        fadeIn.setStartOffset(500);
        fadeIn.setDuration(600);
        prodWebView.setAnimation(fadeIn);
    }

    @Override
    public void onDestroy() {
        prodWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        setMobileDesktopMode();
        // When a child closed with the flag set, this screen finishes too; otherwise child opening
        // is re-armed 3 seconds after resuming.
        if (AE.closeAllStoreChildren) {
            finish();
        } else {
            AE.handler.postDelayed(() -> openChildAfterSeconds = true, 3000);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history, showing the spinner until onPageFinished or a
        // 5-second timer hides it; only with no history does the screen close, clearing
        // closeAllStoreChildren so the screen beneath stays open.
        if (prodWebView.canGoBack()) {
            progressBar.setVisibility(View.VISIBLE);
            AE.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
            prodWebView.goBack();
        } else {
            AE.closeAllStoreChildren = false;
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cart) {
            goToCart();
            return true;
        }
        // Resetting both flags makes onPageFinished inject again and blocks child opening during
        // the reload; unlike the cart item, this falls through to super.
        if (id == R.id.action_refresh) {
            openChildAfterSeconds = false;
            onFinished = false;
            progressBar.setVisibility(View.VISIBLE);
            prodWebView.reload();
        }
        if (id == R.id.action_share) {
            shareWebviewFunction(prodWebView);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores one of four fixed links in HomeActivity.urlFromDeeplink, chosen by AE.isRussiaCIS and
     * AE.isMobile, then finishes; the flag makes every ProductActivity beneath this one finish as
     * it resumes.
     */
    private void goToCart() {
        AE.closeAllStoreChildren = true;
        if (AE.isRussiaCIS) {
            if (AE.isMobile) {
                HomeActivity.urlFromDeeplink = "https://alitems.co/g/AFFILIATE_ID/?ulp=https%3A%2F%2Fm.aliexpress.com%2Fp%2Fshoppingcart%2Findex.html";
            } else {
                HomeActivity.urlFromDeeplink = "https://alitems.co/g/AFFILIATE_ID/?ulp=https%3A%2F%2Fwww.aliexpress.com%2Fp%2Fshoppingcart%2Findex.html";
            }
        } else {
            if (AE.isMobile) {
                HomeActivity.urlFromDeeplink = "https://s.click.aliexpress.com/e/_d64ACGY";
            } else {
                HomeActivity.urlFromDeeplink = "https://s.click.aliexpress.com/e/_dZV9Lx2";
            }
        }
        finish();
    }

    @SuppressWarnings("SameParameterValue")
    public void WebViewNavigation() {
        onFinished = false;

        // Returning true stops the WebView from loading the URL itself; returning false lets it
        // load normally.
        prodWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String navigateToPage) {
                // Links containing this package string are replaced by a fixed messenger-scheme
                // link; if no app handles it nothing opens, but the link is still blocked.
                if (navigateToPage.contains("com.facebook.orca")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("fb-messenger://user/000000000000")));
                    } catch (ActivityNotFoundException ignore) {
                    }
                    return true;
                } else if (navigateToPage.startsWith("whatsapp://") || navigateToPage.startsWith("fb-messenger://")) {
                    // Without the app installed the link is dropped.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(navigateToPage)));
                    } catch (ActivityNotFoundException ignore) {
                    }
                    return true;
                } else if (navigateToPage.startsWith("http") || navigateToPage.startsWith("//")) {
                    // Links with a # fragment do not show the spinner; the 5-second hide below
                    // covers navigations whose onPageFinished never hides it.
                    if (!navigateToPage.contains("#")) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    AE.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);

                    if (navigateToPage.contains("track_code/add/")) {
                        // The part after the first "add/" becomes the track number, e.g.
                        // .../track_code/add/AB123 gives AB123; TrackAddActivity reads its static
                        // fields, so they are set before it starts.
                        String[] track = navigateToPage.split("add/");
                        TrackAddActivity.trackNumber = track[1];
                        TrackAddActivity.trackCreate = true;
                        startActivity(new Intent(ProductActivity.this, TrackAddActivity.class));

                        progressBar.setVisibility(View.GONE);

                        return true;
                    } else if (navigateToPage.contains("logistics.html?orderId=")) {
                        TrackAddActivity.navigateToPage = navigateToPage;
                        Intent i = new Intent(ProductActivity.this, TrackAddActivity.class);
                        startActivity(i);
                        return true;
                    }

                    try {
                        // The pattern is compiled on every link, and matching ignores case only
                        // because both sides are lowercased; any exception here just skips child
                        // opening.
                        Pattern pattern = Pattern.compile(regexItem.toLowerCase());
                        Matcher matcher = pattern.matcher(navigateToPage.toLowerCase());

                        // A child opens only when the 3-second guard has passed, the link matches
                        // the item pattern, and the link does not contain this page's last path
                        // segment; a link to the same item therefore loads in place, and the child
                        // receives the URL without its query.
                        if (openChildAfterSeconds && matcher.find() && !navigateToPage.contains(lastPartOfUrl)) {
                            Intent newIntent = new Intent(ProductActivity.this, ProductActivity.class);
                            newIntent.putExtra("Item", navigateToPage.split("[?]")[0]);
                            newIntent.putExtra("isChild", true);
                            startActivity(newIntent);

                            progressBar.setVisibility(View.GONE);

                            return true;
                        }
                    } catch (Exception ignore) {
                    }

                    // Once reloadCount exceeds 3, these links load normally in the WebView instead
                    // of going to dealDeepLink.
                    if (navigateToPage.contains("goto?url") && (reloadCount <= 3)) {
                        openChildAfterSeconds = false;
                        dealDeepLink(view, navigateToPage);
                        return true;
                    }

                    if (navigateToPage.contains("/shopcart/")) {
                        goToCart();
                        return true;
                    }

                    // A link containing both fixed markers is always replaced by itemUrl, while a
                    // 404 page is replaced only the first time, since redirected404 then stays
                    // true.
                    if (((navigateToPage.contains("best.al")) && (navigateToPage.contains("_AUipnK")))
                            || ((navigateToPage.contains("/404.html")) && !redirected404)) {
                        redirected404 = true;
                        prodWebView.loadUrl(itemUrl);
                        return true;
                    }

                    // These short links, video pages, the channel page and share dialogs open
                    // outside the WebView through ACTION_VIEW.
                    if (navigateToPage.contains("is.gd") || navigateToPage.contains("youtube.com/watch?v=") || navigateToPage.toLowerCase().contains("youtube.com/user/examplechannel") ||
                            (navigateToPage.contains("facebook") && (navigateToPage.contains("sharer.php")))) {

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(navigateToPage)));
                        return true;
                    }

                    // Any other http link loads in this WebView.
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page resets onFinished so onPageFinished injects again, and closes the
                // child guard for 3 seconds; callbacks posted earlier are not cancelled, so one
                // left from a previous page can reopen the guard sooner.
                onFinished = false;
                openChildAfterSeconds = false;
                AE.handler.postDelayed(() -> openChildAfterSeconds = true, 3000);

                webviewInjectOnHead(view);
                
                // After 300 ms, when AE.isMobile is false, a style hiding the header and banner
                // selectors is appended to the page head.
                AE.handler.postDelayed(() -> {
                    if (!AE.isMobile) {
                        view.loadUrl(
                                "javascript:(function(){css='#header,.top-banner-container," +
                                        ".top-lighthouse,.site-download-header" +
                                        "{display:none!important}',style=document.createElement('style'),document.head.appendChild(style),style.appendChild(document.createTextNode(css));})()");
                    }
                }, 300);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // URLs containing AEUser skip injection but still reach the purchase check and
                // spinner hide below.
                if (!url.contains("AEUser")) {
                    // onPageFinished can fire more than once per load; this flag keeps the
                    // injection to one pass until onPageStarted or refresh clears it.
                    if (!onFinished) {
                        AE.injectJsCssFile(prodWebView, "js/app_functions.js", "js", "body");

                        webviewInjectOnBody(view);

                        // Faz com que, em celulares, se mude a moeda para USD para a do celular
                        try {
                            if (AE.isMobile) {
                                // The converter script is added only when a rate other than "0.00"
                                // is known and the currency code is not USD; both values are
                                // embedded as JavaScript string literals.
                                if (!AE.currencyVal.equals("0.00")) {
                                    if (!AE.currencyCode.equals("USD")) {
                                        view.loadUrl(
                                                "javascript:(function(){" +
                                                        "Moeda='" + AE.currencyCode + "';" +
                                                        "LocalRate='" + AE.currencyVal + "';" +
                                                        "js=document.createElement(" +
                                                        "'script'),js.async=!0,js.src=" +
                                                        "'https://converter.example" +
                                                        "/_src-app/currency" +
                                                        "/_app-currency-converter.js',document.body.appendChild(js);})()");
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                        }
                        onFinished = true;
                    }
                }

                // Offer to share the app after a purchase
                if ((url.contains("payresult.htm") && url.contains("cashierRequestNo") && url.contains("cashierRequestToken"))
                        || url.contains("AEUserSuccess")) {
                    showShareAfterBuy(ProductActivity.this);
                }

                progressBar.setVisibility(View.GONE);
                // Requests a garbage collection after each page; the runtime is free to ignore it.
                System.gc();
            }
        });
        // loadUrl does not pass through shouldOverrideUrlLoading, so the starting URL loads even
        // if it matches the item pattern.
        prodWebView.loadUrl(currentURL);
    }
}
