package com.solmetix.tello;

import android.support.v7.app.ActionBarActivity;

/** SKELETON: compile-level placeholder, to be replaced by the real screen. */
public class ProfileSettings extends ActionBarActivity {
}
