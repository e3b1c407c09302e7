/*
 * Shows an about page with the app version, a background animation and a changelog read line by
 * line from a remote text file, plus click handlers that open external pages. Each changelog line
 * becomes its own full-width TextView in the changelog container; if the fetch or read throws, the
 * changelog title is hidden instead.
 */
package com.ralvivo.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivo.BaseActivity;
import com.ralvivo.R;
import com.ralvivo.utils.AE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SettingsAboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_about);

        // Uses the same label format as the version row in Fragment_Settings, so the two only
        // match if both are edited together.
        String version = getResources().getText(R.string.txt_version) + " 4.1.13 (" + AE.currAppVersion + ")";

        TextView appV = findViewById(R.id.appVersion);
        appV.setText(version);


        View myFrame = findViewById(R.id.about_page_animation);
        StartBgAnimation(myFrame);

        try {

            LinearLayout ll = findViewById(R.id.changelog);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://shopbrowser.example/_src-app/android/changelog.txt").openConnection();

            // The connection is made on the getInputStream call, so a failed connection throws
            // here and lands in the catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;

            while ((line = reader.readLine()) != null) {

                TextView text = new TextView(this);
                text.setText(line);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                text.setLayoutParams(params);
                ll.addView(text);

            }

            reader.close();

        } catch (Exception e) {

            // Lines added before a failure stay on screen; only the title is hidden, and INVISIBLE
            // keeps its space in the layout.
            TextView ttl_changelog = findViewById(R.id.ttl_changelog);
            ttl_changelog.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Handles clicks for four view ids, each opening one external page or calling
     * AE.followInstagram; any other id does nothing.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.twitter) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sample_dev")));
        }
        if (v.getId() == R.id.instagram) {
            AE.followInstagram();
        }
        if (v.getId() == R.id.flaticon) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flaticon.com")));
        }
        if (v.getId() == R.id.cc) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://creativecommons.org/licenses/by/3.0")));
        }

    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity instead of rebuilding a parent screen.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


}
