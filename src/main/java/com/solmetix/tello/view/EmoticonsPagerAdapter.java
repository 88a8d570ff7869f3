package com.solmetix.tello.view;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import java.util.ArrayList;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public class EmoticonsPagerAdapter extends PagerAdapter {
    public EmoticonsPagerAdapter(Activity activity, ArrayList<String> paths, EmoticonsGridAdapter.KeyClickListener listener) { }
    public int getCount() { return 0; }
    public boolean isViewFromObject(View view, Object object) { return view == object; }
}
