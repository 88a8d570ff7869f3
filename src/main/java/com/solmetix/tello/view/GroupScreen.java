package com.solmetix.tello.view;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;

/** SKELETON: compile-level placeholder, to be replaced by the real screen. */
public class GroupScreen extends ActionBarActivity {
    public static String toNumber = "";

    public static void runOnUI(Runnable runnable) {
    }

    public static void refreshWithoutPositionChange(Context context) {
    }
}
