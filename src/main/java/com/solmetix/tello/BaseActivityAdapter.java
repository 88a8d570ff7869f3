package com.solmetix.tello;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public class BaseActivityAdapter extends FragmentPagerAdapter {
    public BaseActivityAdapter(FragmentManager fm) { super(fm); }
    public Fragment getItem(int position) { return position == 0 ? new ChatActivityFragment() : new ContactListFragment(); }
    public int getCount() { return 2; }
}
