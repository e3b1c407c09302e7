/*
 * Hosts the tracking list screen: each resume rebuilds it through Class_TrackPage, and each focus
 * gain shows or hides a card asking the user to enable notifications. When the activity starts
 * while AE.appIsOpen is false, it sets AE.appRelaunch, so leaving by back or up launches the home
 * screen before this one finishes.
 */
package com.ralvivo.track;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;

import com.ralvivo.BaseActivity;
import com.ralvivo.HomeActivity;
import com.ralvivo.R;
import com.ralvivo.main.MainActivity;
import com.ralvivo.utils.AE;

public class TrackListActivity extends BaseActivity {

    private CoordinatorLayout track_page;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_list);
        track_page = findViewById(R.id.track_page);
        // Marks a start without the app already open, e.g. from a notification, so leaving reopens
        // a home screen.
        if (!AE.appIsOpen) {
            AE.appRelaunch = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the list on every resume, so codes added meanwhile show, and refreshes the status.
        new Class_TrackPage().DoTrack(this, track_page);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any exception, such as the card missing from the layout, is swallowed.
        try {
            final CardView alert_enable_notif = findViewById(R.id.alert_enable_notif);
            if (hasFocus) {
                // If notifications are disabled
                final boolean notificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
                // Only focus gains update the card, so returning from the system settings
                // refreshes it.
                if (!notificationEnabled) {
                    alert_enable_notif.setVisibility(View.VISIBLE);
                } else {
                    alert_enable_notif.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (AE.appRelaunch) {
            relaunchApp();
        }
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (AE.appRelaunch) {
            relaunchApp();
        }
        // finish is called before super.onBackPressed.
        finish();
        super.onBackPressed();
    }

    public void relaunchApp() {

        try {
            Intent intent = new Intent(this, HomeActivity.class);
            // Limited builds go to MainActivity instead of HomeActivity; CLEAR_TOP removes
            // activities above an existing instance and brings it to the front.
            if (AE.isLimitedApp) {
                intent = new Intent(this, MainActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
