package com.solmetix.tello.view;

import android.widget.BaseAdapter;
import com.solmetix.tello.helper.Message;
import java.util.List;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public abstract class MessageAdapter extends BaseAdapter {
    public void refill(List<Message> messages) {
    }
}
