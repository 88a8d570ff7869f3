/*
 * Copies rows from caller-supplied cursors into the backup database, one method per table, each
 * replacing that table's whole contents. The constructor opens the writable database through
 * BackupSQLiteHelper and stores it, with the helper and a preferences handle, in static fields, so
 * every instance shares the connection opened last. Each insert method starts from the cursor's
 * current row and stops at isAfterLast, so the caller must already have moved the cursor to its
 * first row. BackupDbObject hands out one adapter and replaces it once opendb reports the
 * connection closed.
 */
package com.solmetix.tello.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import com.solmetix.tello.R;

public class BackupDbAdapter {

	/**
	 * These fields are static, so constructing a new adapter replaces the connection used by every
	 * existing instance.
	 */
	static BackupSQLiteHelper mdb;
	static SQLiteDatabase db;
	static SharedPreferences savedValues;
	private int inc = 0;

	/************
	 * 
	 * CONSTRUCTOR BUDDY!
	 *************/

	public BackupDbAdapter(Context c) {
		mdb = new BackupSQLiteHelper(c);
		// On first use this creates the file and runs the helper's onCreate; when the stored
		// version is lower than DATABASE_VERSION it runs onUpgrade instead.
		db = mdb.getWritableDatabase();
		
		String preferences = c.getString(R.string.preferences);
		savedValues = c.getSharedPreferences(preferences, Context.MODE_PRIVATE); 
		
		if (Build.VERSION.SDK_INT > 9) {
			// Above API 9 the handle is reopened with MODE_MULTI_PROCESS, which makes it reload
			// values that another process wrote.
			savedValues = c.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
		}
	}

	/*********************
	 * 
	 * INSERTIONS ARE BY HERE!
	 *********************/
	
	public void insertIntoMessage(Cursor c) {
		db.beginTransaction();
		try {
			// The delete and the inserts run in one transaction. If a later step throws, the
			// table keeps its earlier copy.
			db.delete(BackupSQLiteHelper.TABLE_MESSAGE, null, null);
			// An empty cursor counts as after-last, so the loop is skipped and the table is left
			// empty, because the delete still commits.
			while(!c.isAfterLast()) {
				Log.d("id: ", c.getString(0));
				Log.d("Message: ", c.getString(1));
			    ContentValues initialValues = new ContentValues();
				// The source _id is copied, so backup rows keep their original ids instead of
				// fresh autoincrement values. The first five columns are read by position and must
				// arrive in this order.
				initialValues.put(BackupSQLiteHelper.COLUMN_ID, c.getString(0));
				initialValues.put("message_data", c.getString(1));
				initialValues.put("image_url", c.getString(2));
				initialValues.put("audio_url", c.getString(3));
				initialValues.put("video_url", c.getString(4));
				// From here on, columns are found by name, so their position in the source does
				// not matter.
				initialValues.put("uploading_status", c.getString(c.getColumnIndex("uploading_status")));
				initialValues.put("server_message_id", c.getString(c.getColumnIndex("server_message_id")));
				initialValues.put("chat_id", c.getString(c.getColumnIndex("chat_id")));
				initialValues.put("contact_id", c.getString(c.getColumnIndex("contact_id")));
				initialValues.put("type", c.getString(c.getColumnIndex("type")));
				initialValues.put("report", c.getString(c.getColumnIndex("report")));
				initialValues.put("status", c.getString(c.getColumnIndex("status")));
				initialValues.put("insertion_timestamp", c.getString(c.getColumnIndex("insertion_timestamp")));
				initialValues.put("version_no", c.getString(c.getColumnIndex("version_no")));
				// insert returns -1 instead of throwing when a row is rejected, for example by a
				// NOT NULL column; that row is then missing but the transaction still commits.
				db.insert(BackupSQLiteHelper.TABLE_MESSAGE, null,
						initialValues);
				Log.d("ID: "+c.getString(0), "INSERTEDD!");
				c.moveToNext();
			}	
			// Without this mark, endTransaction rolls back both the delete and the inserts.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			// The exception is rethrown unchanged, and the delete is rolled back.
			throw e;
		} finally {
			// endTransaction runs in finally so the transaction is always closed, whether it
			// commits or rolls back.
			db.endTransaction();
		}

	}

