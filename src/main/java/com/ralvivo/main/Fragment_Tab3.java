/*
 * Fourth tab page: it inflates main_tab3 and publishes the root view as
 * AE.rootViewFragmentNotifications, which MainActivity passes to Class_NotificationsPage when tab
 * 3 is first selected.
 */
package com.ralvivo.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralvivo.R;
import com.ralvivo.utils.AE;

public class Fragment_Tab3 extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView =  inflater.inflate(R.layout.main_tab3, container, false);
        AE.rootViewFragmentNotifications = rootView;
        return rootView;
    }
}
