package com.solmetix.tello;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView whose header image grows while the list is over-scrolled at its top and shrinks back
 * to its resting height on release. setViewsBounds fixes the resting height (the image's height
 * when called) and how far it may grow: ratio times the resting height on top of it.
 */
public class ParallaxScollListView extends ListView {

	private ImageView imageView;
	private int imageViewHeight = -1;
	private int maxHeight = -1;

	public ParallaxScollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParallaxImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setViewsBounds(double ratio) {
		if (imageView == null) {
			return;
		}
		if (imageViewHeight < 0) {
			imageViewHeight = imageView.getHeight();
		}
		maxHeight = (int) (imageViewHeight * (1 + ratio));
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// A drag beyond the top (deltaY < 0) grows the image instead of over-scrolling the list.
		if (imageView != null && maxHeight > 0 && isTouchEvent && deltaY < 0) {
			int height = Math.min(maxHeight, imageView.getHeight() - deltaY / 2);
			if (height != imageView.getHeight()) {
				imageView.getLayoutParams().height = height;
				imageView.requestLayout();
			}
			return true;
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (imageView != null && imageViewHeight >= 0
				&& (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
				&& imageView.getHeight() > imageViewHeight) {
			imageView.getLayoutParams().height = imageViewHeight;
			imageView.requestLayout();
		}
		return super.onTouchEvent(ev);
	}
}
