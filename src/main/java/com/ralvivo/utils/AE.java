/*
 * Holds app-wide state in static fields and offers static helpers that the rest of the app calls
 * without holding a Context. onCreate runs once at process start. It stores the application
 * context, opens the two preference files, creates the shared Handler and date formats, resolves
 * the language and country, prepares the notification objects, and probes which store and browser
 * packages are installed. The helpers read those fields to decide where an intent goes, such as
 * store pages, browser links, settings screens, dialogs, toasts and WebView injection. Most
 * helpers therefore assume onCreate has already run, because they go through getAppContext(),
 * sett/setted, handler or the install flags.
 */
package com.ralvivo.utils;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.ralvivo.R;
import com.ralvivo.track.BG_Function_TrackOrders;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AE extends Application {

    /**
     * The application context, assigned early in onCreate. getAppContext() returns null until
     * then, so every helper that goes through it depends on onCreate having run first.
     */
    private static Context context;

    /**
     * The install flags are filled once in onCreate by package lookups, and goToMarket and
     * OpenLinksInBrowser choose their target from them. isMobile is set to true in onCreate; the
     * other flags here keep Java's default of false unless other code sets them.
     */
    public static boolean isMobile,
            isTablet,
            isTabletLarge,
            isDesktop,
            isRussiaCIS,
            isFirefoxInstalled,
            isDefaultBrowserInstalled,
            isSilkBrowserInstalled,
            isSamsungBrowserInstalled,
            isEdgeBrowserInstalled,
            isChromeInstalled;
    public static boolean hasAmazonAppStore, isSamsungDevice, isAmazonFire;
    public static boolean closeAllStoreChildren, searchFromHome, userChangedLang, trackStatusThisSession, currencyGetted;
    public static boolean appRelaunch, appIsOpen;
    public static boolean isAliExpressInstalled, isLimitedApp;
    public static int not_id, currAppVersion = 126;
    /**
     * Static fields initialise in textual order, so appID is set before apkFileName reads it.
     * "com.ralvivo" gives "com_ralvivo.apk".
     */
    public static String
            appID = "com.ralvivo",
            apkFileName = appID.replace(".", "_") + ".apk",
            downloadURL, localAppJson, currencyVal, currencyCode, // EURO, USD e etc...
            onesignalUserID, // OneSignal UserID
            SystemLang, DefaultLanguage, AppLanguage, AppStartUrl,
            SearchInputText,
            userAgentMobile, // mobile user-agent
            realUserAgent,
            UserCountry, // Ex: US, CO, CA...
            CHANNEL_ID_TRACK, // order track notification channel id
            CHANNEL_ID_MSG; // support message notification channel id

    public static JSONObject localAppJsonObject;
    /**
     * The one editor of sett, shared by every helper that writes preferences. Each write here is
     * followed by apply(), so changes are saved in the background and are visible to later sett
     * reads right away.
     */
    public static SharedPreferences.Editor setted;
    public static SharedPreferences sett, defaultPref;
    public static InputMethodManager inputManager;
    public static NotificationManager notificationManager;
    public static PendingIntent not_pendingIntent;
    public static Uri soundUri;

    /**
     * Created in onCreate on the main thread, so runnables posted through it, such as the delayed
     * script injection, run on the UI thread.
     */
    public static Handler handler;
    public static DateFormat dateFormat, dateFormatDateOnly;
    public static View rootViewFragmentMain, rootViewFragmentTrack, rootViewFragmentSearch, rootViewFragmentNotifications;

    public static Context getAppContext() {
        return context;
    }

    /**
     * Picks one store from the flags set in onCreate: the Samsung store first, then the Amazon
     * store, else Google Play. Each branch first tries the store's own URI scheme and, if no
     * activity handles it, falls back to a web address. FLAG_ACTIVITY_NEW_TASK is needed because
     * the intents start from the application context, not from an activity.
     */
    public static void goToMarket() {
        // SAMSUNG APP STORE
        if (AE.isSamsungDevice) {
            try {
                Uri uri = Uri.parse("samsungapps://AppRating/" + AE.appID);
                Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AE.getAppContext().startActivity(mIntent);
            } catch (ActivityNotFoundException anf) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setData(Uri.parse("https://apps.samsung.com/appquery/AppRating.as?appId=" + AE.appID));
                AE.getAppContext().startActivity(mIntent);
            }
        }
        // AMAZON APP STORE
        else if (hasAmazonAppStore) {
            Intent intent;
            try {
                // The Amazon branch uses a fixed package name in both URLs rather than appID.
                String url = "amzn://apps/android?p=com.ralvivo.aliexplorer";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                AE.getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                // Open a generic Browser
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ralvivo.aliexplorer"));
                AE.getAppContext().startActivity(intent);
            }
        }
        // GOOGLE PLAY STORE
        else {
            try {
                Uri uri = Uri.parse("market://details?id=" + AE.appID);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                AE.getAppContext().startActivity(goToMarket);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The Play fallback opens downloadURL, which onCreate sets; before that it is
                // null.
                goToMarket.setData(Uri.parse(AE.downloadURL));
                AE.getAppContext().startActivity(goToMarket);
            }
        }
    }

    /**
     * Shows a dialog whose button first tries to open the Play store's "my downloads" screen with
     * an update-all extra. If anything in that attempt throws, it launches the store app's main
     * screen instead, and does nothing when no launch intent exists.
     */
    public static void updateWebView(Activity act) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle("Android update");
        String txt_msg = AE.getAppContext().getResources().getString(R.string.txt_update_webview);
        dialog.setMessage(txt_msg);
        dialog.setPositiveButton(AE.getAppContext().getResources().getString(R.string.common_google_play_services_update_button),
                (dial, which) -> {
                    try {
                        Intent intent = new Intent("com.google.android.finsky.VIEW_MY_DOWNLOADS");
                        intent.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        intent.putExtra("trigger_update_all", true);
                        AE.getAppContext().startActivity(intent);
                    } catch (Exception anfe) {
                        Intent mIntent = AE.getAppContext().getPackageManager().getLaunchIntentForPackage("com.android.vending");
                        if (mIntent != null) {
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AE.getAppContext().startActivity(mIntent);
                        }
                    }
                });
        dialog.show();
    }

    public static void followInstagram() {
        try {
            Uri uri = Uri.parse("https://instagram.com/_u/example_user");
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
            likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            likeIng.setPackage("com.instagram.android");
            AE.getAppContext().startActivity(likeIng);
        } catch (ActivityNotFoundException anf) {
            Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/example_user"));
            likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AE.getAppContext().startActivity(likeIng);
        }
    }

    /**
     * Shows a long, centered toast. It tries to restyle the toast with the app's background
     * drawable, padding and white 16sp text.
     */
    public static void ToastMessageSent(String txt) {
        Toast toast = Toast.makeText(AE.getAppContext(), txt, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // getView() can return null for plain text toasts on newer Android versions, and
        // findViewById can then fail. Any such exception is swallowed, so the toast still shows
        // with the system look.
        try {
            View v = toast.getView();
            v.setBackgroundResource(R.drawable.shape_toast_background);
            int padd = 32;
            v.setPadding(padd, 24, padd, 24);
            TextView tv = v.findViewById(android.R.id.message);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(16);
        } catch (Exception ignored) {
        }
        toast.show();
    }

    /**
     * Both keyboard helpers do nothing for a null view. The hide path needs the view's window
     * token, so the view should be attached to a window.
     */
    public static void showKeyboard(View view) {
        if (view != null)
            ((InputMethodManager) AE.getAppContext().getSystemService(
                    Activity.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    public static void dismissKeyboard(View view) {
        if (view != null)
            ((InputMethodManager) AE.getAppContext().getSystemService(
                    Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads an asset file and injects it into the page shown by webView as a script or style
     * element appended to document.head or document.body, as chosen by headBody. Any fileType
     * other than "js" or "css" does nothing. Every failure, including a missing asset, is silently
     * ignored.
     */
    public static void injectJsCssFile(WebView webView, String fileName, String fileType, String headBody) {
        try {
            InputStream inputStream = AE.getAppContext().getAssets().open(fileName);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            // Base64 with NO_WRAP gives a single line without quotes or newlines, so the file can
            // sit inside a JavaScript string literal, and window.atob decodes it back in the page.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            if (fileType.equals("js")) {
                // Scripts are posted 300 ms later through the shared handler, while CSS is
                // injected at once. This needs handler to have been created by onCreate.
                AE.handler.postDelayed(() -> webView.loadUrl("javascript:(function(){" +
                        "script=document.createElement('script'),script.type='text/javascript'," +
                        "script.innerHTML=window.atob('" + encoded + "')," +
                        "document." + headBody + ".appendChild(script);})()"), 300);
            }
            if (fileType.equals("css")) {
                webView.loadUrl("javascript:(function(){" +
                        "style=document.createElement('style');" +
                        "style.innerHTML=window.atob('" + encoded + "')," +
                        "document." + headBody + ".appendChild(style);})()");
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Opens this app's notification settings screen. From API 26 it passes the package through
     * EXTRA_APP_PACKAGE; below that it passes the "app_package" and "app_uid" extras. Any failure
     * to start the screen is ignored.
     */
    public static void enableNotifications(Context ctx) {
        try {
            Intent intent = new Intent();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // API 26
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", ctx.getPackageName());
                intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
            }
            ctx.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares only the two-digit hour of day ("HH") with the stored value. For example, a first
     * call at 14:05 stores "14" and runs getCodes(); a call at 14:50 sees "14" and skips; a call
     * at 15:02 stores "15" and runs again. "--" never equals an hour, so the very first call
     * always runs.
     */
    public static void checkTrackCodesOnUserPresent() {
        try {
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH", Locale.ENGLISH);
            String hour = timeFormat.format(date);
            String storedHour = AE.sett.getString("trackLastCheckedByUserPresent", "--");
            if (!storedHour.equals(hour)) {
                AE.setted.putString("trackLastCheckedByUserPresent", hour).apply();
                // check pending tracking codes at most once per hour
                BG_Function_TrackOrders.getCodes();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * WebStorage and CookieManager are process-wide, so this clears storage and cookies for every
     * WebView in the app. Only the cache clear is tied to the given webView, and true also removes
     * disk cache files.
     */
    public static void clearWebviewAndLogout(WebView webView) {
        // clear web storage (fake logout)
        WebStorage wStore = WebStorage.getInstance();
        wStore.deleteAllData();
        // clear browser cookies in general (logout AliExpress web)
        CookieManager.getInstance().removeAllCookies(null);
        // clear web cache (images etc...)
        webView.clearCache(true);
    }

    /**
     * A URL that does not already contain "s.click" is wrapped as the dl_target_url parameter of a
     * deep link, appended as-is without encoding. A URL that contains it is opened unchanged. If
     * none of the flags is set, no package is pinned and the system resolves the intent.
     */
    public static void OpenLinksInBrowser(Context ctx, String url) {
        String ae_web = "https://s.click.aliexpress.com/deep_link.htm?dl_target_url=" + url + "&aff_short_key=AFFILIATE_KEY";
        Uri uri = Uri.parse(!url.contains("s.click") ? ae_web : url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // prefer the AliExpress app, then the installed browsers
        if (AE.isAliExpressInstalled) {
            intent.setPackage("com.alibaba.aliexpresshd");
        } else if (AE.isChromeInstalled) {
            intent.setPackage("com.android.chrome");
        } else if (AE.isFirefoxInstalled) {
            intent.setPackage("org.mozilla.firefox");
        } else if (AE.isEdgeBrowserInstalled) {
            intent.setPackage("com.microsoft.emmx");
        } else if (AE.isSamsungBrowserInstalled) {
            intent.setPackage("com.sec.android.app.sbrowser");
        } else if (AE.isSilkBrowserInstalled) {
            intent.setPackage("com.amazon.cloud9");
        } else if (AE.isDefaultBrowserInstalled) {
            intent.setPackage("com.android.browser");
        }
        // NEW_TASK is required because ctx may be the application context. NO_HISTORY keeps the
        // opened screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        ctx.startActivity(intent);
    }

    /**
     * Returns the whole asset decoded as UTF-8, or null when the file can't be opened or read.
     * Callers must handle null; the product grid does this by sending it into its own catch.
     */
    public static String loadJSONFromAsset(String assetsFile) {
        String json = null;
        try {
            InputStream is = AE.getAppContext().getAssets().open(assetsFile);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
        return json;
    }

    /**
     * The "dialogInstallExtension" flag is saved before anything is shown, so the prompt counts as
     * seen even if the user dismisses it. With Chrome installed the user gets a dialog: install
     * opens the extension page in Chrome, and "no" falls through to the email dialog. Without
     * Chrome the email dialog opens directly.
     */
    public static void extensionChrome(Activity act) {
        // don't show the extension dialog again
        AE.setted.putBoolean("dialogInstallExtension", true).apply();

        if (AE.isChromeInstalled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(act);
            dialog.setTitle(AE.getAppContext().getResources().getString(R.string.btn_install_chrome));
            String txt_msg = AE.getAppContext().getResources().getString(R.string.txt_install_browser_chrome_add_desktop);
            dialog.setMessage(txt_msg);
            dialog.setPositiveButton(AE.getAppContext().getResources()
                            .getString(R.string.common_google_play_services_install_button),
                    (dial, which) -> {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("googlechrome://navigate?url=https://chrome.google.com/webstore/detail/-/lapplaccfgkiogonfiegngjmffjongbh"));
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AE.getAppContext().startActivity(mIntent);
                    });
            dialog.setNegativeButton(AE.getAppContext().getResources()
                            .getString(R.string.txt_general_no),
                    (dial, which) -> extensionSendEmail(act));
            dialog.show();
        } else {
            extensionSendEmail(act);
        }
    }

    public static void extensionFirefox(Activity act) {
        // don't show the extension dialog again
        AE.setted.putBoolean("dialogInstallExtension", true).apply();
        extensionSendEmail(act);
    }

    /**
     * Sets the same flag again so that it is also saved when this is called on its own, then shows
     * the send-email dialog tied to act.
     */
    public static void extensionSendEmail(Activity act) {
        // don't show the extension dialog again
        AE.setted.putBoolean("dialogInstallExtension", true).apply();
        Dialog_SendEmail dialog = new Dialog_SendEmail(act);
        dialog.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * alone decides the result. It uses the static context, so it only works after onCreate has
     * assigned it.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Allow all operations, including network access, on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // context must be set before anything below that calls getAppContext().
        context = getApplicationContext();

        defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
        sett = getSharedPreferences("com.ralvivo.aliexplorer.PREF", Context.MODE_PRIVATE);
        // setted is derived from sett, so the two always refer to the same preference file.
        setted = sett.edit();

        // default global values
        handler = new Handler();
        isMobile = true;
        SearchInputText = "";
        isLimitedApp = false;
        downloadURL = "https://shopapp.example/go/";

        userAgentMobile = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.157 Mobile Safari/537.36";

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH); // SQL date
        dateFormatDateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); // SQL date (date only)
        not_id = 8454; // Notification ID
        CHANNEL_ID_TRACK = "AE_TRACK"; // order track check
        CHANNEL_ID_MSG = "AE_MSG"; // support center message notification

        // Keyboard Manager
        inputManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Getting User Country
        UserCountry = AE.getAppContext().getResources().getConfiguration().locale.getCountry();
        // Getting User Language
        AppLanguage = sett.getString("AppLanguage", "none");
        SystemLang = Locale.getDefault().getLanguage(); // language code only (Ex: "es", "pt")
        // matches() needs the whole string to match, so only an exact listed code passes. With
        // "es" the user's saved choice falls back to "es"; with "zh", or with "en" (which is not
        // listed), it falls back to "en". A saved "preference_list_language" always wins.
        if (SystemLang.matches("ru|pt|es|de|it|fr|nl|pl|tr|ja|th|ko|id|vi|ar")) {
            DefaultLanguage = defaultPref.getString("preference_list_language", SystemLang);
        } else {
            // unsupported language, fallback to english
            DefaultLanguage = defaultPref.getString("preference_list_language", "en");
        }

        // OneSignal UserID (not AppID)
        onesignalUserID = sett.getString("onesignalUserID", "");

        // Sound of the notification (resource id)
        soundUri = Uri.parse("android.resource://" + AE.getAppContext().getPackageName() + "/" + R.raw.notification_sound);

        // System Notification initialize
        notificationManager = (NotificationManager) AE.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse("aliexplorer://"));
        not_pendingIntent = PendingIntent.getActivity(AE.getAppContext(), 0, notificationIntent, 0);

        // Each flag is a one-time lookup made at start-up; the values are not refreshed if
        // packages are installed or removed while the process lives.
        isAliExpressInstalled = appInstalledOrNot("com.alibaba.aliexpresshd");
        isChromeInstalled = appInstalledOrNot("com.android.chrome");
        isFirefoxInstalled = appInstalledOrNot("org.mozilla.firefox");
        isSamsungBrowserInstalled = appInstalledOrNot("com.sec.android.app.sbrowser");
        isEdgeBrowserInstalled = appInstalledOrNot("com.microsoft.emmx");
        isDefaultBrowserInstalled = appInstalledOrNot("com.android.browser");
        isSamsungDevice = appInstalledOrNot("com.sec.android.app.samsungapps");
        isAmazonFire = appInstalledOrNot("amazon.fireos");
        hasAmazonAppStore = appInstalledOrNot("com.amazon.venezia");
        isSilkBrowserInstalled = appInstalledOrNot("com.amazon.cloud9");
    }

}
