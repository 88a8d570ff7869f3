/*
 * Defines the backup database schema: six tables, each with an autoincrement _id, an insertion
 * timestamp that defaults to local time, and a version_no starting at 1.0. SQLiteOpenHelper calls
 * onCreate when the database file is new and onUpgrade when DATABASE_VERSION is higher than the
 * stored version. The upgrade drops every table and rebuilds the schema, discarding all stored
 * rows. Each table has a BEFORE UPDATE trigger that adds 0.1 to the version_no of the row being
 * updated.
 */
package com.solmetix.tello.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BackupSQLiteHelper extends SQLiteOpenHelper{
	
	/**
	 * The file is created in the app's private databases directory under this name.
	 */
	public static final String DATABASE_NAME = "chatappbackupdatabase.db";
	/**
	 * Raising this value runs onUpgrade on the next open, which erases all backed-up data.
	 */
	public static final int DATABASE_VERSION = 1;

	// Table that stores information of all the contacts of a user.
	public static final String TABLE_CONTACT="contact";
	// Table that stores information about all the messages received/ sent by a user.
	public static final String TABLE_MESSAGE="message";
	//  Table that stores information about all the 1-1 chats.
	public static final String TABLE_CHAT="chat";
	//  Table that stores information about the user.
	public static final String TABLE_USER_PROFILE="user_profile";
	//  Table that stores information about all the group chats.
	public static final String TABLE_GROUP="group_table";
	//  Table that has a group id associated with its members.
	public static final String TABLE_GROUP_CONTACT_MAP="group_contact_map";
	
	
	/**
	 * Android cursor adapters expect a primary key column named _id.
	 */
	public static final String COLUMN_ID="_id";

	
	/**
	 * number and status are NOT NULL with no default, so every copied contact must supply both.
	 */
	public static final String CREATE_TABLE_CONTACT="create table IF NOT EXISTS "
			+TABLE_CONTACT
			+" (_id integer primary key autoincrement, name text not null, number text not null, thumbnail blob,profile_image_uri text,arn text, lastseen text, insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, loginstatus text, status text NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
	
	public static final String CREATE_TABLE_MESSAGE="create table IF NOT EXISTS "
			+TABLE_MESSAGE
			+" (_id integer primary key autoincrement, message_data text , image_url text , audio_url  text,  video_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
	
	public static final String CREATE_TABLE_CHAT="create table IF NOT EXISTS "
			+TABLE_CHAT
			+" (_id integer primary key autoincrement, status text not null, contact_id integer , group_id  integer ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, last_message_timestamp TIMESTAMP , version_no REAL NOT NULL DEFAULT (1.0));";
	
	/**
	 * regid, arn and countrycode have no default and are NOT NULL, so copied profiles must carry
	 * all three.
	 */
	public static final String CREATE_TABLE_USER_PROFILE="create table IF NOT EXISTS "
			+TABLE_USER_PROFILE+
			" (_id integer primary key autoincrement, name text , number text not null, lastseen text,thumbnail blob,profile_image blob,profile_status text, insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, loginstatus text, status text , regid text NOT NULL, arn text NOT NULL, countrycode text NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
	
	/**
	 * last_message_timestamp exists here, but no column is copied into it.
	 */
	public static final String CREATE_TABLE_GROUP="create table IF NOT EXISTS "
			+ TABLE_GROUP
			+ " (_id integer primary key autoincrement, name text not null, no_of_members integer , status text,  group_arn text,  created_by text,  canonical_name text,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, last_message_timestamp TIMESTAMP , version_no REAL NOT NULL DEFAULT (1.0));";

	public static final String CREATE_TABLE_GROUP_CONTACT_MAP="create table IF NOT EXISTS "
			+TABLE_GROUP_CONTACT_MAP
			+" (_id integer primary key autoincrement, contact_id integer , group_id  integer ,subscription_arn text, insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, last_message_timestamp TIMESTAMP , version_no REAL NOT NULL DEFAULT (1.0));";


	public BackupSQLiteHelper(Context context) {
		// A null cursor factory makes queries return the standard SQLite cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("Creating backup DB tables");
        // creating all the tables
		String sql;
		// Each table is created before its trigger, because a trigger can only attach to an
		// existing table.
		db.execSQL(CREATE_TABLE_CONTACT);
		// As an example, the first update of a contact row raises version_no from 1.0 to 1.1, and
		// the next raises it to 1.2.
		sql = "CREATE TRIGGER IF NOT EXISTS "+"contact_onUpdate "
				+" BEFORE UPDATE  ON "+TABLE_CONTACT
				+" BEGIN"
				+" UPDATE "+TABLE_CONTACT
				+"  SET version_no " +" = "+"old.version_no "+"+ "+ "0.1"
				+"   WHERE _id  = old._id;"
				+" END;";

		db.execSQL(sql);
		// This statement has no IF NOT EXISTS. That works because onCreate runs only on a new
		// database, and dropping the contact table in onUpgrade also drops this index.
		db.execSQL("CREATE INDEX contact_number_index ON contact (number);");
		
		db.execSQL(CREATE_TABLE_MESSAGE);
		
		sql = "CREATE TRIGGER IF NOT EXISTS "+"message_onUpdate "
				+" BEFORE UPDATE  ON "+TABLE_MESSAGE
				+" BEGIN"
				+" UPDATE "+TABLE_MESSAGE
				+"  SET version_no " +" = "+"old.version_no "+"+ "+ "0.1"
				+"   WHERE _id  = old._id;"
				+" END;";

		db.execSQL(sql);
		
		db.execSQL(CREATE_TABLE_CHAT);
		sql = "CREATE TRIGGER IF NOT EXISTS "+"chat_onUpdate "
				+" BEFORE UPDATE  ON "+TABLE_CHAT
				+" BEGIN"
				+" UPDATE "+TABLE_CHAT
				+"  SET version_no " +" = "+"old.version_no "+"+ "+ "0.1"
				+"   WHERE _id  = old._id;"
				+" END;";

		db.execSQL(sql);
		
		db.execSQL(CREATE_TABLE_USER_PROFILE);
		sql = "CREATE TRIGGER IF NOT EXISTS "+"user_profile_onUpdate "
				+" BEFORE UPDATE  ON "+TABLE_USER_PROFILE
				+" BEGIN"
				+" UPDATE "+TABLE_USER_PROFILE
				+"  SET version_no " +" = "+"old.version_no "+"+ "+ "0.1"
				+"   WHERE _id  = old._id;"
				+" END;";

		db.execSQL(sql);
		
        db.execSQL(CREATE_TABLE_GROUP_CONTACT_MAP);
        sql = "CREATE TRIGGER IF NOT EXISTS "+"group_contact_map_onUpdate "
				+" BEFORE UPDATE  ON "+TABLE_GROUP_CONTACT_MAP
				+" BEGIN"
				+" UPDATE "+TABLE_GROUP_CONTACT_MAP
				+"  SET version_no " +" = "+"old.version_no "+"+ "+ "0.1"
				+"   WHERE _id  = old._id;"
				+" END;";

		db.execSQL(sql);

        db.execSQL(CREATE_TABLE_GROUP);
        sql = "CREATE TRIGGER IF NOT EXISTS "+"group_onUpdate "
				+" BEFORE UPDATE  ON "+TABLE_GROUP
				+" BEGIN"
				+" UPDATE "+TABLE_GROUP
				+"  SET version_no " +" = "+"old.version_no "+"+ "+ "0.1"
				+"   WHERE _id  = old._id;"
				+" END;";

		db.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		// Dropping a table also drops its triggers, so the DROP TRIGGER IF EXISTS that follows
		// finds nothing and has no effect.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
		sql = "DROP TRIGGER IF EXISTS "+"contact_onUpdate "
				+";";
		db.execSQL(sql);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
		sql = "DROP TRIGGER IF EXISTS "+"message_onUpdate "
				+";";
		db.execSQL(sql);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
        sql = "DROP TRIGGER IF EXISTS "+"chat_onUpdate "
				+";";
		db.execSQL(sql);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_PROFILE);
		sql = "DROP TRIGGER IF EXISTS "+"user_profile_onUpdate "
				+";";
		db.execSQL(sql);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_CONTACT_MAP);
		sql = "DROP TRIGGER IF EXISTS "+"group_contact_map_onUpdate "
				+";";
		db.execSQL(sql);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
		sql = "DROP TRIGGER IF EXISTS "+"group_onUpdate "
				+";";
		db.execSQL(sql);
		
		// Rebuilding after the drops leaves an empty schema at the new version.
		onCreate(db);
		
	}

}
