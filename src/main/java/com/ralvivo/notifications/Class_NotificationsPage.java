/*
 * Loads the notification feed as JSON, turns it into parallel arrays and shows them in a list that
 * handles clicks. DoNotifications stores the activity and root view in static fields and runs the
 * blocking fetch in GetNotificationsJson, which passes a successful body to ParseJson. ParseJson
 * fills the static arrays and schedules CreateGrid 300 ms later on AE.handler; CreateGrid builds
 * Adapter_Notifications over those same arrays. Because all state is static, a second page
 * instance replaces the first one's activity, view and data. DoNotifications also shows or hides
 * the message-center card based on a stored unread count.
 */
package com.ralvivo.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ralvivo.HomeActivity;
import com.ralvivo.R;
import com.ralvivo.utils.AE;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Class_NotificationsPage {

    private static Activity activity;
    private static View view;
    private static String localJson;

    private static String[] notDate, notIcon, notTtl, notTxt, notLink, notLargeImg;

    /**
     * Must be called first: the other methods read activity and view through the static fields set
     * here.
     */
    public void DoNotifications(Activity activity, View thisView) {
        Class_NotificationsPage.activity = activity;
        view = thisView;

        // The fetch runs synchronously, before the message-center button is set up. A non-2xx
        // response or any exception means nothing is parsed and no list is created; the progress
        // bar is hidden all the same.
        GetNotificationsJson();

        try {
            CardView btnMessageCenter = view.findViewById(R.id.btn_not_message_center);
            TextView txtMessageCenter = view.findViewById(R.id.txt_not_message_center);
            btnMessageCenter.setOnClickListener(v -> {
                if(AE.isLimitedApp)
                    AE.OpenLinksInBrowser(Class_NotificationsPage.activity, "https://msg.aliexpress.com/");
                else
                    HomeActivity.urlFromDeeplink = "https://msg.aliexpress.com/";
                // The page finishes after either branch, so the message link is either opened in a
                // browser or left for HomeActivity to pick up.
                Class_NotificationsPage.activity.finish();
            });
            // The unread count comes from stored settings under AEUserMsg and is 0 when absent;
            // e.g. 3 shows "3" followed by three spaces and the unread label, while 0 hides the
            // card.
            int unreadMsg = AE.sett.getInt("AEUserMsg", 0);
            String msgTtl = unreadMsg + "   " + activity.getString(R.string.txt_general_msg_unread);
            if(unreadMsg != 0) {
                txtMessageCenter.setText(msgTtl);
                btnMessageCenter.setVisibility(View.VISIBLE);
            } else {
                btnMessageCenter.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    // Get Notifications JSON
    void GetNotificationsJson() {
        try {
            OkHttpClient client = new OkHttpClient();
            URL url = new URL("https://app-feed.example/_src-app/json_notifications.js");
            Request request = new Request.Builder().url(url).build();

            Call call = client.newCall(request);
            // execute blocks the calling thread until the response arrives or fails; an exception
            // skips parsing and lands in the empty catch.
            Response response = call.execute();

            if (response.isSuccessful()) {
                // string() reads the whole body and closes it, so only the unsuccessful branch
                // needs to close the response explicitly.
                localJson = response.body().string();
                ParseJson();
            } else {
                response.close();
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on success, error and exception alike, so the spinner is hidden once the
            // request ends.
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    // Parse Notifications JSON; any error stops parsing and keeps the items read so far
    private void ParseJson() {

        ArrayList<String> listDate = new ArrayList<>();
        ArrayList<String> listIcon = new ArrayList<>();
        ArrayList<String> listTtl = new ArrayList<>();
        ArrayList<String> listTxt = new ArrayList<>();
        ArrayList<String> listLink = new ArrayList<>();
        ArrayList<String> listLargeImg = new ArrayList<>();

        try {
            // The root must be an object with a notifications array; anything else throws at once
            // and leaves all lists empty, and an empty list is still shown.
            JSONObject obj = new JSONObject(localJson);
            JSONArray array = obj.getJSONArray("notifications");

            for (int i = 0; i < array.length(); i++) {
                JSONObject notification = array.getJSONObject(i);

                // Headings
                JSONObject headings = notification.getJSONObject("headings");
                // Contents
                JSONObject contents = notification.getJSONObject("contents");
                // Date
                final long unixSeconds = Long.parseLong(notification.getString("queued_at"));
                // queued_at holds Unix seconds as a string; e.g. "60" becomes 60000 ms before it
                // is formatted with AE.dateFormat. A non-numeric value throws and ends the loop.
                final Date date = new Date(unixSeconds*1000L); // *1000 is to convert seconds to milliseconds
                final String formattedDate = AE.dateFormat.format(date);
                // Url
                String link = notification.getString("url");
                // Icon
                String iconLink = notification.getString("large_icon");
                // Large Image
                String largeImg;
                // An optional data object overrides the link and the icon in that order. Because
                // link is replaced first, a data object holding link but no img changes the link
                // and keeps large_icon. Without data, url and large_icon stay.
                try {
                    JSONObject data = notification.getJSONObject("data");
                    link = data.getString("link");
                    iconLink = data.getString("img");
                } catch (Exception ignored) {}
                largeImg = notification.getString("global_image");
                // A global_image without "http" falls back to big_picture. Both keys must exist
                // when they are reached, or this notification and all after it are dropped.
                if(!largeImg.contains("http")) largeImg = notification.getString("big_picture");

                String ttl, txt;
                try {
                    // Title and text each try the system language key first and fall back to "en";
                    // a missing "en" throws and ends parsing at this item.
                    ttl = headings.getString(AE.SystemLang);
                } catch (Exception e) {
                    ttl = headings.getString("en");
                }
                try {
                    txt = contents.getString(AE.SystemLang);
                } catch (Exception e) {
                    txt = contents.getString("en");
                }

                // The six lists are appended only after every field has been read, which keeps
                // them the same length.
                listDate.add(formattedDate);
                listTtl.add(ttl);
                listTxt.add(txt);
                listLink.add(link);
                listIcon.add(iconLink);
                listLargeImg.add(largeImg);
            }

        } catch (Exception ignored) {
        } finally {
            // The finally block always converts the lists and schedules CreateGrid, so even a
            // failed parse replaces the arrays, with zero entries if nothing was read.
            notDate = new String[listDate.size()];
            notDate = listDate.toArray(notDate);
            notIcon = new String[listIcon.size()];
            notIcon = listIcon.toArray(notIcon);
            notTtl = new String[listTtl.size()];
            notTtl = listTtl.toArray(notTtl);
            notTxt = new String[listTxt.size()];
            notTxt = listTxt.toArray(notTxt);
            notLink = new String[listLink.size()];
            notLink = listLink.toArray(notLink);
            notLargeImg = new String[listLargeImg.size()];
            notLargeImg = listLargeImg.toArray(notLargeImg);
            AE.handler.postDelayed(this::CreateGrid, 300);
        }
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    // Create Notifications List
    void CreateGrid() {
        Adapter_Notifications adapter = new Adapter_Notifications(activity, notDate, notIcon, notTtl, notTxt, notLink, notLargeImg);
        ListView lv = view.findViewById(R.id.notification_listview);
        lv.setAdapter(adapter);
        // Inside this listener, the lambda's view parameter shadows the static view field.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            String link = notLink[position];

            // Links containing ?url= or the checked domain fragment stay in the app flow. split
            // keeps the text after the first url=; e.g. "a?url=b" gives "b". With no url= the
            // split has one element, index 1 throws, and the link is used unchanged.
            if(link.contains("?url=") || link.contains("aliexpress.")) {
                try {
                    link = link.split("url=")[1];
                } catch (Exception ignore) {}

                // A limited app opens the link in a browser. Otherwise the link is stored in
                // HomeActivity.urlFromDeeplink for that screen to load.
                if(AE.isLimitedApp)
                    AE.OpenLinksInBrowser(AE.getAppContext(), link);
                else
                    HomeActivity.urlFromDeeplink = link;
            }
            else
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            // Finishes after every click, including when the link goes to an external intent.
            activity.finish();
        });
        System.gc();
    }

}
