package com.solmetix.tello.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import com.solmetix.tello.helper.SettingMenuItem;
import java.util.List;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public class SettingScreenAdapter extends ArrayAdapter<SettingMenuItem> {
    public SettingScreenAdapter(Context context, int resource, List<SettingMenuItem> items) { super(context, resource, items); }
}
