/*
 * Drives the tracking list screen: binds its views, lists the saved codes from the database and
 * handles actions on single rows. DoTrack stores the activity and root view in static fields, then
 * executeTrack wires the add button, the notification prompt and pull-to-refresh, fills the list,
 * and starts a refresh shortly after if any rows exist. A refresh runs
 * BG_Function_TrackOrders.getCodes in a background task and fills the list again when it ends. A
 * row's button puts its row id into itemID, which each menu handler then uses to load, share,
 * rename or delete that row.
 */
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

public class Class_TrackPage {

    /**
     * Static so that the static list and menu methods reach the screen set by the latest DoTrack.
     */
    private static Activity activity;
    private static Adapter_TrackSQL myDB;
    private static RelativeLayout background;
    private static BaseAdapter trackCursorAdapter;
    private static ListView trackListView;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private static View view;
    private CardView text_refreshing;
    /**
     * Row id chosen in the latest popup menu; the menu handlers and their dialog callbacks read it
     * later.
     */
    private static int itemID;

    public void DoTrack(Activity mActivity, View mView){
        activity = mActivity;
        view = mView;
        executeTrack();
    }

    /**
     * Rebuilds the adapter from a fresh cursor on every call. The row id column is paired with the
     * edit button, whose text openMenuItem reads back as the row id; the empty-state background
     * shows only when there are no rows.
     */
    public static void populateListView() {

        Cursor cursor = myDB.getAllRows();

        String[] fromFieldNames = new String[]{Adapter_TrackSQL.KEY_ROWID, Adapter_TrackSQL.KEY_NAME, Adapter_TrackSQL.KEY_CODE, Adapter_TrackSQL.KEY_STATUS, Adapter_TrackSQL.KEY_DATE};
        int[] toViewIDs = new int[]{R.id.list_item_track_edit, R.id.list_item_track_name, R.id.list_item_track_code, R.id.list_item_track_status, R.id.list_item_track_date};
        trackCursorAdapter = new Adapter_Track(activity, R.layout.template_item_track_list, cursor, fromFieldNames, toViewIDs);
        trackListView.setAdapter(trackCursorAdapter);

        if (trackCursorAdapter.getCount() > 0) {
            background.setVisibility(View.GONE);
        } else {
            background.setVisibility(View.VISIBLE);
        }


        // id is the adapter's item id, passed to getRow as the row id.
        trackListView.setOnItemClickListener((parent, view, position, id) -> openItem(id));

        AE.dismissKeyboard(trackListView);
        System.gc();
    }

    /**
     * Opens the edit screen for a row, passing its code, name and date as extras and its id
     * through a static field.
     */
    private static void openItem(long rowId){
        Cursor dbCursor = myDB.getRow(rowId);
        if(dbCursor.moveToFirst()){
            String trackName = dbCursor.getString(Adapter_TrackSQL.COL_NAME);
            String trackCode = dbCursor.getString(Adapter_TrackSQL.COL_CODE);
            String trackDate = dbCursor.getString(Adapter_TrackSQL.COL_DATE);
            TrackAddActivity.dbRowID = rowId;

            Intent intent = new Intent(activity, TrackAddActivity.class);
            intent.putExtra("trackOpenCode", "true");
            intent.putExtra("trackNumber", trackCode);
            intent.putExtra("trackName", trackName);
            intent.putExtra("trackDate", trackDate);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        dbCursor.close();
    }

    public static void openMenuItem(View view){
        Button btn = (Button) view;
        // The button's text is the row id of its list item.
        itemID = Integer.parseInt(btn.getText().toString());

        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.inflate(R.menu.menu_track_item);
        try {
            String code = "";
            Cursor dbCursor = myDB.getRow(itemID);
            if (dbCursor.moveToFirst()) {
                // The menu entry reads as the refresh label followed by the name.
                code = dbCursor.getString(Adapter_TrackSQL.COL_NAME);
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
            BG_Function_TrackOrders.refreshSingleCode = dbCursor.getString(Adapter_TrackSQL.COL_CODE);
            BG_Function_TrackOrders.refreshSingleName = dbCursor.getString(Adapter_TrackSQL.COL_NAME);
        }
        dbCursor.close();
        // A new instance is used because the refresh members belong to instances; it rebinds the
        // same view, refills the list and, after executeTrack's delay, starts the narrowed
        // refresh.
        new Class_TrackPage().DoTrack(activity, view);
    }

    /**
     * Renames the row in itemID and writes the other columns back unchanged, except the code,
     * which is saved upper-case.
     */
    private static void editItem(){
        EditText input = new EditText(activity);
        input.requestFocus();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.ttl_dialog_new_name));
        builder.setView(input, 48, 0, 48, 0);

        builder.setPositiveButton(activity.getResources().getString(R.string.ok), (dialog, which) -> {
            String newName = input.getText().toString();

            Cursor dbCursor = myDB.getRow(itemID);
            if (dbCursor.moveToFirst()) {
                String code = dbCursor.getString(Adapter_TrackSQL.COL_CODE);
                String status = dbCursor.getString(Adapter_TrackSQL.COL_STATUS);
                String date = dbCursor.getString(Adapter_TrackSQL.COL_DATE);
                String status_short = dbCursor.getString(Adapter_TrackSQL.COL_STATUS_SHORT);
                myDB.updateRow(itemID, newName, code.toUpperCase(), status, date, status_short);
                populateListView();
            }
            dbCursor.close();

            populateListView();
        });
        builder.show();
        AE.showKeyboard(input);
    }

