/*
 * Drives a product search screen inside a given view. It shows a random deals feed at first, keeps
 * up to five recent search terms as chips, and runs a search that is typed, tapped or picked from
 * a chip. DoSearch must be called first, since it binds every view field the other methods use. In
 * the full app a search leaves this screen for the store's mobile search page. In the limited app
 * it fetches pages of JSON results that append to five parallel lists backing the grid. The deals
 * feed and the search results fill those same lists, and clearGrid empties them before each new
 * search.
 */
package com.ralvivo.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvivo.HomeActivity;
import com.ralvivo.R;
import com.ralvivo.SplashActivity;
import com.ralvivo.utils.AE;
import com.ralvivo.utils.Adapter_GridView_Products;
import com.ralvivo.utils.ExpandableHeightGridView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Class_SearchPage {
    /**
     * Static, so the current term is shared by every instance. Each search path sets it before
     * calling SearchFunction, and the Load More and fallback links read it later.
     */
    private static String search_term;
    private Activity activity;
    private View view;
    private ChipGroup filterGroup;
    private TextView btn_clearSearches;
    private ExpandableHeightGridView grid_search;
    private ProgressBar progressBar;
    private Button loadMore;
    private EditText editText;

    /**
     * Five parallel lists, one entry per product at the same index. The adapter is given all five,
     * so they must grow and be cleared together.
     */
    private final ArrayList<String> hotDealsName = new ArrayList<>();
    private final ArrayList<String> hotDealsLink = new ArrayList<>();
    private final ArrayList<String> hotDealsImage = new ArrayList<>();
    private final ArrayList<String> hotDealsPrice = new ArrayList<>();
    private final ArrayList<String> hotDealsDiscount = new ArrayList<>();
    /**
     * Results page to request next. A new search sets it to 1, Load More raises it, and past 4
     * the search opens in the browser instead.
     */
    private int page = 1;

    /**
     * Binds the views of passView and wires the search input, the search button and the clear
     * button. After 100 ms it focuses the field and shows the keyboard, fills the recent-search
     * chips and loads the deals feed.
     */
    @SuppressWarnings("deprecation")
    public void DoSearch(Activity passActivity, View passView) {
        activity = passActivity;
        view = passView;

        grid_search = view.findViewById(R.id.gridResults);
        grid_search.setExpanded(true);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        loadMore = view.findViewById(R.id.btnSearchLoadMore);
        editText = view.findViewById(R.id.search_editext);
        // Any editor action copies the text to AE.SearchInputText, which is put back in the field
        // the next time this screen opens. Only the search action is consumed, and a term shorter
        // than two characters still consumes it without searching.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            search_term = AE.SearchInputText = editText.getText().toString();
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (search_term.length() >= 2)
                    SearchFunctionFromInput();

                return true;
            }
            return false;
        });

        // Restores the last text saved by the editor listener. The search button path sets
        // search_term but does not save the text.
        editText.setText(AE.SearchInputText);
        AE.handler.postDelayed(() -> {
            editText.requestFocus();
            AE.showKeyboard(editText);
        }, 100);

        ImageButton search_btn = view.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(v -> {
            search_term = editText.getText().toString();
            if (search_term.length() >= 2)
                SearchFunctionFromInput();
        });
        filterGroup = view.findViewById(R.id.filter_chip);


        btn_clearSearches = view.findViewById(R.id.btn_clearSearches);
        btn_clearSearches.setOnClickListener(v -> clearRecents());

        AE.handler.postDelayed(this::populateRecentSearches, 100);
        AE.handler.postDelayed(this::getHotDealsJson, 100);
    }

    /**
     * Downloads one randomly chosen deals feed and shows it in the grid. The full app picks from
     * four files, the limited app from two. Any network or JSON failure is swallowed.
     */
    private void getHotDealsJson() {
        try {
            String[] array = {"_best_seller_40_items.js", "_hot_products_40_items.js", "_new_arrival_40_items.js", "_weekly_deals_40_items.js"};
            if (AE.isLimitedApp) {
                //noinspection SpellCheckingInspection
                array = new String[]{"_hot_products_40_items.js", "_new_arrival_40_items.js"};
            }
            Random rn = new Random();
            String api_file_name = array[rn.nextInt(array.length)];

            OkHttpClient httpclient = new OkHttpClient();
            URL url = new URL("https://deals-host.example/_src-app/_jsonFilesFromAPI/" + api_file_name);
            Request request = new Request.Builder().url(url).build();
            String deals_json = httpclient.newCall(request).execute().body().string();
            JSONObject object = new JSONObject(deals_json);
            // Expects the items under resp_result.result.products.product. A missing key throws
            // here, before any item is added, and the grid stays empty.
            JSONArray jsonArray = object.getJSONObject("resp_result").getJSONObject("result").getJSONObject("products").getJSONArray("product");

            for (int k = 0, L = jsonArray.length(); k < L; k++) {
                JSONObject json_data = jsonArray.getJSONObject(k);
                hotDealsLink.add(json_data.getString("promotion_link"));
                hotDealsImage.add(json_data.getString("product_main_image_url"));
                hotDealsName.add(json_data.getString("product_title"));
                hotDealsPrice.add(json_data.getString("target_sale_price"));
                hotDealsDiscount.add(json_data.getString("discount"));
            }
            ExpandableHeightGridView gv_search = view.findViewById(R.id.gridResults);
            Adapter_GridView_Products adapter = new Adapter_GridView_Products(activity, hotDealsLink, hotDealsImage, hotDealsName, hotDealsPrice, hotDealsDiscount, R.layout.template_item_gridview_product);
            gv_search.setAdapter(adapter);
            gv_search.setExpanded(true);
            System.gc();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Rebuilds the chip row from the comma-separated RecentSearches setting. When nothing is
     * saved, it falls back to the default terms string.
     */
    private void populateRecentSearches() {
        filterGroup.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String defaultSearches = AE.getAppContext().getString(R.string.default_search_terms);
        String recentSearches = AE.sett.getString("RecentSearches", defaultSearches);

        // The clear button appears only once the stored list differs from the defaults. After
        // clearRecents the fallback makes them equal again.
        if (recentSearches.equals(defaultSearches))
            btn_clearSearches.setVisibility(View.GONE);
        else
            btn_clearSearches.setVisibility(View.VISIBLE);

        String[] separated = recentSearches.split(",");
        for (String string : separated) {
            Chip chip = (Chip) inflater.inflate(R.layout.template_chip, null, false);
            // The tag keeps the term as stored, while the chip shows it in lower case. A tap
            // searches with the tag.
            chip.setTag(string);
            chip.setText(string.toLowerCase());
            // A chip tap calls SearchFunction directly, not SearchFunctionFromInput, so the term's
            // place in the recent list does not change.
            chip.setOnClickListener(v -> {
                search_term = v.getTag().toString();
                editText.setText(search_term);
                clearGrid();
                SearchFunction();
            });
            filterGroup.addView(chip);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private int ordinalIndexOf(String str, String substr, int n) {
        int pos = str.indexOf(substr);
        while (--n > 0 && pos != -1)
            pos = str.indexOf(substr, pos + 1);
        return pos;
    }

    /**
     * Records search_term at the front of the recent list, then clears the grid and searches.
     */
    private void SearchFunctionFromInput() {
        String mostRecentSearch = AE.sett.getString("RecentSearches", "--");
        // With nothing saved, the "--" fallback stores just this term, so the default terms are
        // not carried over.
        if (mostRecentSearch.equals("--")) {
            AE.setted.putString("RecentSearches", search_term).apply();
        } else {
            try {
                // Cuts the list before its fourth comma, keeping four terms, so with the new one
                // at most five are stored: "a,b,c,d,e" becomes "a,b,c,d". With fewer than four
                // commas the index is -1, substring throws, and the whole list is kept. A repeated
                // term is added again, not moved.
                mostRecentSearch = mostRecentSearch.substring(0, ordinalIndexOf(mostRecentSearch, ",", 4));
            } catch (Exception ignored) {
            }
            AE.setted.putString("RecentSearches", search_term + "," + mostRecentSearch).apply();
        }
        clearGrid();
        SearchFunction();
    }

    /**
     * The full app hands the search to the store's site, while the limited app loads results
     * itself.
     */
    private void SearchFunction() {
        if (!AE.isLimitedApp) {
            // From the home screen, the search URL goes into HomeActivity.urlFromDeeplink and this
            // activity finishes. The URL uses a language subdomain unless the default language is
            // en.
            if (AE.searchFromHome) {
                HomeActivity.urlFromDeeplink = "https://m.aliexpress.com/search.htm?keywords=" + Uri.encode(search_term);
                if (!AE.DefaultLanguage.equals("en"))
                    HomeActivity.urlFromDeeplink = "https://m." + AE.DefaultLanguage + ".aliexpress.com/search.htm?keywords=" + Uri.encode(search_term);

                activity.finish();
            } else {
                // Otherwise SplashActivity is started with a view intent carrying a deep link that
                // wraps the search URL and the encoded term.
                activity.startActivity(new Intent(activity, SplashActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("aliexplorer://https://s.click.aliexpress.com/deep_link.htm?dl_target_url=https%3A%2F%2Fm.aliexpress.com%2Fsearch.htm&aff_short_key=YOUR_AFF_SHORT_KEY&keywords=" + Uri.encode(search_term))));
            }
        } else {
            // A new search restarts paging. populateRecentSearches runs again so the term just
            // saved shows as a chip, and the fetch waits 250 ms after the spinner is shown.
            page = 1;
            progressBar.setVisibility(View.VISIBLE);
            AE.dismissKeyboard(progressBar);
            populateRecentSearches();
            AE.handler.postDelayed(this::getJsonSearchResults, 250);
        }
    }

    /**
     * Fetches results page number page for search_term and appends its USD items to the lists, so
     * the grid shows every page loaded since the last clearGrid. A failed request, an error status
     * or a bad response body clears the grid and opens the search in the browser instead.
     */
    public void getJsonSearchResults() {
        try {
            OkHttpClient httpclient = new OkHttpClient();
            URL url = new URL("https://deals-host.example/_src-app/_jsonFilesFromAPI/php/search.php?query=" + Uri.encode(search_term) + "&currency=USD&lang=en&pageNo=" + page);
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = httpclient.newCall(request).execute();
            if (response.isSuccessful()) {
                String JSON = response.body().string();
                JSONObject object = new JSONObject(JSON);
                JSONArray jsonArray = object.getJSONObject("resp_result").getJSONObject("result").getJSONObject("products").getJSONArray("product");

                for (int i = 0, l = jsonArray.length(); i < l; i++) {
                    try {
                        JSONObject json_data = jsonArray.getJSONObject(i);
                        // Only items priced in USD are listed. An item that fails to parse is
                        // skipped, and the rest still load: every field is read before any list
                        // takes one, so the lists stay in step.
                        if (json_data.getString("target_sale_price_currency").equals("USD")) {
                            String link = json_data.getString("promotion_link");
                            String image = json_data.getString("product_main_image_url");
                            String name = json_data.getString("product_title");
                            String price = json_data.getString("target_sale_price");
                            String discount = json_data.getString("discount");
                            hotDealsLink.add(link);
                            hotDealsImage.add(image);
                            hotDealsName.add(name);
                            hotDealsPrice.add(price);
                            hotDealsDiscount.add(discount);
                        }
                    } catch (Exception ignored) {
                        // do nothing
                    }
                }

                // The adapter is rebuilt with all pages, so the last visible position is saved
                // first and scrolled back to, keeping the view near where the new rows start.
                int currentPosition = grid_search.getLastVisiblePosition();
                Adapter_GridView_Products adapter = new Adapter_GridView_Products(activity, hotDealsLink, hotDealsImage, hotDealsName, hotDealsPrice, hotDealsDiscount, R.layout.template_item_gridview_product);
                grid_search.setAdapter(adapter);
                grid_search.smoothScrollToPosition(currentPosition);

                // Reassigned after each page. Presses that raise page to 2, 3 and 4 fetch those
                // pages. The press that raises it to 5 opens the browser, and so does each press
                // after it, since page only grows until the next search.
                loadMore.setOnClickListener(v -> {
                    if (++page > 4) {
                        AE.OpenLinksInBrowser(activity, "https://s.click.aliexpress.com/deep_link.htm?dl_target_url=https%3A%2F%2Fm.aliexpress.com%2Fsearch.htm&aff_short_key=YOUR_AFF_SHORT_KEY&keywords=" + Uri.encode(search_term));
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        AE.handler.postDelayed(this::getJsonSearchResults, 250);
                    }
                });

                // The spinner stays for 1.5 s after the grid is filled, and only then does Load
                // More show.
                AE.handler.postDelayed(() -> {
                    progressBar.setVisibility(View.GONE);
                    loadMore.setVisibility(View.VISIBLE);
                    System.gc();
                }, 1500);
            } else {
                // An error status takes the same fallback as a failed request
                response.close();
                throw new IOException("HTTP " + response.code());
            }
        } catch (Exception e) {
            // issue with API, go to native search
            progressBar.setVisibility(View.GONE);
            // The grid is emptied on failure, so when a Load More fetch fails the earlier pages
            // are dropped too.
            clearGrid();
            AE.OpenLinksInBrowser(activity, "https://s.click.aliexpress.com/deep_link.htm?dl_target_url=https%3A%2F%2Fm.aliexpress.com%2Fsearch.htm&aff_short_key=YOUR_AFF_SHORT_KEY&keywords=" + Uri.encode(search_term));
        }
        System.gc();
    }

    /**
     * Deletes the saved list, so the rebuild falls back to the default terms. Any failure is
     * ignored.
     */
    private void clearRecents() {
        try {
            AE.setted.remove("RecentSearches").apply();
            filterGroup.removeAllViews();
            populateRecentSearches();
            btn_clearSearches.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Detaches the adapter before emptying the lists it reads, and hides Load More until a page of
     * results arrives.
     */
    private void clearGrid() {
        grid_search.setAdapter(null);
        loadMore.setVisibility(View.GONE);
        hotDealsLink.clear();
        hotDealsImage.clear();
        hotDealsName.clear();
        hotDealsPrice.clear();
        hotDealsDiscount.clear();
    }
}
