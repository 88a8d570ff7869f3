package com.solmetix.tello.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform of the audio that is playing, as captured by an
 * {@link android.media.audiofx.Visualizer}: one line through the samples, across the whole view.
 * Inflated from the audio row layouts (id myvisualizerview).
 */
public class VisualizerView extends View {
	private byte[] mBytes;
	private float[] mPoints;
	private final Paint mForePaint = new Paint();

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mForePaint.setStrokeWidth(1f);
		mForePaint.setAntiAlias(true);
		mForePaint.setColor(Color.rgb(0, 128, 255));
	}

	/** Keeps the captured 8-bit unsigned samples and redraws. */
	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length < 2)
			return;
		if (mPoints == null || mPoints.length < mBytes.length * 4)
			mPoints = new float[mBytes.length * 4];
		int w = getWidth(), h = getHeight();
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = w * i / (mBytes.length - 1);
			mPoints[i * 4 + 1] = h / 2 + ((byte) (mBytes[i] + 128)) * (h / 2) / 128;
			mPoints[i * 4 + 2] = w * (i + 1) / (mBytes.length - 1);
			mPoints[i * 4 + 3] = h / 2 + ((byte) (mBytes[i + 1] + 128)) * (h / 2) / 128;
		}
		canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mForePaint);
	}
}
