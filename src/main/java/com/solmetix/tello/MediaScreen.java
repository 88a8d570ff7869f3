/*
 * Shows the media URIs from the launching Intent's EXTRA_STREAM list in a three-column grid
 * through MediaGridAdapter. It also inflates the media_screen menu and treats the settings item as
 * handled.
 */
package com.solmetix.tello;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.solmetix.tello.view.MediaGridAdapter;

import java.util.ArrayList;

public class MediaScreen extends ActionBarActivity {
	MediaGridAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_screen);
		Intent i=getIntent();

		//retriving URIs here
		ArrayList<Uri> uris =i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

		GridView grid = (GridView)findViewById(R.id.media_grid);

		// getParcelableArrayListExtra returns null when the Intent has no EXTRA_STREAM list, and
		// that null is passed to the adapter unchanged.
		adapter=new MediaGridAdapter(this,uris);
		grid.setAdapter(adapter);
		grid.setNumColumns(3);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.media_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Returning true here consumes the settings item without any action and keeps it from
			// reaching the superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
