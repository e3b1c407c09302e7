/*
 * Binds rows of a tracking-list cursor to a list item layout: a button gets the row id, text views
 * get the name, code, status and date, and a status icon is chosen from the short status code.
 * Creating the adapter also opens the writable database through Adapter_TrackSQL. getView reads
 * each row by moving the stored cursor to its position instead of using the parent's column
 * binding.
 */
package com.ralvivo.track;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.ralvivo.R;
import com.ralvivo.utils.AE;

public class Adapter_Track extends SimpleCursorAdapter {

    private final Context context;
    /**
     * Kept here because getView reads the cursor directly; it has to stay open for as long as the
     * adapter is in use.
     */
    private final Cursor cursor;

    public Adapter_Track(Context context, int layout, Cursor dbCursor, String[] dbColumnNames, int[] listItem) {
        super(context, layout, dbCursor, dbColumnNames, listItem);
        cursor = dbCursor;
        this.context = context;
        openDB();
    }

    /**
     * Adapter_TrackSQL keeps its helper and database handle in static fields, so the handle opened
     * here is shared with every other Adapter_TrackSQL instance.
     */
    private void openDB() {
        Adapter_TrackSQL dbHandler = new Adapter_TrackSQL(this.context);
        dbHandler.open();
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {

        View v = inView;
        // A recycled view is reused, and a new one is inflated only when the list passes none;
        // inflating with a null parent ignores the template root's layout params.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.template_item_track_list, null);
        }

        Button trackID = v.findViewById(R.id.list_item_track_edit);
        TextView trackName = v.findViewById(R.id.list_item_track_name);
        TextView trackCode = v.findViewById(R.id.list_item_track_code);
        TextView trackStatus = v.findViewById(R.id.list_item_track_status);
        TextView trackDate = v.findViewById(R.id.list_item_track_date);
        ImageView trackStatusImage = v.findViewById(R.id.list_item_track_image);

        // Clears every field first so a recycled view starts blank before this row's values are
        // set.
        trackID.setText(null);
        trackName.setText(null);
        trackCode.setText(null);
        trackStatus.setText(null);
        trackDate.setText(null);
        trackStatusImage.setImageDrawable(null);

// move to the right position of data base
        cursor.moveToPosition(pos);
// get values
        String id = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_ROWID));
        String trName = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_NAME));
        String trCode = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_CODE));
        String trStatus = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_STATUS));
        String trDate = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_DATE));
        // The short status code drives the icon below; its column is declared not null, and
        // upgraded rows get 'WAIT4PICKUP' as a default.
        String trSTID = cursor.getString(cursor.getColumnIndex(Adapter_TrackSQL.KEY_STATUS_SHORT));

// set values
        trackID.setText(id);
        trackName.setText(trName);
        trackCode.setText(trCode);
        trackStatus.setText(trStatus);
        trackDate.setText(trDate);

        // The button's text is the row id, and the shared handler Class_TrackPage::openMenuItem
        // receives the clicked button.
        trackID.setOnClickListener(Class_TrackPage::openMenuItem);
        // Default icon, kept when no code check below matches.
        trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_default));

        // pick the status icon; later matches override earlier ones
        if (trSTID.equals("WAIT4PICKUP") || trSTID.contains("WHCACCEPT"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_packing));

        if (trSTID.contains("WAIT4SIGNIN"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_waiting));


        if (trSTID.contains("DELIVERING"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_out_to_delivery));

        // "WAIT4SIGNIN" contains neither "_SIGNIN" nor equals "SIGNIN", so it keeps the waiting
        // icon from the check above.
        if (trSTID.equals("SIGNIN") || trSTID.contains("_SIGNIN"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_delivered));


        if (trSTID.contains("PICKEDUP") || trSTID.contains("OUTBOUND") || trSTID.contains("CPACCEPT") || trSTID.contains("CONSIGN"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_shipped));

        // DEPART_FROM_ORIGINAL_COUNTRY
        if (trSTID.contains("DEPART_FROM_ORIGINAL_COUNTRY"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_departured));


        // ARRIVED_AT_DEST_COUNTRY
        if (trSTID.contains("ARRIVED_AT_DEST_COUNTRY"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_arrived));

        // RDESTORYED_
        if (trSTID.contains("RDESTORYED_"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_destroyed));

        // Example: a code containing both "DELIVERING" and "FAIL" first gets the out-for-delivery
        // icon, then ends on the exception icon here.
        if (trSTID.contains("_EXC") || trSTID.contains("FAIL") || trSTID.contains("NOT_"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_exc));

        // Checked last, so any code containing "RETURN" shows the returned icon, whatever else it
        // contains.
        if (trSTID.contains("RETURN"))
            trackStatusImage.setImageDrawable(AppCompatResources.getDrawable(AE.getAppContext(), R.drawable.ic_track_icons_returned));

        return v;

    }


}
