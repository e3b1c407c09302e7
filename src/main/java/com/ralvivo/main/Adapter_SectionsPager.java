/*
 * Supplies the main screen's four tab pages: getCount fixes the pager at four positions, and
 * getItem builds a new Fragment_Tab0 to Fragment_Tab3 for positions 0 to 3. Page titles are left
 * empty.
 */
package com.ralvivo.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class Adapter_SectionsPager extends FragmentPagerAdapter
{
    public Adapter_SectionsPager(FragmentManager fm)
    {
        super(fm);
    }


    @Override
    public Fragment getItem(int position)
    {
        // Stays null for any position outside 0 to 3; the pager only asks for positions below
        // getCount.
        Fragment fragment = null;

        switch (position)
        {
            case 0:
                fragment = new Fragment_Tab0();
                break;

            case 1:
                fragment = new Fragment_Tab1();
                break;

            case 2:
                fragment = new Fragment_Tab2();
                break;

            case 3:
                fragment = new Fragment_Tab3();
                break;
        }

        return fragment;
    }


    @Override
    public int getCount()
    {
        return 4;
    }


    @Override
    public CharSequence getPageTitle(int position)
    {
        return "";
    }


}
