/*
 * Third tab page: it inflates main_tab2 and publishes the root view as AE.rootViewFragmentSearch,
 * which MainActivity passes to Class_SearchPage when tab 2 is first selected.
 */
package com.ralvivo.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralvivo.R;
import com.ralvivo.utils.AE;

public class Fragment_Tab2 extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView =  inflater.inflate(R.layout.main_tab2, container, false);
        AE.rootViewFragmentSearch = rootView;
        return rootView;
    }
}
