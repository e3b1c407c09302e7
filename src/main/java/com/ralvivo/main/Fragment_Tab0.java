/*
 * First tab page. It inflates the tracking layout, publishes its root view through
 * AE.rootViewFragmentTrack for MainActivity's tracking step, and after 500 ms fetches the
 * main-page JSON into AE so Class_MainPage can skip its own download.
 */
package com.ralvivo.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralvivo.R;
import com.ralvivo.utils.AE;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class Fragment_Tab0 extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.main_tab0, container, false);
        // Reassigned on every view creation, so it points at the most recently inflated view.
        AE.rootViewFragmentTrack = rootView;

        //Preload app json
        AE.handler.postDelayed(this::preloadAppJson, 500);

        return rootView;
    }


    //Preload MainPage json
    private void preloadAppJson()
    {
        try
        {
            OkHttpClient client = new OkHttpClient();

            String appJSON = "https://shop-content.example/_src-app/android/_appJSON_new_limited.js";
            URL mURL = new URL(appJSON);
            Request request = new Request.Builder().url(mURL).build();
            // Any failure leaves AE.localAppJson as it was; Class_MainPage then finds no
            // "appVersion" text and downloads the JSON again.
            AE.localAppJson = client.newCall(request).execute().body().string();
            AE.localAppJsonObject = new JSONObject(AE.localAppJson);
        }
        catch (Exception ignored)
        {
        }
    }
}
