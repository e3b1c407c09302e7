/*
 * Hosts the four-tab main screen. onCreate wires a ViewPager of tab fragments to the TabLayout,
 * gives each tab a custom icon view, and sends language, country and app version to OneSignal as
 * triggers. Each tab's fragment publishes its root view through AE. Selecting tabs 1 to 3 runs
 * their page loader once against that view, while tab 0's tracking and the notification-permission
 * check run on every resume. Tab icons are tinted red when selected and reset when unselected.
 */
package com.ralvivo.main;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ralvivo.BaseActivity;
import com.ralvivo.R;
import com.ralvivo.notifications.Class_NotificationsPage;
import com.ralvivo.search.Class_SearchPage;
import com.ralvivo.track.Class_TrackPage;
import com.ralvivo.utils.AE;
import com.google.android.material.tabs.TabLayout;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Objects;

public class MainActivity extends BaseActivity
{
    /**
     * Indexed by tab position, so its four entries must match Adapter_SectionsPager's count; more
     * tabs would overrun it in initializeTabs.
     */
    private final int[] TAB_ICONS = { R.drawable.ic_track, R.drawable.ic_price, R.drawable.ic_search, R.drawable.ic_notifications };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeTabs(this, findViewById(R.id.tabLayout));

        //Add user tags to the one signal module
        try
        {
            // Failures here are swallowed, so a OneSignal problem does not stop the activity from
            // opening.
            HashMap<String, Object> userTagsMap = new HashMap<>();
            userTagsMap.put("userLang", AE.DefaultLanguage);
            userTagsMap.put("userCountry", AE.UserCountry);
            userTagsMap.put("appVersion", AE.currAppVersion);
            OneSignal.addTriggers(userTagsMap);
        }

        catch (Exception ignored)
        {
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume after 150 ms, so tracking refreshes and the notification alert
        // follows permission changes made outside the app.
        AE.handler.postDelayed(() -> {
            //Do tracking
            new Class_TrackPage().DoTrack(MainActivity.this, AE.rootViewFragmentTrack);

            //Check if user enabled notifications
            checkNotificationsEnabled();
        }, 150);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }

    //Initialize TabLayout
    //..............................................................................................
    private void initializeTabs(Activity activity, TabLayout tabLayout)
    {
        //Setups
        final Adapter_SectionsPager sectionsPager = new Adapter_SectionsPager(getSupportFragmentManager());
        final ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPager);
        // A limit of 4 keeps all four pages alive, so each fragment's view stays created and its
        // AE root view field stays set while other tabs are shown.
        viewPager.setOffscreenPageLimit(4);
        // setupWithViewPager creates one tab per adapter page, four here, which the icon loop
        // below then decorates.
        tabLayout.setupWithViewPager(viewPager);

        //Add event listener for tab selected and highlight icon color
        //NB: tab icons start from index position 0
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            //To load each page only once
            boolean tab1_selected = false;
            // One flag per loading tab. They live in this listener, so each loader runs once per
            // activity instance.
            boolean tab2_selected = false;
            boolean tab3_selected = false;

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                //Do fragment transaction
                viewPager.setCurrentItem(tab.getPosition());

                //Do specifics actions for every tab
                switch (tab.getPosition())
                {
                    //Track tab is not required since it is loaded in onResume of MainActivity
                    case 1:

                        if (!tab1_selected)
                        {
                            tab1_selected = true;

                            //Do main page
                            AE.handler.postDelayed(() -> new Class_MainPage().LoadMain(activity, AE.rootViewFragmentMain), 300);
                        }

                        break;

                    case 2:

                        if (!tab2_selected)
                        {
                            tab2_selected = true;

                            //Do search
                            AE.handler.postDelayed(() -> new Class_SearchPage().DoSearch(activity, AE.rootViewFragmentSearch), 300);
                        }

                        break;

                    case 3:

                        if (!tab3_selected)
                        {
                            tab3_selected = true;

                            //Do notifications
                            AE.handler.postDelayed(() -> new Class_NotificationsPage().DoNotifications(activity, AE.rootViewFragmentNotifications), 300);
                        }

                        break;
                    
                    // Tab 0 lands here, because its tracking runs from onResume instead.
                    default:
                        break;
                }

                // The custom view can be null before the icon loop has run; the tint helpers catch
                // that and do nothing.
                View view = tab.getCustomView();
                tintSelectedTab(view);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                tintUnselectedTab(view);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //DO NOTHING
            }
        });

        //Add icons to the tabs (add every tab as customView of type RelativeLayout)
        for (int i=0; i<tabLayout.getTabCount(); i++)
        {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.template_tablayout_tabs, null);

            // Every icon starts in the unselected colour, and TAB_ICONS[i] picks the icon for tab
            // position i.
            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorModuleButton);
            ImageView imgV = v.findViewById(R.id.nav_icon);
            imgV.setImageResource(TAB_ICONS[i]);
            imgV.setImageTintList(ColorStateList.valueOf(color));

            Objects.requireNonNull(tabLayout.getTabAt(i)).setCustomView(v);
            // Tab 0 is the pager's starting page, so it is retinted as selected on each pass;
            // after the last pass, only it carries the red tint.
            tintSelectedTab(Objects.requireNonNull(tabLayout.getTabAt(0)).getCustomView()); //0 is the selected tab
        }
    }


    //Selected Tab
    private void tintSelectedTab(View v)
    {
        // Any failure, such as a tab with no custom view, leaves the tint unchanged.
        try
        {
            //Selected tab color
            int color = ContextCompat.getColor(getApplicationContext(), R.color.AELogoRed);
            ImageView imgV = v.findViewById(R.id.nav_icon);
            imgV.setImageTintList(ColorStateList.valueOf(color));
        }

        catch (Exception ignored)
        {
        }
    }


    //Unselected Tab
    private void tintUnselectedTab(View v)
    {
        // Mirrors tintSelectedTab with the default colour, and ignores errors in the same way.
        try
        {
            //Unselected tab color
            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorModuleButton);
            ImageView imgV = v.findViewById(R.id.nav_icon);
            imgV.setImageTintList(ColorStateList.valueOf(color));
        }

        catch (Exception ignored)
        {
        }
    }


    //Check if notifications are enabled
    private void checkNotificationsEnabled()
    {
        // A missing alert view or any other failure is ignored, and the alert stays as it was.
        try
        {
            //Advise user to enable notifications
            CardView alertNotif = findViewById(R.id.alert_enable_notif);

            //Check if they are allowed
            boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

            //If notifications not allowed then show the alert
            if (!enabled)
            {
                // Shown when the app's notifications are blocked, and hidden again once they are
                // allowed.
                alertNotif.setVisibility(View.VISIBLE);
            }

            else
            {
                alertNotif.setVisibility(View.GONE);
            }
        }

        catch (Exception ignored)
        {
        }
    }
}
