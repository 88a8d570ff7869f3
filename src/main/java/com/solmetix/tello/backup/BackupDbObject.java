/*
 * Keeps one BackupDbAdapter and builds a new one on the first call or after its connection has
 * closed.
 */
package com.solmetix.tello.backup;

import android.content.Context;

public class BackupDbObject {

	private static BackupDbAdapter sharedAdapter = null;

	/******************
	 * 
	 * GET THE DBADAPTER INSTANCE!
	 *****************/
	public static BackupDbAdapter dbConnection(Context context) {
		if (sharedAdapter == null || !sharedAdapter.opendb()) {
			if (sharedAdapter != null) { 
				sharedAdapter.closedb();
			}
			// Using the application context stops the adapter from holding on to an activity.
			sharedAdapter = new BackupDbAdapter(context.getApplicationContext());
		}
		return sharedAdapter;
	}
}
