/*
 * Lists groups with their name and member names, and shows in bold blue the first case-insensitive
 * match of the current search text in each name. filter only changes the highlighting and never
 * removes rows. refill swaps the rows by rewriting the list handed to the constructor.
 * originalIndex maps offsets in the lowered name back to the original, because lowering in the
 * default locale can change a string's length.
 */
package com.solmetix.tello.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class GroupListAdapter extends BaseAdapter {

	private List<Group> listOfGroups;
	/**
	 * Copy of the groups given to the constructor, kept apart from listOfGroups, which refill
	 * rewrites.
	 */
	private ArrayList<Group> tempListContacts;
	private Context context;
	private static boolean logCofigured = false;
	private static Logger log;
	/**
	 * Held in lowercase; an empty string means no highlighting.
	 */
	private String searchString = "";
	private dbAdapter adapter;

	public GroupListAdapter(Context context, List<Group> listGroups) {
		this.context = context;
		// The caller's list is stored, not copied, so refill also clears and refills the caller's
		// list.
		this.listOfGroups = listGroups;
		this.tempListContacts = new ArrayList<Group>();
		this.tempListContacts.addAll(listGroups);
		this.adapter = dbObject.dbConnection(context);
		try {
			log = Log4jConfiguration.configureLog4j(GroupListAdapter.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}

	}

	@Override
	public int getCount() {
		return listOfGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return listOfGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		final Group entry;

		entry = listOfGroups.get(position);
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.group_forward_adapter, null);
		}

		TextView tvContact = (TextView) view.findViewById(R.id.item111);
		if (!this.searchString.equals("")) {
			// The name and the search string are lowered with the same locale, and match offsets
			// are mapped back to the original name. Example: "Family Trip" with "trip" gives start 7, end 11.
			if (entry.getName().toLowerCase(Locale.getDefault())
					.contains(this.searchString)) {
				int startPos = entry.getName().toLowerCase(Locale.getDefault())
						.indexOf(this.searchString);
				// The end offset is mapped before the start, because startPos is overwritten with
				// its mapped value on the next line.
				int endPos = originalIndex(entry.getName(), startPos + this.searchString.length());
				startPos = originalIndex(entry.getName(), startPos);

				Spannable spanText = Spannable.Factory.getInstance()
						.newSpannable(entry.getName());
				// One empty state set matches every view state, so the highlight is blue in all of
				// them.
				ColorStateList blueColor = new ColorStateList(new int[][] {
						new int[] {} }, new int[] { Color.BLUE });
				TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null,
						Typeface.BOLD, -1, blueColor, null);
				spanText.setSpan(highlightSpan, startPos, endPos,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvContact.setText(spanText, TextView.BufferType.SPANNABLE);
			} else {
				tvContact.setText(entry.getName());
			}
		} else {
			tvContact.setText(entry.getName());
		}
		TextView tvPhone = (TextView) view.findViewById(R.id.item112);
		tvPhone.setText(entry.getMemberNames());

		return view;
	}

	/**
	 * Returns the smallest i whose lowered prefix name.substring(0, i) is at least loweredIndex
	 * characters long. Example: "Ab" with 1 checks i=0 (length 0), then i=1 ("a", length 1), and
	 * returns 1. When lowering turns one character into two, several lowered offsets map to the
	 * same original index.
	 */
	static int originalIndex(String name, int loweredIndex) {
		for (int i = 0; i < name.length(); i++) {
			if (name.substring(0, i).toLowerCase(Locale.getDefault()).length() >= loweredIndex) {
				return i;
			}
		}
		// Reached when no shorter prefix is long enough, which is when the match runs to the end
		// of the name.
		return name.length();
	}

	private void showDialog(final Contact entry) {

	}

	public void filter(String charText) {
		// Lowered with the same default locale as the names in getView, so the contains and
		// indexOf checks compare like with like.
		searchString = charText.toLowerCase(Locale.getDefault());
		notifyDataSetChanged();

	}

	public void refill(List<Group> listOfcontacts) {
		// Clears first, then copies the new groups in and redraws.
		listOfGroups.clear();
		listOfGroups.addAll(listOfcontacts);
		notifyDataSetChanged();

	}

}
