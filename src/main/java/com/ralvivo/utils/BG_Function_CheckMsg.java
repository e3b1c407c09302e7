/*
 * Reads an unread-message count by loading a page in an off-screen WebView on the main looper and
 * calling AE.injectJsCssFile with js/get_messages.js. It then reads the number from any finished
 * URL that carries an #AEUserMsg= fragment. onPageFinished stores the count, updates the launcher
 * badge, and shows a notification only when the count is nonzero, notifications are on and the
 * count differs from the stored one. In every other case it destroys the WebView. All state is
 * static: bg_wv holds one WebView, and a second call overwrites it.
 */
package com.ralvivo.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;

import com.ralvivo.R;
import com.onesignal.shortcutbadger.ShortcutBadger;

public class BG_Function_CheckMsg extends Application {

    /**
     * Shared with ShowMsgNotification, which reads it for the notification title, number and
     * badge.
     */
    private static int numMsgCurrent;
    private static int numMsgSaved;
    /**
     * Stays true until onCreate reads the preference.
     */
    private static boolean switchNotifMsg = true;

    private static WebView bg_wv;

    /**
     * Safe to call from a Worker thread, because the work is posted to the main looper with a 100
     * ms delay and WebView has to be created and used there. Returns at once, before any page has
     * loaded.
     */
    public static void CreateWebViewAndCheckMessages() {

        // Create the WebView //
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    bg_wv = new WebView(AE.getAppContext());
                    WebSettings bg_wv_settings = bg_wv.getSettings();
                    bg_wv_settings.setAppCacheEnabled(false);
                    bg_wv_settings.setBlockNetworkImage(true);
                    bg_wv_settings.setDomStorageEnabled(true);
                    bg_wv_settings.setJavaScriptEnabled(true);
                    bg_wv_settings.setLoadsImagesAutomatically(false);
                    bg_wv_settings.setAllowFileAccess(true);
                    bg_wv_settings.setAllowFileAccessFromFileURLs(true);
                    bg_wv_settings.setAllowUniversalAccessFromFileURLs(true);
                    bg_wv_settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    bg_wv_settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    bg_wv.loadUrl("https://mbest.aliexpress.com/m/promote.htm");
                    // loadUrl only starts loading. onPageFinished fires after this runnable
                    // returns, so the client set here still receives the callback.
                    bg_wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // Injection runs on every finished page, whether or not its URL
                            // already has the count.
                            AE.injectJsCssFile(view, "js/get_messages.js", "js", "head");
                            // CHECK MESSAGES AND CREATE NOTIFICATION HERE //--------------------
                            if (url.contains("#AEUserMsg=")) {

                                // The previous count is read before it is overwritten below, so
                                // the comparison is against the last stored value.
                                numMsgSaved = AE.sett.getInt("AEUserMsg", 0);

                                // Worked example: a URL ending in #AEUserMsg=7 splits on '#' into
                                // two parts; the second part loses its prefix and leaves 7. Text
                                // after a second '#' is dropped, and a non-numeric value throws
                                // NumberFormatException.
                                numMsgCurrent = Integer.parseInt(url.split("#")[1].replace("AEUserMsg=", ""));
                                AE.setted.putInt("AEUserMsg", numMsgCurrent).apply();

                                // A zero count leaves the badge unchanged.
                                if (numMsgCurrent != 0) {
                                    ShortcutBadger.applyCount(AE.getAppContext(), numMsgCurrent);
                                }

                                if (numMsgCurrent != 0 && switchNotifMsg) {
                                    // Saved 3 and current 5 notifies, while 5 and 5 does not. A
                                    // drop such as 5 to 2 also notifies.
                                    if (numMsgCurrent != numMsgSaved) {
                                        // ShowMsgNotification destroys bg_wv itself, so this
                                        // branch does not call DestroyWebView.
                                        ShowMsgNotification();
                                    } else {
                                        try {
                                            DestroyWebView(view);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                } else {
                                    try {
                                        DestroyWebView(view);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }, 100);
    }

    /**
     * Loads about:blank to stop the page, then detaches children, pauses and destroys the view;
     * after that the view must not be used again. System.gc() only requests a collection.
     */
    private static void DestroyWebView(WebView wv) {
        try {
            wv.loadUrl("about:blank");
            wv.removeAllViews();
            wv.onPause();
            wv.destroyDrawingCache();
            wv.destroy();
        } catch (Exception ignored) {
        }
        System.gc();
    }


    /**
     * Posts under AE.not_id, so a later post with the same id replaces the earlier notification.
     * The builder is built twice: once to notify and once for ShortcutBadger. bg_wv is destroyed
     * afterwards, even if the badger call fails.
     */
    private static void ShowMsgNotification() {

        try {
            // CREATE AND SHOW NOTIFICATION //
            NotificationCompat.Builder notMsgBuilder = new NotificationCompat.Builder(AE.getAppContext(), AE.CHANNEL_ID_MSG)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentText(AE.getAppContext().getString(R.string.btn_message))
                    .setContentTitle(numMsgCurrent + " " + AE.getAppContext().getString(R.string.txt_general_msg_unread))
                    .setNumber(numMsgCurrent)
                    .setVibrate(new long[]{0, 500, 1000})
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setContentIntent(AE.not_pendingIntent)
                    .setSound(AE.soundUri); //This sets the sound to play

            AE.notificationManager.notify(AE.not_id, notMsgBuilder.build());

            try {
                ShortcutBadger.applyNotification(AE.getAppContext(), notMsgBuilder.build(), numMsgCurrent);
            } catch (Exception ignored) {
            }

            // DESTROY WEBVIEW //
            try {
                DestroyWebView(bg_wv);
            } catch (Exception ignored) {
            }
            System.gc();
        } catch (Exception ignored) {
            System.gc();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Allow all operations, including network access, on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Read only here, so a later change to the preference does not reach switchNotifMsg until
        // onCreate runs again.
        switchNotifMsg = AE.defaultPref.getBoolean("preference_switch_notifications_msg", true);
    }
}
