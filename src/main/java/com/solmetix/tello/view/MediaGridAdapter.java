/*
 * Shows one grid tile per media URI: images load directly, audio gets a fixed icon, videos get a
 * cached thumbnail and a play marker, and anything else gets a file icon. The MIME type is guessed
 * from the URI's file extension. Tapping a tile sends an ACTION_VIEW intent with that URI and
 * type. Video thumbnails are cached in a list parallel to the URIs, so scrolling back to a tile
 * reuses its bitmap.
 */
package com.solmetix.tello.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmetix.tello.R;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MediaGridAdapter extends BaseAdapter
{

	Context mContext;
	/**
	 * images has one slot per URI from the constructor, so positions in this list must stay within
	 * the size it had then.
	 */
	private ArrayList<Uri> uris;
	/**
	 * Thumbnail cache owned by this adapter. It has one slot per
	 * URI, filled when that row is first shown.
	 */
	private ArrayList<Bitmap> images;
	public Logger log;
	public static boolean logConfigured;

	public MediaGridAdapter(Context context, ArrayList<Uri> paths)
	{
		mContext = context;
		uris = paths;
		// Filled with nulls so that images.set(position, …) works for any position on first
		// display.
		images = new ArrayList<>();
		for(int i = 0; i < paths.size(); i++)
		{
			images.add(null);
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if(v == null)
		{
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.emoticons_item, null);
		}
		final Uri uri = uris.get(position);
		final String mimer;
		// Views are recycled, so the item view is hidden and the image and frame are shown again
		// on every call.
		v.findViewById(R.id.item).setVisibility(View.GONE);
		final ImageView image = (ImageView) v.findViewById(R.id.item1);
		image.setVisibility(View.VISIBLE);
		v.findViewById(R.id.frame_layout).setVisibility(View.VISIBLE);
		((View) image.getParent()).setBackground(null);
		String mime = "*/*";
			 MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			  if (mimeTypeMap.hasExtension(MimeTypeMap.
			                   getFileExtensionFromUrl(uri.toString())))
			     mime = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap. 
			                         getFileExtensionFromUrl(uri.toString()));
			    if (mime.contains("image"))
			    {
			    	image.setImageURI(uri);
			    	v.findViewById(R.id.play).setVisibility(View.GONE);
			    } 
			    else if (mime.contains("audio") || uri.toString().toLowerCase().contains("audio"))
			    {
			    	image.setImageResource(R.drawable.size_distr);
			    }
			    else if(mime.toString().contains("video"))
			    {
			    	image.setImageDrawable(null);
			    	v.findViewById(R.id.play).setVisibility(View.VISIBLE);
			    	// The thumbnail is built from uri.getPath() only on first display. If creation
			    	// returns null, the slot stays null and the next display tries again.
			    	if(images.get(position) == null)
			    	{
			    		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
			    		images.set(position, bitmap);
			    		// The thumbnail is set as the background because the image drawable was
			    		// cleared above.
			    		image.setBackground(new BitmapDrawable(bitmap));
			    	}
			    	else
			    	{
				    	image.setBackground(new BitmapDrawable(images.get(position)));
			    	}
			    }
			    else
			    {
			    	image.setImageResource(R.drawable.file);
			    }
			   // Final copy of the guessed type for the click listener, so the viewer receives the
			   // same type used to pick the tile.
			   mimer = mime;     
			   image.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(uri, mimer);
							mContext.startActivity(intent);
						}
					});
		return v;
	}

	@Override
	public int getCount()
	{

		return uris.size();
	}

	@Override
	public Uri getItem(int position)
	{

		return uris.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		return position;
	}

}
