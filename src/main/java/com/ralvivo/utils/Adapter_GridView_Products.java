/*
 * Feeds a product grid from five parallel string lists that share the same index, with the URL
 * list setting the row count. Each cell inflates the given layout, loads the image with Picasso,
 * and shows a price that may be converted using the currency state held in AE. It also fills in
 * the name and discount. Tapping a cell opens the item in a browser when AE.isLimitedApp is set,
 * otherwise in ProductActivity.
 */
package com.ralvivo.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivo.ProductActivity;
import com.ralvivo.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class Adapter_GridView_Products extends BaseAdapter {

    private final Context ctx;
    /**
     * Parallel lists indexed by grid position. The image, price, discount and name lists must be
     * at least as long as the_url, because getCount uses the_url's size.
     */
    private final ArrayList<String> the_url, the_img, the_name, the_price, the_discount;
    private final int template_id;

    public Adapter_GridView_Products(Context c, ArrayList<String> the_url, ArrayList<String> the_img,
                                     ArrayList<String> the_name, ArrayList<String> the_price,
                                     ArrayList<String> the_discount, int template_id) {

        this.ctx = c;
        this.the_url = the_url;
        this.the_img = the_img;
        this.the_name = the_name;
        this.the_price = the_price;
        this.the_discount = the_discount;
        this.template_id = template_id;
    }

    @Override
    public int getCount() {
        return the_url.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are reached by index inside getView, so getItem and getItemId return placeholders.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled convertView is reused as it is, and every field below is set again for the
        // new position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(template_id, null);
        }
        // Image Product
        final ImageView imageView = convertView.findViewById(R.id.grid_image);
        String image_url;
        String the_src = the_img.get(position);
        // Any source without "http" in it is treated as a path under the app site's image folder.
        // A source such as "img/a.png" is prefixed with that folder; a full URL is used unchanged.
        if (!the_src.contains("http")) {
            // relative image path, loaded from the app website
            image_url = "https://shopapp.example/_src-app/android/main_page/" + the_img.get(position);
        } else {
            // absolute image url
            image_url = the_src;
        }
        Picasso.get()
                .load(image_url)
                .placeholder(R.drawable.placeholder_aliexplorer)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    // After a failed load the cell keeps the placeholder image instead of an empty
                    // view.
                    @Override
                    public void onError(Exception e) {
                        // offline image fallback
                        imageView.setImageResource(R.drawable.placeholder_aliexplorer);
                    }
                });

        // Product Discount & Price
        try {
            final TextView discount = convertView.findViewById(R.id.grid_prod_discount);
            final TextView prodPrice = convertView.findViewById(R.id.grid_prod_price);

            String prodPriceVal = the_price.get(position);
            String prodDiscountVal = the_discount.get(position);

            if (prodPriceVal != null) {

                String our_price = "US$ " + prodPriceVal;
                try {
                    if (!AE.isLimitedApp) {
                        // Conversion happens only when a rate other than "0.00" is known and the
                        // code isn't USD. For example, price "10.00" with rate "0.9" gives 9.0,
                        // shown as "symbol 9.00", or as "EUR 9.00" when the code has no entry in
                        // the asset. A null rate or code throws into the outer catch, which leaves
                        // "US$ 10.00". String.format uses the default locale, so the decimal
                        // separator may be a comma.
                        if (!AE.currencyVal.equals("0.00") && !AE.currencyCode.equals("USD")) {
                            double price_us = Double.parseDouble(prodPriceVal);
                            double price_cvt = Double.parseDouble(AE.currencyVal) * price_us;
                            try {
                                String currencyCodes = AE.loadJSONFromAsset("currency_codes.json");
                                Objects.requireNonNull(currencyCodes);
                                JSONObject json = new JSONObject(currencyCodes);
                                // get currency code symbol if available in the list "currency_codes.json"
                                String currencySymbol = json.getString(AE.currencyCode);
                                String symbol = Html.fromHtml(currencySymbol).toString();
                                our_price = symbol + " " + String.format("%.2f", price_cvt);
                            } catch (Exception e) {
                                // no HTML symbol found, using currency code (Ex: BRL 13,56)
                                our_price = AE.currencyCode + " " + String.format("%.2f", price_cvt);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                prodPrice.setText(our_price);
                prodPrice.setVisibility(View.VISIBLE);
                discount.setText("-" + prodDiscountVal);
                // The discount text always gets a leading "-", but it is only shown when it is not
                // exactly "0%". An empty discount string shows as a lone "-".
                if (!prodDiscountVal.equals("0%")) {
                    discount.setVisibility(View.VISIBLE);
                } else {
                    discount.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }

        // Product Name
        try {
            if (the_name.get(position) != null) {
                TextView prodName = convertView.findViewById(R.id.grid_prod_name);
                prodName.setText(the_name.get(position));
            }
        } catch (Exception ignored) {
        }

        // Click Event
        convertView.setOnClickListener(v -> {
            // The click reads the_url at the captured position, so it follows whatever list the
            // adapter holds when the tap happens.
            if (AE.isLimitedApp) {
                AE.OpenLinksInBrowser(AE.getAppContext(), the_url.get(position));
            } else {
                final Intent prodIntent = new Intent(AE.getAppContext(), ProductActivity.class);
                // setup the product detail page and open
                prodIntent.putExtra("Item", the_url.get(position));
                prodIntent.putExtra("isChild", false);
                prodIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AE.getAppContext().startActivity(prodIntent);
            }
        });
        System.gc();
        return convertView;
    }

}
