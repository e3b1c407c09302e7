/*
 * Pager adapter for the banner carousel. Each page is an inflated banner image loaded by position
 * from the image list, and tapping it opens the link at the same position in the browser. The two
 * lists are parallel and are used as passed, so their contents are read when each page is created.
 */
package com.ralvivo.main;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvivo.R;
import com.ralvivo.utils.AE;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Adapter_SlideBanner extends PagerAdapter
{
    private final LayoutInflater inflater;
    private final ArrayList<String> the_url;
    private final ArrayList<String> the_img;
    

    public Adapter_SlideBanner(Context ctx, ArrayList<String> url_Arr, ArrayList<String> img_Arr)
    {
        this.the_url = url_Arr;
        this.the_img = img_Arr;
        inflater = LayoutInflater.from(ctx);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public Object instantiateItem(ViewGroup view, final int position)
    {
        View myImageLayout=inflater.inflate(R.layout.template_item_banner,view,false);
        ImageView myImage=myImageLayout.findViewById(R.id.banner);
        myImage.setOnClickListener(view1 -> AE.OpenLinksInBrowser(AE.getAppContext(),the_url.get(position)));
        Picasso.get().load(the_img.get(position)).into(myImage);
        view.addView(myImageLayout,0);
        return myImageLayout;
    }


    @Override
    public boolean isViewFromObject(View v, Object obj)
    {
        // instantiateItem returns the inflated layout itself as the page key, so a page matches
        // only its own view.
        return v.equals(obj);
    }


    @Override
    public int getCount()
    {
        // The page count comes from the link list, so the image list needs at least as many
        // entries or the get in instantiateItem fails.
        return the_url.size();
    }


    @Override
    public Parcelable saveState() {
        return null;
    }


    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }


}
