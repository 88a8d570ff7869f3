package com.solmetix.tello.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetix.tello.R;
import com.solmetix.tello.helper.SettingMenuItem;

import java.util.List;

/**
 * Rows of a settings list: each SettingMenuItem shows its image (id icon) and title (id title)
 * in the row layout given to the constructor.
 */
public class SettingScreenAdapter extends ArrayAdapter<SettingMenuItem> {

	private final int layout;

	public SettingScreenAdapter(Context context, int layout, List<SettingMenuItem> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		SettingMenuItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getImage());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		return convertView;
	}
}
