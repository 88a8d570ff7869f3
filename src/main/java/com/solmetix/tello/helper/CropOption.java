/*
 * Bundles a title, an icon and an app Intent as public fields, with no behavior.
 */
package com.solmetix.tello.helper;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {

	public CharSequence	title;
	public Drawable 	icon;
	public Intent 		appIntent;

}
