package com.solmetix.tello.showcase;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling to the left into onSwipeLeft(). Subclasses pass
 * their touch events to gestureDetector from onTouch.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/** Minimum horizontal travel (px) and speed (px/s) of a fling that counts as a swipe. */
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	protected final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	/** Called on a left swipe; does nothing unless overridden. */
	public void onSwipeLeft() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claims the gesture, so the detector goes on to report the fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null) {
				return false;
			}
			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();
			// Mostly horizontal, far and fast enough, and leftwards.
			if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX < -SWIPE_DISTANCE
					&& Math.abs(velocityX) > SWIPE_VELOCITY) {
				onSwipeLeft();
				return true;
			}
			return false;
		}
	}
}
