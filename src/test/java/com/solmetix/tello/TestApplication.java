package com.solmetix.tello;

import android.app.Application;

import com.solmetix.tello.database.dbAdapter;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application each test starts. A test is a new process of the app, so the database helper
 * that dbAdapter keeps for its process is not carried over from the test before.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ReflectionHelpers.setStaticField(dbAdapter.class, "mdb", null);
    }
}
