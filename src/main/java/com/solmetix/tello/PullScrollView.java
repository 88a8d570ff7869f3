package com.solmetix.tello;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * ScrollView with a header that stretches when the content is pulled down at the top. Released
 * after a pull past TURN_DISTANCE, it calls the OnTurnListener; the header then springs back.
 */
public class PullScrollView extends ScrollView {

	/** Told when a pull-down went past the threshold and was released. */
	public interface OnTurnListener {
		void onTurn();
	}

	/** Pull distance (dp) past which a release counts as a turn. */
	private static final int TURN_DISTANCE = 100;

	private View header;
	private OnTurnListener onTurnListener;
	private int headerHeight = -1;
	private float startY = -1;
	private float pulled;

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeader(View header) {
		this.header = header;
	}

	public void setOnTurnListener(OnTurnListener listener) {
		onTurnListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (header != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0) {
					startY = ev.getY();
				}
				// Only a pull down while the content is at its top stretches the header.
				if (getScrollY() == 0 && ev.getY() > startY) {
					pulled = ev.getY() - startY;
					stretchHeader((int) (pulled / 2));
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean turned = pulled > TURN_DISTANCE * getResources().getDisplayMetrics().density;
				stretchHeader(0);
				startY = -1;
				pulled = 0;
				if (turned && ev.getAction() == MotionEvent.ACTION_UP && onTurnListener != null) {
					onTurnListener.onTurn();
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/** Sets the header height to its resting height plus extra px (0 restores it). */
	private void stretchHeader(int extra) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		if (params == null) {
			return;
		}
		if (headerHeight < 0) {
			headerHeight = header.getHeight();
		}
		params.height = extra == 0 ? headerHeight : headerHeight + extra;
		header.setLayoutParams(params);
	}
}
