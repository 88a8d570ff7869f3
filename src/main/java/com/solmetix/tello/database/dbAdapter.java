/*
 * Keeps the chat app's local SQLite data: contacts, groups and their membership map, one-to-one,
 * group and hidden chats, messages in two parallel tables (message and walkie_talkie_message),
 * per-member group delivery reports, hidden-chat keys and the user's own profile row. Both
 * constructors assign the static db handle and static SharedPreferences, so every instance reads
 * and writes through whichever database was opened most recently. Most methods build a WHERE
 * clause by string concatenation and run one query, update, insert or delete. Query results are
 * copied by column position into a helper object, and the cursor is closed in a finally block.
 * Lists such as chats, group member names and group delivery counts are assembled by calling the
 * smaller single-row lookups once per row.
 */
package com.solmetix.tello.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.solmetix.tello.BaseActivity;
import com.solmetix.tello.R;
import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.GroupContactMap;
import com.solmetix.tello.helper.GroupDeliveryReport;
import com.solmetix.tello.helper.GroupMember;
import com.solmetix.tello.helper.HiddenChatKey;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.Paremeters;
import com.solmetix.tello.helper.UserProfile;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Database Adapter class where all DB operations happen or through this class
 */
public class dbAdapter {
	/**
	 * Shared by all instances; it is built once from the application context and reused, so later
	 * constructions don't create another helper.
	 */
	private static MySQLiteHelper mdb;
	/**
	 * Static handle that is overwritten by every constructor call, so all instances use whichever
	 * database was opened most recently.
	 */
	private static SQLiteDatabase db;
	/**
	 * Also static; getAllContact reads the owner's number from it under the "fromNumber" key.
	 */
	private static SharedPreferences savedValues;
	/**
	 * Per-instance counter that getRandomId appends as a trailing digit; it cycles through 0 to 9.
	 */
	private int inc = 0;

