package com.solmetix.tello.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class dbObject {

public static dbAdapter d = null;
	
	public static dbAdapter dbConnection(Context context) {
		// reuse the shared adapter while it can still open the database,
		// otherwise create a new one on the application context
		if (d != null && d.opendb()) {
			return d;
		} 
		d = new dbAdapter(context.getApplicationContext());
		return d;
	}
	
	/**
	 * Always replaces the shared adapter, using the given context rather than the application
	 * context.
	 */
	public static dbAdapter openDbConnection(Context context) {
		
		d = new dbAdapter(context, SQLiteDatabase.OPEN_READWRITE);
		return d;
	}
}
