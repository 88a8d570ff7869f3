/*
 * The list asks getView for each visible position; rows scrolled off screen come back as
 * convertView and are refilled rather than inflated again.
 */
package com.solmetix.tello.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetix.tello.R;

import java.util.ArrayList;

/**
 * Rows of the "Choose Crop App" dialog: the icon and title of each crop application.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.crop_option_item, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with attachToRoot false because the list attaches the row itself; parent
			// only supplies layout parameters.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.crop_option_item, parent, false);
		}
		// Both views are set on every call, since a recycled row still shows the previous option.
		CropOption option = getItem(position);
		((ImageView) convertView.findViewById(R.id.crop_icon)).setImageDrawable(option.icon);
		((TextView) convertView.findViewById(R.id.crop_title)).setText(option.title);
		return convertView;
	}
}
