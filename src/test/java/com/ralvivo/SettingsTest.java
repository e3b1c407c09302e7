package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.ralvivo.search.SearchShortcutsActivity;
import com.ralvivo.settings.Fragment_Settings;
import com.ralvivo.settings.SettingsAboutActivity;
import com.ralvivo.settings.SettingsActivity;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    private SettingsActivity settings;

    @Before
    public void setUp() {
        HomeActivity.fromLoginScreen = false;
        HomeActivity.urlFromDeeplink = null;
        AE.userChangedLang = false;
        AE.isTabletLarge = false;
        AE.currencyGetted = false;
        AE.currencyVal = null;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Settings as the drawer opens them: from a signed-in user's home screen. */
    private void openFromHome() {
        AE.setted.putString("userLogged", "gg").apply();
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle(2);
        open();
    }

    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(1);
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        Fragment_Settings fragment = (Fragment_Settings) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        return (T) fragment.findPreference(key);
    }

    private List<CharSequence> startPages() {
        return Arrays.asList(((ListPreference) pref("preference_list_startpage")).getEntryValues());
    }

    @Test
    public void choosingALanguageHandsItsHomeUrlToHome() {
        AE.DefaultLanguage = "de";
        open();
        ListPreference language = pref("preference_list_language");
        language.setValue("en");
        idle(1);
        assertEquals("https://m.aliexpress.com/?site=glo&lan=en&lang=en", HomeActivity.urlFromDeeplink);
        assertTrue(AE.userChangedLang);

        language.setValue("fr");
        idle(1);
        assertEquals("https://m.fr.aliexpress.com/?lan=fr&lang=fr", HomeActivity.urlFromDeeplink);
        assertEquals("fr", AE.sett.getString("AppLanguage", ""));
    }

    @Test
    public void tmallStartPageIsOfferedToRussianUsersOnlyAndComputerModeNotOnPhones() {
        open();
        assertEquals(List.of("aliexpress", "flashdeals"), startPages());
        assertFalse(pref("preference_computer_mode").isVisible());

        AE.AppLanguage = "ru";
        open();
        assertEquals(List.of("aliexpress", "flashdeals", "tmall"), startPages());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void computerModeIsOfferedOnLargeTablets() {
        openFromHome();
        assertTrue(pref("preference_computer_mode").isVisible());
    }

    @Test
    public void clearCacheAndLogOut() {
        openFromHome();
        Preference cache = pref("app_cache");
        cache.performClick();
        assertTrue(shadowOf(HomeActivity.webView).wasClearCacheCalled());
        assertNotNull(cache.getIcon());
        assertEquals("Clear cache: Done", ShadowToast.getTextOfLatestToast());

        pref("app_logout").performClick();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("no", AE.sett.getString("userLogged", ""));
    }

    @Test
    public void aboutShowsTheVersionAndTheChangelogFromTheServer() {
        open();
        pref("app_about").performClick();
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Version 4.1.13 (126)", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        LinearLayout changelog = about.findViewById(R.id.changelog);
        assertEquals(4, changelog.getChildCount());
        assertEquals("4.1.13: faster order tracking refresh", ((TextView) changelog.getChildAt(0)).getText().toString());
    }

    @Test
    public void aChosenCurrencyIsFetchedAndPricesAreShownConverted() throws InterruptedException {
        AE.defaultPref.edit().putString("preference_list_currency", "EUR").apply();
        SearchShortcutsActivity page = Robolectric.buildActivity(SearchShortcutsActivity.class).setup().get();
        for (int i = 0; i < 200 && AE.currencyVal == null; i++)
            Thread.sleep(100);
        assertEquals("0.92", AE.currencyVal);

        idle(1);
        GridView grid = page.findViewById(R.id.gridResults);
        String euros = price(grid);
        AE.currencyCode = "USD";
        double dollars = Double.parseDouble(price(grid).substring("US$ ".length()));
        assertEquals(String.format(Locale.US, "€ %.2f", 0.92 * dollars), euros);
    }

    private static String price(GridView grid) {
        return ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_prod_price)).getText().toString();
    }
}
