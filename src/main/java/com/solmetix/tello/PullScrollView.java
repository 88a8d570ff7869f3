package com.solmetix.tello;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/** SKELETON: compile-level placeholder, to be replaced by the real view. */
public class PullScrollView extends ScrollView {
    public interface OnTurnListener { void onTurn(); }
    public PullScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setHeader(View header) { }
    public void setOnTurnListener(OnTurnListener listener) { }
}
