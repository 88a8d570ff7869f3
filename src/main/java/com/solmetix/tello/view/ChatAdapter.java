package com.solmetix.tello.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.solmetix.tello.helper.Chat;
import java.util.List;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public class ChatAdapter extends BaseAdapter {
    private List<Chat> chats;
    public ChatAdapter(Context context, List<Chat> chats) { this.chats = chats; }
    public void filter(String query) { }
    public int getCount() { return chats.size(); }
    public Chat getItem(int position) { return chats.get(position); }
    public long getItemId(int position) { return position; }
    public View getView(int position, View convertView, ViewGroup parent) { return new View(parent.getContext()); }
}
