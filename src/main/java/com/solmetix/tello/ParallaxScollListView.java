package com.solmetix.tello;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ListView;

/** SKELETON: compile-level placeholder, to be replaced by the real view. */
public class ParallaxScollListView extends ListView {
    public ParallaxScollListView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setParallaxImageView(ImageView imageView) { }
    public void setViewsBounds(double ratio) { }
}
