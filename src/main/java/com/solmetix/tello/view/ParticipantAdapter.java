package com.solmetix.tello.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.solmetix.tello.helper.Contact;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: compile-level placeholder, to be replaced by the real adapter. */
public class ParticipantAdapter extends BaseAdapter {
    private List<Contact> contacts;
    public ParticipantAdapter(Context context, List<Contact> contacts) { this.contacts = contacts; }
    public ArrayList<Contact> getCheckedItems() { return new ArrayList<Contact>(); }
    public int getCount() { return contacts.size(); }
    public Contact getItem(int position) { return contacts.get(position); }
    public long getItemId(int position) { return position; }
    public View getView(int position, View convertView, ViewGroup parent) { return new View(parent.getContext()); }
}
