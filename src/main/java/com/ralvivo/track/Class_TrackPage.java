package com.ralvivo.track;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvivo.R;
import com.ralvivo.utils.AE;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The static fields hold the activity and view from the latest DoTrack call. The static menu and
 * list helpers use them.
 */
public class Class_TrackPage {

    private static Activity activity;
    private static Adapter_TrackSQL myDB;
    private static RelativeLayout background;
    private static BaseAdapter trackCursorAdapter;
    private static ListView trackListView;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private static View view;
    private CardView text_refreshing;
    private static int itemID;

    public void DoTrack(Activity mActivity, View mView){
        activity = mActivity;
        view = mView;
        executeTrack();
    }

    public static void populateListView() {

        Cursor cursor = myDB.getAllRows();

        String[] fromFieldNames = new String[]{"_id", "track_name", "track_code", "track_status", "track_date"};
        // Cursor columns map one to one onto views. _id becomes the edit button's text, which
        // openMenuItem parses back as the row id.
        int[] toViewIDs = new int[]{R.id.list_item_track_edit, R.id.list_item_track_name, R.id.list_item_track_code, R.id.list_item_track_status, R.id.list_item_track_date};
        trackCursorAdapter = new Adapter_Track(activity, R.layout.template_item_track_list, cursor, fromFieldNames, toViewIDs);
        trackListView.setAdapter(trackCursorAdapter);

        if (trackCursorAdapter.getCount() > 0) {
            background.setVisibility(View.GONE);
        } else {
            background.setVisibility(View.VISIBLE);
        }


        // id is the row's _id, supplied by the cursor adapter.
        trackListView.setOnItemClickListener((parent, view, position, id) -> openItem(id));

        AE.dismissKeyboard(trackListView);
        System.gc();
    }

    private static void openItem(long i){
        Cursor dbCursor = myDB.getRow(i);
        if(dbCursor.moveToFirst()){
            // Column order used throughout this class: 0 _id, 1 name, 2 code, 3 status, 4 date, 5
            // status short.
            String dplaygingsName = dbCursor.getString(1);
            String dplaygingsUri = dbCursor.getString(2);
            String dplaygingsImage = dbCursor.getString(4);
            TrackAddActivity.dbRowID = i;

            Intent ac = new Intent(activity, TrackAddActivity.class);
            ac.putExtra("trackOpenCode", "true");
            ac.putExtra("trackNumber", dplaygingsUri);
            ac.putExtra("trackName", dplaygingsName);
            ac.putExtra("trackDate", dplaygingsImage);
            ac.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(ac);
        }
        dbCursor.close();
    }

    public static void openMenuItem(View view){
        Button btn = (Button) view;
        // Relies on the _id binding above. Button text that is not an integer throws
        // NumberFormatException here.
        itemID = Integer.parseInt(btn.getText().toString());

        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.inflate(R.menu.menu_track_item);
        try {
            String code = "";
            Cursor dbCursor = myDB.getRow(itemID);
            if (dbCursor.moveToFirst()) {
                // Column 1 is the name, so the menu entry reads as the refresh label followed by
                // the name.
                code = dbCursor.getString(1);
            }
            dbCursor.close();
            popupMenu.getMenu().findItem(R.id.menu_track_refresh_this).setTitle(activity.getResources().getString(R.string.btn_refresh)+" "+code);
        }catch (Exception ignored) {}
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_track_refresh_this:
                    refreshSingleStatus();
                    return true;
                case R.id.menu_track_copycode:
                    shareCode();
                    return true;
                case R.id.menu_track_rename:
                    editItem();
                    return true;
                case R.id.menu_track_delete:
                    deleteItem();
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Stores the code and name, then runs the page again, whose refresh queries that code alone
     * through BG_Function_TrackOrders.getCodes.
     */
    private static void refreshSingleStatus(){
        Cursor dbCursor = myDB.getRow(itemID);
        if (dbCursor.moveToFirst()) {
            BG_Function_TrackOrders.refreshSingleCode = dbCursor.getString(2);
            BG_Function_TrackOrders.refreshSingleName = dbCursor.getString(1);
        }
        dbCursor.close();
        new Class_TrackPage().DoTrack(activity, view);
    }

    private static void editItem(){
        EditText input = new EditText(activity);
        input.requestFocus();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.ttl_dialog_new_name));
        builder.setView(input, 48, 0, 48, 0);

