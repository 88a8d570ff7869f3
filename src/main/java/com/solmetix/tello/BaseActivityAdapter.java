package com.solmetix.tello;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the main screen's ViewPager, one per action-bar tab: page 0 is the chat list
 * (ChatActivityFragment), page 1 the contact list (ContactListFragment).
 */
public class BaseActivityAdapter extends FragmentPagerAdapter {

	public BaseActivityAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new ChatActivityFragment();
		}
		return new ContactListFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
