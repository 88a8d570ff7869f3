package com.solmetix.tello.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Rows of the chat list: one per row of the chat table, for a contact (contact_id), a group
 * (groupId) or a hidden chat (status "hidden"). Each row shows the name, the last message, the
 * number of unread messages and the picture.
 */
public class ChatAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list, held by reference: filter clears and refills it in place, so positions
	 * in it stay those of the rows shown.
	 */
	private List<Chat> listOfChats;
	/** Copy made at construction; an empty filter restores from it. */
	private ArrayList<Chat> tempListChats;
	private dbAdapter database;
	private static Logger log;
	private static boolean logCofigured = false;

	public ChatAdapter(Context context, List<Chat> listOfChats) {
		this.context = context;
		this.listOfChats = listOfChats;
		tempListChats = new ArrayList<Chat>();
		tempListChats.addAll(listOfChats);
		database = dbObject.dbConnection(context);
		try {
			log = Log4jConfiguration.configureLog4j(ChatAdapter.class);
			logCofigured = true;
		} catch (Exception e1) {
			logCofigured = false;
		}
	}

	@Override
	public int getCount() {
		return listOfChats.size();
	}

	@Override
	public Chat getItem(int position) {
		return listOfChats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Chat chat = listOfChats.get(position);
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.chat_list_item, parent, false);
		}
		TextView name = (TextView) row.findViewById(R.id.chat_name);
		TextView lastMessage = (TextView) row.findViewById(R.id.chat_last_message);
		TextView unread = (TextView) row.findViewById(R.id.chat_unread);
		ImageView picture = (ImageView) row.findViewById(R.id.chat_picture);

		name.setText(getName(chat));
		lastMessage.setText("");
		unread.setVisibility(View.GONE);
		picture.setImageResource(R.drawable.person);
		try {
			Message message = database.getLastMessageFromId(chat.getId());
			// A hidden chat keeps its messages out of the list; it shows a lock instead.
			if ("hidden".equals(chat.getStatus())) {
				picture.setImageResource(R.drawable.lock);
			} else if (message.getMessage() != null) {
				lastMessage.setText(message.getMessage());
			}
			int count = database.getAllUnreadMessages(chat.getId()).size();
			if (count > 0) {
				unread.setText(String.valueOf(count));
				unread.setVisibility(View.VISIBLE);
			}
			if (chat.getContact_id() != 0 && !"hidden".equals(chat.getStatus())) {
				byte[] thumbnail = database.getContactFromId(chat.getContact_id()).getThumbnail();
				if (thumbnail != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
					if (bitmap != null) {
						picture.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return row;
	}

	/** The contact's or the group's name, "" when neither is found. */
	private String getName(Chat chat) {
		try {
			if (chat.getContact_id() != 0) {
				Contact c = database.getContactFromId(chat.getContact_id());
				if (c != null && c.getName() != null) {
					return c.getName();
				}
			} else if (chat.getGroupId() != 0) {
				Group g = database.getGroupFromId(chat.getGroupId());
				if (g != null && g.getName() != null) {
					return g.getName();
				}
			}
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return "";
	}

	/**
	 * Keeps the chats whose name contains query (any case); "" shows them all again.
	 */
	public void filter(String query) {
		query = query.toLowerCase(Locale.getDefault());
		listOfChats.clear();
		for (Chat chat : tempListChats) {
			if (query.length() == 0
					|| getName(chat).toLowerCase(Locale.getDefault()).contains(query)) {
				listOfChats.add(chat);
			}
		}
		notifyDataSetChanged();
	}
}
