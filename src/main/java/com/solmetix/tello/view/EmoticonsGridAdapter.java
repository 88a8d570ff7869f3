/*
 * Shows one page of emoticons for the pager: each cell loads its picture from the app assets under
 * emoticons/ and, when tapped, passes its asset name to the listener given at construction.
 * Positions are page-local, since EmoticonsPagerAdapter gives each page its own slice of names.
 */
package com.solmetix.tello.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.log4j.Log4jConfiguration;

import org.apache.log4j.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One page of the emoticon keyboard: a grid of the asset images emoticons/N.png. A tap hands the
 * asset name (e.g. "12.png") to the {@link KeyClickListener}.
 */
public class EmoticonsGridAdapter extends BaseAdapter {
	/**
	 * Static, so every instance shares one logger and flag; each constructor configures logging
	 * again and resets the flag.
	 */
	private static Logger log;
	private static boolean logCofigured = false;
	/** Funny-video downloads in progress by grid position (cleared by AmazonS3ClientWrapper). */
	public static Map<Integer, Boolean> downloading = new HashMap<Integer, Boolean>();

	/** Receives the asset name of the tapped emoticon. */
	public interface KeyClickListener {
		void keyClickedIndex(String index);
	}

	private final Context mContext;
	private final ArrayList<String> paths;
	private final KeyClickListener mListener;

	public EmoticonsGridAdapter(Context context, ArrayList<String> paths, KeyClickListener listener) {
		this.mContext = context;
		this.paths = paths;
		this.mListener = listener;
		try {
			log = Log4jConfiguration.configureLog4j(EmoticonsGridAdapter.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is; the visibility steps below reset it so it shows only
		// the single image.
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.emoticons_item, null);
		final String path = paths.get(position);
		v.findViewById(R.id.item).setVisibility(View.GONE);
		v.findViewById(R.id.play).setVisibility(View.GONE);
		v.findViewById(R.id.frame_layout).setVisibility(View.VISIBLE);
		ImageView image = (ImageView) v.findViewById(R.id.item1);
		image.setVisibility(View.VISIBLE);
		// A missing or unreadable asset is only logged, and only when logging was configured; the
		// cell still gets its click listener.
		try {
			InputStream in = mContext.getAssets().open("emoticons/" + path);
			image.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
		// The listener is set on every bind, so a recycled cell reports the path of its current
		// position, not the one it first showed.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.keyClickedIndex(path);
			}
		});
		return v;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public String getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
