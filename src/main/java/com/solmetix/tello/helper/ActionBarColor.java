/*
 * Builds the drawables for the app's top bar. Each of the two methods opens the database
 * connection and the shared preferences into the public static fields, then returns a new
 * ColorDrawable of one fixed color parsed from a hex string. Both methods run the same steps, so
 * the static fields hold whatever the most recent call set.
 */
package com.solmetix.tello.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;

/**
 * Helper class that creates the drawables for the top bar of the application
 */
public class ActionBarColor {
	
	/**
	 * Shared by both methods and overwritten on every call.
	 */
	public static dbAdapter d;
	public static SharedPreferences savedValues;
	
	public static Drawable colorDrawable(Context context){
		
		d = dbObject.dbConnection(context);
		savedValues = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
		// On API level 10 and above, this second lookup replaces the MODE_PRIVATE one with a
		// multi-process handle to the same preferences file.
		if(Build.VERSION.SDK_INT>9){
			savedValues = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_MULTI_PROCESS);
		}
		
		BitmapDrawable bgDrawable =  new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.actionbar));
		bgDrawable.setTileModeX(Shader.TileMode.REPEAT);
		
		ColorDrawable colorDrawable;
		
	
		try {
			colorDrawable = new ColorDrawable(Color.parseColor("#318927"));
		} catch (Exception e) {
			e.printStackTrace();
			colorDrawable = new ColorDrawable(Color.parseColor("#318927"));
		}
		
		// Each call returns a new drawable, so callers never share one instance.
		return colorDrawable;
	}

	public static Drawable colorSplitDrawable(Context context){
		
		d = dbObject.dbConnection(context);
		savedValues = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
		if(Build.VERSION.SDK_INT>9){
			savedValues = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_MULTI_PROCESS);
		}
		
		BitmapDrawable bgDrawable =  new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.actionbar));
		bgDrawable.setTileModeX(Shader.TileMode.REPEAT);		
		
		ColorDrawable colorDrawable;
	
		try {
			colorDrawable = new ColorDrawable(Color.parseColor("#318927"));
		} catch (Exception e) {
			e.printStackTrace();
			colorDrawable = new ColorDrawable(Color.parseColor("#318927"));
		}
		
		return colorDrawable;
	}
	
}
