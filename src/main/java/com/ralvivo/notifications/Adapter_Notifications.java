/*
 * Binds notification rows in a list. Six parallel string arrays are handed in once, with one entry
 * per notification, and each visible row is filled from the entries at its position. getView
 * reuses a recycled row or inflates a new one and stores it in itemView. doListView then reads
 * that field to set the date, title and text, and starts Picasso loads for the small icon and the
 * large image, hiding either one when its link is empty or its load fails. itemView must be set
 * before doListView runs, because every child lookup goes through it.
 */
package com.ralvivo.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivo.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class Adapter_Notifications extends BaseAdapter {
    private final Context mContext;
    /**
     * Row currently being filled; it is valid only from its assignment in getView until doListView
     * returns, and the next call overwrites it.
     */
    private View itemView;
    /**
     * Parallel arrays: index i of each one belongs to the same notification.
     */
    private final String[] notDate;
    private final String[] notIcon;
    private final String[] notTtl;
    private final String[] notTxt;
    private final String[] notLink;
    private final String[] notLargeImg;

    public Adapter_Notifications(Context context, String[] notDate, String[] notIcon,
                                 String[] notTtl, String[] notTxt, String[] notLink, String[] notLargeImg) {
        this.mContext = context;
        this.notDate = notDate;
        this.notIcon = notIcon;
        this.notTtl = notTtl;
        this.notTxt = notTxt;
        this.notLink = notLink;
        this.notLargeImg = notLargeImg;
    }

    @Override
    public int getCount() {
        // The title array sets the row count, so every other array read by a row must hold at
        // least as many entries or the fill step throws ArrayIndexOutOfBoundsException; e.g. 5
        // titles and 4 dates fail at position 4.
        return notTtl.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers work by position, as the page's click handler does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = layoutInflater.inflate(R.layout.template_item_notification, null);
        } else {
            itemView = convertView;
        }
        doListView(position);
        return itemView;
    }


    // Fill one list item
    private void doListView(int position) {

        TextView notDateTxt = itemView.findViewById(R.id.notification_date);
        notDateTxt.setText(notDate[position]);

        ImageView iconImg = itemView.findViewById(R.id.notification_icon);
        // Reset to visible first because a recycled row may still be GONE from the notification it
        // showed before.
        iconImg.setVisibility(View.VISIBLE);
        String imgLink = notIcon[position];
        try {
            // "none" or an empty link hides the icon without loading, and cancels a load the
            // recycled row still has pending. A null link throws here and is hidden by the catch.
            if(imgLink.equals("none") || imgLink.equals("")) {
                Picasso.get().cancelRequest(iconImg);
                iconImg.setVisibility(View.GONE);
            } else
                Picasso.get()
                        .load(imgLink)
                        .into(iconImg, new Callback() {
                            @Override
                            public void onSuccess() {
                                iconImg.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onError(Exception e) {
                                iconImg.setVisibility(View.GONE);
                            }
                        });
        } catch (Exception e) {
            iconImg.setVisibility(View.GONE);
        }

        ImageView imgLarge = itemView.findViewById(R.id.notification_large_img);
        // Same reset as the icon, for rows whose earlier large image was hidden.
        imgLarge.setVisibility(View.VISIBLE);
        final String imgLargeLink = notLargeImg[position];
        LinearLayout itemContainer = itemView.findViewById(R.id.notification_item);
        // The large-image load is posted to the row container, so it starts on a later pass of the
        // view's message queue rather than inside getView. The lambda captures this row's
        // ImageView and link, so reassigning itemView in the meantime does not redirect it.
        itemContainer.post(() -> {
            try {
                // Only an empty link skips loading here, cancelling a pending one. "none" is passed
                // to Picasso, and a failed load hides the image.
                if (imgLargeLink.equals("")) {
                    Picasso.get().cancelRequest(imgLarge);
                    imgLarge.setVisibility(View.GONE);
                } else
                    Picasso.get()
                            .load(imgLargeLink)
                            .into(imgLarge, new Callback() {
                                @Override
                                public void onSuccess() {
                                    imgLarge.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    imgLarge.setVisibility(View.GONE);
                                }
                            });
            } catch (Exception e) {
                imgLarge.setVisibility(View.GONE);
            }
        });

        TextView notTtlTxt = itemView.findViewById(R.id.notification_ttl);
        notTtlTxt.setText(notTtl[position]);

        TextView notDetailTxt = itemView.findViewById(R.id.notification_txt);
        notDetailTxt.setText(notTxt[position]);

    }
}
