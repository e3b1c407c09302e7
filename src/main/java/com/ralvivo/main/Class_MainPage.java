/*
 * Builds the shop main page inside the tab's root view from a shared app JSON and two product
 * feeds. LoadMain stores the activity and view. getAppJson then takes the JSON preloaded in AE, or
 * downloads it, and fills the carousel, category grid and brand grid in one pass. The remaining
 * steps are chained through AE.handler delays: the special deal banner after 500 ms, then hot
 * deals or new arrivals, then hiding the progress bar and loading best sellers. Failures while
 * reading the app JSON show an error toast, while failures in the product feeds only leave their
 * grid empty.
 */
package com.ralvivo.main;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.ralvivo.R;
import com.ralvivo.utils.AE;
import com.ralvivo.utils.Adapter_GridView_Products;
import com.ralvivo.utils.ExpandableHeightGridView;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoadMain must run first, because every other method reads the activity and view it stores.
 */
public class Class_MainPage
{
    private Activity activity;
    private View view;
    private LoopingViewPager carousel;
    /**
     * Parallel lists: index i of the link list goes with index i of the image list. Both are
     * filled by ParseCarousel and read by Adapter_SlideBanner. They are never cleared, so a second
     * LoadMain on the same instance would append duplicates.
     */
    ArrayList<String> bannerLink = new ArrayList<>();
    ArrayList<String> bannerImage = new ArrayList<>();
    /**
     * The last selected carousel position, written only by the page listener.
     */
    private int page=0;
    private ProgressBar progressBar;


    /**
     * Runs on the calling thread; when no JSON has been preloaded, this includes the network
     * download in getAppJson.
     */
    public void LoadMain(Activity activity, View view)
    {
        this.activity = activity;
        this.view = view;
        progressBar = view.findViewById(R.id.progressBar);
        carousel = this.view.findViewById(R.id.viewPager);
        getAppJson();
    }


    //MAIN PAGE//..........................................................................
    private void getAppJson()
    {
        // Any failure here (network, bad JSON, missing key) hides the progress bar and shows an
        // error. A throw inside ParseCarousel also stops categories, brands and everything they
        // queue.
        try
        {
            // Preloaded text is recognised only by containing "appVersion". Otherwise (also when
            // Fragment_Tab0's preload has not run or failed) the JSON is fetched synchronously on
            // the calling thread.
            if (AE.localAppJson == null || !AE.localAppJson.contains("appVersion"))
            {
                //No localAppJson preloaded, then call api
                OkHttpClient client = new OkHttpClient();

                String appJSON = "https://shop-content.example/_src-app/android/_appJSON_new_limited.js";
                URL mURL = new URL(appJSON);
                Request request = new Request.Builder().url(mURL).build();
                // Cached in AE so that later Class_MainPage instances reuse it. A null response
                // body throws here and lands in the catch.
                AE.localAppJson = client.newCall(request).execute().body().string();
                AE.localAppJsonObject = new JSONObject(AE.localAppJson);
            }

            //Load carousel, categories and brands
            ParseCarousel();

            //Load SpecialPromo
            boolean specialPromoShow = AE.localAppJsonObject.getBoolean("specialPromoShow");

            // A missing specialPromoShow key throws into the catch. When the flag is true, the
            // image and link are set before the promo view is made visible, and that call also
            // queues getHotDealsJson.
            if (specialPromoShow)
            {
                ParseSpecialBannerAndPromo(R.id.specialPromo, "specialPromoIMG", "specialPromoURL");
                view.findViewById(R.id.specialPromo).setVisibility(View.VISIBLE);
            }
        }

        catch (Exception e)
        {
            // Only this catch hides the progress bar early; on success, getHotDealsJson hides it.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(activity, R.string.txt_error, Toast.LENGTH_LONG).show();
        }
    }



    //Load carousel
    private void ParseCarousel() throws JSONException
    {
        //Main reference
        JSONArray carouselArray = AE.localAppJsonObject.getJSONArray("carousel");

        int count = carouselArray.length();
        for (int i = 0; i < count; i++)
        {
            JSONObject thisCarousel = carouselArray.getJSONObject(i);

            //IMG title and URI for each language and country
            JSONObject img = thisCarousel.getJSONObject("img");
            // A missing "url" or "img" throws JSONException out to getAppJson, so nothing past
            // that entry is shown.
            bannerLink.add(thisCarousel.getString("url"));
            String bannerURI;

            // Language lookup: for a SystemLang of "fr" with no "fr" key, getString throws and the
            // "en" image is used. If "en" is also missing, the exception leaves the method.
            try
            {
                //Get user language
                bannerURI = img.getString(AE.SystemLang);
            }
            catch (Exception e)
            {
                //Get default language
                bannerURI = img.getString("en");
            }

            //Get carousel images
            bannerImage.add(bannerURI);
        }

        // Categories and brands are filled before StartCarousel, so the carousel adapter sees the
        // complete lists; a failure in either step skips the carousel.
        ParseCategories();
        StartCarousel();
    }


