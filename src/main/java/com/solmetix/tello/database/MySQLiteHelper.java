package com.solmetix.tello.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solmetix.tello.ContactInfoScreen;
import com.solmetix.tello.log4j.Log4jConfiguration;

import org.apache.log4j.Logger;

/**
 * Opens chatappdatabase.db and, when the file does not exist yet, builds the whole schema in
 * onCreate. Each table gets a version_no column that its update trigger raises on every change.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_CHAT = "chat";
	public static final String TABLE_MESSAGE = "message";
	public static final String TABLE_CONTACT = "contact";
	public static final String TABLE_EDITMESSAGE = "edit_message";
	public static final String TABLE_USER_PROFILE = "user_profile";
	public static final String TABLE_GROUP_CONTACT_MAP = "group_contact_map";
	/**
	 * GROUP is an SQL keyword, so a table named plain group would need quoting in every statement.
	 */
	public static final String TABLE_GROUP = "group_table";
	public static final String TABLE_GROUP_DELIVERY = "group_delivery_table";
	public static final String TABLE_VERSION = "version_table";
	public static final String TABLE_HIDDEN_CHAT_KEYS = "hidden_chat_keys_table";
	public static final String TABLE_WALKIETALKIEMESSAGE = "walkie_talkie_message";

    public static final String COLUMN_ID = "_id";
	/**
	 * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on databases that
	 * already exist. It does not call onCreate for them.
	 */
	public static final int DATABASE_VERSION = 13;
    public static final String DATABASE_NAME = "chatappdatabase.db";
   	
	public MySQLiteHelper(Context context) {
    	   super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	/**
	 * These are static, so all helper instances share them. They are set only in onCreate, so
	 * while an existing database is opened without being created, log stays null and logCofigured
	 * stays false.
	 */
	public static Logger log;
	public static boolean logCofigured = false;
	
	/**
	 * Inserts must supply name, number and status, which are NOT NULL with no default. Flags in
	 * this schema, such as edited and autoplayback, are stored as the text 'true' or 'false', not
	 * as integers.
	 */
	public static final String CREATE_TABLE_CONTACT = "create table "
	        + "IF NOT EXISTS " + TABLE_CONTACT +" (" + COLUMN_ID + " integer primary key autoincrement, "
	        + "name text not null, " + "number text not null, " + "thumbnail blob,"+
	        "profile_image_uri text," + "arn text, " +  "lastseen text, " + 
	        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL"
	         + ", loginstatus text, " + " contact_public_key text"
	         + ",status text NOT NULL"   + ", previous_version REAL NOT NULL" + " DEFAULT (1.0)"
	         + ",version_no REAL NOT NULL" + " DEFAULT (1.0));";
	
	public static final String CREATE_TABLE_MESSAGE =  "create table IF NOT EXISTS " + TABLE_MESSAGE + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		"message_data text" + " , " +
    		" image_url " + " text" + " , " +
    		" audio_url " + " text" + ",  " +
    		" video_url " + " text" + ",  " +
    		" file_url " + " text" + ",  " +
    		" media_url " + " text" + ",  " +
    		" uploading_status " + " text" + ", " +
    		"server_message_id integer" + ", "+
    	 	"chat_id integer not null, "+
    	 	"contact_id integer" + ",type text not null, report text, "+ 
    	 	"status text not null"
    	 	+ ",  sender_msg_id integer"+ " DEFAULT 0, "
    	 	+ "edited text"+" DEFAULT 'false'," +
    	 	"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + ","
    	 	+ "read_timestamp TIMESTAMP, "+
    	    "version_no REAL NOT NULL DEFAULT (1.0), "
    	 	+"FOREIGN KEY(chat_id) REFERENCES " + TABLE_CHAT + "(id)"   
    		+ ");";
	
	public static final String CREATE_TABLE_CHAT =  "create table IF NOT EXISTS " + TABLE_CHAT + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		"status text not null" + ", "+
    		"contact_id integer "+", "+
    		"group_id " + " integer" + " , " +
    		"timmer " + " text" + " DEFAULT 'notset'" + ", " +
    		"autoplayback " + " text" + " DEFAULT 'true'" + "," +
    		"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + ", " +   
    		"last_message_timestamp TIMESTAMP , " +    
    		"version_no REAL NOT NULL DEFAULT (1.0)"
    		 + ");";
	
	/**
	 * Inserts must supply number, regid, arn and countrycode, which are NOT NULL with no default.
	 */
	public static final String CREATE_TABLE_USER_PROFILE =  "create table IF NOT EXISTS " + TABLE_USER_PROFILE + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		 "name text" + " , " +
    		 "number text not null" + ", "+
	         "lastseen text,"+"thumbnail blob,"+
    		 "profile_image blob,"+
    		 "profile_status text, "+
    		 "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL"+
	         ", loginstatus text, "+"status text " +", " + "regid text NOT NULL" + ", "
    		  + "arn text NOT NULL" + ",  private_key " + " text" + " , "
    		  + "public_key "+ " text" + " , "+
    		  "chat_status " + " text" + " DEFAULT 'open'" + " , "
    		  + "pin_code "+ " text" + " , "+
    		  "debug_status " + " text" + " DEFAULT 'false'" + " , "
    		  + "slow_net_mode "+ " text" + " DEFAULT 'false' , "
    		  + "image_counter INTEGER DEFAULT 0,"
    		  + "countrycode text NOT NULL" + ", "
    		  + "default_contact"+ " text" + " DEFAULT 'false', "
			  + "subscription_arn text, "+
	          "version_no REAL NOT NULL DEFAULT (1.0)"
    		 + ");";

    public static final String CREATE_TABLE_GROUP_CONTACT_MAP =  "create table IF NOT EXISTS " + TABLE_GROUP_CONTACT_MAP + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		"contact_id integer " +", "+
       		"group_id " + " integer" + " ," +
       		"subscription_arn" + " text" + ", " +
       		"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + ", " +
       		"version_no REAL NOT NULL DEFAULT (1.0)" +
    		 ");";
    
    public static final String CREATE_TABLE_GROUP =  "create table IF NOT EXISTS " + TABLE_GROUP + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +	
    	    "name text not null" + ", "+
         	"no_of_members integer "+", "+
         	"status text, "+
         	" group_arn text" + ", " +
         	" created_by" + " text" + ", " +
         	" canonical_name text"  + "," +
         	"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + ", " +
         	"version_no REAL NOT NULL DEFAULT (1.0)"+
    		 ");";
    
    /**
     * server_message_id is text here but integer in the message table, so joins between them
     * compare values of different types.
     */
    public static final String CREATE_TABLE_GROUP_DELIVERY =  "create table IF NOT EXISTS " + TABLE_GROUP_DELIVERY + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    	 	"chat_id integer not null, "+
    	 	"contact_id integer not null, "+
    	 	"group_id " + " integer" + " , " +
    	 	"server_message_id " + " text" + " not null , " +
    	 	"report " + " text" + " not null , " +
    	 	"modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) ," +
    	 	"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + "," +
       		"version_no REAL NOT NULL DEFAULT (1.0)" +
    		 ");";
    
    public static final String CREATE_TABLE_VERSION =  "create table IF NOT EXISTS " + TABLE_VERSION + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		"app_version" + " text" + " not null, " +
    		"database_version" + " integer" + " not null," +   
    		"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, "+
    		"version_no REAL NOT NULL DEFAULT (1.0)" +
    		 ");";
      
    /**
     * owner_session_key is required. contact_session_key may stay NULL until it is known.
     */
    public static final String CREATE_HIDDEN_CHAT_KEY =  "create table IF NOT EXISTS " + 
    	TABLE_HIDDEN_CHAT_KEYS + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		 "chat_id integer not null, "+
    	 	 "contact_id integer not null, "+
    	 	 "owner_session_key " + " text" + " not null , " +
    	 	 "contact_session_key " + " text" + " , " +
    	 	 "modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) ," +
    	     "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + ","
    		+"version_no REAL NOT NULL DEFAULT (1.0)" +
    		 ");";

	/**
	 * This uses the same column layout as the message table, so a change to one table's columns
	 * usually needs the same change in the other.
	 */
	public static final String CREATE_TABLE_WALKIEMESSAGE =  "create table IF NOT EXISTS " + TABLE_WALKIETALKIEMESSAGE + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		"message_data text" + " , " +
    		" image_url " + " text" + " , " +
    		" audio_url " + " text" + ",  " +
    		" video_url " + " text" + ",  " +
    		" file_url " + " text" + ",  " +
    		" media_url " + " text" + ",  " +
    		" uploading_status " + " text" + ", " +
    		"server_message_id integer" + ", "+
    	 	"chat_id integer not null, "+
    	 	"contact_id integer" + ",type text not null, report text, "+ 
    	 	"status text not null"
    	 	+ ",  sender_msg_id integer"+ " DEFAULT 0, "
    	 	+ "edited text"+" DEFAULT 'false'," +
    	 	"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + ","
    	 	+ "read_timestamp TIMESTAMP, "+
    	    "version_no REAL NOT NULL DEFAULT (1.0), "
    	 	+"FOREIGN KEY(chat_id) REFERENCES " + TABLE_CHAT + "(id)"   
    		+ ");";
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	try{
    	// The logger is set up in its own try so that a logging failure cannot stop the tables
    	// from being created. Every later log call checks logCofigured first.
    	log = Log4jConfiguration.configureLog4j(ContactInfoScreen.class);
    	logCofigured = true;
    	}catch (Exception e) 
    	{
			logCofigured = false;
		}
    	
    	
	  // All statements share one try, so the first failure skips every statement after it. The
	  // exception is caught and not rethrown, so onCreate returns normally and SQLiteOpenHelper
	  // keeps whatever schema was built so far.
	  try {
		  // Each table is created before its trigger and index, because CREATE TRIGGER and CREATE
		  // INDEX fail on a table that does not exist yet.
		  db.execSQL(CREATE_TABLE_CONTACT);
    	db.execSQL(TRIGGER_CONTACT);
    	db.execSQL(INDEX_CONTACT);
    	
    	db.execSQL(CREATE_TABLE_MESSAGE);
    	db.execSQL(TRIGGER_MESSAGE);
    	db.execSQL(INDEX_MESSAGE);
    	
    	db.execSQL(CREATE_TABLE_CHAT);
    	db.execSQL(TRIGGER_CHAT);
    	
    	db.execSQL(CREATE_TABLE_USER_PROFILE);
    	db.execSQL(TRIGGER_USER_PROFILE);
    	
    	db.execSQL(CREATE_TABLE_GROUP_CONTACT_MAP);
    	db.execSQL(TRIGGER_GROUP_CONTACT_MAP);
    	
    	db.execSQL(CREATE_TABLE_GROUP);
    	db.execSQL(TRIGGER_GROUP);
    	
    	db.execSQL(CREATE_TABLE_GROUP_DELIVERY);
    	db.execSQL(TRIGGER_GROUP_DELIVERY);
    	// group_delivery_table has two update triggers: the BEFORE trigger raises version_no and
    	// the AFTER trigger stamps modification_timestamp.
    	db.execSQL(TRIGGER_AFTER_GROUP_DELIVERY);
    	
      	db.execSQL(CREATE_TABLE_VERSION);
    	db.execSQL(TRIGGER_VERSION);
    	
    	db.execSQL(CREATE_HIDDEN_CHAT_KEY);
    	db.execSQL(TRIGGER_HIDDEN_CHAT);
    	
    	db.execSQL(CREATE_TABLE_WALKIEMESSAGE);
    	db.execSQL(TRIGGER_WALKIETALKIEMESSAGE);
    	
		} catch ( SQLException e) {
			// The stack trace is always printed. The error reaches the log only when the logger
			// was configured.
			e.printStackTrace();
			
			if(logCofigured)
			{
				log.error(e, e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(logCofigured)
			{
				log.error(e, e);
			}
		}
  }

    
    /**
     * The version bump fires only when profile_image_uri actually changed. If either the old or
     * the new value is NULL, the != test yields NULL, so there is no bump.
     */
    private static final String TRIGGER_CONTACT =  "CREATE TRIGGER IF NOT EXISTS " +
    		"contact_onUpdate  AFTER UPDATE  ON " + TABLE_CONTACT +
    		" BEGIN UPDATE " + TABLE_CONTACT + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id AND profile_image_uri != old.profile_image_uri; END;";
    /**
     * Unlike the tables and triggers, this has no IF NOT EXISTS. Running it a second time on the
     * same database throws.
     */
    private static final String INDEX_CONTACT =  "CREATE INDEX contact_number_index ON " + TABLE_CONTACT +
    		" (number);";
    
    /**
     * Each update adds 0.1 to version_no as a REAL. For example, 1.0 becomes 1.1, and a second
     * update gives about 1.2 with floating-point error, so exact equality tests on version_no are
     * unreliable. SQLite keeps recursive triggers off by default, so the trigger's own UPDATE does
     * not fire it again.
     */
    private static final String TRIGGER_MESSAGE =  "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON " + TABLE_MESSAGE +
    		" BEGIN UPDATE " + TABLE_MESSAGE + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    private static final String INDEX_MESSAGE =  "CREATE INDEX message_id_index ON " + TABLE_MESSAGE +
    		" (server_message_id);";
   
    private static final String TRIGGER_CHAT =  "CREATE TRIGGER IF NOT EXISTS " +
    		"chat_onUpdate  BEFORE UPDATE  ON " + TABLE_CHAT +
    		" BEGIN UPDATE " + TABLE_CHAT + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    private static final String TRIGGER_USER_PROFILE =  "CREATE TRIGGER IF NOT EXISTS " +
     		 "user_profile_onUpdate  BEFORE UPDATE  ON " + TABLE_USER_PROFILE +
     		 " BEGIN UPDATE " + TABLE_USER_PROFILE + "  SET version_no  = " + 
     		 "old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    private static final String TRIGGER_GROUP_CONTACT_MAP =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_contact_map_onUpdate  BEFORE UPDATE  ON " + TABLE_GROUP_CONTACT_MAP +
    		" BEGIN UPDATE " + TABLE_GROUP_CONTACT_MAP + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    private static final String TRIGGER_GROUP =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_onUpdate  BEFORE UPDATE  ON " + TABLE_GROUP +
    		" BEGIN UPDATE " + TABLE_GROUP + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    private static final String TRIGGER_GROUP_DELIVERY =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_delivery_onUpdate  BEFORE UPDATE  ON " + TABLE_GROUP_DELIVERY +
    		" BEGIN UPDATE " + TABLE_GROUP_DELIVERY + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    /**
     * datetime('now','localtime') stores device-local time as text in the form YYYY-MM-DD
     * HH:MM:SS, the same form as the insertion_timestamp defaults.
     */
    private static final String TRIGGER_AFTER_GROUP_DELIVERY =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_delivery_afterUpdate  AFTER UPDATE  ON " + TABLE_GROUP_DELIVERY +
    		" BEGIN UPDATE " + TABLE_GROUP_DELIVERY + "  SET modification_timestamp  = " + 
    		"datetime('now','localtime')  WHERE _id  = old._id; END;";
    
    private static final String TRIGGER_VERSION =  "CREATE TRIGGER IF NOT EXISTS " +
    		"version_onUpdate  BEFORE UPDATE  ON " + TABLE_VERSION +
    		" BEGIN UPDATE " + TABLE_VERSION + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    
    private static final String TRIGGER_HIDDEN_CHAT =  "CREATE TRIGGER IF NOT EXISTS " +
    		"hidden_chat_onUpdate  BEFORE UPDATE  ON " + TABLE_HIDDEN_CHAT_KEYS +
    		" BEGIN UPDATE " + TABLE_HIDDEN_CHAT_KEYS + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
  	private static final String TRIGGER_WALKIETALKIEMESSAGE =  "CREATE TRIGGER IF NOT EXISTS walkietalkiemessage_onUpdate "+
      		" BEFORE UPDATE  ON " + TABLE_WALKIETALKIEMESSAGE +
      		" BEGIN UPDATE " + TABLE_WALKIETALKIEMESSAGE + "  SET version_no  = " +
      		"old.version_no + 0.1   WHERE _id  = old._id; END;";

}