	/**
	 * Same replace-all copy for chat; columns placed differently in the source are read by name.
	 */
	public void insertIntoChat(Cursor c) {
		db.beginTransaction();
		try {
			db.delete(BackupSQLiteHelper.TABLE_CHAT, null, null);
			while(!c.isAfterLast()) {
				Log.d("id: ", c.getString(0));
				Log.d("Status: ", c.getString(1));
			    ContentValues initialValues = new ContentValues();
				// Positions 0 to 3 must be _id, status, contact_id and group_id in that order.
				initialValues.put(BackupSQLiteHelper.COLUMN_ID, c.getString(0));
				initialValues.put("status", c.getString(1));
				initialValues.put("contact_id", c.getString(2));
				initialValues.put("group_id", c.getString(3));
				initialValues.put("insertion_timestamp", c.getString(c.getColumnIndex("insertion_timestamp")));
				initialValues.put("last_message_timestamp", c.getString(c.getColumnIndex("last_message_timestamp")));
				initialValues.put("version_no", c.getString(c.getColumnIndex("version_no")));
				db.insert(BackupSQLiteHelper.TABLE_CHAT, null,
						initialValues);
				Log.d("ID: "+c.getString(0), "INSERTEDD!");
				c.moveToNext();
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			throw e;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Same replace-all copy for contact; columns placed differently in the source are read by
	 * name. Column 3 is read as a blob for thumbnail.
	 */
	public void insertIntoContact(Cursor c) {
		db.beginTransaction();
		try {
			db.delete(BackupSQLiteHelper.TABLE_CONTACT, null, null);
			while(!c.isAfterLast()) {
				Log.d("id: ", c.getString(0));
				Log.d("name: ", c.getString(1));
			    ContentValues initialValues = new ContentValues();
				initialValues.put(BackupSQLiteHelper.COLUMN_ID, c.getString(0));
				initialValues.put("name", c.getString(1));
				initialValues.put("number", c.getString(2));
				initialValues.put("thumbnail", c.getBlob(3));
				initialValues.put("profile_image_uri", c.getString(4));
				initialValues.put("arn", c.getString(5));
				initialValues.put("lastseen", c.getString(6));
				// Positions 0 to 8 are fixed; only status and version_no are looked up by name.
				initialValues.put("insertion_timestamp", c.getString(7));
				initialValues.put("loginstatus", c.getString(8));
				initialValues.put("status", c.getString(c.getColumnIndex("status")));
				initialValues.put("version_no", c.getString(c.getColumnIndex("version_no")));
				
				db.insert(BackupSQLiteHelper.TABLE_CONTACT, null,
						initialValues);
				Log.d("ID: "+c.getString(0), "INSERTEDD!");
				c.moveToNext();
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			throw e;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Same replace-all copy for user_profile; columns placed differently in the source are read by
	 * name. Columns 4 and 5 are read as blobs.
	 */
	public void insertIntoUserProfile(Cursor c) {
		db.beginTransaction();
		try {
			db.delete(BackupSQLiteHelper.TABLE_USER_PROFILE, null, null);
			while(!c.isAfterLast()) {
				Log.d("id: ", c.getString(0));
				Log.d("name: ", c.getString(1));
			    ContentValues initialValues = new ContentValues();
				// Positions 0 to 11 are fixed. In the schema, regid, arn and countrycode are NOT
				// NULL, so a null in any of them makes insert drop that row.
				initialValues.put(BackupSQLiteHelper.COLUMN_ID, c.getString(0));
				initialValues.put("name", c.getString(1));
				initialValues.put("number", c.getString(2));
				initialValues.put("lastseen", c.getString(3));
				initialValues.put("thumbnail", c.getBlob(4));
				initialValues.put("profile_image", c.getBlob(5));
				initialValues.put("profile_status", c.getString(6));
				initialValues.put("insertion_timestamp", c.getString(7));
				initialValues.put("loginstatus", c.getString(8));
				initialValues.put("status", c.getString(9));
				initialValues.put("regid", c.getString(10));
				initialValues.put("arn", c.getString(11));
				initialValues.put("countrycode", c.getString(c.getColumnIndex("countrycode")));
				initialValues.put("version_no", c.getString(c.getColumnIndex("version_no")));
				
				db.insert(BackupSQLiteHelper.TABLE_USER_PROFILE, null,
						initialValues);
				Log.d("ID: "+c.getString(0), "INSERTEDD!");
				c.moveToNext();
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			throw e;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Same replace-all copy for group_contact_map; version_no is read by name.
	 */
	public void insertIntoGroupContactMap(Cursor c) {
		db.beginTransaction();
		try {
			db.delete(BackupSQLiteHelper.TABLE_GROUP_CONTACT_MAP, null, null);
			while(!c.isAfterLast()) {
				Log.d("id: ", c.getString(0));
				Log.d("contact_id: ", c.getString(1));
			    ContentValues initialValues = new ContentValues();
				initialValues.put(BackupSQLiteHelper.COLUMN_ID, c.getString(0));
				initialValues.put("contact_id", c.getString(1));
				initialValues.put("group_id", c.getString(2));
				initialValues.put("subscription_arn", c.getString(3));
				// insertion_timestamp is read by position here, unlike in the message and chat
				// copies.
				initialValues.put("insertion_timestamp", c.getString(4));
				initialValues.put("version_no", c.getString(c.getColumnIndex("version_no")));
				db.insert(BackupSQLiteHelper.TABLE_GROUP_CONTACT_MAP, null,
						initialValues);
				Log.d("ID: "+c.getString(0), "INSERTEDD!");
				c.moveToNext();
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			throw e;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Same replace-all copy for group_table; version_no is read by name.
	 */
	public void insertIntoGroup(Cursor c) {
		db.beginTransaction();
		try {
			db.delete(BackupSQLiteHelper.TABLE_GROUP, null, null);
			while(!c.isAfterLast()) {
				Log.d("id: ", c.getString(0));
				Log.d("name: ", c.getString(1));
			    ContentValues initialValues = new ContentValues();
				initialValues.put(BackupSQLiteHelper.COLUMN_ID, c.getString(0));
				initialValues.put("name", c.getString(1));
				// The count is passed as text; the column's integer affinity stores numeric text
				// as an integer.
				initialValues.put("no_of_members", c.getString(2));
				initialValues.put("status", c.getString(3));
				initialValues.put("group_arn", c.getString(4));
				initialValues.put("created_by", c.getString(5));
				initialValues.put("canonical_name", c.getString(6));
				initialValues.put("insertion_timestamp", c.getString(7));
				// last_message_timestamp is not copied, so it stays null in the backup.
				initialValues.put("version_no", c.getString(c.getColumnIndex("version_no")));
				
				db.insert(BackupSQLiteHelper.TABLE_GROUP, null,
						initialValues);
				Log.d("ID: "+c.getString(0), "INSERTEDD!");
				c.moveToNext();
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			throw e;
		} finally {
			db.endTransaction();
		}

	}

	
	/**
	 * Despite its name, this reads the contact table and prints each contact name to standard
	 * output.
	 */
	public void displayAllMessages()
	{
		String selectQuery = "select * from "+BackupSQLiteHelper.TABLE_CONTACT;
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
               String name=cursor.getString(cursor.getColumnIndex("name"));
               System.out.println("name: "+name);
               cursor.moveToNext();
            }
		}

	}
	
	/**
	 * BackupDbObject calls this to decide whether the shared adapter can be reused.
	 */
	public boolean opendb(){
		return db.isOpen();
	}
	
	public void closedb(){
		// The check makes a second close harmless.
		if(db.isOpen()){
		db.close();
		}
	}

}
