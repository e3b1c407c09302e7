/*
 * Builds the settings screen from a preference XML resource, then adjusts which rows are visible
 * and what the start-page list offers, based on device and region flags in AE. It also wires click
 * handlers for the about, store, privacy, cache, reset and logout rows. updateSummary copies the
 * chosen language, currency and start page into summaries, AE fields and the static fields here,
 * and recomputes the AE device-type flags from the computer-mode switch and the screen_type
 * resource. The fragment listens for shared-preference changes only between onResume and onPause,
 * so each change saved while visible reruns updateSummary and, for language, may set a deeplink
 * URL on HomeActivity.
 */
package com.ralvivo.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ralvivo.HomeActivity;
import com.ralvivo.LoginActivity;
import com.ralvivo.ProductActivity;
import com.ralvivo.R;
import com.ralvivo.utils.AE;

import java.util.Objects;

public class Fragment_Settings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static copies of the current language and currency list values, refreshed on every
     * updateSummary call so other classes can read them without a fragment instance.
     */
    public static String settingsLanguage, settingsCurrency;
    /**
     * Mirrors the computer-mode switch from the default preferences; it is reread in both
     * onCreatePreferences and updateSummary, so each refresh works from the stored value.
     */
    private static boolean switchComputerMode;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Must run first, because findPreference returns null for every key until the resource has
        // been inflated.
        setPreferencesFromResource(R.xml.preferences, rootKey);


        switchComputerMode = AE.defaultPref.getBoolean("preference_switch_computer_mode", false);

        // Uses the AE device flags as they stand at creation; a device that is neither mobile nor
        // tablet hides the list and start-page rows. updateSummary later rewrites these flags,
        // which only affects the next time the screen is created.
        if (!AE.isMobile && !AE.isTablet) {
            findPreference("preference_list" ).setVisible(false);
            findPreference("preference_startpage" ).setVisible(false);
        }

        Preference computerMode = findPreference("preference_computer_mode");

        // The computer-mode row is offered only when AE reports a large tablet.
        if (AE.isTabletLarge){
            computerMode.setVisible(true);
        }
        else {
            computerMode.setVisible(false);
        }

        ListPreference startpagePrefList = findPreference("preference_list_startpage");

        //remove Tmall from start_page list if not Russia
        if (AE.isRussiaCIS || AE.UserCountry.equals("RU") || AE.AppLanguage.equals("ru")) {

            // Entries and entry values must keep the same length and order, since ListPreference
            // maps the chosen entry to the value at the same index; updateSummary relies on these
            // value strings to pick the start-page icon.
            startpagePrefList.setEntries(new String[]{getResources().getString(R.string.ttl_aliexpress), getResources().getString(R.string.btn_flashdeals), getResources().getString(R.string.ttl_tmall_russia)});

            startpagePrefList.setEntryValues(new String[]{"aliexpress", "flashdeals", "tmall"});

        } else {

            startpagePrefList.setEntries(new String[]{getResources().getString(R.string.ttl_aliexpress), getResources().getString(R.string.btn_flashdeals)});

            startpagePrefList.setEntryValues(new String[]{"aliexpress", "flashdeals"});

        }


        Preference about_app_pref = findPreference("app_about");
        about_app_pref.setOnPreferenceClickListener(preference -> {

            final Intent intent = new Intent(getActivity(), SettingsAboutActivity.class);

            startActivity(intent);

            return true;

        });

        Preference version_app_pref = findPreference("app_version");
        // The summary joins the localized version label, a fixed number and AE.currAppVersion in
        // parentheses.
        version_app_pref.setSummary(getResources().getText(R.string.txt_version) + " 4.1.13 (" + AE.currAppVersion + ")");
        version_app_pref.setOnPreferenceClickListener(preference -> {

            AE.goToMarket();

            return true;

        });

        // Rating shares the same action as the version row, AE.goToMarket.
        Preference rate_app_pref = findPreference("app_rate");
        rate_app_pref.setOnPreferenceClickListener(preference -> {

            AE.goToMarket();

            return true;

        });

        Preference privacy_app_pref = findPreference("app_privacy");
        privacy_app_pref.setOnPreferenceClickListener(preference -> {

            Intent i = new Intent(getActivity(), ProductActivity.class);

            // The page to open is handed to ProductActivity under the "Item" extra key.
            i.putExtra("Item", "https://shopbrowser.example/privacy/");

            startActivity(i);

            return true;

        });

        Preference cache_app_pref = findPreference("app_cache");
        cache_app_pref.setOnPreferenceClickListener(preference -> {
            // Clears the cache of the static WebView held by HomeActivity, including disk files
            // since true is passed; the check icon then stays as confirmation while this screen
            // lives.
            HomeActivity.webView.clearCache(true);
            cache_app_pref.setIcon(R.drawable.ic_check);
            AE.ToastMessageSent(getResources().getString(R.string.txt_clear_cache) + ": " + getResources().getString(R.string.txt_done));

            return true;

        });

        Preference reset_app_pref = findPreference("reset_app");

        reset_app_pref.setOnPreferenceClickListener(preference -> {

            AlertDialog.Builder resetAppDialog = new AlertDialog.Builder(requireContext());

            resetAppDialog.setTitle(requireContext().getResources().getString(R.string.ttl_dialog_confirmation));
            resetAppDialog.setMessage(requireContext().getResources().getString(R.string.txt_dialog_reset_app));

            // clearApplicationUserData wipes all app data, including these preferences and the
            // tracking database, and the system then stops the app; any exception is swallowed, so
            // a failure just closes the dialog with no message.
            resetAppDialog.setPositiveButton(requireContext().getResources().getString(R.string.txt_general_yes), (dialog, which) -> {
                try {

                    ActivityManager am = (ActivityManager) Objects.requireNonNull(requireActivity().getBaseContext().getSystemService(Context.ACTIVITY_SERVICE));

                    am.clearApplicationUserData();
                } catch (Exception ignored) {
                }
            });

            // The negative button only dismisses the dialog.
            resetAppDialog.setNegativeButton(requireContext().getResources().getString(R.string.txt_general_no), (dialog, which) -> {

            });

            resetAppDialog.show();

            return true;

        });

        Preference logout_app_pref = findPreference("app_logout");
        logout_app_pref.setOnPreferenceClickListener(preference -> {

            // The web session is cleared first, then userLogged is stored as "no" before
            // LoginActivity starts with FLAG_ACTIVITY_CLEAR_TOP.
            AE.clearWebviewAndLogout(HomeActivity.webView);

            AE.setted.putString("userLogged", "no").apply();

            final Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return true;

        });


        // Fills in summaries and device flags once at creation, since the change listener is not
        // registered until onResume.
        updateSummary();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Runs for any key, so every saved change refreshes all summaries, and AE.AppLanguage is
        // already updated when the language branch below reads it.
        updateSummary();

        if ("preference_list_language".equals(key)) {

            // The deeplink URL is set unless AppLanguage equals both SystemLang and
            // DefaultLanguage. Plain "en" gets the global site, and any other language gets its
            // own subdomain.
            if (!AE.AppLanguage.equals(AE.SystemLang) || !AE.AppLanguage.equals(AE.DefaultLanguage))
                if (AE.AppLanguage.equals("en"))
                    HomeActivity.urlFromDeeplink = "https://m.aliexpress.com/?site=glo&lan=en&lang=en";
                else
                    HomeActivity.urlFromDeeplink = "https://m." + AE.AppLanguage + ".aliexpress.com/?lan=" + AE.AppLanguage + "&lang=" + AE.AppLanguage;

            // Set on every language change, even when no deeplink URL was assigned.
            AE.userChangedLang = true;

        }

    }

    /**
     * Reads the language, currency and start-page lists and the computer-mode switch, writes their
     * labels back as summaries or a title, and pushes the values into AE and the static fields
     * here. It also saves AppLanguage, so code that reads it after a change depends on this
     * running first.
     */
    private void updateSummary() {

        ListPreference languagePref = findPreference("preference_list_language");

        //check if language settings failed
        if (AE.AppLanguage.equals("none")) {
            // setValue also stores the fallback, so the saved language is repaired as well as the
            // shown one.
            languagePref.setValue(AE.DefaultLanguage);
        }


        CharSequence entry = languagePref.getEntry();

        // getEntry is null when the stored value matches no entry value; then the summary,
        // AE.AppLanguage and the AppLanguage setting stay as they were.
        if (entry != null) {

            AE.AppLanguage = languagePref.getValue();

            settingsLanguage = AE.AppLanguage;

            AE.setted.putString("AppLanguage", AE.AppLanguage).apply();

            languagePref.setSummary(entry);

        }


        ListPreference currencyPref = findPreference("preference_list_currency");
        settingsCurrency = currencyPref.getValue();
        // Currency has no null check, so a stored value with no matching entry leaves the summary
        // empty.
        currencyPref.setSummary(currencyPref.getEntry());


        ListPreference startPagePref = findPreference("preference_list_startpage");
        CharSequence startPageEntry = startPagePref.getEntry();

        // The start page is shown as the row title, not a summary; each known value sets its own
        // icon, and a value matching none keeps the previous icon.
        if (startPageEntry != null) {

            String startPageCurrent = startPagePref.getValue();

            startPagePref.setTitle(startPageEntry);

            if (startPageCurrent.equals("aliexpress"))
                startPagePref.setIcon(R.drawable.smile_logo);

            if (startPageCurrent.equals("flashdeals"))
                startPagePref.setIcon(R.drawable.ic_flashdeals);

            if (startPageCurrent.equals("tmall"))
                startPagePref.setIcon(R.drawable.ic_tmall);


        }

        switchComputerMode = AE.defaultPref.getBoolean("preference_switch_computer_mode", false);

        // Computer mode forces a desktop profile but leaves isTabletLarge untouched, so on a large
        // tablet the computer-mode row stays available.
        if (switchComputerMode) {
            AE.isMobile = false;
            AE.isTablet = false;
            AE.isDesktop = true;
        }
        else
        {
            AE.isMobile = true;
            AE.isTablet = false;
            AE.isTabletLarge = false;
            AE.isDesktop = false;


            // The screen_type resource string picks the profile: for example, "tablet" sets
            // isTablet on top of the isMobile default, "tablet_large" adds isTablet and
            // isTabletLarge, and "desktop" clears all three mobile flags.
            String screenCheck = getResources().getString(R.string.screen_type);

            if (screenCheck.equals("phone") || screenCheck.equals("tablet")) AE.isMobile = true;
            if (screenCheck.equals("tablet") || screenCheck.equals("tablet_large")) AE.isTablet = true;
            if (screenCheck.equals("tablet_large")) AE.isTabletLarge = true;
            if (screenCheck.equals("desktop")) {
                AE.isDesktop = true;
                AE.isMobile = false;
                AE.isTablet = false;
                AE.isTabletLarge = false;
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause removes the listener before the fragment stops,
        // so changes made while it is hidden do not reach it.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

}
