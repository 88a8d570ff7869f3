package com.solmetix.tello.helper;

import android.content.Context;
import android.widget.ArrayAdapter;
import java.util.ArrayList;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {
    public CropOptionAdapter(Context context, ArrayList<CropOption> options) { super(context, 0, options); }
}
