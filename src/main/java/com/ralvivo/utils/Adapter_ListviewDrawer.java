/*
 * Supplies rows for the navigation drawer from a list of ListviewDrawer_Item entries, each with a
 * title, subtitle, URL, icon URL and external flag. getView picks a row view and stores it in a
 * field, then doListView fills that view and attaches the click handler. A tap either hands the
 * URL to the system as an ACTION_VIEW intent or loads it into HomeActivity's static WebView. It
 * then closes HomeActivity's static drawer, so both statics must be set before any row is tapped.
 */
package com.ralvivo.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.ralvivo.HomeActivity;
import com.ralvivo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Adapter_ListviewDrawer extends BaseAdapter {

    private final Context mContext;
    ArrayList<ListviewDrawer_Item> mNavItems;
    /**
     * The row currently being built. getView sets it right before calling doListView, which reads
     * it, so the two calls must stay in that order.
     */
    private View view;

    public Adapter_ListviewDrawer(Context ctx, ArrayList<ListviewDrawer_Item> navItems) {
        this.mContext = ctx;
        this.mNavItems = navItems;
    }

    /**
     * Plain holder for one drawer entry. mTitle and mSubtitle must not be null, because doListView
     * calls equals on them.
     */
    public static class ListviewDrawer_Item {
        String mTitle, mSubtitle, mUrl, mIcon;
        boolean mExternal;

        public ListviewDrawer_Item(String title, String subtitle, String url, boolean isExternal, String icon) {
            mTitle = title;
            mSubtitle = subtitle;
            mUrl = url;
            mIcon = icon;
            mExternal = isExternal;
        }
    }

    @Override
    public int getCount() {
        return mNavItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.template_item_drawer_listview, null);
        } else {
            view = convertView;
        }
        doListView(position);
        return view;
    }

    private void doListView(int position) {
        LinearLayout layoutContainer = view.findViewById(R.id.listview_drawer_item);
        TextView title = view.findViewById(R.id.listview_drawer_title);
        TextView subtitle = view.findViewById(R.id.listview_drawer_subtitle);
        ImageView iconImg = view.findViewById(R.id.listview_drawer_icon);
        Picasso.get().load(mNavItems.get(position).mIcon).into(iconImg);

        // Title
        String titleTxt = mNavItems.get(position).mTitle;
        // An empty title or subtitle hides its TextView. The visibility is set explicitly in both
        // branches because recycled rows may carry the previous entry's state.
        if (titleTxt.equals("")) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(titleTxt);
        }

        // Subtitle
        String subtitleTxt = mNavItems.get(position).mSubtitle;
        if (subtitleTxt.equals("")) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(subtitleTxt);
        }

        // The listener is replaced on every bind, so a recycled row always acts on its current
        // entry. External entries need NEW_TASK because mContext may not be an activity.
        layoutContainer.setOnClickListener(v -> {
            String url = mNavItems.get(position).mUrl;
            boolean isExternal = mNavItems.get(position).mExternal;
            if (isExternal) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                HomeActivity.webView.loadUrl(url);
            }
            HomeActivity.drawerLayout.closeDrawer(GravityCompat.START);
        });
    }

}