	/**
	 * The helper is created only once, but getWritableDatabase is called on every construction and
	 * its result replaces the shared handle.
	 */
	public dbAdapter(Context c) {
		if (mdb == null)
			mdb = new MySQLiteHelper(c.getApplicationContext());
		db = mdb.getWritableDatabase();
		// The preferences file name comes from a string resource, so every instance opens the same
		// file.
		String preferences = c.getString(R.string.preferences);
		savedValues = c.getSharedPreferences(preferences, Context.MODE_PRIVATE);

		// On API levels above 9 the same preferences are fetched again in multi-process mode, and
		// that handle replaces the private-mode one just obtained.
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = c.getSharedPreferences(preferences,
					Context.MODE_MULTI_PROCESS);
		}
	}

	/**
	 * Opens the database file directly by path with the caller's flags, for example read-only, and
	 * skips the helper. The resulting handle replaces the static db for every existing instance
	 * too.
	 */
	public dbAdapter(Context c, int openFlags) {

		db = SQLiteDatabase.openDatabase(
				c.getDatabasePath("chatappdatabase.db").getPath(),
				null, openFlags);

		String preferences = c.getString(R.string.preferences);
		savedValues = c.getSharedPreferences(preferences, Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT > 9) {
			savedValues = c.getSharedPreferences(preferences,
					Context.MODE_MULTI_PROCESS);
		}

	}

	// Create a new Group
	public int createGroup(String Name, int no_of_members,
			String canonical_name, String status, String created_by,
			String group_arn) throws SQLiteException {

		Group g = new Group();
		int result = 0;

		try {

			// Looks up an existing row first. A lookup that finds nothing returns a Group whose id
			// is 0, and that value selects the insert branch.
			g = getGroupFromCanonicalName(canonical_name);

			if (g.getId() == 0) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", Name);
				initialValues.put("no_of_members", no_of_members);
				initialValues.put("canonical_name", canonical_name);
				initialValues.put("status", status);
				initialValues.put("created_by", created_by);
				initialValues.put("group_arn", group_arn);
				// insert returns the new row id, or -1 when the insert fails; the value is
				// narrowed to int and returned as the group id.
				result = (int) db.insert("group_table", null, initialValues);
			} else {
				// An existing group keeps its name, created_by and member count. Only status is
				// reset to "created" and group_arn replaced, and the existing id is returned
				// instead of a new one.
				ContentValues initialValues = new ContentValues();
				initialValues.put("status", "created");
				initialValues.put("group_arn", group_arn);
				db.update("group_table", initialValues, "_id = " + g.getId(),
						null);
				result = g.getId();
			}
		} catch (SQLiteException e) {

			// Rethrown unchanged, so callers see the same SQLiteException the database raised.
			throw e;

		}

		return result;
	}

	/**
	 * Returns true when at least one row with that canonical_name was removed. Membership rows in
	 * group_contact_map and the group's chat are not touched here.
	 */
	public boolean deleteGroup(String canonical_name) throws SQLiteException {
		try {
			return db.delete("group_table", "canonical_name= '" + canonical_name + "'",
					null) > 0;
		} catch (SQLiteException e) {

			throw e;
		}

	}

	/**
	 * For each map entry, a contact already in the group is not inserted again; instead
	 * no_of_members is lowered by one. This undoes the increment saveNewMembers applies in advance
	 * for the whole list. Example: the stored count is 3 and two entries arrive, one already a
	 * member. saveNewMembers writes 5, this loop lowers it to 4 and inserts one map row.
	 */
	public void addGroupContactByCreator(int id, List<GroupContactMap> c)
			throws SQLiteException {
		Cursor cursor = null;
		try {

			for (int i = 0; i < c.size(); i++) {
				Contact temp = new Contact();
				temp = c.get(i).getContact();
				// checkMember returns the map row id, which is nonzero only when this group and
				// contact pair already exists.
				if (checkMember(id, temp.getId()) != 0) {

					String[] column = new String[] { "no_of_members" };
					int no_of_members = 0;
					cursor = db.query("group_table", column, "_id = " + id,
							null, null, null, null);

					// The loop keeps the value of the last row; with _id matched there is at most
					// one.
					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {
						no_of_members = cursor.getInt(0);
						cursor.moveToNext();
					}

					// Closed here because the next duplicate reassigns cursor. The finally block
					// can only reach the last cursor assigned.
					cursor.close();
					// Counts the duplicate back out. Example: 5 becomes 4.
					int count = no_of_members - 1;
					ContentValues initialValues = new ContentValues();
					initialValues.put("no_of_members", count);
					db.update("group_table", initialValues, "_id =" + id, null);

				}

				else {
					ContentValues initialValues = new ContentValues();
					initialValues.put("group_id", id);
					initialValues.put("contact_id", temp.getId());
					// The subscription arn is stored per membership row and is read back by
					// getGroupMembers and getSubscriptionArn.
					initialValues.put("subscription_arn", c.get(i)
							.getSubscription_arn());

					db.insert("group_contact_map", null, initialValues);

				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Single-entry form used by saveNewMember. A contact who is already a member undoes the +1
	 * that caller already wrote. Otherwise one map row is inserted with the contact and its
	 * subscription arn.
	 */
	public void addGroupSingleContact(int id, GroupContactMap c)
			throws SQLiteException {
		Cursor cursor = null;
		try {
			ContentValues initialValues = new ContentValues();
			// group_id is put before the check, but contact_id and subscription_arn are added only
			// in the insert branch.
			initialValues.put("group_id", id);

			Contact temp = new Contact();
			temp = c.getContact();
			// Nonzero means the pair already exists, so nothing is inserted and only the count is
			// corrected.
			if (checkMember(id, temp.getId()) != 0) {
				String[] column = new String[] { "no_of_members" };
				int no_of_members = 0;
				cursor = db.query("group_table", column, "_id = " + id, null,
						null, null, null);

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					no_of_members = cursor.getInt(0);
					cursor.moveToNext();
				}

				// Example: saveNewMember raised 6 to 7 for an existing member, and this writes 6
				// back.
				int count = no_of_members - 1;
				ContentValues initialValues2 = new ContentValues();
				initialValues2.put("no_of_members", count);
				db.update("group_table", initialValues2, "_id =" + id, null);
			} else {
				initialValues.put("contact_id", temp.getId());
				initialValues.put("subscription_arn", c.getSubscription_arn());

				db.insert("group_contact_map", null, initialValues);

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Same duplicate handling for plain contacts, but without a subscription arn. One
	 * ContentValues object is reused across iterations: group_id stays set from before the loop
	 * and each insert overwrites contact_id.
	 */
	public void addGroupContact(int id, List<Contact> c) throws SQLiteException {
		Cursor cursor = null;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("group_id", id);

			for (int i = 0; i < c.size(); i++) {

				// A contact already mapped to the group lowers the stored count by one instead of
				// adding a second row.
				if (checkMember(id, c.get(i).getId()) != 0) {
					String[] column = new String[] { "no_of_members" };
					int no_of_members = 0;
					cursor = db.query("group_table", column, "_id = " + id,
							null, null, null, null);

					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {
						no_of_members = cursor.getInt(0);
						cursor.moveToNext();
					}

					cursor.close();
					int count = no_of_members - 1;
					ContentValues initialValues2 = new ContentValues();
					initialValues2.put("no_of_members", count);
					db.update("group_table", initialValues2, "_id =" + id, null);

				}

				else {
					// Overwrites the contact_id left by the previous iteration, so each insert
					// carries only the current contact.
					initialValues.put("contact_id", c.get(i).getId());
					db.insert("group_contact_map", null, initialValues);

				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Returns the _id of the group_contact_map row for this group and contact pair, or 0 when none
	 * exists. The add methods use it as a membership test.
	 */
	private int checkMember(int id, int id2) {
		String[] column = new String[] { "_id" };
		Cursor c = null;
		int result = 0;
		try {
			c = db.query("group_contact_map", column, "group_id =" + id
					+ " AND contact_id = " + id2, null, null, null, null);
			// With no matching row the result stays 0.
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					result = c.getInt(0);
					c.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return result;

	}

	/**
	 * Fills a Group from the row with this _id. When nothing matches it returns a fresh Group, not
	 * null, so callers test the id rather than checking for null.
	 */
	public Group getGroupFromId(int id) {
		Group result = new Group();
		Cursor c = null;
		try {

			// This column order fixes the index each setter below reads, from 0 for _id to 7 for
			// group_arn.
			String[] column = new String[] { "_id", "name", "no_of_members",
					"insertion_timestamp", "canonical_name", "status",
					"created_by", "group_arn" };

			c = db.query("group_table", column, "_id =" + id, null, null,
					null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					result.setId(c.getInt(0));
					result.setName(c.getString(1));
					result.setNo_of_members(c.getInt(2));
					result.setTimestamp(c.getString(3));
					result.setCanonicalName(c.getString(4));
					result.setStatus(c.getString(5));
					result.setCreatedBy(c.getString(6));
					result.setGroupArn(c.getString(7));
					c.moveToNext();
				}

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Same mapping as getGroupFromId, matched on canonical_name instead. If several rows share the
	 * name, the last row the cursor yields wins.
	 */
	public Group getGroupFromCanonicalName(String Name) {
		Group result = new Group();
		Cursor c = null;
		try {

			String[] column = new String[] { "_id", "name", "no_of_members",
					"insertion_timestamp", "canonical_name", "status",
					"created_by", "group_arn" };

			// The name is wrapped in single quotes inside the WHERE text, not passed as a bound
			// argument.
			c = db.query("group_table", column, "canonical_name = '" + Name
					+ "'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					result.setId(c.getInt(0));
					result.setName(c.getString(1));
					result.setNo_of_members(c.getInt(2));
					result.setTimestamp(c.getString(3));
					result.setCanonicalName(c.getString(4));
					result.setStatus(c.getString(5));
					result.setCreatedBy(c.getString(6));
					result.setGroupArn(c.getString(7));
					c.moveToNext();
				}

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Resolves each contact_id in the map through getContactFromId, which costs one extra query
	 * per member. A map entry whose contact row is gone adds null to the list.
	 */
	public List<Contact> getContactsForGroup(int id) throws SQLiteException {
		List<Contact> result = new ArrayList<Contact>();
		Cursor c = null;
		try {
			String[] column = new String[] { "contact_id" };
			c = db.query("group_contact_map", column, "group_id =" + id, null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {
					// getContactFromId opens and closes its own cursor, so the outer cursor stays
					// valid while it runs.
					result.add(getContactFromId(c.getInt(0)));
					c.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return result;
	}

	/* Functions for contact table */

	/**
	 * Saves List of Contacts: a number not present in Database gets a new
	 * entry, otherwise the stored entry is updated
	 * 
	 * @param c
	 * @return boolean
	 * @throws SQLiteException
	 */

	public boolean saveContacts(List<Contact> c) throws SQLiteException {
		// The order of the branches matters. A missing number is inserted as known. A stored entry
		// that is not known is overwritten and promoted to known. For known entries the arn
		// branches only decide whether arn is written.
		Contact check;
		for (int i = 0; i < c.size(); i++) {
			try {
				// checkContact returns null when the number is absent; that result selects the
				// insert.
				check = checkContact(c.get(i).getNumber());

				if (check == null) {
					String number = c.get(i).getNumber();

					ContentValues initialValues = new ContentValues();
					initialValues.put("name", c.get(i).getName());
					initialValues.put("number", c.get(i).getNumber());
					initialValues.put("arn", c.get(i).getArn());
					initialValues.put("thumbnail", c.get(i).getThumbnail());
					initialValues.put("profile_image_uri", c.get(i)
							.getProfileImage());
					// Every newly saved phone contact is stored as known, which makes it visible
					// to getAllContact and getContacts.
					initialValues.put("status", "known");

					int result = (int) db.insert("contact", null,
							initialValues);
				} else if (!check.getStatus().equals("known")) {
					// Reached for a stored entry whose status is anything but known, for example
					// "unknown" from saveDefaultContact. Every column is rewritten and the status
					// becomes known.
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", c.get(i).getName());
					initialValues.put("number", c.get(i).getNumber());
					initialValues.put("arn", c.get(i).getArn());
					initialValues.put("thumbnail", c.get(i).getThumbnail());
					initialValues.put("profile_image_uri", c.get(i)
							.getProfileImage());
					initialValues.put("status", "known");
					// set the new name
					db.update("contact", initialValues, "number = '"
							+ c.get(i).getNumber() + "'", null);
				}

				else if (check.getArn() != null
						&& !check.getArn().equals(c.get(i).getArn())) {
					// Reached for a known contact whose stored arn differs from the incoming one.
					// An incoming null also lands here and writes NULL over the stored arn.
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", c.get(i).getName());
					initialValues.put("number", c.get(i).getNumber());
					initialValues.put("arn", c.get(i).getArn());
					initialValues.put("thumbnail", c.get(i).getThumbnail());
					initialValues.put("profile_image_uri", c.get(i)
							.getProfileImage());

					db.update("contact", initialValues, "number = '"
							+ c.get(i).getNumber() + "'", null);
				} else if (check.getArn() == null && c.get(i).getArn() != null) {

					// Reached for a known contact with no stored arn when the incoming one has an
					// arn, so the arn is filled in.
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", c.get(i).getName());
					initialValues.put("number", c.get(i).getNumber());
					initialValues.put("arn", c.get(i).getArn());
					initialValues.put("thumbnail", c.get(i).getThumbnail());
					initialValues.put("profile_image_uri", c.get(i)
							.getProfileImage());

					db.update("contact", initialValues, "number = '"
							+ c.get(i).getNumber() + "'", null);

				} else {
					// Reached when both arns are equal or both are null. Name, number and images
					// are refreshed, while arn and status are left as stored.
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", c.get(i).getName());
					initialValues.put("number", c.get(i).getNumber());
					initialValues.put("thumbnail", c.get(i).getThumbnail());
					initialValues.put("profile_image_uri", c.get(i)
							.getProfileImage());
					// set the new name
					db.update("contact", initialValues, "number = '"
							+ c.get(i).getNumber() + "'", null);

				}

			} catch (SQLiteException e) {
				throw e;
			}

		}
		// Returns true on every path that completes; failures surface only as a rethrown
		// SQLiteException.
		return true;

	}

	/**
	 * Creates the Owner Contact, or renames an existing entry for the number
	 * to "You"
	 * 
	 * @param c
	 * @return boolean
	 * @throws SQLiteException
	 */
	public boolean saveOwnerNumber(Contact c) throws SQLiteException {
		Contact check;
		boolean success = true;
		try {
			// The owner's row is identified by its number, the same key the other contact methods
			// use.
			check = checkContact(c.getNumber());
			// A new number is inserted with bound arguments. String.valueOf turns a null name or
			// status into the text "null" rather than SQL NULL.
			if (check == null) {
				String number = c.getNumber();
				String sql = "INSERT INTO contact (name, number , status) VALUES(?,?,?)";
				db.execSQL(sql, new Object[] { String.valueOf(c.getName()),
						String.valueOf(number), String.valueOf(c.getStatus()) });
			} else if (!check.getName().equals("You")) {
				// An existing entry is renamed "You". getAllGroups looks for that name to find the
				// groups the owner belongs to.
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", "You");
				// set the new name
				db.update("contact", initialValues, "number = '"
						+ c.getNumber() + "'", null);
			} else if (!check.getName().equals("You")) {
				success = false;
			}
		} catch (SQLiteException e) {
			throw e;
		}
		return success;

	}

	/**
	 * Saves a single Contact or updates its stored entry
	 * 
	 * @param c
	 * @return boolean
	 * @throws SQLiteException
	 */
	public boolean saveSingleContacts(Contact c) throws SQLiteException {
		Contact check;
		boolean success = true;
		try {
			// The stored entry, if any, decides between insert and the three kinds of update
			// below.
			check = checkContact(c.getNumber());
			// Inserted with bound arguments. A null arn is stored as the text "null" because of
			// String.valueOf.
			if (check == null) {
				String number = c.getNumber();
				String sql = "INSERT INTO contact (name, number, status,arn) VALUES(?,?,?,?)";
				db.execSQL(sql, new Object[] { String.valueOf(c.getName()),
						String.valueOf(c.getNumber()),
						String.valueOf(c.getStatus()),
						String.valueOf(c.getArn()) });
			} else if (check.getStatus().equals("unknown")) {

				// An "unknown" entry, such as the one saveDefaultContact creates, is promoted to
				// known under the new name. arn is written only when the incoming one is non-null,
				// so a null never clears a stored arn here.
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", c.getName());
				initialValues.put("number", c.getNumber());
				initialValues.put("status", "known");
				if (c.getArn() != null)
					initialValues.put("arn", c.getArn());
				// set the update value

				db.update("contact", initialValues, "number = '"
						+ c.getNumber() + "'", null);

			}

			else if (check.getArn() != null
					&& !check.getArn().equals(c.getArn())) {
				// A stored arn that differs from the incoming one is replaced; an incoming null
				// replaces it with NULL.
				ContentValues initialValues = new ContentValues();
				initialValues.put("arn", c.getArn());
				db.update("contact", initialValues, "number = '"
						+ c.getNumber() + "'", null);
			} else if (check.getArn() == null && c.getArn() != null) {
				// Fills in an arn where none was stored; name and status are left alone.
				ContentValues initialValues = new ContentValues();
				initialValues.put("arn", c.getArn());

				db.update("contact", initialValues, "number = '"
						+ c.getNumber() + "'", null);
			} else
				System.err.print("Error in wirting db");

		} catch (SQLiteException e) {
			// Logged to standard error and rethrown.
			System.err.print("Error in wirting db");
			throw e;
		}
		// No path sets this to false, so a normal return is always true.
		return success;
	}

	/**
	 * Delete Contact from database
	 * 
	 * @param Name
	 * @return boolean
	 * @throws SQLiteException
	 */
	public boolean deleteContact(String Name) throws SQLiteException {

		try {
			// The parameter is matched against the number column. Returns true when a row was
			// removed.
			return db.delete("contact", "number= '" + Name + "'", null) > 0;
		} catch (SQLiteException e) {

			throw e;
		}
	}

	/**
	 * Delete Chat
	 * 
	 * @param chatid
	 * @return boolean
	 * @throws SQLiteException
	 */
	public boolean deleteChat(int chatid) throws SQLiteException {

		try {
			// Deletes the chat row only; its messages stay in the message table under the old
			// chat_id.
			return db.delete("chat", "_id=" + chatid, null) > 0;
		} catch (SQLiteException e) {

			throw e;
		}
	}

	/**
	 * Delete the Hidden Chat if exists
	 * 
	 * @return boolean
	 * @throws SQLiteException
	 */

	public boolean deleteHiddenChat() throws SQLiteException {
		try {
			// Removes every chat whose status is hidden, however many there are. Their key rows in
			// hidden_chat_keys_table are not deleted here.
			return db.delete("chat", "status = 'hidden'", null) > 0;
		} catch (SQLiteException e) {

			throw e;
		}
	}

	/**
	 * Check if Contact Number is present in database then return contact
	 * otherwise return null
	 * 
	 * @param Number
	 * @return Contact
	 * @throws SQLiteException
	 */

	public Contact checkContact(String Number) throws SQLiteException {
		// The column order must match the positions cursorToContact reads.
		String[] column = new String[] { "_id", "name", "number", "thumbnail",
				"profile_image_uri", "lastseen", "loginstatus", "status",
				"arn" };
		Contact contact = null;
		Cursor c = null;
		try {
			c = db.query("contact", column, "number = '" + Number + "'", null,
					null, null, null);
			// Returns null when no row has the number; the save methods use that to choose insert
			// over update. If several rows share the number, the last one wins.
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					contact = cursorToContact(c);
					c.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return contact;

	}

	/**
	 * Get Id of Contact from Contact Number
	 * 
	 * @param Number
	 * @return int
	 * @throws SQLiteException
	 */

	public int getIdFromNumber(String Number) throws SQLiteException {
		// Returns the _id of the first row with that number, or 0 when there is none.
		// Automatically assigned rowids start at 1, so 0 works as "not found".
		String[] column = new String[] { "_id" };
		Cursor c = null;
		try {
			c = db.query("contact", column, "number = '" + Number + "'", null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.isAfterLast() == false) {
					return c.getInt(0);

				} else
					return 0;

			} else
				return 0;
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

	}

	/**
	 * Convert Cursor to Contact
	 * 
	 * @param cursor
	 * @return Contact
	 */

	private Contact cursorToContact(Cursor cursor) {
		// Reads by position, so the cursor must hold the nine contact columns in this order: _id,
		// name, number, thumbnail, profile_image_uri, lastseen, loginstatus, status, arn.
		Contact comment = new Contact();
		comment.setId(cursor.getInt(0));
		comment.setName(cursor.getString(1));
		comment.setNumber(cursor.getString(2));
		// The thumbnail is a blob, read as a byte array, not a path.
		comment.setThumbnail(cursor.getBlob(3));
		comment.setProfileImage(cursor.getString(4));
		comment.setLastSeen(cursor.getString(5));
		comment.setLoginStatus(cursor.getString(6));
		comment.setStatus(cursor.getString(7));
		comment.setArn(cursor.getString(8));
		return comment;
	}

	/**
	 * Return List of all known contacts from Database except the owner
	 */
	public List<Contact> getAllContact() throws SQLiteException {
		// Known contacts only; "unknown" placeholders are not listed.
		List<Contact> comments = new ArrayList<Contact>();
		String[] column = new String[] { "_id", "name", "number", "thumbnail",
				"profile_image_uri", "lastseen", "loginstatus", "status",
				"arn" };
		Cursor cursor = null;
		try {
			cursor = db.query("contact", column, "status = 'known'", null,
					null, null, null);
			// With an empty cursor, isAfterLast is already true after moveToFirst, so the loop
			// adds nothing.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				Contact contact = cursorToContact(cursor);
				// Skips the owner's own row by comparing each number with the number saved under
				// "fromNumber". When that key is missing, the empty default is what gets compared.
				if (!contact.getNumber().equals(
						savedValues.getString("fromNumber", "")))
					// Ignore Owner Number from list of contacts
					comments.add(contact);
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return comments;

	}

	/**
	 * Return List of all Groups the owner is a member of
	 */
	public List<Group> getAllGroups() throws SQLiteException {
		// Builds each group's comma-separated member names and keeps only groups where some member
		// is named "You", the owner entry set by saveOwnerNumber. Example: members P and "You"
		// give "P, You" and the group is kept; members P and Q give "P, Q" and the group is
		// dropped.
		List<Group> comments = new ArrayList<Group>();
		String[] column = new String[] { "_id", "name", "canonical_name" };
		Cursor cursor = null;
		try {
			cursor = db.query("group_table", column, null, null, null, null,
					null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				Group temp = new Group();
				temp.setId(cursor.getInt(0));
				temp.setName(cursor.getString(1));
				temp.setCanonicalName(cursor.getString(2));
				String membersName = "";
				boolean checker = false;
				// One query for the member ids, then one query per member through
				// getContactFromId.
				List<Integer> tempList = getMemberIds(temp.getId());
				String tempName;
				for (int i = 0; i < tempList.size(); i++) {
					Contact member = getContactFromId(tempList.get(i));
					// Map rows whose contact no longer exists are skipped, so they add no name and
					// no separator.
					if (member == null)
						continue;
					// The first name starts the string and later names are appended after ", ",
					// which avoids a leading separator.
					if (membersName != null && !membersName.equals("")) {

						tempName = member.getName();
						if (tempName.equals("You"))
							checker = true;
						membersName = membersName + ", " + tempName;
					}

					else {
						membersName = member.getName();
						if (membersName.equals("You"))
							checker = true;

					}
				}

				// checker is set only when some member's name equals "You" exactly.
				if (checker) {
					temp.setMemberNames(membersName);
					comments.add(temp);
				}
				cursor.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return comments;

	}

	/* Functions for Chat Table */

	/**
	 * Convert the cursor into class object of Chat
	 * 
	 * @param cursor
	 * @return Chat
	 */

	private Chat cursorToChat(Cursor cursor) {
		// Expects the seven chat columns in the order getAllChat, getChatFromId and
		// getHiddenChatFromId request them.
		Chat comment = new Chat();
		comment.setId(cursor.getInt(0));
		comment.setStatus(cursor.getString(1));
		comment.setContact_id(cursor.getInt(2));
		comment.setTimestamp(cursor.getString(3));
		comment.setGroupId(cursor.getInt(4));
		// last_message_timestamp is the field addChatTimestamp writes and the chat lists sort on.
		comment.setLast_message_timestamp(cursor.getString(5));
		comment.setTimmer(cursor.getString(6));
		return comment;
	}

	/**
	 * Save the last update Timestamp for chat
	 * 
	 * @param id
	 * @param timestamp
	 * @return
	 * @throws SQLiteException
	 */
	public int addChatTimestamp(int id, String timestamp)
			throws SQLiteException {

		// Sets the chat's sort key for getAllChat. Returns the number of rows updated, which is 0
		// when the id is unknown.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("last_message_timestamp", timestamp);

			return db.update("chat", initialValues, "_id =" + id, null);

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Update the Chat status to deleted
	 * 
	 * @param id
	 * @return
	 * @throws SQLiteException
	 */
	public int updateChatStatus(int id) throws SQLiteException {

		// Marks the chat deleted instead of removing it. Deleted chats drop out of getAllChat and
		// out of every lookup that requires status active.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "deleted");

			return db.update("chat", initialValues, "_id =" + id, null);

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * return List of all Chat class Objects
	 * 
	 * @return
	 * @throws SQLiteException
	 */
	public List<Chat> getAllChat(String chatStatus) throws SQLiteException {

		// The "open" mode reads both hidden and active chats; any other value reads active chats
		// only. Rows come newest last_message_timestamp first.
		List<Chat> comments = new ArrayList<Chat>();
		String[] column = new String[] { "_id", "status", "contact_id",
				"insertion_timestamp", "group_id", "last_message_timestamp",
				"timmer" };
		Cursor cursor = null;
		try {

			// chatStatus must not be null, because equals is called on it.
			if (chatStatus.equals("open")) {
				cursor = db.query("chat", column,
						" status = 'hidden' OR status = 'active' ", null, null,
						null, "last_message_timestamp Desc");

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					Chat chat = cursorToChat(cursor);
					// A one-to-one chat is listed only if it has at least one message, counted by
					// one getMessageCount query per chat. Group chats and hidden chats are listed
					// even when empty. Example: an active one-to-one chat with no messages is left
					// out, while an empty group chat is kept.
					if (getMessageCount(chat.getId()) > 0
							&& chat.getGroupId() == 0
							&& !chat.getStatus().equals("hidden"))
						// Check chats with messages only
						comments.add(chat);

					else if ((chat.getGroupId() != 0 || chat.getStatus()
							.equals("hidden")))
						// Add all Groups and hidden chats
						comments.add(chat);
					cursor.moveToNext();
				}
			} else {
				// Without "open", hidden chats are excluded by the query itself.
				cursor = db.query("chat", column, " status = 'active' ", null,
						null, null, "last_message_timestamp Desc");

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					Chat chat = cursorToChat(cursor);
					// The same rule as the open branch: a one-to-one chat needs at least one
					// message, and groups always pass.
					if (getMessageCount(chat.getId()) > 0
							&& chat.getGroupId() == 0)
						// Show chats with messages only
						comments.add(chat);
					else if (chat.getGroupId() != 0)
						// Show all groups
						comments.add(chat);
					cursor.moveToNext();
				}

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return comments;

	}

	/**
	 * Counts rows in the message table only, not walkie_talkie_message. Any exception yields 0,
	 * which getAllChat treats as an empty chat.
	 */
	private int getMessageCount(int id) {
		String[] column = new String[] { "_id" };
		Cursor c = null;
		try {
			c = db.query("message", column, "chat_id =" + id, null, null,
					null, null);

			return c.getCount();

		} catch (Exception e) {
			return 0;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * get active chat Id from a contact Id
	 * 
	 * @param contact_id
	 * @return
	 * @throws SQLiteException
	 */

	public int getChatId(int contact_id) throws SQLiteException {
		// Returns the first active chat for the contact, or 0. A hidden chat with the same contact
		// is found only by getHiddenChatId.
		String[] column = new String[] { "_id" };
		Cursor c = null;
		try {
			c = db.query("chat", column, "contact_id =" + contact_id
					+ " AND status = 'active'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.isAfterLast() == false) {
					return c.getInt(0);

				} else
					return 0;

			} else
				return 0;
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

	}

	/**
	 * Get chat Id from Group Id
	 * 
	 * @param group_id
	 * @return
	 * @throws SQLiteException
	 */
	public int getChatIdFromGroup(int group_id) throws SQLiteException {
		// Returns 0 when the group has no active chat; newGroupChat relies on that to decide
		// whether to insert one.
		String[] column = new String[] { "_id" };
		Cursor c = null;
		try {
			c = db.query("chat", column, "group_id =" + group_id
					+ " AND status = 'active'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.isAfterLast() == false) {
					return c.getInt(0);
				} else
					return 0;

			} else
				return 0;
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

	}

	/**
	 * Get Contact Id from Chat Id
	 * 
	 * @param chat_id
	 * @return
	 * @throws SQLiteException
	 */

	public int getContactId(int chat_id) throws SQLiteException {
		// Returns 0 both when the chat is missing and when it is not active. For a group chat it
		// returns whatever contact_id holds; getInt reads a NULL as 0.
		String[] column = new String[] { "contact_id" };
		Cursor c = null;
		try {
			c = db.query("chat", column, "_id=" + chat_id
					+ " AND status = 'active'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.isAfterLast() == false) {
					return c.getInt(0);

				} else
					return 0;

			} else
				return 0;
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

	}

	/**
	 * Get Group Id from chat Id
	 * 
	 * @param chat_id
	 * @return
	 * @throws SQLiteException
	 */
	public int getGroupId(int chat_id) throws SQLiteException {
		// Returns 0 for a missing or inactive chat, and also for a one-to-one chat whose group_id
		// is NULL.
		String[] column = new String[] { "group_id" };
		Cursor c = null;
		try {
			c = db.query("chat", column, "_id=" + chat_id
					+ " AND status = 'active'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.isAfterLast() == false) {
					return c.getInt(0);

				} else
					return 0;
			}
			{
				return 0;
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

	}

	/**
	 * Create a new chat
	 * 
	 * @param contact_id
	 * @return
	 * @throws SQLiteException
	 */

	public int newChat(int contact_id) throws SQLiteException {
		// Inserts an active chat without checking for an existing one; getChatId provides that
		// lookup. Returns the new row id, or -1 when the insert fails.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("contact_id", contact_id);
			initialValues.put("status", "active");
			return (int) db.insert("chat", null, initialValues);

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Creates a new Group Chat
	 * 
	 * @param group_id
	 * @return
	 * @throws SQLiteException
	 */
	public int newGroupChat(int group_id) throws SQLiteException {
		// Returns the existing active chat for the group if there is one, otherwise inserts it.
		// Calling it twice for the same group therefore gives the same id.
		try {
			int x;

			// When a chat exists, the lookup runs a second time below to fetch its id.
			if (getChatIdFromGroup(group_id) == 0) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("group_id", group_id);
				initialValues.put("status", "active");
				x = (int) db.insert("chat", null, initialValues);
			} else
				x = getChatIdFromGroup(group_id);

			return x;

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/*************************************************************************************
	 * Functions for Messgae Table
	 ************************************************************************************/

	/**
	 * Save the Sent messages to database
	 * 
	 * @param chat_id
	 * @param type
	 * @param status
	 * @param Message
	 * @param contact_id
	 * @param image
	 * @param audio
	 * @param video
	 * @param fileUrl
	 * @param uploadingStatus
	 * @param ServerMessageId
	 * @param mediaUrl
	 * @return
	 * @throws SQLiteException
	 */
	public int saveMessage(int chat_id, String type, String status,
			String Message, int contact_id, String image, String audio,
			String video, String fileUrl, String uploadingStatus,
			String ServerMessageId, String mediaUrl) throws SQLiteException {

		// Stores a locally created message and returns its row id, or -1 when the insert fails.
		// Columns not set here, such as sender_msg_id, report, edited and insertion_timestamp, are
		// left to the table's definition.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("chat_id", chat_id);
			initialValues.put("type", type);
			initialValues.put("message_data", Message);
			initialValues.put("status", status);
			initialValues.put("contact_id", contact_id);
			initialValues.put("image_url", image);
			initialValues.put("audio_url", audio);
			initialValues.put("video_url", video);
			// Both getPendingMessages methods exclude rows whose uploading_status is "true".
			initialValues.put("uploading_status", uploadingStatus);
			initialValues.put("server_message_id", ServerMessageId);
			initialValues.put("media_url", mediaUrl);
			initialValues.put("file_url", fileUrl);

			return (int) db.insert("message", null, initialValues);

		} catch (SQLiteException e) {
			throw e;
		}
	}
	
	/**
	 * Writes the same columns as saveMessage, but into walkie_talkie_message. The two tables never
	 * mix, so each message operation has a separate PPT counterpart.
	 */
	public int savePPTMessage(int chat_id, String type, String status,
			String Message, int contact_id, String image, String audio,
			String video, String fileUrl, String uploadingStatus,
			String ServerMessageId, String mediaUrl) throws SQLiteException {

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("chat_id", chat_id);
			initialValues.put("type", type);
			initialValues.put("message_data", Message);
			initialValues.put("status", status);
			initialValues.put("contact_id", contact_id);
			initialValues.put("image_url", image);
			initialValues.put("audio_url", audio);
			initialValues.put("video_url", video);
			initialValues.put("uploading_status", uploadingStatus);
			initialValues.put("server_message_id", ServerMessageId);
			initialValues.put("media_url", mediaUrl);
			initialValues.put("file_url", fileUrl);

			return (int) db.insert("walkie_talkie_message", null, initialValues);

		} catch (SQLiteException e) {
			throw e;
		}
	}


	/**
	 * Save the Received Messages
	 * 
	 * @param m
	 * @return
	 * @throws SQLiteException
	 */
	public int saveReceivedMessage(Message m) throws SQLiteException {

		// Stores an incoming message with its sender_msg_id, which getLastReceivedMessageFromId
		// reads back. Unlike saveMessage, it writes neither uploading_status nor media_url.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("chat_id", m.getChat_id());
			initialValues.put("type", m.getType());
			initialValues.put("message_data", m.getMessage());
			initialValues.put("status", m.getStatus());
			initialValues.put("contact_id", m.getContactId());
			initialValues.put("image_url", m.getImage());
			initialValues.put("audio_url", m.getAudio());
			initialValues.put("video_url", m.getVideo());
			initialValues.put("file_url", m.getFileUrl());
			initialValues.put("sender_msg_id", m.getSender_msg_id());
			initialValues.put("server_message_id", m.getServerMessageId());
			return (int) db.insert("message", null, initialValues);

		} catch (SQLiteException e) {
			throw e;
		}
	}
	

	/**
	 * Writes the same columns as saveReceivedMessage, into walkie_talkie_message.
	 */
	public int savePPTReceivedMessage(Message m) throws SQLiteException {

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("chat_id", m.getChat_id());
			initialValues.put("type", m.getType());
			initialValues.put("message_data", m.getMessage());
			initialValues.put("status", m.getStatus());
			initialValues.put("contact_id", m.getContactId());
			initialValues.put("image_url", m.getImage());
			initialValues.put("audio_url", m.getAudio());
			initialValues.put("video_url", m.getVideo());
			initialValues.put("file_url", m.getFileUrl());
			initialValues.put("sender_msg_id", m.getSender_msg_id());
			initialValues.put("server_message_id", m.getServerMessageId());
			return (int) db.insert("walkie_talkie_message", null, initialValues);

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Unlike getGroupFromId, this returns null when no row matches; getAllGroups relies on that to
	 * skip missing members.
	 */
	public Contact getContactFromId(int id) throws SQLiteException {
		Contact contact = null;
		String[] column = new String[] { "_id", "name", "number", "thumbnail",
				"profile_image_uri", "lastseen", "loginstatus", "status",
				"arn" };
		Cursor c = null;
		try {
			c = db.query("contact", column, "_id =" + id, null, null, null,
					null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				// Only the first matching row is mapped.
				contact = cursorToContact(c);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return contact;
	}

	/**
	 * Returns the first row with the number, or null; checkContact returns the last one instead.
	 */
	public Contact getContactFromNumber(String number) throws SQLiteException {
		Contact contact = null;
		String[] column = new String[] { "_id", "name", "number", "thumbnail",
				"profile_image_uri", "lastseen", "loginstatus", "status",
				"arn" };
		Cursor c = null;
		try {
			c = db.query("contact", column, "number ='" + number + "'", null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				contact = cursorToContact(c);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return contact;
	}
	
	/**
	 * Adds previous_version and version_no, read as floats at positions 9 and 10; a NULL in either
	 * reads as 0.
	 */
	public Contact getContactFromNumberWithVersion(String number) throws SQLiteException {
		Contact contact = null;
		String[] column = new String[] { "_id", "name", "number", "thumbnail",
				"profile_image_uri", "lastseen", "loginstatus", "status",
				"arn", "previous_version", "version_no" };
		Cursor c = null;
		try {
			c = db.query("contact", column, "number ='" + number + "'", null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				contact = new Contact();
				contact.setId(c.getInt(0));
				contact.setName(c.getString(1));
				contact.setNumber(c.getString(2));
				contact.setThumbnail(c.getBlob(3));
				contact.setProfileImage(c.getString(4));
				contact.setLastSeen(c.getString(5));
				contact.setLoginStatus(c.getString(6));
				contact.setStatus(c.getString(7));
				contact.setArn(c.getString(8));
				// previous_version is the value updatePreviousVersion writes.
				contact.setPreviousVersion(c.getFloat(9));
				contact.setVersionNo(c.getFloat(10));
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return contact;
	}

	/**
	 * Convert cursor to Message Class Object
	 * 
	 * @param cursor
	 * @return
	 */
	private Message cursorToMessage(Cursor cursor) {
		// Reads by position, so the cursor must hold these sixteen columns in order: _id,
		// message_data, type, status, chat_id, contact_id, insertion_timestamp, image_url,
		// audio_url, video_url, uploading_status, server_message_id, media_url, file_url, edited,
		// read_timestamp. The getMessageFromId variants use a different order and map their
		// columns by hand.
		Message comment = new Message();
		comment.setId(cursor.getInt(0));
		comment.setMessage(cursor.getString(1));
		comment.setType(cursor.getString(2));
		comment.setStatus(cursor.getString(3));
		comment.setChat_id(cursor.getInt(4));
		comment.setContactId(cursor.getInt(5));
		comment.setTimestamp(cursor.getString(6));
		comment.setImage(cursor.getString(7));
		comment.setAudio(cursor.getString(8));
		comment.setVideo(cursor.getString(9));
		comment.setUploadingStatus(cursor.getString(10));
		comment.setServerMessageId(cursor.getString(11));
		comment.setMediaUrl(cursor.getString(12));
		comment.setFileUrl(cursor.getString(13));
		comment.setEdited(cursor.getString(14));
		comment.setReadTimestamp(cursor.getString(15));
		return comment;
	}

	/**
	 * return The Last Message Object from a chat
	 * 
	 * @param id
	 * @return
	 * @throws SQLiteException
	 */
	public Message getLastMessageFromId(int id) throws SQLiteException {

		// Returns an empty Message when the chat has no matching rows, so callers never get null.
		Message message = new Message();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp"

		};
		Cursor c = null;
		try {
			// Rows of type hidden_extra are excluded. Sorting on datetime() of the stored text
			// orders by time, and LIMIT 1 is appended through the orderBy argument to keep only
			// the newest row.
			c = db.query("message", column, "chat_id = " + id
					+ " AND type != 'hidden_extra'", null, null, null,
					"datetime(insertion_timestamp) Desc LIMIT 1");
			if (c.getCount() > 0) {
				c.moveToFirst();
				message = cursorToMessage(c);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return message;
	}
	
	
	/**
	 * Same as getLastMessageFromId, run against walkie_talkie_message.
	 */
	public Message getLastPPTMessageFromId(int id) throws SQLiteException {

		Message message = new Message();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp"

		};
		Cursor c = null;
		try {
			c = db.query("walkie_talkie_message", column, "chat_id = " + id
					+ " AND type != 'hidden_extra'", null, null, null,
					"datetime(insertion_timestamp) Desc LIMIT 1");
			if (c.getCount() > 0) {
				c.moveToFirst();
				message = cursorToMessage(c);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return message;
	}

	/**
	 * Return Message Object from the Server Message Id
	 * 
	 * @param id
	 * @return
	 * @throws SQLiteException
	 */

	public Message getMessageFromId(String id) throws SQLiteException {
		// Looks up a message by server_message_id. If several local rows share that id, the
		// highest _id wins. Here server_message_id sits at position 4, so the mapping is written
		// inline instead of using cursorToMessage.
		Message comment = new Message();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "server_message_id", "chat_id", "contact_id",
				"insertion_timestamp", "image_url", "audio_url", "video_url",
				"uploading_status", "media_url", "file_url", "edited",
				"read_timestamp" };
		Cursor cursor = null;

		try {
			// "_id Desc LIMIT 1" keeps only the newest local row for that server id.
			cursor = db.query("message", column, "server_message_id = '" + id
					+ "'", null, null, null, "_id Desc LIMIT 1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				comment.setId(cursor.getInt(0));
				comment.setMessage(cursor.getString(1));
				comment.setType(cursor.getString(2));
				comment.setStatus(cursor.getString(3));
				comment.setServerMessageId(cursor.getString(4));
				comment.setChat_id(cursor.getInt(5));
				comment.setContactId(cursor.getInt(6));
				comment.setTimestamp(cursor.getString(7));
				comment.setImage(cursor.getString(8));
				comment.setAudio(cursor.getString(9));
				comment.setVideo(cursor.getString(10));
				comment.setUploadingStatus(cursor.getString(11));
				comment.setMediaUrl(cursor.getString(12));
				comment.setFileUrl(cursor.getString(13));
				comment.setEdited(cursor.getString(14));
				comment.setReadTimestamp(cursor.getString(15));
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return comment;

	}

	/**
	 * Overload that matches the local _id. It returns an empty Message when the id is unknown.
	 */
	public Message getMessageFromId(int id) throws SQLiteException {

		Message comment = new Message();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "server_message_id", "chat_id", "contact_id",
				"insertion_timestamp", "image_url", "audio_url", "video_url",
				"uploading_status", "media_url", "file_url", "edited",
				"read_timestamp" };
		Cursor cursor = null;

		try {
			cursor = db.query("message", column, "_id = " + id, null, null,
					null, "_id Desc LIMIT 1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				comment.setId(cursor.getInt(0));
				comment.setMessage(cursor.getString(1));
				comment.setType(cursor.getString(2));
				comment.setStatus(cursor.getString(3));
				comment.setServerMessageId(cursor.getString(4));
				comment.setChat_id(cursor.getInt(5));
				comment.setContactId(cursor.getInt(6));
				comment.setTimestamp(cursor.getString(7));
				comment.setImage(cursor.getString(8));
				comment.setAudio(cursor.getString(9));
				comment.setVideo(cursor.getString(10));
				comment.setUploadingStatus(cursor.getString(11));
				comment.setMediaUrl(cursor.getString(12));
				comment.setFileUrl(cursor.getString(13));
				comment.setEdited(cursor.getString(14));
				comment.setReadTimestamp(cursor.getString(15));
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return comment;

	}
	
	/**
	 * Same lookup as getMessageFromId(String), run against walkie_talkie_message.
	 */
	public Message getPPTMessageFromId(String id) throws SQLiteException {
		Message comment = new Message();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "server_message_id", "chat_id", "contact_id",
				"insertion_timestamp", "image_url", "audio_url", "video_url",
				"uploading_status", "media_url", "file_url", "edited",
				"read_timestamp" };
		Cursor cursor = null;

		try {
			cursor = db.query("walkie_talkie_message", column,
					"server_message_id = '" + id + "'", null, null, null,
					"_id Desc LIMIT 1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				comment.setId(cursor.getInt(0));
				comment.setMessage(cursor.getString(1));
				comment.setType(cursor.getString(2));
				comment.setStatus(cursor.getString(3));
				comment.setServerMessageId(cursor.getString(4));
				comment.setChat_id(cursor.getInt(5));
				comment.setContactId(cursor.getInt(6));
				comment.setTimestamp(cursor.getString(7));
				comment.setImage(cursor.getString(8));
				comment.setAudio(cursor.getString(9));
				comment.setVideo(cursor.getString(10));
				comment.setUploadingStatus(cursor.getString(11));
				comment.setMediaUrl(cursor.getString(12));
				comment.setFileUrl(cursor.getString(13));
				comment.setEdited(cursor.getString(14));
				comment.setReadTimestamp(cursor.getString(15));
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return comment;

	}

	/*
	 * Get Message Object, including the sender message id, from Server
	 * Message Id
	 */
	public Message getTextMessageFromSMI(String id) throws SQLiteException {

		// Like getMessageFromId(String), but it also reads sender_msg_id at position 14, which
		// moves edited and read_timestamp to positions 15 and 16.
		Message comment = new Message();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "server_message_id", "chat_id", "contact_id",
				"insertion_timestamp", "image_url", "audio_url", "video_url",
				"uploading_status", "media_url", "file_url", "sender_msg_id",
				"edited", "read_timestamp" };
		Cursor cursor = null;
		try {
			cursor = db.query("message", column, "server_message_id = '" + id
					+ "'", null, null, null, "_id Desc LIMIT 1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				comment.setId(cursor.getInt(0));
				comment.setMessage(cursor.getString(1));
				comment.setType(cursor.getString(2));
				comment.setStatus(cursor.getString(3));
				comment.setServerMessageId(cursor.getString(4));
				comment.setChat_id(cursor.getInt(5));
				comment.setContactId(cursor.getInt(6));
				comment.setTimestamp(cursor.getString(7));
				comment.setImage(cursor.getString(8));
				comment.setAudio(cursor.getString(9));
				comment.setVideo(cursor.getString(10));
				comment.setUploadingStatus(cursor.getString(11));
				comment.setMediaUrl(cursor.getString(12));
				comment.setFileUrl(cursor.getString(13));
				comment.setSender_msg_id(cursor.getInt(14));
				comment.setEdited(cursor.getString(15));
				comment.setReadTimestamp(cursor.getString(16));
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return comment;
	}

	/**
	 * Return chat's ID from Server Message ID
	 * 
	 * @param id
	 * @return
	 * @throws SQLiteException
	 */

	public int getChatIdFromSMI(String id) throws SQLiteException {
		// Returns 0 when no message has this server id.
		int result = 0;
		String[] column = new String[] { "chat_id" };
		Cursor cursor = null;

		try {
			cursor = db.query("message", column, "server_message_id = '" + id
					+ "'", null, null, null, "_id Desc LIMIT 1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return result;
	}

	/**
	 * Returns a list of all the messages from any chat
	 * 
	 * @param chat_id
	 * @return
	 * @throws SQLiteException
	 */

	public List<Message> getAllMessages(int chat_id) throws SQLiteException {
		// Returns the chat's messages oldest first, without hidden_extra rows; an empty list when
		// there are none.
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp" };

		List<Message> comments = new ArrayList<Message>();
		Cursor c = null;
		try {
			// Ordering on datetime(insertion_timestamp) matters because updateTimestamp can
			// rewrite that column after insertion.
			c = db.query("message", column, "chat_id = " + chat_id
					+ " AND type != 'hidden_extra'", null, null, null,
					"datetime(insertion_timestamp)");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Message message = cursorToMessage(c);
					comments.add(message);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return comments;
	}
	
	/**
	 * Same as getAllMessages, run against walkie_talkie_message.
	 */
	public List<Message> getAllPPTMessages(int chat_id) throws SQLiteException {
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp" };

		List<Message> comments = new ArrayList<Message>();
		Cursor c = null;
		try {
			c = db.query("walkie_talkie_message", column, "chat_id = "
					+ chat_id + " AND type != 'hidden_extra'", null, null,
					null, "datetime(insertion_timestamp)");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Message message = cursorToMessage(c);
					comments.add(message);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return comments;
	}

	/**
	 * Returns a List all the unread messages
	 * 
	 * @param chat_id
	 * @return
	 * @throws SQLiteException
	 */
	public List<Message> getAllUnreadMessages(int chat_id) throws SQLiteException {
		// Returns only received messages still marked unread, newest local id first.
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp" };

		List<Message> comments = new ArrayList<Message>();
		Cursor c = null;

		try {
			c = db.query("message", column, "chat_id = " + chat_id
					+ " AND type ='received' AND status = 'unread' ", null,
					null, null, " _id Desc");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {

					Message message = cursorToMessage(c);
					comments.add(message);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return comments;
	}
	
	/**
	 * Same as getAllUnreadMessages, run against walkie_talkie_message.
	 */
	public List<Message> getAllPPTUnreadMessages(int chat_id) throws SQLiteException {
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp" };

		List<Message> comments = new ArrayList<Message>();
		Cursor c = null;

		try {
			c = db.query("walkie_talkie_message", column, "chat_id = "
					+ chat_id + " AND type ='received' AND status = 'unread' ",
					null, null, null, " _id Desc");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {

					Message message = cursorToMessage(c);
					comments.add(message);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return comments;
	}

	/**
	 * Returns Server Message Ids of read received messages whose report isn't
	 * 'rsent'
	 * 
	 * @param chat_id
	 * @return
	 * @throws SQLiteException
	 */

	public List<String> getAllReadMessages(int chat_id) throws SQLiteException {
		// Collects server ids of received messages that are read but whose report is not yet
		// "rsent". updateStatusReport writes that report value. Under SQL comparison rules, a row
		// whose report is NULL fails the != test and is not returned.
		String[] column = new String[] { "server_message_id" };

		List<String> comments = new ArrayList<String>();
		Cursor c = null;

		try {
			c = db.query("message", column, "chat_id = " + chat_id
					+ " AND type ='received' AND status = 'read' AND report != 'rsent' ",
					null, null, null, " _id Desc");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {

					comments.add(c.getString(0));
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return comments;
	}

	/**
	 * Get all the Unread messages for any chat
	 * 
	 * @return
	 * @throws SQLiteException
	 */

	public List<Message> getUnreadMessages() throws SQLiteException {
		// Unread received messages across every chat, oldest first.
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp" };

		List<Message> comments = new ArrayList<Message>();
		Cursor c = null;

		try {
			c = db.query("message", column,
					"type ='received' AND status = 'unread' ", null, null,
					null, " _id Asc");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {

					Message message = cursorToMessage(c);
					comments.add(message);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return comments;
	}

	/**
	 * Update Status of Message to read status from unread
	 * 
	 * @param id
	 * @return
	 * @throws SQLiteException
	 */
	public int updateMsg(int id) throws SQLiteException {
		// Changes only unread to read, so it returns 0 when the row is missing or already read.
		// Unlike saveReadTimeStampUnRead, it does not set read_timestamp.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");

			return db.update("message", initialValues, "_id =" + id
					+ " AND status = 'unread'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}
	
	/**
	 * Same as updateMsg(int), run against walkie_talkie_message.
	 */
	public int updatePPTMsg(int id) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");

			return db.update("walkie_talkie_message", initialValues, "_id ="
					+ id + " AND status = 'unread'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Updates status to read status of Message from Server Message Id
	 * 
	 * @param id
	 * @return
	 * @throws SQLiteException
	 */

	public int updateMsg(String id) throws SQLiteException {
		// Same unread-to-read change, matched by server id, so every local row with that id is
		// affected.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");

			return db.update("message", initialValues, "server_message_id ='"
					+ id + "' AND status = 'unread'", null);

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Updates the Uploading status for message by its Id
	 * 
	 * @param id
	 * @param status
	 * @return
	 * @throws SQLiteException
	 */

	public int updateUploadingStatusMsgGroup(int id, String status)
			throws SQLiteException {
		// Matches the local _id. Setting "true" keeps the message out of both getPendingMessages
		// lists until it is changed.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("uploading_status", status);

			return db.update("message", initialValues, "_id =" + id, null);

		} catch (SQLiteException e) {
			throw e;
		}

	}

	/**
	 * Updates the Uploading status for message
	 * 
	 * @param id
	 * @param status
	 * @return
	 * @throws SQLiteException
	 */
	public int updateUploadingStatusMsg(String id, String status)
			throws SQLiteException {
		// Matches the server id, so it updates every row that carries it.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("uploading_status", status);

			return db.update("message", initialValues, "server_message_id = '"
					+ id + "'", null);

		} catch (SQLiteException e) {
			throw e;
		}

	}
	
	/**
	 * Same as updateUploadingStatusMsg, run against walkie_talkie_message.
	 */
	public int updateUploadingStatusPPTMsg(String id, String status)
			throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("uploading_status", status);

			return db.update("walkie_talkie_message", initialValues,
					"server_message_id = '" + id + "'", null);

		} catch (SQLiteException e) {
			throw e;
		}

	}

	/**
	 * Update pending status to server status
	 * 
	 * @param id
	 * @return
	 * @throws SQLiteException
	 */
	public int updateStatusToDeliveredGroup(int id) throws SQLiteException {
		// Moves only a pending row to "server". Any other status is left unchanged and 0 is
		// returned.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "server");

			return db.update("message", initialValues, "_id =" + id
					+ " AND status = 'pending'", null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Same pending-to-server change, matched by server id.
	 */
	public int updateStatusToDelivered(String id) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "server");

			return db.update("message", initialValues, "server_message_id = '"
					+ id + "' AND status = 'pending'", null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}
	
	/**
	 * Same as updateStatusToDelivered, run against walkie_talkie_message.
	 */
	public int updateStatusToDeliveredPPT(String id) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "server");

			return db.update("walkie_talkie_message", initialValues,
					"server_message_id = '" + id + "' AND status = 'pending'",
					null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Update status to Delivered for received Message
	 * 
	 * @param servermessageid
	 * @return
	 * @throws SQLiteException
	 */
	public int updateStatusToReceived(String servermessageid)
			throws SQLiteException {
		// Sets delivered unless the row is already read, so a late delivery receipt cannot move a
		// read message back.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "delivered");

			return db.update("message", initialValues, "server_message_id = '"
					+ servermessageid + "' AND status != 'read' ", null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}
	
	/**
	 * Same as updateStatusToReceived, run against walkie_talkie_message.
	 */
	public int updatePPTStatusToReceived(String servermessageid)
			throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "delivered");

			return db.update("walkie_talkie_message", initialValues,
					"server_message_id = '" + servermessageid
							+ "' AND status != 'read' ", null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Update status to Read for received Message
	 * 
	 * @param servermessageid
	 * @return
	 * @throws SQLiteException
	 */
	public int updateStatusToRead(String servermessageid)
			throws SQLiteException {
		// Sets read unconditionally and leaves read_timestamp untouched.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");

			return db.update("message", initialValues, "server_message_id = '"
					+ servermessageid + "'", null);
		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Update the media url of a Message
	 * 
	 * @param id
	 * @param mediaUrl
	 * @return
	 */
	public int updateMediaUrl(int id, String mediaUrl) {
		// Matches the local _id in the message table.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("media_url", mediaUrl);
			return db.update("message", initialValues, "_id = " + id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}
	
	/**
	 * Same as updateMediaUrl, run against walkie_talkie_message.
	 */
	public int updatePPTMediaUrl(int id, String mediaUrl) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("media_url", mediaUrl);
			return db.update("walkie_talkie_message", initialValues, "_id = "
					+ id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Update Message Id for Sent Messages from Server
	 * 
	 * @param id
	 * @param servermessageid
	 * @return
	 * @throws SQLiteException
	 */
	public int updateMessageId(int id, String servermessageid)
			throws SQLiteException {
		// Links a local row to the id the server assigned. After this, every lookup by server id
		// can find the row.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("server_message_id", servermessageid);

			return db.update("message", initialValues, "_id =" + id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Save information for user
	 * 
	 * @param u
	 * @return
	 * @throws SQLiteException
	 */

	public int insertInUserProfile(UserProfile u) throws SQLiteException {
		// Updates the profile row for the number if one exists, otherwise inserts it.
		// getUserProfile returns an empty profile rather than null when nothing matches, so the id
		// 0 test selects the insert. The result is the new row id after an insert, but the count
		// of updated rows after an update.
		int result = 0;
		try {
			UserProfile temp = getUserProfile(u.getNumber());
			if (temp == null || temp.getId() == 0) {
				ContentValues initialValues = new ContentValues();

				initialValues.put("number", u.getNumber());
				initialValues.put("regid", u.getRegId());
				initialValues.put("arn", u.getArn());
				initialValues.put("countrycode", u.getCountryCode());

				result = (int) db.insert("user_profile", null, initialValues);
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put("number", u.getNumber());
				initialValues.put("regid", u.getRegId());
				initialValues.put("arn", u.getArn());
				initialValues.put("countrycode", u.getCountryCode());

				result = db.update("user_profile", initialValues, "number = '"
						+ u.getNumber() + "'", null);

			}

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
		return result;
	}

	/**
	 * Cursor to UserProfile Object
	 * 
	 * @param cursor
	 * @return
	 */

	private UserProfile cursorToUserProfile(Cursor cursor) {
		// Reads by position; the cursor must hold the fifteen columns in the order getUserProfile
		// requests them.
		UserProfile comment = new UserProfile();
		comment.setId(cursor.getInt(0));
		comment.setName(cursor.getString(1));
		comment.setNumber(cursor.getString(2));
		comment.setLastSeen(cursor.getString(3));
		comment.setRegId(cursor.getString(4));
		comment.setThumbnail(cursor.getBlob(5));
		comment.setProfileStatus(cursor.getString(6));
		comment.setProfileImage(cursor.getBlob(7));
		comment.setArn(cursor.getString(8));
		comment.setInsertionTimestamp(cursor.getString(9));
		comment.setCountryCode(cursor.getString(10));
		comment.setPrivateKey(cursor.getString(11));
		comment.setPublicKey(cursor.getString(12));
		comment.setChatStatus(cursor.getString(13));
		comment.setSlow_net_mode(cursor.getString(14));
		return comment;
	}

	/**
	 * Update user Image and thumbnail
	 * 
	 * @param Number
	 * @param image
	 * @param thumbnail
	 * @return
	 * @throws SQLiteException
	 */

	public int updateUserProfileImage(String Number, Bitmap image,
			Bitmap thumbnail) throws SQLiteException {
		// Encodes both bitmaps as PNG and stores the bytes as blobs. The quality argument has no
		// effect on lossless PNG.
		int result;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] img = bos.toByteArray();

			ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bos1);
			byte[] thumb = bos1.toByteArray();

			ContentValues updateValues = new ContentValues();
			updateValues.put("profile_image", img);
			updateValues.put("thumbnail", thumb);
			// Returns 0 when no profile row has the number, and the encoded images are then
			// discarded.
			result = db.update("user_profile", updateValues, "number ='"
					+ Number + "'", null);

		} catch (SQLiteException e) {

			Log.e("UpdateUserProfileImage Function Error", e.toString());
			throw e;
		}
		return result;
	}

	/**
	 * Stores the thumbnail bytes as given. updateContactThumbnailAndImageURI, by contrast, encodes
	 * a Bitmap first.
	 */
	public int updateContactProfileImage(String Number, byte[] thumbnail,
			String profileURL) throws SQLiteException {
		int result;
		try {
			Contact temp = getContactFromNumberWithVersion(Number);

			ContentValues updateValues = new ContentValues();
			updateValues.put("profile_image_uri", profileURL);
			updateValues.put("thumbnail", thumbnail);

			result = db.update("contact", updateValues, "number = '" + Number
					+ "'", null);

		} catch (SQLiteException e) {

			Log.e("updateContactProfileImage Function Error", e.toString());
			throw e;
		}
		return result;
	}

	/**
	 * Update Name for User
	 * 
	 * @param Number
	 * @param name
	 * @return
	 * @throws SQLiteException
	 */

	public int updateUserProfileName(String Number, String name)
			throws SQLiteException {
		// Returns the number of profile rows renamed, which is 0 when the number has no profile.
		int result;
		try {

			ContentValues updateValues = new ContentValues();
			updateValues.put("name", name);

			result = db.update("user_profile", updateValues, "number ='"
					+ Number + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateUserProfileName Function Error", e.toString());
			throw e;
		}
		return result;
	}

	/**
	 * Update User Profile Status
	 * 
	 * @param Number
	 * @param status
	 * @return
	 * @throws SQLiteException
	 */

	public int updateUserProfileStatus(String Number, String status)
			throws SQLiteException {
		// Writes profile_status; the chat_status column is set by other methods.
		int result;
		try {
			ContentValues updateValues = new ContentValues();
			updateValues.put("profile_status", status);

			result = db.update("user_profile", updateValues, "number ='"
					+ Number + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateUserProfileStatus Function Error", e.toString());
			throw e;
		}
		return result;
	}

	/**
	 * Return User Profile Object
	 * 
	 * @param Number
	 * @return
	 * @throws SQLiteException
	 */

	public UserProfile getUserProfile(String Number) throws SQLiteException {

		// Returns an empty UserProfile when the number has no row. If several rows share the
		// number, the last one wins.
		String[] column = new String[] { "_id", "name", "number", "lastseen",
				"regid", "thumbnail", "profile_status", "profile_image", "arn",
				"insertion_timestamp", "countrycode", "private_key",
				"public_key", "chat_status", "slow_net_mode" };

		UserProfile comments = new UserProfile();

		Cursor c = null;
		try {
			c = db.query("user_profile", column, "number = '" + Number + "'",
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					comments = cursorToUserProfile(c);
					c.moveToNext();
				}

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return comments;

	}

	/**
	 * Return User Profile Class Object
	 * 
	 * @return
	 * @throws SQLiteException
	 */

	public UserProfile getUserDefaultProfile() throws SQLiteException {
		// Reads with no filter and keeps the last row the cursor yields, so it returns the sole
		// profile when the table holds exactly one.
		String[] column = new String[] { "_id", "name", "number", "lastseen",
				"regid", "thumbnail", "profile_status", "profile_image", "arn",
				"insertion_timestamp", "countrycode", "private_key",
				"public_key", "chat_status", "slow_net_mode" };
		UserProfile comments = new UserProfile();

		Cursor c = null;
		try {
			c = db.query("user_profile", column, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					comments = cursorToUserProfile(c);
					c.moveToNext();
				}

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return comments;

	}

	public boolean deleteUserProfile(String number) throws SQLiteException {

		try {
			// Returns true when at least one profile row with the number was removed.
			return db.delete("user_profile", "number= '" + number + "'", null) > 0;
		} catch (SQLiteException e) {

			throw e;
		}

	}

	/**
	 * Reports whether the shared static handle is still open, which depends on every instance.
	 */
	public boolean opendb() {
		return db.isOpen();
	}

	/**
	 * Returns the contact ids mapped to the group in cursor order, or an empty list.
	 */
	public List<Integer> getMemberIds(int id) {
		List<Integer> x = new ArrayList<Integer>();
		String[] column = new String[] { "contact_id" };
		Cursor c = null;
		try {
			c = db.query("group_contact_map", column, "group_id = " + id, null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					x.add(c.getInt(0));
					c.moveToNext();
				}

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return x;
	}

	/**
	 * Lists known contacts that are not yet members of the group. List.contains boxes the int id,
	 * and Integer equality compares by value.
	 */
	public List<Contact> getContacts(int id) {
		List<Contact> result = new ArrayList<Contact>();
		List<Integer> x = getMemberIds(id);
		String[] column = new String[] { "_id", "name", "number", "thumbnail",
				"profile_image_uri", "lastseen", "loginstatus", "status",
				"arn" };
		Cursor cursor = null;
		try {
			cursor = db.query("contact", column, "status = 'known'", null,
					null, null, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				Contact contact = cursorToContact(cursor);
				// Membership is tested against the ids loaded once before the scan, not with a
				// query per contact.
				if (!x.contains(contact.getId()))
					result.add(contact);

				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	/**
	 * Raises no_of_members by the full list size first. addGroupContactByCreator then subtracts
	 * one for each entry that is already a member, so the stored count grows only by the new
	 * members. The increment must come before the call, because that method reads the stored count
	 * before it decrements.
	 */
	public void saveNewMembers(int id, List<GroupContactMap> members) {
		Cursor cursor = null;
		try {
			String[] column = new String[] { "no_of_members" };
			int no_of_members = 0;
			try {
				cursor = db.query("group_table", column, "_id = " + id, null,
						null, null, null);

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					no_of_members = cursor.getInt(0);
					cursor.moveToNext();
				}

				// Example: a stored count of 4 and three incoming entries give 7 here, before any
				// duplicate corrections.
				int count = no_of_members + members.size();
				ContentValues initialValues = new ContentValues();
				initialValues.put("no_of_members", count);
				db.update("group_table", initialValues, "_id =" + id, null);

				addGroupContactByCreator(id, members);

			} catch (SQLiteException e) {

				throw e;
			}
		} finally {
			// Closes only the cursor opened here; the method called above closes its own.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}

	/**
	 * Single-member form: writes count plus one, then addGroupSingleContact subtracts it again if
	 * the contact was already in the group.
	 */
	public void saveNewMember(int id, GroupContactMap member) {
		Cursor cursor = null;
		try {
			String[] column = new String[] { "no_of_members" };
			int no_of_members = 0;
			try {
				cursor = db.query("group_table", column, "_id = " + id, null,
						null, null, null);

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					no_of_members = cursor.getInt(0);
					cursor.moveToNext();
				}

				// Example: 6 becomes 7, or returns to 6 for an existing member.
				int count = no_of_members + 1;
				ContentValues initialValues = new ContentValues();
				initialValues.put("no_of_members", count);
				db.update("group_table", initialValues, "_id =" + id, null);

				addGroupSingleContact(id, member);

			} catch (SQLiteException e) {

				throw e;
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}

	/**
	 * Keeps the group row and overwrites its count and status with the given values, whereas
	 * deleteGroup removes the row.
	 */
	public int deletedGroup(String canonical_name, int memberCount, String status) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("no_of_members", memberCount);
			initialValues.put("status", status);

			return db.update("group_table", initialValues, "canonical_name = '"
					+ canonical_name + "'", null);
		} catch (SQLiteException e) {

			throw e;
		}

	}

	/**
	 * Resolves the number to a contact id and removes that member's map row. It returns true only
	 * when a row was deleted. no_of_members is not changed here.
	 */
	public boolean deleteGroupContact(int id, String number) {
		boolean z = false;

		Contact temp = new Contact();
		try {
			temp = getContactFromNumber(number);
			// Short-circuiting means the delete runs only for an existing contact with a nonzero
			// id.
			if (temp != null
					&& temp.getId() != 0
					&& db.delete("group_contact_map", "group_id= " + id
							+ " AND contact_id = " + temp.getId(), null) > 0) {
				z = true;

			}
		} catch (SQLiteException e) {

			throw e;
		}

		return z;
	}

	/**
	 * Builds a ten-digit number from the current time: digits 1 to 9 of the thirteen-digit epoch
	 * milliseconds, which drops the leading digit and the last three (millisecond) digits,
	 * followed by inc. The value therefore changes once per second, and inc separates up to ten
	 * calls within one second. Example: "1234567890123" with inc 3 gives 2345678903.
	 */
	public long getRandomId() {
		String s = String.valueOf(System.currentTimeMillis());

		long id = Long.parseLong(s.substring(1, 10).concat(String.valueOf(inc)));
		// Wraps 9 back to 0, so the appended part is always a single digit.
		inc = (inc + 1) % 10;
		return id;
	}

	public void addDummyData() {

		// Inserts 500 known contacts named "dummy", each numbered by getRandomId.
		for (int i = 0; i < 500; i++) {
			try {

				String sql = "INSERT INTO contact (name, number, status) VALUES('dummy','"
						+ getRandomId() + "', 'known')";
				db.execSQL(sql);

			} catch (SQLiteException e) {
				throw e;
			}

		}

	}

	/**
	 * Update the report Status of Message
	 * 
	 * @param serverMessageId
	 * @param status
	 * @return
	 */
	public int updateStatusReport(String serverMessageId, String status) {
		// Sets report on every message row with the server id; getAllReadMessages stops returning
		// a message once report is "rsent".
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("report", status);

			return db.update("message", initialValues, "server_message_id ='"
					+ serverMessageId + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}
	
	/**
	 * Same as updateStatusReport, run against walkie_talkie_message.
	 */
	public int updatePPTStatusReport(String serverMessageId, String status) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("report", status);

			return db.update("walkie_talkie_message", initialValues,
					"server_message_id ='" + serverMessageId + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Matches the local _id; the message table only.
	 */
	public int updateImageUrl(int id, String imageUrl) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("image_url", imageUrl);
			return db.update("message", initialValues, "_id = " + id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Matches the local _id; the message table only.
	 */
	public int updateFileUrl(int id, String fileUrl) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("file_url", fileUrl);
			return db.update("message", initialValues, "_id = " + id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Matches the local _id; the message table only.
	 */
	public int updateVideoUrl(int id, String videoUrl) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("video_url", videoUrl);
			return db.update("message", initialValues, "_id = " + id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Matches the local _id. updatePPTAudioUrl is the walkie_talkie_message counterpart.
	 */
	public int updateAudioUrl(int id, String audioUrl) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("audio_url", audioUrl);
			return db.update("message", initialValues, "_id = " + id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}
	
	/**
	 * Same as updateAudioUrl, run against walkie_talkie_message.
	 */
	public int updatePPTAudioUrl(int id, String audioUrl) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("audio_url", audioUrl);
			return db.update("walkie_talkie_message", initialValues, "_id = "
					+ id, null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Writes loginstatus, not status, so the contact stays known or unknown as before.
	 */
	public int updateContactStatus(String number, String status) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("loginstatus", status);

			return db.update("contact", initialValues, "number = '" + number
					+ "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Recording a last-seen time also forces loginstatus to offline.
	 */
	public int updateContactLastSeen(String contactNumber, String lastSeen) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("lastseen", lastSeen);
			initialValues.put("loginstatus", "offline");
			return db.update("contact", initialValues, "number = '"
					+ contactNumber + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * PNG-encodes the thumbnail before storing it, next to the image URI string.
	 */
	public int updateContactThumbnailAndImageURI(String contactNumber,
			Bitmap thumbnail, String profileImage) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] thumb = bos.toByteArray();

			ContentValues initialValues = new ContentValues();
			initialValues.put("thumbnail", thumb);
			initialValues.put("profile_image_uri", profileImage);
			return db.update("contact", initialValues, "number = '"
					+ contactNumber + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Returns each member's number with its subscription arn, in map order, using one contact
	 * lookup per row.
	 */
	public List<GroupMember> getGroupMembers(int id) {
		List<GroupMember> result = new ArrayList<GroupMember>();
		Cursor c = null;
		try {
			String[] column = new String[] { "_id", "contact_id",
					"subscription_arn", "group_id" };
			c = db.query("group_contact_map", column, "group_id =" + id, null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {
					Contact temp = new Contact();
					// getContactFromId returns null for a contact row that no longer exists.
					temp = getContactFromId(c.getInt(1));
					GroupMember gTemp = new GroupMember();
					gTemp.setSubscription_arn(c.getString(2));
					gTemp.setNumber(temp.getNumber());
					result.add(gTemp);
					c.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Returns null when the contact is not mapped to the group. If several rows match, the last
	 * one wins.
	 */
	public String getSubscriptionArn(int group_id, int contact_id) {
		String result = null;
		Cursor c = null;
		try {
			String[] column = new String[] { "subscription_arn" };
			c = db.query("group_contact_map", column, "group_id =" + group_id
					+ " AND contact_id = " + contact_id, null, null, null,
					null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {
					result = c.getString(0);
					c.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Returns server ids of sent messages in the chat that are neither delivered nor read, newest
	 * first. Messages marked edited or still uploading are left out; getEditedPendingMessages
	 * returns the edited ones.
	 */
	public List<String> getPendingMessages(int chatId) {

		List<String> messages = new ArrayList<String>();
		String[] column = new String[] { "server_message_id" };
		Cursor c = null;
		try {
			c = db.query("message", column,
					"type ='sent' AND ( status != 'delivered' AND status != 'read' ) AND chat_id = "
							+ chatId
							+ " AND edited != 'true' AND uploading_status != 'true'",
					null, null, null, " datetime(insertion_timestamp) Desc");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {

					messages.add(c.getString(0));
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return messages;

	}

	/**
	 * Get the Edited status of a Particular Message
	 * 
	 * @param smi
	 * @return
	 */

	public String getEditStatus(String smi) {

		// Returns the edited value of the last row the cursor yields for the server id, or null
		// when there is none.
		String[] column = new String[] { "edited" };
		Cursor c = null;
		String result = null;
		try {
			c = db.query("message", column, "server_message_id = '" + smi
					+ "'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;

	}

	/**
	 * Get List of Sent Edited and Pending Message Objects
	 * 
	 * @param chatId
	 * @return
	 */

	public List<Message> getEditedPendingMessages(int chatId) {

		// Returns the edited counterpart of getPendingMessages. saveEditMessage sets edited to
		// true and status to pending, which makes a message appear here.
		List<Message> messages = new ArrayList<Message>();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp" };

		Cursor c = null;
		try {
			c = db.query("message", column,
					"type ='sent' AND ( status != 'delivered' AND status != 'read' ) AND chat_id = "
							+ chatId + " AND edited = 'true'", null, null,
					null, " datetime(insertion_timestamp) Desc");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Message temp = new Message();
					temp = cursorToMessage(c);
					messages.add(temp);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return messages;

	}

	/**
	 * Returns pending sent and hidden_extra rows from every chat, excluding those still uploading.
	 * They are grouped by chat id descending, newest first within each chat. Unlike the display
	 * queries, this one includes hidden_extra rows.
	 */
	public List<Message> getPendingMessages() {

		List<Message> messages = new ArrayList<Message>();
		String[] column = new String[] { "_id", "message_data", "type",
				"status", "chat_id", "contact_id", "insertion_timestamp",
				"image_url", "audio_url", "video_url", "uploading_status",
				"server_message_id", "media_url", "file_url", "edited",
				"read_timestamp" };
		Cursor c = null;

		try {
			c = db.query("message", column,
					"(((type ='sent' AND status = 'pending') OR (type = 'hidden_extra' AND status = 'pending')) AND uploading_status != 'true')",
					null, null, null,
					"chat_id Desc,datetime(insertion_timestamp) Desc");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					Message temp = new Message();
					temp = cursorToMessage(c);
					messages.add(temp);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return messages;

	}

	/**
	 * Overwrites insertion_timestamp for every row with the server id, which moves the message in
	 * every query that orders by that column.
	 */
	public int updateTimestamp(String serverMessageId, String timestamp)
			throws SQLiteException {

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("insertion_timestamp", timestamp);

			return db.update("message", initialValues, "server_message_id = '"
					+ serverMessageId + "'", null);

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Computes local midnight for today and tomorrow, formats both as "yyyy-MM-dd HH:mm:ss" and
	 * binds them as bounds. The comparison is on text, which matches time order for that format.
	 * Example: at 15:30 the bounds are today 00:00:00 and tomorrow 00:00:00, and a row stamped
	 * exactly at midnight is excluded by the strict >.
	 */
	public Cursor getTodaysMessages() {
		Cursor c = null;
		String[] column = new String[] { "insertion_timestamp" };
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String[] time = new String[] { sdf.format(start.getTime()),
				sdf.format(end.getTime()) };

		try {
			c = db.query("message", null,
					"insertion_timestamp > ? AND insertion_timestamp < ? ",
					time, null, null, null);

		} catch (SQLiteException e) {
			throw e;
		}

		// The cursor is returned open, so the caller must close it.
		return c;
	}

	/**
	 * Returns every chat row with no time filter. It logs the first column of each row and returns
	 * the cursor open, positioned after the last row.
	 */
	public Cursor getTodaysChats() {
		Cursor c = null;
		String[] column = new String[] { "insertion_timestamp" };
		String[] time = new String[] { "2015-03-25 04:00:00", "2015-03-26 04:00:00" };

		try {
			c = db.query("chat", null, null, null, null, null, null);

			// For an empty table isAfterLast is already true, so the loop below does not run.
			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			while (c.isAfterLast() == false) {
				String temp = c.getString(0);

				Log.d("Message: ", temp);

				c.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		}

		return c;
	}

	/**
	 * Returns every contact row, with no time filter. It logs the first column of each row and
	 * returns the cursor open, positioned past the end.
	 */
	public Cursor getTodaysContacts() {
		Cursor c = null;
		String[] column = new String[] { "insertion_timestamp" };
		String[] time = new String[] { "2015-03-25 04:00:00", "2015-03-26 04:00:00" };

		try {
			c = db.query("contact", null, null, null, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			while (c.isAfterLast() == false) {
				String temp = c.getString(0);

				Log.d("Message: ", temp);

				c.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		}

		return c;
	}

	/**
	 * Returns every user_profile row. It logs the first column of each row and returns the cursor
	 * open, positioned past the end.
	 */
	public Cursor getTodaysUserProfiles() {
		Cursor c = null;
		String[] column = new String[] { "insertion_timestamp" };
		String[] time = new String[] { "2015-03-25 04:00:00", "2015-03-26 04:00:00" };

		try {
			c = db.query("user_profile", null, null, null, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			while (c.isAfterLast() == false) {
				String temp = c.getString(0);

				Log.d("Message: ", temp);

				c.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		}

		return c;
	}

	/**
	 * Returns every group_contact_map row. It logs the first column of each row and returns the
	 * cursor open, positioned past the end.
	 */
	public Cursor getTodaysGroupContactMap() {
		Cursor c = null;
		String[] column = new String[] { "insertion_timestamp" };
		String[] time = new String[] { "2015-03-25 04:00:00", "2015-03-26 04:00:00" };

		try {
			c = db.query("group_contact_map", null, null, null, null, null,
					null);

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			while (c.isAfterLast() == false) {
				String temp = c.getString(0);

				Log.d("Message: ", temp);

				c.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		}

		return c;
	}

	/**
	 * Returns every group_table row. It logs the first column of each row and returns the cursor
	 * open, positioned past the end.
	 */
	public Cursor getTodaysGroups() {
		Cursor c = null;
		String[] column = new String[] { "insertion_timestamp" };
		String[] time = new String[] { "2015-03-25 04:00:00", "2015-03-26 04:00:00" };

		try {
			c = db.query("group_table", null, null, null, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
			}

			while (c.isAfterLast() == false) {
				String temp = c.getString(0);

				Log.d("Message: ", temp);

				c.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		}

		return c;
	}

	/**
	 * Stores a double in previous_version; getContactFromNumberWithVersion reads it back as a
	 * float.
	 */
	public void updatePreviousVersion(double parseFloat, String number) throws SQLiteException {

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("previous_version", parseFloat);

			db.update("contact", initialValues, "number = '" + number + "'",
					null);
		} catch (SQLiteException e) {
			throw e;
		}

	}

	/**
	 * Deletes by local _id from the message table only.
	 */
	public boolean deleteMessage(int id) {
		try {
			return db.delete("message", "_id=" + id, null) > 0;
		} catch (SQLiteException e) {

			throw e;
		}
	}

	/**
	 * Returns an empty Chat unless the chat exists and is active. LIMIT 1 means the loop runs at
	 * most once.
	 */
	public Chat getChatFromId(int chat_id) {
		Chat comment = new Chat();
		String[] column = new String[] { "_id", "status", "contact_id",
				"insertion_timestamp", "group_id", "last_message_timestamp",
				"timmer" };
		Cursor cursor = null;
		try {
			cursor = db.query("chat", column, " status = 'active' AND _id ="
					+ chat_id, null, null, null,
					"last_message_timestamp Desc LIMIT 1");
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				comment = cursorToChat(cursor);

				cursor.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return comment;
	}

	/**
	 * The hidden counterpart of getChatFromId. It returns an empty Chat unless the row's status is
	 * hidden.
	 */
	public Chat getHiddenChatFromId(int chat_id) {
		Chat comment = new Chat();
		String[] column = new String[] { "_id", "status", "contact_id",
				"insertion_timestamp", "group_id", "last_message_timestamp",
				"timmer" };
		Cursor cursor = null;
		try {
			cursor = db.query("chat", column, " status = 'hidden' AND _id ="
					+ chat_id, null, null, null,
					"last_message_timestamp Desc LIMIT 1");
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				comment = cursorToChat(cursor);

				cursor.moveToNext();
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return comment;
	}

	/**
	 * First upgrades this member's report for the message unless it is already read. It then
	 * checks whether a delivered or read row now exists, and inserts a new row with the report
	 * only if none does. The result is the update count, or the new row id when an insert ran.
	 * Example: with no row yet and report "delivered", the update touches 0 rows, the check finds
	 * nothing, and the insert's id is returned.
	 */
	public long addGroupDeliveryReport(GroupDeliveryReport report) {
		Cursor c = null;

		try {
			long result;
			try {

				ContentValues initialValues = new ContentValues();
				initialValues.put("report", report.getReport());

				// The report != 'read' condition keeps a read receipt from being downgraded by a
				// later delivery report.
				result = db.update("group_delivery_table", initialValues,
						"server_message_id = '" + report.getServerMessageId()
								+ "' AND contact_id = " + report.getContactId()
								+ " AND report != 'read' ", null);
				String[] column = new String[] { "report" };
				c = db.query("group_delivery_table", column,
						"server_message_id = '" + report.getServerMessageId()
								+ "' AND contact_id = " + report.getContactId()
								+ " AND (report = 'delivered' OR report = 'read')",
						null, null, null, null);
				String shouldUpdate;
				if (c.getCount() > 0) {
					c.moveToFirst();
					shouldUpdate = c.getString(0);

				} else {
					if (c.getCount() == 0) {
						ContentValues initialValues1 = new ContentValues();

						initialValues1.put("chat_id", report.getChatId());
						initialValues1.put("contact_id", report.getContactId());
						initialValues1.put("group_id", report.getGroupId());
						initialValues1.put("server_message_id",
								report.getServerMessageId());
						initialValues1.put("report", report.getReport());

						result = db.insert("group_delivery_table", null,
								initialValues1);
					}

				}

			} catch (SQLiteException e) {
				Log.e("Group Delivery Repport Function Error", e.toString());
				throw e;
			}
			return result;
		} finally {
			// Closes the checking cursor on every path, including a rethrown exception.
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * Counts map rows for the group, which can differ from the stored no_of_members.
	 */
	public int getGroupMemberCount(int id) {
		Cursor c = null;
		try {
			String[] column = new String[] { "contact_id" };
			c = db.query("group_contact_map", column, "group_id =" + id, null,
					null, null, null);
			if (c.getCount() > 0) {
				return c.getCount();
			} else {
				return 0;
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * A "read" request counts only read reports. Any other value counts that value plus read, so
	 * members who have read a message also count as having received it. Example: reports
	 * delivered, read and pending, asked for "delivered", give 2.
	 */
	public int getGroupReportCount(int id, String report, String smi) {
		Cursor c = null;
		try {
			String[] column = new String[] { "contact_id" };
			if (report.equals("read")) {

				c = db.query("group_delivery_table", column, "group_id =" + id
						+ " AND server_message_id = '" + smi
						+ "' AND report = '" + report + "'", null, null, null,
						null);
			} else {
				c = db.query("group_delivery_table", column, "group_id =" + id
						+ " AND server_message_id = '" + smi
						+ "' AND (report = '" + report + "' OR report = 'read')",
						null, null, null, null);
			}
			if (c.getCount() > 0) {
				return c.getCount();

			} else {
				return 0;
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * Returns server ids of one member's reports in the chat that are neither delivered nor read.
	 */
	public List<String> getPendingMessagesGroup(int chatId, int contactId) {

		List<String> messages = new ArrayList<String>();
		String[] column = new String[] { "server_message_id" };
		Cursor c = null;
		try {
			c = db.query("group_delivery_table", column, "chat_id = " + chatId
					+ " AND contact_id = " + contactId
					+ " AND report != 'delivered' AND report != 'read'", null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {

					messages.add(c.getString(0));
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return messages;

	}

	/**
	 * The column array holds one comma-joined string, which goes into the select list as written.
	 * It selects five columns, read at positions 0 to 4 in that order. Rows are ordered by
	 * group_id.
	 */
	public List<GroupDeliveryReport> getPendingMessagesGroup(int contactId) {

		List<GroupDeliveryReport> messages = new ArrayList<GroupDeliveryReport>();
		String[] column = new String[] { "_id,group_id,contact_id,server_message_id,chat_id" };
		Cursor c = null;
		try {
			c = db.query("group_delivery_table", column, "contact_id = "
					+ contactId
					+ " AND report != 'delivered' AND report != 'read'", null,
					null, null, "group_id");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					GroupDeliveryReport temp = new GroupDeliveryReport();
					temp.setId(c.getInt(0));
					temp.setGroupId(c.getInt(1));
					temp.setContactId(c.getInt(2));
					temp.setServerMessageId(c.getString(3));
					temp.setChatId(c.getInt(4));
					messages.add(temp);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return messages;

	}

	/**
	 * Adds a pending report for each member who has none for this server id. Calling it again for
	 * the same message therefore adds no duplicates.
	 */
	public void insertGroupReport(List<Integer> members, int chatId, String smi,
			int groupId) {
		try {

			for (int i = 0; i < members.size(); i++) {

				// checkReport matches on server id and contact only.
				if (!checkReport(groupId, smi, members.get(i))) {

					ContentValues initialValues = new ContentValues();

					initialValues.put("chat_id", chatId);
					initialValues.put("contact_id", members.get(i));
					initialValues.put("group_id", groupId);
					initialValues.put("server_message_id", smi);
					initialValues.put("report", "pending");
					db.insert("group_delivery_table", null, initialValues);

				}

			}

		} catch (SQLiteException e) {
			Log.e("Group Delivery Repport Function Error", e.toString());
			throw e;
		}

	}

	/**
	 * Returns true when any report row exists for the server id and contact. An exception is
	 * printed and counts as no row.
	 */
	private boolean checkReport(int groupId, String smi, Integer contactId) {

		Cursor c = null;

		try {
			String[] column = new String[] { "report" };
			c = db.query("group_delivery_table", column,
					"server_message_id = '" + smi + "' AND contact_id = "
							+ contactId, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				return true;

			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

	}

	/**
	 * Every delivered message in the chat becomes read, stamped with the current local time from
	 * getTime. Rows with any other status are untouched.
	 */
	public int updateStatusToRead(int chatId) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");
			initialValues.put("read_timestamp", getTime());
			return db.update("message", initialValues, "chat_id =" + chatId
					+ " AND status = 'delivered'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}

	}
	
	/**
	 * Same as updateStatusToRead(int), run against walkie_talkie_message.
	 */
	public int updatePPTStatusToRead(int chatId) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");
			initialValues.put("read_timestamp", getTime());
			return db.update("walkie_talkie_message", initialValues,
					"chat_id =" + chatId + " AND status = 'delivered'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}

	}

	/**
	 * Local time as "yyyy-MM-dd HH:mm:ss", the same text format getTodaysMessages compares
	 * against.
	 */
	public String getTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * Sets read unconditionally for every row with the server id, without a read_timestamp.
	 */
	public int updateStatusToReadSMI(String serverMessageId) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");
			return db.update("message", initialValues, "server_message_id = '"
					+ serverMessageId + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}
	
	/**
	 * Same as updateStatusToReadSMI, run against walkie_talkie_message.
	 */
	public int updatePPTStatusToReadSMI(String serverMessageId) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");
			return db.update("walkie_talkie_message", initialValues,
					"server_message_id = '" + serverMessageId + "'", null);
		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Changes only delivered reports to read for this member across the whole chat; pending rows
	 * keep their value.
	 */
	public void updateGroupMsgStatusToRead(int chatId, int contactId) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("report", "read");
			db.update("group_delivery_table", initialValues, "chat_id = "
					+ chatId + " AND contact_id = " + contactId
					+ " AND report = 'delivered' ", null);

		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}

	}

	/**
	 * Changes any report except read, pending included, to read for one member and one message.
	 */
	public void updateGroupMsgStatusToRead(int chatId, int contactId, String Smi) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("report", "read");
			db.update("group_delivery_table", initialValues, "chat_id = "
					+ chatId + " AND contact_id = " + contactId
					+ " AND server_message_id = '" + Smi
					+ "' AND report != 'read'", null);

		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}

	}

	/**
	 * Returns server ids this member has read in the group chat, keeping only those whose local
	 * message row is still delivered. That costs one extra query per report row.
	 */
	public List<String> getRecentlyModifiedSMI(int chatId, int contactId) {
		List<String> smiOfMessages = new ArrayList<String>();
		Cursor c = null;
		try {

			String query = "SELECT server_message_id FROM group_delivery_table WHERE chat_id = "
					+ chatId
					+ " AND contact_id = "
					+ contactId
					+ " AND report = 'read'";
			c = db.rawQuery(query, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					if (smiDeliveryChecker(c.getString(0)))
						smiOfMessages.add(c.getString(0));
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {

			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return smiOfMessages;

	}

	/**
	 * Returns true when a local message with the server id has status delivered.
	 */
	private boolean smiDeliveryChecker(String smi) {

		Cursor c = null;

		try {
			String[] column = new String[] { "_id" };
			c = db.query("message", column, "server_message_id = '" + smi
					+ "' AND status = 'delivered'", null, null, null, null);
			if (c.getCount() > 0)
				return true;

		} catch (SQLiteException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		return false;

	}

	/**
	 * Returns every member's report for one message, with the report value at position 5 of the
	 * joined column string.
	 */
	public List<GroupDeliveryReport> getGroupReport(String smi) {
		Cursor c = null;
		List<GroupDeliveryReport> messages = new ArrayList<GroupDeliveryReport>();
		try {
			String[] column = new String[] { "_id,group_id,contact_id,server_message_id,chat_id, report" };
			c = db.query("group_delivery_table", column,
					"server_message_id = '" + smi + "'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					GroupDeliveryReport temp = new GroupDeliveryReport();
					temp.setId(c.getInt(0));
					temp.setGroupId(c.getInt(1));
					temp.setContactId(c.getInt(2));
					temp.setServerMessageId(c.getString(3));
					temp.setChatId(c.getInt(4));
					temp.setReport(c.getString(5));
					messages.add(temp);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return messages;

	}

	/**
	 * Returns null when no row has the id. Any exception also yields null, because the catch
	 * swallows it.
	 */
	public String getSMIFromId(int id) {
		String[] column = new String[] { "server_message_id" };
		Cursor c = null;
		try {

			c = db.query("message", column, "_id =" + id, null, null, null,
					null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				return c.getString(0);
			}
		} catch (Exception e) {
			// any failure is reported as no server message id
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return null;
	}
	
	/**
	 * Same as getSMIFromId, run against walkie_talkie_message.
	 */
	public String getPPTSMIFromId(int id) {
		String[] column = new String[] { "server_message_id" };
		Cursor c = null;
		try {

			c = db.query("walkie_talkie_message", column, "_id =" + id, null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				return c.getString(0);
			}
		} catch (Exception e) {
			// any failure is reported as no server message id
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return null;
	}

	/**
	 * Updates both key columns and never inserts, so the profile row for the number must already
	 * exist, for example from insertInUserProfile.
	 */
	public void insertpPPKUserProfile(String number, String privateKey,
			String publicKey) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("private_key", privateKey);
			initialValues.put("public_key", publicKey);

			int result = db.update("user_profile", initialValues, "number = '"
					+ number + "'", null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Writes the same chat_status column as saveChatStatus, with the parameters in the opposite
	 * order.
	 */
	public void updateChatStatusUserProfile(String number, String status) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("chat_status", status);

			int result = db.update("user_profile", initialValues, "number = '"
					+ number + "'", null);

		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Reads by position: _id, chat_id, contact_id, contact_session_key, owner_session_key.
	 */
	public HiddenChatKey cursorToHiddenChatKey(Cursor cursor) {
		HiddenChatKey comment = new HiddenChatKey();
		comment.setId(cursor.getInt(0));
		comment.setChatId(cursor.getInt(1));
		comment.setContactId(cursor.getInt(2));
		comment.setContactSessionKey(cursor.getString(3));
		comment.setOwnerSessionKey(cursor.getString(4));
		return comment;
	}

	/**
	 * Returns the contact's hidden chat id, or 0. Active chats with the same contact are ignored.
	 */
	public int getHiddenChatId(int toId) {
		String[] column = new String[] { "_id" };
		Cursor c = null;
		try {

			c = db.query("chat", column, "contact_id =" + toId
					+ " AND status = 'hidden'", null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.isAfterLast() == false) {

					return c.getInt(0);

				} else
					return 0;

			} else
				return 0;

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

	}

	/**
	 * Inserts without checking for an existing hidden chat; getHiddenChatId provides that lookup.
	 * Returns the new row id.
	 */
	public int newHiddenChat(int toId) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("contact_id", toId);
			initialValues.put("status", "hidden");
			return (int) db.insert("chat", null, initialValues);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Returns an empty HiddenChatKey when the chat has no key row, otherwise the first row.
	 */
	public HiddenChatKey getHiddenChatKeys(int chatId) {
		String[] column = new String[] { "_id,chat_id,contact_id,contact_session_key, owner_session_key" };
		Cursor c = null;
		HiddenChatKey result = new HiddenChatKey();
		try {
			c = db.query("hidden_chat_keys_table", column, "chat_id =" + chatId,
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (c.isAfterLast() == false)
					result = cursorToHiddenChatKey(c);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return result;
	}

	/**
	 * Inserts only the owner's key. The contact's key is filled in later by saveSessionKey, which
	 * updates by chat id.
	 */
	public int insertHiddenKeys(int chatId, int toId, String key) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("chat_id", chatId);
			initialValues.put("contact_id", toId);
			initialValues.put("owner_session_key", key);
			return (int) db.insert("hidden_chat_keys_table", null, initialValues);

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Returns rows updated, which is 0 when the number has no contact row.
	 */
	public int saveContactPublicKey(String number, String publicKey) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("contact_public_key", publicKey);

			return db.update("contact", initialValues, "number = '" + number
					+ "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Returns null when the contact is missing or has no stored key.
	 */
	public String getContactPublicKey(String number) {

		String[] column = new String[] { "contact_public_key" };
		Cursor c = null;
		String result = null;
		try {
			c = db.query("contact", column, "number = '" + number + "'", null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Updates every key row for the chat, and returns 0 if insertHiddenKeys has not yet created
	 * one.
	 */
	public int saveSessionKey(int chatId, String sessionKey) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("contact_session_key", sessionKey);
			return db.update("hidden_chat_keys_table", initialValues,
					"chat_id = " + chatId, null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * The chat id is bound as an argument. In LIKE, % matches any run of characters and _ matches
	 * any single character. Unread rows are skipped, and the last match the cursor yields is
	 * returned.
	 */
	public String getHiddenExtraMessage(int chatId) {
		String[] column = new String[] { "server_message_id" };
		String result = null;
		Cursor c = null;
		try {
			c = db.query("message", column,
					"chat_id = ? AND message_data LIKE '%h_public%' AND status != 'unread'",
					new String[] { String.valueOf(chatId) }, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Returns the stored pin_code for the profile, or null when the number has no profile row.
	 */
	public String getPinCode(String number) {

		String[] column = new String[] { "pin_code" };
		String result = null;
		Cursor c = null;
		try {
			c = db.query("user_profile", column, "number ='" + number + "'",
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Reads the chat_status value that saveChatStatus and updateChatStatusUserProfile write; null
	 * when the profile is missing.
	 */
	public String getChatStatus(String number) {

		String[] column = new String[] { "chat_status" };
		String result = null;
		Cursor c = null;
		try {
			c = db.query("user_profile", column, "number ='" + number + "'",
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Stores the caller's value as given, with no transformation here.
	 */
	public int savePinCode(String digest, String number) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("pin_code", digest);
			return db.update("user_profile", initialValues, "number = '"
					+ number + "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	public int saveChatStatus(String status, String number) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("chat_status", status);
			return db.update("user_profile", initialValues, "number = '"
					+ number + "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * For a local edit: replaces the text, marks it edited and resets status to pending, which
	 * makes getEditedPendingMessages return it.
	 */
	public int saveEditMessage(String smi, String message) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("message_data", message);
			initialValues.put("status", "pending");
			initialValues.put("edited", "true");
			return db.update("message", initialValues, "server_message_id = '"
					+ smi + "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}
	
	/**
	 * For an incoming edit: replaces the text and marks it edited, leaving status as it was.
	 */
	public int saveReceivedEditMessage(String smi, String message) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("message_data", message);
			initialValues.put("edited", "true");
			return db.update("message", initialValues, "server_message_id = '"
					+ smi + "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Writes nothing. It returns 1 when a message with the server id exists and its stored text
	 * differs from message, otherwise 0. Example: stored "hi" and new "hi!" give 1; identical text
	 * or an unknown id gives 0.
	 */
	public int saveToEditMessage(String smi, String message) {
		Message comment = new Message();

		String[] column = new String[] { "_id", "message_data", "type",
				"status", "server_message_id", "edited" };
		Cursor cursor = null;

		try {
			cursor = db.query("message", column, "server_message_id = '" + smi
					+ "'", null, null, null, "_id Desc LIMIT 1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				comment.setId(cursor.getInt(0));
				comment.setMessage(cursor.getString(1));
				comment.setType(cursor.getString(2));
				comment.setStatus(cursor.getString(3));
				comment.setServerMessageId(cursor.getString(4));
				comment.setEdited(cursor.getString(5));

			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		try {

			if (comment != null && comment.getId() != 0
					&& !message.equals(comment.getMessage())) {
				return 1;
			} else
				return 0;

		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Removes every member report for the message and returns how many rows were deleted.
	 */
	public int deleteGroupDeliver(String serverMessageId) {
		try {
			return db.delete("group_delivery_table", "server_message_id= '"
					+ serverMessageId + "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Writes the chat's timmer column, which getChatTimmer and cursorToChat read back.
	 */
	public int saveChatTimmer(String status, int id) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("timmer", status);
			return db.update("chat", initialValues, "_id =" + id, null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Returns 0 when the number has no profile row.
	 */
	public int saveSlowNetMode(String status, String number) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("slow_net_mode", status);
			return db.update("user_profile", initialValues, "number = '"
					+ number + "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Returns null when the number has no profile row.
	 */
	public String getSlowNetMode(String number) {
		String[] column = new String[] { "slow_net_mode" };
		String result = null;
		Cursor c = null;
		try {
			c = db.query("user_profile", column, "number ='" + number + "'",
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Returns null for an unknown chat or an unset value.
	 */
	public String getChatTimmer(int id) {
		String[] column = new String[] { "timmer" };
		String result = null;
		Cursor c = null;
		try {
			c = db.query("chat", column, "_id = " + id, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Returns id, text and type of the Message
	 * 
	 * @param serverMessageId
	 * @return
	 */
	public Message getMessageType(String serverMessageId) {
		// Fills only the id, text and type of the newest row with the server id; all other fields
		// keep their defaults.
		Message comment = new Message();

		String[] column = new String[] { "_id", "message_data", "type" };
		Cursor cursor = null;

		try {
			cursor = db.query("message", column, "server_message_id = '"
					+ serverMessageId + "'", null, null, null,
					"_id Desc LIMIT 1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				comment.setId(cursor.getInt(0));
				comment.setMessage(cursor.getString(1));
				comment.setType(cursor.getString(2));

			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return comment;
	}

	/**
	 * Changes only an unread row to read and stamps it; returns 0 otherwise.
	 */
	public int saveReadTimeStampUnRead(int id, String timestamp) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("read_timestamp", timestamp);
			initialValues.put("status", "read");
			return db.update("message", initialValues, "_id =" + id
					+ " AND status = 'unread'", null);
		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Stamps read_timestamp regardless of status, which is left as it was.
	 */
	public int saveReadTimeStamp(int id, String timestamp) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("read_timestamp", timestamp);
			return db.update("message", initialValues, "_id =" + id, null);
		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * A boolean form of checkMember: true when the group and contact pair has a map row.
	 */
	public boolean checkContactInGroup(int groupId, int id) {
		boolean result = false;
		String[] column = new String[] { "_id" };
		Cursor c = null;
		try {
			c = db.query("group_contact_map", column, "group_id =" + groupId
					+ " AND contact_id = " + id, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {
					result = true;
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;

	}

	/**
	 * Returns the sender_msg_id of the chat's newest received message, or 0 when there is none.
	 */
	public int getLastReceivedMessageFromId(int chatId) {
		String[] column = new String[] { "sender_msg_id" };
		Cursor c = null;
		int result = 0;
		try {

			c = db.query("message", column, "chat_id = " + chatId
					+ " AND type = 'received'", null, null, null,
					"datetime(insertion_timestamp) Desc LIMIT 1");
			if (c.getCount() > 0) {
				c.moveToFirst();
				result = c.getInt(0);

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Parses messageId as a local _id, and only sent rows are updated. A NumberFormatException is
	 * logged by the general catch and rethrown.
	 */
	public int updateMessagetoRead(String messageId) throws Exception {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("status", "read");
			initialValues.put("read_timestamp", getTime());
			return db.update("message", initialValues, "_id ="
					+ Integer.parseInt(messageId) + " AND type = 'sent'", null);
		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		} catch (Exception e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}

	/**
	 * Sets the chat's autoplayback column and returns the number of chats updated.
	 */
	public int updateAutoPlay(int chatId, String value) throws Exception {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("autoplayback", value);
			String temp = "_id = " + chatId;
			return db.update("chat", initialValues, temp, null);
		} catch (SQLiteException e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		} catch (Exception e) {
			Log.e("UpdateMessage Function Error", e.toString());
			throw e;
		}
	}
	
	/**
	 * Returns "" rather than null when no walkie_talkie_message row has the server id.
	 */
	public String getAudioPath(String smi) {
		String[] column = new String[] { "audio_url" };
		Cursor c = null;
		String result = "";
		try {

			c = db.query("walkie_talkie_message", column,
					"server_message_id = '" + smi + "'", null, null, null,
					"datetime(insertion_timestamp) Desc LIMIT 1");
			if (c.getCount() > 0) {
				c.moveToFirst();
				result = c.getString(0);

			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}
	
	/**
	 * Builds an unknown contact whose name and number are both the given value, with its arn taken
	 * from Paremeters. It is inserted only when the number is absent; otherwise the method returns
	 * false. Its unknown status lets saveSingleContacts or saveContacts promote it later.
	 */
	public boolean saveDefaultContact(String defaultContact) throws SQLiteException {
		try {
			Contact c = new Contact();
			c.setName(defaultContact);
			c.setNumber(defaultContact);
			c.setArn(Paremeters.telloArn);
			c.setStatus("unknown");
			// A failure in BaseActivity.getImage is printed and does not stop the save.
			try {
				c.setThumbnail(BaseActivity.getImage());
			} catch (Exception e) {
				e.printStackTrace();
			}

			boolean success = true;

			Contact check;
			check = checkContact(c.getNumber());
			if (check == null) {
				String number = c.getNumber();
				String sql = "INSERT INTO contact (name, number, status,arn) VALUES(?,?,?,?)";
				db.execSQL(sql, new Object[] { String.valueOf(c.getName()),
						String.valueOf(c.getNumber()),
						String.valueOf(c.getStatus()),
						String.valueOf(c.getArn()) });
			} else {
				System.err.print("Error in wirting db");
				success = false;
			}

			return success;
		} catch (SQLiteException e) {
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * Any exception is printed and 0 is returned, the same value as when no profile row matches.
	 */
	public int setUserDefaultContact(String defaultContact, String subscriptionArn, String number) throws SQLiteException {
		int result = 0;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("default_contact", defaultContact);
			initialValues.put("subscription_arn", subscriptionArn);
			result = db.update("user_profile", initialValues, "number = '"
					+ number + "'", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;

	}
	
	/**
	 * Returns the profile's subscription arn written by setUserDefaultContact, or null.
	 */
	public String getSubscriptionArn(String number) {

		String[] column = new String[] { "subscription_arn" };
		String result = null;
		Cursor c = null;
		try {
			c = db.query("user_profile", column, "number ='" + number + "'",
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getString(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}
	
	/**
	 * Returns 0 when the number has no profile row or the counter is unset.
	 */
	public int getImageCounter(String number) throws SQLiteException {

		String[] column = new String[] { "image_counter" };
		int result = 0;
		Cursor c = null;
		try {
			c = db.query("user_profile", column, "number ='" + number + "'",
					null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					result = c.getInt(0);
					c.moveToNext();
				}
			}

		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}
	
	/**
	 * Returns 0 when the number has no profile row, in which case the counter is not stored.
	 */
	public int saveImageCounter(int counter, String number) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("image_counter", counter);
			return db.update("user_profile", initialValues, "number = '"
					+ number + "'", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}

}
