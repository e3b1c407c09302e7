/*
 * Robolectric tests of SearchShortcutsActivity covering the hot-deals grid, paged results in
 * limited-app mode, the deep link a search opens, the recent-term chips and the hand-off to
 * HomeActivity. search() types a term into the search box and fires IME_ACTION_SEARCH, as the
 * keyboard's search key would. results() counts the grid's adapter, and chips() collects the chip
 * texts in view order. setUp clears searchFromHome and urlFromDeeplink, since these static fields
 * carry over between tests; isLimitedApp and DefaultLanguage are set inside single tests.
 */
package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvivo.search.SearchShortcutsActivity;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SearchTest {
    /**
     * A full search should start SplashActivity with this prefix plus the percent-encoded term, so
     * "Desk lamp" ends in keywords=Desk%20lamp.
     */
    private static final String DEEP_LINK = "aliexplorer://https://s.click.aliexpress.com/deep_link.htm?"
            + "dl_target_url=https%3A%2F%2Fm.aliexpress.com%2Fsearch.htm&aff_short_key=YOUR_AFF_SHORT_KEY&keywords=";

    @Before
    public void setUp() {
        AE.searchFromHome = false;
        HomeActivity.urlFromDeeplink = null;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static SearchShortcutsActivity open() {
        SearchShortcutsActivity page = Robolectric.buildActivity(SearchShortcutsActivity.class).setup().get();
        // One second of looper time lets the grid and the chips fill before tests read them.
        idle(1);
        return page;
    }

    private static void search(SearchShortcutsActivity page, String term) {
        EditText input = page.findViewById(R.id.search_editext);
        input.setText(term);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static int results(SearchShortcutsActivity page) {
        GridView grid = page.findViewById(R.id.gridResults);
        // A grid with no adapter yet counts as 0 rather than throwing.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    private static List<String> chips(SearchShortcutsActivity page) {
        ViewGroup group = page.findViewById(R.id.filter_chip);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void searchPageFillsTheHotDealsGridFromAFeed() {
        assertEquals(24, results(open()));
    }

    @Test
    public void limitedAppPagesSearchResultsGoesToTheBrowserPastPageFourAndANewSearchStartsAtPageOne() {
        AE.isLimitedApp = true;
        SearchShortcutsActivity page = open();
        search(page, "for");
        idle(2);
        // The limited search for "for" shows 4 results per page, and each load-more click adds a
        // page, giving 8, 12, then 15; the last page holds 3.
        assertEquals(4, results(page));
        assertEquals("for", chips(page).get(0));
        View more = page.findViewById(R.id.btnSearchLoadMore);
        for (int shown : new int[]{8, 12, 15}) {
            assertEquals(View.VISIBLE, more.getVisibility());
            more.performClick();
            idle(2);
            assertEquals(shown, results(page));
        }
        // Up to this point paging stays in the app; a fifth click, past page four, opens the
        // search in the browser instead.
        assertNull(shadowOf(page).getNextStartedActivity());
        more.performClick();
        assertTrue(shadowOf(page).getNextStartedActivity().getDataString().endsWith("&keywords=for"));

        // A new term restarts paging: "stainless" shows 2 results, not a count added onto the
        // earlier 15.
        search(page, "stainless");
        idle(2);
        assertEquals(2, results(page));
    }

    @Test
    public void limitedAppSearchWithNothingFoundOpensTheSearchInTheBrowser() {
        AE.isLimitedApp = true;
        SearchShortcutsActivity page = open();
        // Nothing matches "zzz", so the search goes straight to the browser, the grid stays empty
        // and the load-more button is hidden.
        search(page, "zzz");
        idle(2);
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://s.click.aliexpress.com/deep_link.htm?"));
        assertTrue(browser.getDataString().endsWith("&keywords=zzz"));
        assertEquals(0, results(page));
        assertEquals(View.GONE, page.findViewById(R.id.btnSearchLoadMore).getVisibility());
    }

    @Test
    public void searchOpensTheDeepLinkAndKeepsTheFiveNewestTermsUntilCleared() {
        SearchShortcutsActivity page = open();
        // A one-letter term is ignored: nothing starts and RecentSearches is never written.
        search(page, "x");
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(AE.sett.contains("RecentSearches"));

        search(page, "Desk lamp");
        Intent splash = shadowOf(page).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(DEEP_LINK + "Desk%20lamp", splash.getDataString());
        // Six terms are searched in all, so only the five newest are kept and "Desk lamp" drops
        // out.
        for (String term : new String[]{"Cable", "Mug", "Socks", "Tent", "Kite"})
            search(page, term);

        SearchShortcutsActivity again = open();
        // The chips list recent terms newest first, in lower case.
        assertEquals(List.of("kite", "tent", "socks", "mug", "cable"), chips(again));
        View clear = again.findViewById(R.id.btn_clearSearches);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        // After clearing, the chips fall back to a fixed default list and the clear button hides.
        assertEquals(List.of("phone case", "headphones", "smart watch", "sneakers", "backpack"), chips(again));
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void searchFromHomeHandsTheUrlInTheAppLanguageToHomeAndCloses() {
        AE.searchFromHome = true;
        SearchShortcutsActivity page = open();
        search(page, "smart watch");
        // With searchFromHome set, the plain search URL with the encoded term goes to HomeActivity
        // and the page finishes instead of starting SplashActivity.
        assertEquals("https://m.aliexpress.com/search.htm?keywords=smart%20watch", HomeActivity.urlFromDeeplink);
        assertTrue(page.isFinishing());

        // Language "pt" adds a language label to the host, so m.aliexpress.com becomes
        // m.pt.aliexpress.com.
        AE.DefaultLanguage = "pt";
        search(open(), "smart watch");
        assertEquals("https://m.pt.aliexpress.com/search.htm?keywords=smart%20watch", HomeActivity.urlFromDeeplink);
    }
}
