/*
 * Second tab page: it inflates main_tab1 and publishes the root view as AE.rootViewFragmentMain,
 * which MainActivity passes to Class_MainPage when tab 1 is first selected.
 */
package com.ralvivo.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralvivo.R;
import com.ralvivo.utils.AE;

public class Fragment_Tab1 extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView =  inflater.inflate(R.layout.main_tab1, container, false);
        AE.rootViewFragmentMain = rootView;
        return rootView;
    }
}
