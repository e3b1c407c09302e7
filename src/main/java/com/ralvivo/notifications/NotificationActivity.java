/*
 * Screen that hosts the notifications page, cards for browser extensions and a prompt to enable
 * system notifications. onCreate wires the cards and builds the prompt only when AE.isLimitedApp
 * is false. It then uses AE.handler to start Class_NotificationsPage after 300 ms and to force the
 * progress bar hidden after 2000 ms. Each time the window regains focus, the prompt is shown or
 * hidden according to the current system notification setting.
 */
package com.ralvivo.notifications;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;

import com.ralvivo.BaseActivity;
import com.ralvivo.R;
import com.ralvivo.utils.AE;

public class NotificationActivity extends BaseActivity {
    private CardView enableNot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        CardView btnChrome = findViewById(R.id.card_chrome);
        CardView btnFirefox = findViewById(R.id.card_firefox);
        CardView btnEdge = findViewById(R.id.card_edge);
        CardView btnYandex = findViewById(R.id.card_yandex);

        // The last card is shown only when AE.isRussiaCIS is true; one card calls
        // AE.extensionChrome and the other three call AE.extensionSendEmail.
        if(!AE.isRussiaCIS) btnYandex.setVisibility(View.GONE);

        btnChrome.setOnClickListener(view -> AE.extensionChrome(NotificationActivity.this));
        btnYandex.setOnClickListener(view -> AE.extensionSendEmail(NotificationActivity.this));
        btnEdge.setOnClickListener(view -> AE.extensionSendEmail(NotificationActivity.this));
        btnFirefox.setOnClickListener(view -> AE.extensionSendEmail(NotificationActivity.this));

        if(!AE.isLimitedApp) {
            enableNot = findViewById(R.id.alert_enable_notif);
            TextView text_enable_notif = findViewById(R.id.text_enable_notif);
            String notifTxt0 = getResources().getString(R.string.txt_enable_notifications_promo) + " ";
            String notifTxt1 = getResources().getString(R.string.txt_enable_notifications);
            text_enable_notif.setText(notifTxt0 + notifTxt1);
            Button btn_enable_notif = findViewById(R.id.btn_enable_notif);
            btn_enable_notif.setOnClickListener(view -> AE.enableNotifications(NotificationActivity.this));
        }

        LinearLayout content = findViewById(R.id.content_notifications);
        // The page gets content as its root view, so its list, card and progress-bar lookups run
        // inside that layout.
        AE.handler.postDelayed(() -> new Class_NotificationsPage().DoNotifications(NotificationActivity.this, content), 300);
        // Hides the spinner as a fallback that does not depend on the page reaching its own hide.
        AE.handler.postDelayed(() -> findViewById(R.id.progressBar).setVisibility(View.GONE), 2000);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returning true marks up-navigation as handled after the screen closes.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // enableNot is only set up when the app is not limited
        if (hasFocus && enableNot != null) {
            // Checked on focus, so returning from system settings updates the prompt without
            // recreating the screen.
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                enableNot.setVisibility(View.GONE);
            } else {
                enableNot.setVisibility(View.VISIBLE);
            }
        }
    }
}
