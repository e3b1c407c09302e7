/*
 * Holds the static state every screen shares (start URLs, display flags, a reload counter) and the
 * helpers the screens call on their WebViews and lists. The first onCreate in a process reads the
 * currency preference and, for anything but USD, starts one background fetch that fills
 * AE.currencyVal. setMobileDesktopMode turns two preferences and the screen_type resource into the
 * AE layout flags. The share helpers wrap a text in a chooser. The WebView helpers load a URL
 * taken from a query parameter or inject a style element. AE.defaultPref must be ready before the
 * first onCreate.
 */
package com.ralvivo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvivo.utils.AE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Parent of every activity: the values HomeActivity and ProductActivity share, and the helpers
 * both use on their WebViews.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * These statics live for the whole process and outlive any one activity, so a value set by one
     * screen is seen by the next.
     */
    public static String homeURL, startURL, userLogged, itemUrl, listCurrency;
    public static String regexItem = "(/item/|storeHome.htm)";
    public static boolean openItemWithCode, switchComputerMode, msgCenterOptimization, switchClearCacheExit;
    /**
     * dealDeepLink adds one for each deal link it follows; HomeActivityTest shows that at 4 the
     * home client stops handing deal links over.
     */
    public static int reloadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The currency rate is fetched once per process
        if (!AE.currencyGetted) {
            // The flag is set before the fetch starts, so later activities skip it even when the
            // fetch fails; a failure leaves the rate at "0.00" for the rest of the process.
            AE.currencyGetted = true;
            // An unset preference means USD, which needs no rate, so no request is made.
            AE.currencyCode = AE.defaultPref.getString("preference_list_currency", "USD");
            if (!AE.currencyCode.equals("USD")) {
                getCurrency();
            }
        }
    }

    public void setMobileDesktopMode() {
        // Both switches are read again on every call, so a changed setting applies the next time
        // this runs.
        switchComputerMode = AE.defaultPref.getBoolean("preference_switch_computer_mode", false);
        switchClearCacheExit = AE.defaultPref.getBoolean("preference_switch_clear_cache_exit", false);

        // The same flags as Fragment_Settings sets: computer mode forces desktop
        String screenType = getResources().getString(R.string.screen_type);
        AE.isTabletLarge = screenType.equals("tablet_large");
        // Example: computer mode on a "tablet_large" screen gives isDesktop true and isMobile and
        // isTablet false, while isTabletLarge stays true because it follows the resource alone.
        AE.isDesktop = switchComputerMode || screenType.equals("desktop");
        AE.isMobile = !AE.isDesktop;
        AE.isTablet = !AE.isDesktop && (AE.isTabletLarge || screenType.equals("tablet"));
    }

    public void StartBgAnimation(View view) {
        // The cast needs an AnimationDrawable background; any other drawable throws
        // ClassCastException. The fades are 1000 ms between frames.
        AnimationDrawable animation = (AnimationDrawable) view.getBackground();
        animation.setEnterFadeDuration(1000);
        animation.setExitFadeDuration(1000);
        animation.start();
    }

    // USD rate of AE.currencyCode as "0.00" text; "0.00" means no rate
    public void getCurrency() {
        // The code is copied on the calling thread, so a later change to AE.currencyCode does not
        // alter this request.
        final String code = AE.currencyCode;
        // Android does not allow network access on the main thread, so the download runs on its
        // own thread.
        new Thread(() -> {
            String rate = "0.00";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("https://assets.example/_src-app/currency/usd_rates.js").openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();
                // The response is one JSON object keyed by currency code; a missing key throws and
                // is caught, which keeps "0.00". Example: 0.9234 becomes "0.92", and
                // Locale.ENGLISH keeps the dot even on a device set to a comma locale.
                rate = String.format(Locale.ENGLISH, "%.2f", new JSONObject(json.toString()).getDouble(code));
            } catch (Exception ignored) {
            }
            // Written only after the fetch ends, so anything that reads it earlier sees whatever
            // AE.currencyVal held before.
            AE.currencyVal = rate;
        }).start();
    }

    public void shareWebviewFunction(WebView webView) {
        // The page URL the view is showing right now is what gets shared.
        shareText(webView.getUrl());
    }

    public void shareAppFunction() {
        shareText(AE.downloadURL);
    }

    private void shareText(String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(share, null));
    }

    public void showShareAfterBuy(Context context) {
        // The "no" button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(R.string.txt_share_after_buy)
                .setPositiveButton(R.string.txt_general_yes, (dialog, which) -> shareAppFunction())
                .setNegativeButton(R.string.txt_general_no, null)
                .show();
    }

    public void dealDeepLink(WebView view, String url) {
        // getQueryParameter decodes percent escapes, so a "url" parameter with %3A%2F%2F loads as
        // an ordinary address (HomeActivityTest).
        reloadCount++;
        view.loadUrl(Uri.parse(url).getQueryParameter("url"));
    }

    public void webviewLoginRedirects(WebView view, String url) {
        String returnUrl = Uri.parse(url).getQueryParameter("return_url");
        // Without a return_url, the account page is loaded.
        view.loadUrl(returnUrl != null ? returnUrl : "https://www.aliexpress.com/account/index.html");
    }

    public void webviewInjectOnHead(WebView view) {
        hideDownloadHeader(view, "head");
    }

    public void webviewInjectOnBody(WebView view) {
        hideDownloadHeader(view, "body");
    }

    private void hideDownloadHeader(WebView view, String headBody) {
        // Builds a javascript: URL that adds a style element hiding the site's download header;
        // !important lets it win over the page's own rules. headBody is pasted into the script as
        // a document property, so it must be "head" or "body".
        view.loadUrl("javascript:(function(){css='.site-download-header{display:none!important}'," +
                "style=document.createElement('style'),document." + headBody + ".appendChild(style)," +
                "style.appendChild(document.createTextNode(css));})()");
    }

    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is recycled, so every row is inflated again on every call.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers; Math.max keeps an empty list at 0. Example: three rows of 48
        // px with 2 px dividers give 144 + 4 = 148.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }
}
