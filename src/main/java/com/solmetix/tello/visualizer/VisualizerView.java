package com.solmetix.tello.visualizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** SKELETON: compile-level placeholder, to be replaced by the real view. */
public class VisualizerView extends View {
    public VisualizerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void updateVisualizer(byte[] waveform) { }
}
