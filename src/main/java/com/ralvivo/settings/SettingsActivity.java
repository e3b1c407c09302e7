/*
 * Shows the settings fragment under a toolbar whose up arrow closes the screen.
 */
package com.ralvivo.settings;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.ralvivo.BaseActivity;
import com.ralvivo.R;

import java.util.Objects;

/**
 * Hosts the settings screen (Fragment_Settings).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Replaced on every onCreate, so after a rotation a new fragment takes the place of the
        // restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new Fragment_Settings())
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing goes back to whichever screen opened settings rather than to a fixed parent.
        finish();
        return true;
    }
}
