package com.solmetix.tello.view;

import java.util.HashMap;
import java.util.Map;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public class EmoticonsGridAdapter {
    public static Map<Integer, Boolean> downloading = new HashMap<Integer, Boolean>();

    public interface KeyClickListener {
        void keyClickedIndex(String index);
    }
}