        builder.setPositiveButton(activity.getResources().getString(R.string.ok), (dialog, which) -> {
            String i = input.getText().toString();

            Cursor dbCursor = myDB.getRow(itemID);
            if (dbCursor.moveToFirst()) {
                String code = dbCursor.getString(2);
                String status = dbCursor.getString(3);
                String date = dbCursor.getString(4);
                String status_short = dbCursor.getString(5);
                // Only the name changes. Other columns are written back as read, with the code
                // upper-cased to match how getCodes compares codes.
                myDB.updateRow(itemID, i, code.toUpperCase(), status, date, status_short);
                populateListView();
            }
            dbCursor.close();

            populateListView();
        });
        builder.show();
        AE.showKeyboard(input);
    }

    private static void deleteItem(){
        String code = "";
        String name = "";

        Cursor dbCursor = myDB.getRow(itemID);
        if (dbCursor.moveToFirst()) {
            name = dbCursor.getString(1);
            code = dbCursor.getString(2);
        }
        dbCursor.close();

        String finalName = name;
        String finalCode = code;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.ttl_dialog_confirmation));
        builder.setMessage(activity.getResources().getString(R.string.txt_delete)+" "+ finalName +"?\n("+ finalCode +")");
        builder.setPositiveButton(activity.getResources().getString(R.string.txt_general_yes), (dialog, which) -> {
            // itemID is read when Yes is pressed, so opening another item's menu before then
            // changes which row is deleted.
            myDB.deleteRow(itemID);
            populateListView();
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.txt_general_no), (dialog, which) -> populateListView());
        builder.show();
    }

    private static void shareCode(){

        String code = "";
        Cursor dbCursor = myDB.getRow(itemID);
        if (dbCursor.moveToFirst()) {
            code = dbCursor.getString(2);
        }
        dbCursor.close();

        Intent s = new Intent();
        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        s.setAction(Intent.ACTION_SEND);
        s.putExtra(Intent.EXTRA_TEXT, code);
        s.setType("text/plain");
        activity.startActivity(Intent.createChooser(s, activity.getResources().getString(R.string.txt_general_share_code)));
    }

    public void executeTrack() {

        trackListView = view.findViewById(R.id.trackListView);

        background = view.findViewById(R.id.track_page_no_codes_background);
        // populateListView sets the final visibility from the row count.
        background.setVisibility(View.GONE);

        FloatingActionButton addCode = view.findViewById(R.id.fab);
        addCode.setOnClickListener(v -> {
            Intent ac = new Intent(activity, TrackAddActivity.class);
            ac.putExtra("trackCreate", "true");
            activity.startActivity(ac);
        });

        TextView txt_enable = view.findViewById(R.id.text_enable_notif);
        txt_enable.setText(activity.getResources().getString(R.string.txt_enable_notifications_track)+" "+activity.getResources().getString(R.string.txt_enable_notifications));
        Button btn_enable = view.findViewById(R.id.btn_enable_notif);
        btn_enable.setOnClickListener(v -> AE.enableNotifications(activity));

        text_refreshing = view.findViewById(R.id.text_refreshing);

        // Get a reference/handle to our SwipeContainerLayout
        mySwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        // Set an OnRefreshListener to respond to swipe events on the SwipeContainerLayout
        mySwipeRefreshLayout.setOnRefreshListener(this::executeRefresh);

        openDB();
        populateListView();

        // The automatic refresh runs 150 ms after setup, and only when rows exist. An empty list
        // never queries the service.
        AE.handler.postDelayed(() -> {
            try{
                if (trackCursorAdapter.getCount() > 0) {
                    executeRefresh();
                }
            }catch (Exception ignored){}
        }, 150);
    }

    private void executeRefresh() {
        mySwipeRefreshLayout.setRefreshing(true);
        new AsyncTaskRunner().execute();
    }

    private void openDB() {
        myDB = new Adapter_TrackSQL(activity);
        myDB.open();
    }

    @SuppressLint("StaticFieldLeak")
    class AsyncTaskRunner extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // Runs the network query and the database updates off the main thread.
            BG_Function_TrackOrders.getCodes();

            return "";
        }

        @Override
        protected void onPreExecute() {
            text_refreshing.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            // signal SwipeRefreshLayout to stop the progress spinner
            mySwipeRefreshLayout.setRefreshing(false);
            text_refreshing.setVisibility(View.GONE);
            // The list is rebuilt after the background update, so it shows the stored results.
            AE.appIsOpen = true;
            populateListView();
        }
    }
}
