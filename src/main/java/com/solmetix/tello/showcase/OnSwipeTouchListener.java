package com.solmetix.tello.showcase;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** SKELETON: compile-level placeholder, to be replaced by the real listener. */
public class OnSwipeTouchListener implements View.OnTouchListener {
    protected final GestureDetector gestureDetector;
    public OnSwipeTouchListener(Context context) { gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()); }
    public void onSwipeLeft() { }
    public boolean onTouch(View v, MotionEvent event) { return gestureDetector.onTouchEvent(event); }
}
