/*
 * Hosts the search screen, building a Class_SearchPage into its search zone 300 ms after creation.
 * An intent whose EXTRA_TEXT is "SHARE" runs the share function and finishes instead. An intent
 * without extras throws, which is ignored, so the search screen simply shows.
 */
package com.ralvivo.search;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.ralvivo.BaseActivity;
import com.ralvivo.R;
import com.ralvivo.utils.AE;

import java.util.Objects;

public class SearchShortcutsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_shortcuts);

        HandleIntent();
        RelativeLayout search_zone = findViewById(R.id.search_zone);
        AE.handler.postDelayed(() -> {
            Class_SearchPage searchPage = new Class_SearchPage();
            searchPage.DoSearch(SearchShortcutsActivity.this, search_zone);
        }, 300);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes HandleIntent read this new intent rather than the one that started the
        // activity.
        setIntent(intent);
        HandleIntent();
    }

    private void HandleIntent() {
        try {
            Intent intent = getIntent();
            String query = Objects.requireNonNull(intent.getExtras()).getString(Intent.EXTRA_TEXT);
            if (query.equals("SHARE")) {
                shareAppFunction();
                SearchShortcutsActivity.this.finish();
            }
        } catch (Exception ignored) {
        }
    }
}
