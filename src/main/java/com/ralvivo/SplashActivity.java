/*
 * Runs on every launch: it creates the two notification channels, schedules the hourly tracking
 * and message workers, sets the store start URL from the default language and then chooses one
 * screen to open before finishing. A tracking link wins over everything, a limited build goes to
 * MainActivity, a user not signed in goes to the login choice, and only a signed-in user's http
 * link is passed on to HomeActivity.
 */
package com.ralvivo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralvivo.main.MainActivity;
import com.ralvivo.track.TrackListActivity;
import com.ralvivo.utils.AE;
import com.ralvivo.utils.Worker_CheckMessages;
import com.ralvivo.utils.Worker_TrackOrders;

import java.util.concurrent.TimeUnit;

/**
 * Launcher and deep link entry: sets up notifications and background checks, then opens the
 * screen the link or the user's sign-in asks for.
 */
public class SplashActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createNotificationChannel(AE.CHANNEL_ID_TRACK, R.string.channel_track);
        createNotificationChannel(AE.CHANNEL_ID_MSG, R.string.channel_msg);

        // hourly, as the track check on user presence
        WorkManager workManager = WorkManager.getInstance(this);
        // KEEP leaves an already scheduled job with the same name alone, so opening the app again
        // does not restart its hourly timer.
        workManager.enqueueUniquePeriodicWork("Worker_TrackOrders", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(Worker_TrackOrders.class, 1, TimeUnit.HOURS).build());
        workManager.enqueueUniquePeriodicWork("Worker_CheckMessages", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(Worker_CheckMessages.class, 1, TimeUnit.HOURS).build());

        // Store's mobile home, without query: HomeActivity appends the language
        if (AE.DefaultLanguage.equals("en")) {
            AE.AppStartUrl = "https://m.aliexpress.com/";
        } else {
            // Any language but English becomes a subdomain after "m."; for example "fr" gives the
            // "m.fr." host.
            AE.AppStartUrl = "https://m." + AE.DefaultLanguage + ".aliexpress.com/";
        }

        String link = getIntent().getDataString();
        Class<?> screen = HomeActivity.class;
        // A tracking link opens the track list even when no user is signed in; the sign-in check
        // below drops other links.
        if (link != null && link.startsWith("aliexplorer://track_page")) {
            screen = TrackListActivity.class;
        } else if (AE.isLimitedApp) {
            screen = MainActivity.class;
        } else if (AE.sett.getString("userLogged", "no").equals("no")) {
            screen = LoginActivity.class;
        } else if (link != null) {
            // Only the scheme prefix is stripped; a link whose remainder does not start with http
            // is ignored and home opens as usual.
            String url = link.replace("aliexplorer://", "");
            if (url.startsWith("http")) {
                HomeActivity.urlFromDeeplink = url;
            }
        }
        startActivity(new Intent(this, screen));
        // Finished so Back from the next screen leaves the app instead of returning here.
        finish();
    }

    private void createNotificationChannel(String id, int name) {
        // Channels exist only from Android O; creating one that already exists keeps the user's
        // sound and importance choices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, getString(name), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(AE.soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            AE.notificationManager.createNotificationChannel(channel);
        }
    }
}
