package com.solmetix.tello;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The "Profile" entry of the settings list. The profile settings screen is PulldownViewActivity
 * (it logs as ProfileSettings and sets ScreenState 15, the profile-setting screen), so this
 * activity opens it and closes itself.
 */
public class ProfileSettings extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, PulldownViewActivity.class));
		finish();
	}
}
