/*
 * Refreshes saved parcel-tracking codes against an online tracking service and records each new
 * status. getCodes loads every saved row into parallel static lists, joins the codes into one
 * comma-separated query (or takes the single code set from the track page), and calls getJson,
 * which fetches the reply and hands each line to parseJsonResult. That method builds a normalized
 * array of code, status and date, which parseJsonFinal matches back to rows by code, maps to
 * display text and an icon, turns into a notification when the date moved, and writes to the row.
 * Each step reads static fields that the step before it set, so the chain runs in that order from
 * getCodes.
 */
package com.ralvivo.track;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;

import com.ralvivo.R;
import com.ralvivo.utils.AE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BG_Function_TrackOrders extends Application {

    /**
     * Rebuilt from empty on each parseJsonResult call; localJson carries its text form into
     * parseJsonFinal.
     */
    private static JSONArray finalJson = new JSONArray();
    /**
     * localJsonResult holds the raw reply line being parsed, all_codes is the query list, and the
     * not_code fields carry the title, text and code into ShowMsgNotification.
     */
    public static String localJson, localJsonResult, all_codes, not_code, not_code_name, not_code_status;
    public static Adapter_TrackSQL myDB;
    /**
     * Large icon for the next notification, drawn from the status icon chosen in parseJsonFinal.
     */
    public static Bitmap bmIcon;

    /**
     * Parallel lists with one entry per database row in cursor order, so the same index in each
     * gives one row's id, name, upper-cased code, date, status text and raw status code.
     * parseJsonFinal finds a row by the index of its code, so the lists must stay aligned.
     */
    public static ArrayList<Integer> arrayRowId = new ArrayList<>();
    public static ArrayList<String> arrayNames = new ArrayList<>();
    public static ArrayList<String> arrayCodes = new ArrayList<>();
    public static ArrayList<String> arrayDates = new ArrayList<>();
    public static ArrayList<String> arrayStatus = new ArrayList<>();
    public static ArrayList<String> arrayStatusShort = new ArrayList<>();

    /**
     * Set from the track page menu to narrow the query to one code. getCodes reads and clears it
     * on its next run, so a failed query doesn't narrow the later ones.
     */
    public static String refreshSingleName = "";
    public static String refreshSingleCode = "";

    /**
     * Opens a new adapter on the application context each time, so the background path needs no
     * activity.
     */
    private static void openDB(){
        myDB = new Adapter_TrackSQL(AE.getAppContext());
        myDB.open();
    }

    /**
     * Loads the rows, builds the query and runs the whole refresh synchronously, network access
     * included; the track page calls it from its background task.
     */
    public static void getCodes(){

        openDB();

        // Cleared first so that indexes refer only to this run's rows.
        arrayRowId.clear();
        arrayNames.clear();
        arrayCodes.clear();
        arrayDates.clear();
        arrayStatus.clear();
        arrayStatusShort.clear();

        Cursor dbCursor = myDB.getAllRows();

        if (dbCursor.moveToFirst()) {
            while (!dbCursor.isAfterLast()) {
                arrayRowId.add(dbCursor.getInt(dbCursor.getColumnIndex(Adapter_TrackSQL.KEY_ROWID)));
                arrayNames.add(dbCursor.getString(dbCursor.getColumnIndex(Adapter_TrackSQL.KEY_NAME)));
                // Codes are upper-cased here, so both the query and the index lookup use upper
                // case even if a row was stored otherwise.
                arrayCodes.add(dbCursor.getString(dbCursor.getColumnIndex(Adapter_TrackSQL.KEY_CODE)).toUpperCase());
                arrayStatus.add(dbCursor.getString(dbCursor.getColumnIndex(Adapter_TrackSQL.KEY_STATUS)));
                arrayDates.add(dbCursor.getString(dbCursor.getColumnIndex(Adapter_TrackSQL.KEY_DATE)));
                arrayStatusShort.add(dbCursor.getString(dbCursor.getColumnIndex(Adapter_TrackSQL.KEY_STATUS_SHORT)));
                dbCursor.moveToNext();
            }
        }
        dbCursor.close();

        // Example: codes AB1 and CD2 give AB1,CD2 once the trailing comma is cut. With no rows the
        // buffer is empty, and the length guard leaves all_codes unassigned instead of calling
        // substring(0, -1).
        if(refreshSingleCode.equals("")){
            StringBuilder buffer = new StringBuilder();
            for (String value : arrayCodes) {
                buffer.append(value).append(",");
            }
            String s = buffer.toString();
            if (s.length() > 0) {
                all_codes = s.substring(0, s.length() - 1);
            }
        }else{
            // A single-code refresh queries only that code but still loads every row, so the reply
            // is matched against the full lists.
            all_codes = refreshSingleCode;
            refreshSingleCode = "";
        }

        getJson();

        System.gc();
    }

    private static void getJson(){
        try {
            // All codes go in a single request as the mailNoList parameter.
            URL app_url = new URL("https://slw16.global.cainiao.com/trackWebQueryRpc/getTrackingInfos.json?mailNoList="+all_codes);
            HttpURLConnection urlConnection = (HttpURLConnection) app_url.openConnection();

            //this is to use cainiao.com if slw16.global.cainiao.com is not working
            if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
                app_url = new URL("https://global.cainiao.com/trackWebQueryRpc/getTrackingInfos.json?mailNoList="+all_codes);
                urlConnection = (HttpURLConnection) app_url.openConnection();
            }

            // getResponseCode has already sent the first request; when the fallback is opened, its
            // stream is read instead. An I/O or HTTP error throws and is caught below, which
            // leaves the lists and the database as they were.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String str;

            // Each line read is treated as a complete JSON reply and is parsed and applied on its
            // own.
            while ((str = in.readLine()) != null) {
                localJsonResult = str;

                parseJsonResult();
            }
            in.close();
        }
        catch(Exception ignored){}
    }

    /**
     * Turns the reply into an array of code, status, date and status_short, one entry per element
     * of data. status_short keeps the raw server status code, while parseJsonFinal later replaces
     * status with display text.
     */
    private static void parseJsonResult(){

        String status, date, status_short, code;
        Date currentTime = Calendar.getInstance().getTime();

        // Reset so that entries from an earlier line are not applied again.
        finalJson = new JSONArray();

        try {
            JSONObject res = new JSONObject(localJsonResult);
            JSONArray allTracks = res.getJSONArray("data");

            for (int i = 0; i < allTracks.length(); i++) {

                JSONObject jsonObject = new JSONObject();
                JSONObject track = allTracks.getJSONObject(i);

                // mailNo must equal a stored upper-case code for the entry to be used later.
                code = track.getString("mailNo");

                // For a successful entry the top-level status and cached time are defaults,
                // replaced by latestTrackingInfo when present, or otherwise by the first element
                // of section2's detailList.
                if(track.getBoolean("success")){
                    status = track.getString("status");
                    date = track.getString("cachedTime");

                    if (track.has("latestTrackingInfo")){
                        JSONObject latestTrackingInfo = track.getJSONObject("latestTrackingInfo");

                        // Each field is read in its own try, so a missing status still lets the
                        // time be taken.
                        try{status = latestTrackingInfo.getString("status");}
                        catch (Exception ignored) {}

                        try{date = latestTrackingInfo.getString("time");}
                        catch (Exception ignored) {}
                    }else if (!track.has("latestTrackingInfo")){
                        if (track.has("section2")){
                            JSONObject section2 = track.getJSONObject("section2");
                            JSONArray detailList = section2.getJSONArray("detailList");
                            try{
                                // Only element 0 is read; an empty list keeps the defaults.
                                if(detailList.length() > 0) {
                                    JSONObject detailListJsonObject = detailList.getJSONObject(0);

                                    date = detailListJsonObject.getString("time");
                                    status = detailListJsonObject.getString("status");
                                }
                            }catch (Exception ignored) {}
                        }
                    }
                }else{
                    // An unsuccessful entry gets a fixed marker status and the current time as its
                    // date, so its date differs on every refresh.
                    status = "ORDER_NOT_EXISTS";
                    date = AE.dateFormat.format(currentTime);
                }

                status_short = status;

                jsonObject.put("code", code);
                jsonObject.put("status", status);
                jsonObject.put("date", date);
                jsonObject.put("status_short", status_short);
                finalJson.put(jsonObject);
            }
        }
        catch(Exception ignored){}

        // A parse error stops the loop early, but entries already added are still passed on here.
        localJson = finalJson.toString();
        parseJsonFinal();
    }

    /**
     * Applies each normalized entry to its stored row: chooses display text and an icon, notifies
     * on a date change, and updates the row.
     */
    private static void parseJsonFinal(){
        // Both single-refresh fields are cleared as soon as any reply is applied.
        refreshSingleCode = "";
        refreshSingleName = "";

        String code, date, status, status_short, name;
		int rowId, index, icon;

        try{
            JSONObject jsonObject;
            JSONArray jsonArray = new JSONArray(localJson);

            for(int i = 0; i < jsonArray.length(); i++){
                jsonObject = jsonArray.getJSONObject(i);
                code = jsonObject.getString("code");
                date = jsonObject.getString("date");
                status = jsonObject.getString("status");
                status_short = jsonObject.getString("status_short");

                // Entries whose code has no stored row are skipped; if codes repeat, indexOf
                // returns only the first row.
                index = foundIndexCode(code);
                if(index != -1) {
                    rowId = arrayRowId.get(index);
                    name = arrayNames.get(index);
                    String old_date = arrayDates.get(index);
                    String old_status_short = arrayStatusShort.get(index);

                    // These checks run in order, and each tests the value the earlier ones left.
                    // Once a match replaces status with a resource string, later checks compare
                    // that text, not the raw code; the two country _EXC checks read the raw code
                    // (status_short). Codes that match nothing keep the raw text and the default
                    // icon.
                    if (status.equals("WAIT4PICKUP")) {
                        icon = R.drawable.ic_track_icons_packing;
                        status = AE.getAppContext().getResources().getString(R.string.WAIT4PICKUP);
                    } else {
                        icon = R.drawable.ic_track_icons_default;
                    }

                    // Example: raw PICKEDUP fails the first check, so the icon starts as the
                    // default, then matches here and becomes the shipped icon with the localized
                    // text.
                    if (status.equals("PICKEDUP")) {
                        icon = R.drawable.ic_track_icons_shipped;
                        status = AE.getAppContext().getResources().getString(R.string.PICKEDUP);
                    }

                    if (status.contains("WAIT4SIGNIN")) {
                        icon = R.drawable.ic_track_icons_waiting;
                        status = AE.getAppContext().getResources().getString(R.string.WAIT4SIGNIN);
                    }

                    if (status.contains("SHIPPING")) {
                        icon = R.drawable.ic_track_icons_default;
                        status = AE.getAppContext().getResources().getString(R.string.SHIPPING);
                    }

                    if (status.contains("DELIVERING")) {
                        icon = R.drawable.ic_track_icons_out_to_delivery;
                        status = AE.getAppContext().getResources().getString(R.string.DELIVERING);
                    }

                    if (status.contains("DELIVER_FAIL")) {
                        icon = R.drawable.ic_track_icons_exc;
                        status = AE.getAppContext().getResources().getString(R.string.DELIVER_FAIL);
                    }

                    if (status.equals("SIGNIN")) {
                        icon = R.drawable.ic_track_icons_delivered;
                        status = AE.getAppContext().getResources().getString(R.string.SIGNIN);
                    }

                    if (status.equals("RETURN")) {
                        icon = R.drawable.ic_track_icons_returned;
                        status = AE.getAppContext().getResources().getString(R.string.RETURN);
                    }

                    if (status.contains("WHCACCEPT")) {
                        icon = R.drawable.ic_track_icons_packing;
                        status = AE.getAppContext().getResources().getString(R.string.WHCACCEPT);
                    }

                    if (status.contains("OUTBOUND")) {
                        icon = R.drawable.ic_track_icons_shipped;
                        status = AE.getAppContext().getResources().getString(R.string.OUTBOUND);
                    }

                    if (status.equals("OWS_CPACCEPT")) {
                        icon = R.drawable.ic_track_icons_shipped;
                        status = AE.getAppContext().getResources().getString(R.string.OWS_CPACCEPT);
                    }

                    if (status.equals("LTL_CONSIGN")) {
                        icon = R.drawable.ic_track_icons_shipped;
                        status = AE.getAppContext().getResources().getString(R.string.LTL_CONSIGN);
                    }

                    if (status.contains("DEPART_FROM_ORIGINAL_COUNTRY")) {
                        icon = R.drawable.ic_track_icons_departured;
                        status = AE.getAppContext().getResources().getString(R.string.DEPART_FROM_ORIGINAL_COUNTRY);
                    }

                    if (status.contains("ARRIVED_AT_DEST_COUNTRY")) {
                        icon = R.drawable.ic_track_icons_arrived;
                        status = AE.getAppContext().getResources().getString(R.string.ARRIVED_AT_DEST_COUNTRY);
                    }

                    // Both raw markers share one text and the error icon; a failed lookup from
                    // parseJsonResult arrives here as ORDER_NOT_EXISTS.
                    if (status.equals("ORDER_NOT_EXISTS") || status.equals("NOT_LAZADA_ORDER")) {
                        icon = R.drawable.ic_track_icons_exc;
                        status = AE.getAppContext().getResources().getString(R.string.ORDER_NOT_EXISTS);
                    }

                    if (status.contains("RETURNED_")) {
                        icon = R.drawable.ic_track_icons_returned;
                        status = AE.getAppContext().getResources().getString(R.string.RETURNED_);
                    }

                    if (status.contains("RDESTORYED_")) {
                        icon = R.drawable.ic_track_icons_destroyed;
                        status = AE.getAppContext().getResources().getString(R.string.RDESTORYED_);
                    }

                    if (status.contains("SIGNIN_EXC")) {
                        icon = R.drawable.ic_track_icons_exc;
                        status = AE.getAppContext().getResources().getString(R.string.SIGNIN_EXC);
                    }

                    // Example: raw ARRIVED_AT_DEST_COUNTRY_EXC first matches the
                    // ARRIVED_AT_DEST_COUNTRY check above and gets that text and the arrival icon;
                    // this test on the raw code then replaces both with the exception text and
                    // icon.
                    if (status_short.contains("DEPART_FROM_ORIGINAL_COUNTRY_EXC")) {
                        icon = R.drawable.ic_track_icons_exc;
                        status = AE.getAppContext().getResources().getString(R.string.DEPART_FROM_ORIGINAL_COUNTRY_EXC);
                    }

                    if (status_short.contains("ARRIVED_AT_DEST_COUNTRY_EXC")) {
                        icon = R.drawable.ic_track_icons_exc;
                        status = AE.getAppContext().getResources().getString(R.string.ARRIVED_AT_DEST_COUNTRY_EXC);
                    }

                    // The chosen icon is rendered to a bitmap for the notification's large icon.
                    Drawable d = AppCompatResources.getDrawable(AE.getAppContext(),icon);
                    bmIcon = drawableToBitmap(d);

                    // A changed date counts as a new event. A row whose stored raw status is
                    // ORDER_NOT_EXISTS gets no notification, because that status takes a fresh
                    // date on every refresh; the first real status after it updates the row
                    // without notifying.
                    if(!date.equals(old_date)) {
                        if(!old_status_short.equals("ORDER_NOT_EXISTS")) {
                            not_code_name = name;
                            not_code_status = status;
                            not_code = code;
                            // The row id doubles as the notification id, so each code keeps one
                            // notification that later changes replace.
                            AE.not_id = rowId;
                            ShowMsgNotification();
                        }
                    }

                    //Add some result to the existing row
                    Cursor dbCursor = myDB.getRow(rowId);
                    if (dbCursor.moveToFirst()) {
                        myDB.updateRow(rowId, name, code, status, date, status_short);
                    }
                    dbCursor.close();
                }
            }
        }
        catch(Exception ignored){}
    }

    /**
     * Returns the drawable's own bitmap when it has one; otherwise draws it onto a new ARGB bitmap
     * of its intrinsic size, or 1 by 1 when that size is zero or negative, as for a plain colour
     * drawable.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Exact, case-sensitive match against the upper-cased codes; returns -1 when absent.
     */
    private static int foundIndexCode(String code) {
        return arrayCodes.indexOf(code);
    }

    /**
     * Posts a high-priority notification built from the not_code fields and bmIcon; tapping it
     * opens the track page through a view intent on the app's own URI. Failures are swallowed, so
     * parseJsonFinal still goes on to update the row.
     */
    private static void ShowMsgNotification() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("aliexplorer://track_page"));

            // Request code 0 with no flags, so notifications for every row use an equal pending
            // intent to the same page.
            PendingIntent pendingIntent = PendingIntent.getActivity(AE.getAppContext(), 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AE.getAppContext(), AE.CHANNEL_ID_TRACK)
                    .setAutoCancel(true)
                    .setLargeIcon(bmIcon)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentTitle(not_code_name)
                    .setContentText(not_code_status)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentIntent(pendingIntent)
                    .setSound(AE.soundUri);

            AE.notificationManager.notify(AE.not_id, builder.build());
            System.gc();
        }catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