    //Start carousel
    private void StartCarousel()
    {
        // The adapter holds these very lists, so both must be fully filled before this point.
        carousel.setAdapter(new Adapter_SlideBanner(activity, bannerLink, bannerImage));
        carousel.setCurrentItem(0);
        carousel.resumeAutoScroll();
        // Captured once here. With three banners it is 3, so selecting position 2 schedules the
        // jump back to 0.
        final int size = carousel.getIndicatorCount();

        //Auto scroll carousel banners
        carousel.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position)
            {
                page=position;

                try
                {
                    //When the last banner is selected go back to the first one
                    if (page == size - 1)
                    {
                        // The 6000 ms delay keeps the last banner on screen for six seconds before
                        // returning to the first. Each selection of the last page posts another
                        // jump.
                        AE.handler.postDelayed(() -> carousel.setCurrentItem(0), 6000);
                    }
                }
                catch (Exception ignored)
                {
                }
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2)
            {
            }

        });

        // Integrate TabLayout with ViewPager to use dot indicator
        TabLayout tabLayout = view.findViewById(R.id.tabDots);
        // The second argument, true, lets the dots refresh when the adapter's content changes.
        tabLayout.setupWithViewPager(carousel, true);
    }


    //Load categories
    private void ParseCategories() throws JSONException
    {
        // Three parallel lists, with one entry per category at the same index.
        ArrayList<String> catgUrl = new ArrayList<>();
        ArrayList<String> catgImg = new ArrayList<>();
        ArrayList<String> catgTtl = new ArrayList<>();

        // Each category must have url, img and ttl; a missing key throws before the grid gets an
        // adapter.
        JSONArray categoriesJSON = AE.localAppJsonObject.getJSONArray("categories");

        int countCatg = categoriesJSON.length();
        for (int i = 0; i < countCatg; i++)
        {
            JSONObject theCatg = categoriesJSON.getJSONObject(i);

            catgUrl.add(theCatg.getString("url"));
            catgImg.add(theCatg.getString("img"));
            catgTtl.add(theCatg.getString("ttl"));
        }

        GridView gridView = view.findViewById(R.id.gridCategories);
        // Price and discount are passed as null; category tiles carry only link, image and title.
        gridView.setAdapter(new Adapter_GridView_Products(activity, catgUrl, catgImg, catgTtl, null, null, R.layout.template_item_gridview_main_categories));

        // Called from here so that brands load only after the categories succeed.
        ParseBrands();
    }


    //Load brands
    private void ParseBrands() throws JSONException
    {
        ArrayList<String> brandsUrl = new ArrayList<>();
        ArrayList<String> brandsImg = new ArrayList<>();

        JSONArray brandsJSON = AE.localAppJsonObject.getJSONArray("brands");

        int countBrands = brandsJSON.length();
        for (int i = 0; i < countBrands; i++)
        {
            JSONObject theBrand = brandsJSON.getJSONObject(i);

            brandsUrl.add(theBrand.getString("url"));
            brandsImg.add(theBrand.getString("img"));
        }

        ExpandableHeightGridView gridView = view.findViewById(R.id.gridBrands);
        gridView.setAdapter(new Adapter_GridView_Products(activity, brandsUrl, brandsImg, null, null, null, R.layout.template_item_gridview_imageonly));
        gridView.setExpanded(true);

        // The rest of the page starts 500 ms later, after this method and getAppJson have
        // returned, so its failures no longer reach getAppJson's error toast.
        AE.handler.postDelayed(() -> {
            //Do hot deals and new arrivals
            try
            {
                //Load SpecialDealBanner
                ParseSpecialBannerAndPromo(R.id.specialDealBanner, "specialDealBannerIMG", "specialDealBannerURL");
            }

            catch (Exception ex)
            {
                // If the deal banner fails, for example through a missing key or view, hot deals
                // are still queued; on success, ParseSpecialBannerAndPromo queues them itself.
                AE.handler.postDelayed(this::getHotDealsJson, 500);
            }

        }, 500);
    }


    //Load special banner and promo
    private void ParseSpecialBannerAndPromo(int viewID, String imgTitle, String url) throws JSONException
    {
        RoundedImageView roundedImageView = view.findViewById(viewID);
        // imgTitle names an object of per-language image values, and url names the string key of
        // the click link.
        JSONObject specialPromoIMG = AE.localAppJsonObject.getJSONObject(imgTitle);

        String specialBanner;

        try
        {
            //Get user language
            specialBanner = specialPromoIMG.getString(AE.SystemLang);
        }
        catch (Exception e)
        {
            //Get default language
            specialBanner = specialPromoIMG.getString("en");
        }

        // Values without "http" are file names under the main_page folder: "deal.png" becomes that
        // folder's URL plus "deal.png". Full URLs load unchanged.
        if (!specialBanner.contains("http"))
        {
            String imageUrl = "https://shop-content.example/_src-app/android/main_page/" + specialBanner;
            Picasso.get().load(imageUrl).into(roundedImageView);
        }
        else
        {
            Picasso.get().load(specialBanner).into(roundedImageView);
        }

        //Load SpecialDealBanner URL
        String specialDealBannerURL = AE.localAppJsonObject.getString(url);

        //Set special deal URL
        roundedImageView.setOnClickListener(view1 -> AE.OpenLinksInBrowser(AE.getAppContext(), specialDealBannerURL));

        //Load Hot deals and New arrivals json
        AE.handler.postDelayed(this::getHotDealsJson, 500);
    }


    //HotDeal json//..........................................................................
    private void getHotDealsJson()
    {
        ArrayList<String> urlHot = new ArrayList<>();
        ArrayList<String> imgHot = new ArrayList<>();
        ArrayList<String> priceHot = new ArrayList<>();
        ArrayList<String> discountHot = new ArrayList<>();

        try
        {
            //Load HOT DEALS from json on the server
            String[] arrayJSON = new String[] {"_hot_products_40_items.js", "_new_arrival_40_items.js"};
            // Picks one of the two feeds with equal chance: nextInt(2) gives 0 for hot products or
            // 1 for new arrivals.
            Random r = new Random();
            int randomJSON = r.nextInt(2);
            String selectedJSON = arrayJSON[randomJSON];

            //Get json offer
            OkHttpClient client = new OkHttpClient();
            String promotionJSON = "https://shop-content.example/_src-app/_jsonFilesFromAPI/" + selectedJSON;
            URL mURL = new URL(promotionJSON);
            Request request = new Request.Builder().url(mURL).build();
            // A blocking call that runs on whatever thread AE.handler posts to.
            String responseJSON = client.newCall(request).execute().body().string();
            JSONObject promotionJSONObject = new JSONObject(responseJSON);

            // Products sit under resp_result.result.products.product; any missing level throws,
            // and the grid stays unset.
            JSONArray productJSON = promotionJSONObject.getJSONObject("resp_result").getJSONObject("result").getJSONObject("products").getJSONArray("product");

            // Only the first four products are shown. With fewer than four, getJSONObject throws
            // and no grid adapter is set.
            for (int i = 0; i < 4; i++)
            {
                JSONObject theProduct = productJSON.getJSONObject(i);

                urlHot.add(theProduct.getString("promotion_link"));
                imgHot.add(theProduct.getString("product_main_image_url"));
                priceHot.add(theProduct.getString("target_sale_price"));
                discountHot.add(theProduct.getString("discount"));
            }

            ExpandableHeightGridView gridView = view.findViewById(R.id.gridHotDeals);
            gridView.setAdapter(new Adapter_GridView_Products(activity, urlHot, imgHot, null, priceHot, discountHot, R.layout.template_item_gridview_imageonly));
            gridView.setExpanded(true);
        }

        catch (Exception ignored)
        {
        }

        //HOT DEALS loaded
        System.gc();
        // Reached even after a failed feed, so the progress bar is still hidden 500 ms later and
        // best sellers still load 1000 ms later.
        AE.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 500);

        //Start loading best sellers
        AE.handler.postDelayed(this::getBestSellerJson, 1000);
    }



    //BestSellers json//......................................................................
    private void getBestSellerJson()
    {
        ArrayList<String> url = new ArrayList<>();
        ArrayList<String> img = new ArrayList<>();
        ArrayList<String> title = new ArrayList<>();
        ArrayList<String> price = new ArrayList<>();
        ArrayList<String> discount = new ArrayList<>();

        try
        {
            //Get json offer
            OkHttpClient client = new OkHttpClient();
            String promotionJSON = "https://shop-content.example/_src-app/_jsonFilesFromAPI/_best_seller_40_items.js";
            URL mURL = new URL(promotionJSON);
            Request request = new Request.Builder().url(mURL).build();
            String responseJSON = client.newCall(request).execute().body().string();
            JSONObject promotionJSONObject = new JSONObject(responseJSON);

            JSONArray productJSON = promotionJSONObject.getJSONObject("resp_result").getJSONObject("result").getJSONObject("products").getJSONArray("product");

            // Unlike hot deals, every product in the best seller feed is shown.
            int countProducts = productJSON.length();
            for (int i = 0; i < countProducts; i++)
            {
                JSONObject theProduct = productJSON.getJSONObject(i);

                url.add(theProduct.getString("promotion_link"));
                img.add(theProduct.getString("product_main_image_url"));
                title.add(theProduct.getString("product_title"));
                price.add(theProduct.getString("target_sale_price"));
                discount.add(theProduct.getString("discount"));
            }

            ExpandableHeightGridView gridView = view.findViewById(R.id.gridBestSellers);
            // This is the only grid given titles, prices and discounts together.
            gridView.setAdapter(new Adapter_GridView_Products(activity, url, img, title, price, discount, R.layout.template_item_gridview_product));
            gridView.setExpanded(true);

            //Best seller products loaded
            System.gc();
        }

        catch (Exception ignored)
        {
        }
    }

}
