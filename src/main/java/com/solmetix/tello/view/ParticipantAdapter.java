/*
 * Backs a contact list view with one check box per row and remembers, per position, whether each
 * contact is ticked. The constructor sizes a boolean array from the list. getView copies that
 * state into each recycled row and installs listeners that write changes back. getCheckedItems
 * reads the array to collect the ticked contacts. The ticks live in the adapter rather than in the
 * row views, so they survive row recycling. Because the array is sized only once, positions in the
 * list and the array line up only while the list keeps its length.
 */
package com.solmetix.tello.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.log4j.Log4jConfiguration;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact list with a check box per row, used by AddParticipants and AddMoreMembers to pick the
 * members of a group. A tap on the row or on the box toggles the contact.
 */
public class ParticipantAdapter extends BaseAdapter {

    private static Logger log;
    /**
     * Static, so whichever adapter was constructed last decides whether every instance logs its
     * binding errors.
     */
    private static boolean logCofigured = false;
    private Context context;
    private List<Contact> contacts;
    /**
     * Starts all false; index i holds the tick state of contacts.get(i).
     */
    private boolean[] checked;

    public ParticipantAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        this.checked = new boolean[contacts.size()];
        try {
            // A failed log setup is tolerated; the flag stays false and getView then skips logging
            // its errors.
            log = Log4jConfiguration.configureLog4j(ParticipantAdapter.class);
            logCofigured = true;
        } catch (Exception e) {
            logCofigured = false;
        }
    }

    /** The ticked contacts in list order, as a new list the caller may change. */
    public ArrayList<Contact> getCheckedItems() {
        ArrayList<Contact> result = new ArrayList<Contact>();
        // Walks positions in order, so ticks at 0 and 2 of three contacts give [contact 0, contact
        // 2].
        for (int i = 0; i < contacts.size(); i++) {
            if (checked[i]) {
                result.add(contacts.get(i));
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids hold only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.participant_adapter, parent, false);
            }
            Contact entry = contacts.get(position);
            ((TextView) view.findViewById(R.id.participant_name)).setText(entry.getName());
            ((TextView) view.findViewById(R.id.participant_number)).setText(entry.getNumber());
            final CheckBox box = (CheckBox) view.findViewById(R.id.participant_check);
            // Set on every bind because a recycled row still shows the tick of the position it
            // showed before.
            box.setChecked(checked[position]);
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already flipped itself by the time the click arrives, so its new
                    // state is copied as is.
                    checked[position] = box.isChecked();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap elsewhere on the row does not reach the box, so it is toggled by hand
                    // before the state is stored.
                    box.toggle();
                    checked[position] = box.isChecked();
                }
            });
        } catch (Exception e) {
            // Any failure while binding leaves the row as far as it got, and it is logged only
            // when log4j was set up.
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }
        return view;
    }
}