    /**
     * Asks for confirmation showing the name and code; both answers refill the list, and only yes
     * deletes. If the row is not found, the dialog shows an empty name and code.
     */
    private static void deleteItem(){
        String code = "";
        String name = "";

        Cursor dbCursor = myDB.getRow(itemID);
        if (dbCursor.moveToFirst()) {
            name = dbCursor.getString(Adapter_TrackSQL.COL_NAME);
            code = dbCursor.getString(Adapter_TrackSQL.COL_CODE);
        }
        dbCursor.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.ttl_dialog_confirmation));
        builder.setMessage(activity.getResources().getString(R.string.txt_delete)+" "+ name +"?\n("+ code +")");
        builder.setPositiveButton(activity.getResources().getString(R.string.txt_general_yes), (dialog, which) -> {
            myDB.deleteRow(itemID);
            populateListView();
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.txt_general_no), (dialog, which) -> populateListView());
        builder.show();
    }

    /**
     * Shares the row's code as plain text through the system chooser; a row that is not found
     * shares an empty string.
     */
    private static void shareCode(){

        String code = "";
        Cursor dbCursor = myDB.getRow(itemID);
        if (dbCursor.moveToFirst()) {
            code = dbCursor.getString(Adapter_TrackSQL.COL_CODE);
        }
        dbCursor.close();

        Intent share = new Intent();
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, code);
        share.setType("text/plain");
        activity.startActivity(Intent.createChooser(share, activity.getResources().getString(R.string.txt_general_share_code)));
    }

    /**
     * Runs after DoTrack has set activity and view, which every lookup here depends on.
     */
    public void executeTrack() {

        trackListView = view.findViewById(R.id.trackListView);

        background = view.findViewById(R.id.track_page_no_codes_background);
        // Hidden until populateListView decides from the row count.
        background.setVisibility(View.GONE);

        FloatingActionButton addCode = view.findViewById(R.id.fab);
        addCode.setOnClickListener(v -> {
            Intent intent = new Intent(activity, TrackAddActivity.class);
            intent.putExtra("trackCreate", "true");
            activity.startActivity(intent);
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

        // Delayed 150 ms on the shared handler; the automatic refresh runs only when the list has
        // rows, and any error is ignored.
        AE.handler.postDelayed(() -> {
            try{
                if (trackCursorAdapter.getCount() > 0) {
                    executeRefresh();
                }
            }catch (Exception ignored){}
        }, 150);
    }

    /**
     * Both pull-to-refresh and the delayed start come here; each call starts a new background
     * task.
     */
    private void executeRefresh() {
        mySwipeRefreshLayout.setRefreshing(true);
        new AsyncTaskRunner().execute();
    }

    /**
     * Opens the database on the activity and stores it in the static myDB that every list and menu
     * method uses.
     */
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
            AE.appIsOpen = true;
            populateListView();
        }
    }
}
