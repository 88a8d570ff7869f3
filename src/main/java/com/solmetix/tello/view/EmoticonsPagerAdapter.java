/*
 * Splits the emoticon asset names into pages of PER_PAGE for a ViewPager, building a six-column
 * grid for a page when the pager asks and removing it when the pager drops it.
 */
package com.solmetix.tello.view;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Pages of the emoticon keyboard: each page is a grid ({@link EmoticonsGridAdapter}) of up to
 * {@link #PER_PAGE} emoticon asset names.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {
	static final int PER_PAGE = 24;
	private final Activity mActivity;
	private final ArrayList<String> emoticons;
	private final EmoticonsGridAdapter.KeyClickListener mListener;

	public EmoticonsPagerAdapter(Activity activity, ArrayList<String> emoticons, EmoticonsGridAdapter.KeyClickListener listener) {
		this.mActivity = activity;
		this.emoticons = emoticons;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		// Ceiling division: 50 names give (50 + 23) / 24 = 3 pages, and an empty list gives 0.
		return (emoticons.size() + PER_PAGE - 1) / PER_PAGE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView grid = new GridView(mActivity);
		grid.setNumColumns(6);
		// For page 2 of 50 names, start is 48 and end is min(50, 72) = 50, so the last page holds
		// 2; the slice is copied into its own list.
		int end = Math.min(emoticons.size(), (position + 1) * PER_PAGE);
		grid.setAdapter(new EmoticonsGridAdapter(mActivity,
				new ArrayList<String>(emoticons.subList(position * PER_PAGE, end)), mListener));
		container.addView(grid);
		return grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The grid itself is the key object returned by instantiateItem.
		return view == object;
	}
}
