/*
 * Builds and migrates the app's local SQLite database through Android's SQLiteOpenHelper, which
 * calls onCreate for a file with no stored version and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate runs the static CREATE TABLE, CREATE TRIGGER and CREATE INDEX strings
 * in a fixed order. onUpgrade picks a branch by the old and new version pair, then adds columns,
 * rebuilds some tables, or drops everything and calls onCreate. Most tables carry a REAL
 * version_no that starts at 1.0 and that update triggers raise by 0.1. Both methods share the
 * static log and logCofigured fields, which onCreate sets.
 */
package com.solmetix.tello.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solmetix.tello.log4j.Log4jConfiguration;

import org.apache.log4j.Logger;

/**
 * Subclasses SQLiteOpenHelper, so the framework decides when onCreate and onUpgrade run. It wraps
 * each call in one transaction and commits that transaction, together with the new version number,
 * once the callback returns. Neither callback here lets an Exception escape, so the framework
 * treats every call as a success. The public string constants give other classes the table names
 * and DDL, and the static logging fields are shared by every instance.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Table names are spliced unquoted into the DDL and trigger strings below, so each must stay a
	 * plain SQL identifier. The onUpgrade branches spell the same names as string literals and do
	 * not use these constants. Renaming a constant here therefore changes onCreate and its callers
	 * but not the migrations.
	 */
	public static final String TABLE_CHAT = "chat";
	public static final String TABLE_MESSAGE = "message";
	public static final String TABLE_CONTACT = "contact";
	public static final String TABLE_EDITMESSAGE = "edit_message";
	public static final String TABLE_USER_PROFILE = "user_profile";
	public static final String TABLE_GROUP_CONTACT_MAP = "group_contact_map";
	/**
	 * GROUP is an SQL keyword, so a table called group would need quoting wherever it is named.
	 * group_table can be written bare, as every statement in this class does.
	 */
	public static final String TABLE_GROUP = "group_table";
	public static final String TABLE_GROUP_DELIVERY = "group_delivery_table";
	/**
	 * Each row pairs an app_version text with a database_version integer. This class creates and
	 * drops the table but never writes rows to it.
	 */
	public static final String TABLE_VERSION = "version_table";
	public static final String TABLE_HIDDEN_CHAT_KEYS = "hidden_chat_keys_table";
	/**
	 * walkie_talkie_message gets exactly the same column list as message, so a projection written
	 * for one table also fits the other.
	 */
	public static final String TABLE_WALKIETALKIEMESSAGE = "walkie_talkie_message";

    /**
     * Primary key name for every table here. Android's CursorAdapter classes look for a column
     * called _id in a cursor. Each trigger body also finds its row by old._id written out
     * literally, so renaming this constant would also mean editing every trigger string.
     */
    public static final String COLUMN_ID = "_id";
	/**
	 * The framework compares this number with the one stored in the file: a file at 12 is upgraded
	 * with onUpgrade(db, 12, 13), and a higher stored number goes to onDowngrade instead. Raising
	 * this to 14 without a matching branch sends every existing file to the final else of
	 * onUpgrade, which drops all tables.
	 */
	public static final int DATABASE_VERSION = 13;
    /**
     * File name inside the app's database directory. A different name makes the helper open a new
     * empty file and run onCreate, and the old file and its data stay where they were.
     */
    public static final String DATABASE_NAME = "chatappdatabase.db";
   	
	/**
	 * Building the helper does not open the file. The framework runs onCreate or onUpgrade on the
	 * first getWritableDatabase or getReadableDatabase call, on whichever thread makes that call.
	 */
	public MySQLiteHelper(Context context) {
    	   // A null cursor factory selects the default cursor type. The version passed here, 13,
    	   // is the newVersion that every framework call to onUpgrade receives; only the nested
    	   // call inside onUpgrade passes 12.
    	   super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	/**
	 * Shared logger. Within this class only onCreate assigns it, and only onCreate sets
	 * logCofigured to true. In a process where onUpgrade runs but onCreate never did, the guarded
	 * log.error calls are skipped and errors reach only printStackTrace.
	 */
	public static Logger log;
	/**
	 * Every log.error call in this class is guarded by this flag. It starts false, becomes true
	 * after configureLog4j returns, and goes back to false if that call throws, so a failed
	 * logging setup never leads to a call on log.
	 */
	public static boolean logCofigured = false;
	
	/**
	 * Expands to one CREATE TABLE IF NOT EXISTS contact statement. name, number and status are NOT
	 * NULL with no default, so an insert that omits any of them fails with a constraint error.
	 * insertion_timestamp is filled with datetime('now','localtime'), a device-local 'YYYY-MM-DD
	 * HH:MM:SS' string. previous_version and version_no both default to 1.0; contact_onUpdate
	 * raises version_no, and nothing in this class writes previous_version after an insert. IF NOT
	 * EXISTS lets the statement run on a file that already has contact without failing.
	 */
	public static final String CREATE_TABLE_CONTACT = "create table "
	        + "IF NOT EXISTS " + TABLE_CONTACT +" (" + COLUMN_ID + " integer primary key autoincrement, "
	        + "name text not null, " + "number text not null, " + "thumbnail blob,"+
	        "profile_image_uri text," + "arn text, " +  "lastseen text, " + 
	        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL"
	         + ", loginstatus text, " + " contact_public_key text"
	         + ",status text NOT NULL"   + ", previous_version REAL NOT NULL" + " DEFAULT (1.0)"
	         + ",version_no REAL NOT NULL" + " DEFAULT (1.0));";
	
	/**
	 * Expands to CREATE TABLE IF NOT EXISTS message. chat_id, type and status are required;
	 * contact_id, server_message_id and every url column may be NULL. edited is text, so its
	 * default is the string 'false' and readers must compare it with text, not 1 or 0.
	 * sender_msg_id starts at 0 and read_timestamp stays NULL until set. TIMESTAMP is not a SQLite
	 * storage class, so these columns get NUMERIC affinity and keep the date text as text. SQLite
	 * does not resolve the REFERENCES target when the table is created, which lets onCreate build
	 * message before chat.
	 */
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
	
	/**
	 * Expands to CREATE TABLE IF NOT EXISTS chat. Only status is required; contact_id and group_id
	 * are both nullable, and no constraint makes a row use exactly one of them. timmer defaults to
	 * the text 'notset' and autoplayback to 'true'. onUpgrade adds both columns to older files
	 * with the same defaults, so old and new rows read alike. last_message_timestamp has no
	 * default and stays NULL until a caller writes it.
	 */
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
	 * Expands to CREATE TABLE IF NOT EXISTS user_profile. number, regid, arn and countrycode are
	 * NOT NULL with no default, so every insert must supply them, while name and status may be
	 * NULL. The feature flags are text: chat_status defaults to 'open', and debug_status,
	 * slow_net_mode and default_contact default to 'false'. image_counter starts at 0.
	 * private_key, public_key, pin_code and subscription_arn have no default and start as NULL.
	 * onUpgrade adds these same feature columns to older files with matching defaults.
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

    /**
     * Expands to CREATE TABLE IF NOT EXISTS group_contact_map. contact_id and group_id are
     * nullable integers with no UNIQUE constraint. Inserting the same contact and group twice
     * therefore yields two rows, and a caller that wants one row per pair has to look before
     * inserting. subscription_arn is optional text.
     */
    public static final String CREATE_TABLE_GROUP_CONTACT_MAP =  "create table IF NOT EXISTS " + TABLE_GROUP_CONTACT_MAP + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		"contact_id integer " +", "+
       		"group_id " + " integer" + " ," +
       		"subscription_arn" + " text" + ", " +
       		"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL" + ", " +
       		"version_no REAL NOT NULL DEFAULT (1.0)" +
    		 ");";
    
    /**
     * Expands to CREATE TABLE IF NOT EXISTS group_table. Only name is required. no_of_members is a
     * stored number, and no trigger here recomputes it from group_contact_map, so code that adds
     * or removes members must update it as well. canonical_name, group_arn, created_by and status
     * may all be NULL.
     */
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
     * Expands to CREATE TABLE IF NOT EXISTS group_delivery_table. chat_id, contact_id,
     * server_message_id and report are required. server_message_id is text here but integer in
     * message, so comparing the two relies on SQLite applying numeric affinity to the text side.
     * modification_timestamp and insertion_timestamp both default to the time of the insert, and
     * group_delivery_afterUpdate refreshes only the former.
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
    
    /**
     * Expands to CREATE TABLE IF NOT EXISTS version_table with two required columns, app_version
     * text and database_version integer, so an insert must give both values.
     */
    public static final String CREATE_TABLE_VERSION =  "create table IF NOT EXISTS " + TABLE_VERSION + " (" +
    		COLUMN_ID + " integer primary key autoincrement, " +
    		"app_version" + " text" + " not null, " +
    		"database_version" + " integer" + " not null," +   
    		"insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, "+
    		"version_no REAL NOT NULL DEFAULT (1.0)" +
    		 ");";
      
    /**
     * Expands to CREATE TABLE IF NOT EXISTS hidden_chat_keys_table. chat_id, contact_id and
     * owner_session_key are required, while contact_session_key may be NULL, so a row can exist
     * with only the owner's key filled in. Nothing makes chat_id unique, so one chat can have
     * several rows.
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
	 * Column for column the same text as CREATE_TABLE_MESSAGE with only the table name changed,
	 * including the chat_id foreign key. The onUpgrade branches that add this table repeat the
	 * column list as literals, so a column added here only reaches fresh files unless those
	 * literals are changed too.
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
    
    /**
     * Called by the framework for a file with no stored version, and again by onUpgrade's fallback
     * branch after every table is gone. It sets up logging first, then runs the DDL table by
     * table. Each table's trigger and index come right after it because CREATE TRIGGER and CREATE
     * INDEX fail on a table that does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Logging setup has its own try, separate from the schema work, so a logging failure
    	// cannot stop the tables from being created.
    	try{
    	// configureLog4j receives this class, and whatever it returns becomes the logger shared
    	// with onUpgrade. It runs again each time onCreate runs, including from onUpgrade's
    	// fallback branch.
    	log = Log4jConfiguration.configureLog4j(MySQLiteHelper.class);
    	logCofigured = true;
    	}catch (Exception e) 
    	{
			// After a failed setup the schema work still runs, and errors then reach only
			// printStackTrace.
			logCofigured = false;
		}
    	
    	
	  // One try covers the whole sequence, so the first statement that throws skips every
	  // statement after it. If the message trigger failed, for example, chat and every later table
	  // would be missing after this call.
	  try {
		  // contact comes first, followed at once by its trigger and index, which both need the
		  // table to exist.
		  db.execSQL(CREATE_TABLE_CONTACT);
    	// Installs the AFTER UPDATE trigger that raises version_no only when profile_image_uri
    	// changes.
    	db.execSQL(TRIGGER_CONTACT);
    	// This CREATE INDEX has no IF NOT EXISTS, so it throws if contact_number_index already
    	// exists. It succeeds here because onCreate runs on a new file or after onUpgrade has
    	// dropped contact, and dropping a table removes its indexes.
    	db.execSQL(INDEX_CONTACT);
    	
    	// message is created before chat although its foreign key names chat. SQLite does not
    	// check that reference at create time, so this order works.
    	db.execSQL(CREATE_TABLE_MESSAGE);
    	// The message trigger has no column condition, so every update of a message row runs its
    	// body.
    	db.execSQL(TRIGGER_MESSAGE);
    	// message_id_index serves lookups by server_message_id. Like the contact index it has no
    	// IF NOT EXISTS, while the upgrade branches create the same index with IF NOT EXISTS.
    	db.execSQL(INDEX_MESSAGE);
    	
    	// chat gets a version trigger but no index, so lookups on contact_id or group_id scan the
    	// whole table.
    	db.execSQL(CREATE_TABLE_CHAT);
    	db.execSQL(TRIGGER_CHAT);
    	
    	// user_profile and its version trigger; its NOT NULL columns with no default must be
    	// supplied by whatever inserts the profile row.
    	db.execSQL(CREATE_TABLE_USER_PROFILE);
    	db.execSQL(TRIGGER_USER_PROFILE);
    	
    	// group_contact_map and its trigger; the table has no index, so member lookups by group_id
    	// scan it.
    	db.execSQL(CREATE_TABLE_GROUP_CONTACT_MAP);
    	db.execSQL(TRIGGER_GROUP_CONTACT_MAP);
    	
    	// group_table is created after group_contact_map. Neither table declares a foreign key, so
    	// the order between them does not matter.
    	db.execSQL(CREATE_TABLE_GROUP);
    	db.execSQL(TRIGGER_GROUP);
    	
    	// group_delivery_table is the only table with two triggers. The BEFORE trigger raises
    	// version_no and the AFTER trigger stamps modification_timestamp, and both need the table
    	// to exist first.
    	db.execSQL(CREATE_TABLE_GROUP_DELIVERY);
    	db.execSQL(TRIGGER_GROUP_DELIVERY);
    	// Without this AFTER trigger, modification_timestamp would keep its insert-time value for
    	// ever.
    	db.execSQL(TRIGGER_AFTER_GROUP_DELIVERY);
    	
      	// version_table is created with a trigger, but nothing in this class inserts its rows.
      	db.execSQL(CREATE_TABLE_VERSION);
    	db.execSQL(TRIGGER_VERSION);
    	
    	// The hidden key table is named hidden_chat_keys_table, while its trigger is called
    	// hidden_chat_onUpdate.
    	db.execSQL(CREATE_HIDDEN_CHAT_KEY);
    	db.execSQL(TRIGGER_HIDDEN_CHAT);
    	
    	// walkie_talkie_message is created last, so any failure earlier in the sequence leaves
    	// this table missing.
    	db.execSQL(CREATE_TABLE_WALKIEMESSAGE);
    	db.execSQL(TRIGGER_WALKIETALKIEMESSAGE);
    	
		} catch ( SQLException e) {
			// android.database.SQLException is unchecked and is the parent of the SQLiteException
			// that SQLite errors raise, such as a duplicate index name. The error is printed first
			// and logged only when logging was set up.
			e.printStackTrace();
			
			if(logCofigured)
			{
				// log.error receives the exception both as the message object and as the
				// throwable, so the stack trace goes to the log too.
				log.error(e, e);
			}
		} catch (Exception e) {
			// Any other Exception is handled the same way. After either catch, onCreate returns
			// normally, so SQLiteOpenHelper commits and records version 13 even when only part of
			// the schema was built.
			e.printStackTrace();
			if(logCofigured)
			{
				log.error(e, e);
			}
		}
  }

    
    /**
     * AFTER UPDATE trigger on contact. In its body the bare profile_image_uri is the value just
     * written and old.profile_image_uri the one before, so version_no rises only when the uri
     * changed. Updating 'a' to 'b' on a row at 1.0 leaves 1.1; changing only lastseen leaves 1.0.
     * With NULL on either side the != test yields NULL, so a change from NULL to 'a' does not
     * count. If the inner UPDATE fired the trigger again, that run would find the uri unchanged
     * and stop.
     */
    private static final String TRIGGER_CONTACT =  "CREATE TRIGGER IF NOT EXISTS " +
    		"contact_onUpdate  AFTER UPDATE  ON " + TABLE_CONTACT +
    		" BEGIN UPDATE " + TABLE_CONTACT + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id AND profile_image_uri != old.profile_image_uri; END;";
    /**
     * Index on contact.number for lookups by phone number. It is not UNIQUE, so two contacts with
     * the same number both stay. Without IF NOT EXISTS it can run only where contact was just
     * created.
     */
    private static final String INDEX_CONTACT =  "CREATE INDEX contact_number_index ON " + TABLE_CONTACT +
    		" (number);";
    
    /**
     * BEFORE UPDATE trigger on message with no WHEN or column condition, so any UPDATE of a
     * message row runs its body, even one that only sets read_timestamp or report. The body
     * targets the row whose _id equals old._id and sets version_no to old.version_no plus 0.1.
     */
    private static final String TRIGGER_MESSAGE =  "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON " + TABLE_MESSAGE +
    		" BEGIN UPDATE " + TABLE_MESSAGE + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    /**
     * Non-unique index on message.server_message_id, so two rows with the same server id are both
     * accepted. onUpgrade creates the same index with IF NOT EXISTS on files built before it
     * existed.
     */
    private static final String INDEX_MESSAGE =  "CREATE INDEX message_id_index ON " + TABLE_MESSAGE +
    		" (server_message_id);";
   
    /**
     * Same pattern for chat. version_no is REAL, so repeated 0.1 steps pick up binary rounding:
     * 1.0 plus 0.1 plus 0.1 comes out as 1.2000000000000002, not exactly 1.2. Any code that
     * compares version numbers for equality runs into this.
     */
    private static final String TRIGGER_CHAT =  "CREATE TRIGGER IF NOT EXISTS " +
    		"chat_onUpdate  BEFORE UPDATE  ON " + TABLE_CHAT +
    		" BEGIN UPDATE " + TABLE_CHAT + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    /**
     * Same BEFORE UPDATE pattern on user_profile. It fires for every update, including one that
     * changes only image_counter or a flag.
     */
    private static final String TRIGGER_USER_PROFILE =  "CREATE TRIGGER IF NOT EXISTS " +
     		 "user_profile_onUpdate  BEFORE UPDATE  ON " + TABLE_USER_PROFILE +
     		 " BEGIN UPDATE " + TABLE_USER_PROFILE + "  SET version_no  = " + 
     		 "old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    /**
     * Same pattern on group_contact_map. Rows in this table are usually inserted or deleted rather
     * than updated, and only UPDATE statements start the trigger.
     */
    private static final String TRIGGER_GROUP_CONTACT_MAP =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_contact_map_onUpdate  BEFORE UPDATE  ON " + TABLE_GROUP_CONTACT_MAP +
    		" BEGIN UPDATE " + TABLE_GROUP_CONTACT_MAP + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    /**
     * Same pattern on group_table, so updating no_of_members also runs this trigger.
     */
    private static final String TRIGGER_GROUP =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_onUpdate  BEFORE UPDATE  ON " + TABLE_GROUP +
    		" BEGIN UPDATE " + TABLE_GROUP + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    /**
     * Runs before each update of a delivery row. group_delivery_afterUpdate then runs after the
     * write, so one UPDATE of a delivery row starts both triggers in that order.
     */
    private static final String TRIGGER_GROUP_DELIVERY =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_delivery_onUpdate  BEFORE UPDATE  ON " + TABLE_GROUP_DELIVERY +
    		" BEGIN UPDATE " + TABLE_GROUP_DELIVERY + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    /**
     * AFTER UPDATE trigger that stamps modification_timestamp with the current local time. It
     * finds the row by old._id, so an UPDATE that changes a row's _id leaves that row's stamp
     * untouched because no row keeps the old id.
     */
    private static final String TRIGGER_AFTER_GROUP_DELIVERY =  "CREATE TRIGGER IF NOT EXISTS " +
    		"group_delivery_afterUpdate  AFTER UPDATE  ON " + TABLE_GROUP_DELIVERY +
    		" BEGIN UPDATE " + TABLE_GROUP_DELIVERY + "  SET modification_timestamp  = " + 
    		"datetime('now','localtime')  WHERE _id  = old._id; END;";
    
    /**
     * Same version_no pattern for version_table; only UPDATE statements start it.
     */
    private static final String TRIGGER_VERSION =  "CREATE TRIGGER IF NOT EXISTS " +
    		"version_onUpdate  BEFORE UPDATE  ON " + TABLE_VERSION +
    		" BEGIN UPDATE " + TABLE_VERSION + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
    
    /**
     * Trigger for hidden_chat_keys_table. Its name does not follow the table name, so drops in
     * onUpgrade must spell hidden_chat_onUpdate exactly.
     */
    private static final String TRIGGER_HIDDEN_CHAT =  "CREATE TRIGGER IF NOT EXISTS " +
    		"hidden_chat_onUpdate  BEFORE UPDATE  ON " + TABLE_HIDDEN_CHAT_KEYS +
    		" BEGIN UPDATE " + TABLE_HIDDEN_CHAT_KEYS + "  SET version_no  = " + 
    		"old.version_no + 0.1   WHERE _id  = old._id; END;";
    
  	/**
  	 * Trigger for walkie_talkie_message. Its name walkietalkiemessage_onUpdate has no underscores,
  	 * unlike the table name, and every drop or IF NOT EXISTS check must use that exact spelling.
  	 */
  	private static final String TRIGGER_WALKIETALKIEMESSAGE =  "CREATE TRIGGER IF NOT EXISTS walkietalkiemessage_onUpdate "+
      		" BEFORE UPDATE  ON " + TABLE_WALKIETALKIEMESSAGE +
      		" BEGIN UPDATE " + TABLE_WALKIETALKIEMESSAGE + "  SET version_no  = " +
      		"old.version_no + 0.1   WHERE _id  = old._id; END;";

    /**
     * onUpgrade moves the on-device database from each known schema
     * version to the requested one. The target can be any version from 3 to 13. Pairs it has no branch
     * for fall back to dropping the tables and calling onCreate.
     * <p>
     * SQLiteOpenHelper calls this when the stored version is below the one the helper was built
     * with. Version 0 goes to onCreate, and downgrades go to onDowngrade, so oldVersion is at
     * least 1 and below newVersion. The framework passes the whole jump at once, for example 6 to
     * 12, not one step at a time. Each branch must therefore hold every statement for its pair.
     * Branch order matters: each oldVersion == 3 test comes before the matching <= 3 or < 3 test,
     * so those later branches only ever see 1 or 2.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A single outer try wraps the whole branch chain. Steps without a try of their own, such
        // as the CREATE TABLE and CREATE TRIGGER calls, jump here on failure and skip the rest of
        // their branch. The final catches print and log the error and onUpgrade returns normally,
        // so SQLiteOpenHelper commits and stores newVersion even then.
        try {
            // Each branch handles one known old/new version pair; any other pair drops all tables and recreates them.
            if(newVersion == 13)
            {
                // Version 13 adds previous_version to contact and the contact trigger from
                // onCreate. The steps up to 12 run first through the branches below.
                if(oldVersion < 12)
                    onUpgrade(db, oldVersion, 12);
                // The nested call has its own outer try, so even if a step inside it fails,
                // control comes back here and the contact column is still attempted. Trace for a
                // stored version of 4: the nested call finds no branch for 4 to 12, reaches the
                // final else, drops every table and runs onCreate, which already builds
                // previous_version. The ALTER below then fails with a duplicate column error and
                // is only printed and logged.
                try
                {
                    // SQLite accepts ADD COLUMN with NOT NULL only when a non-NULL default is
                    // given, which is why DEFAULT 1.0 is spelled out. Every existing contact row
                    // reads 1.0 afterwards.
                    db.execSQL("ALTER TABLE contact ADD COLUMN previous_version REAL NOT NULL DEFAULT 1.0");
                }catch (SQLException exe)
                {
                    // Only SQLException is caught here. A duplicate column failure lands in this
                    // catch and the trigger rebuild below still runs, while any other exception
                    // goes to the outer catch and skips that rebuild.
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                // TRIGGER_CONTACT uses CREATE TRIGGER IF NOT EXISTS, so without this drop an
                // existing contact_onUpdate with an older body would be kept and the new body
                // never installed.
                db.execSQL("DROP TRIGGER IF EXISTS contact_onUpdate ;");
                // Recreated after previous_version exists, so contact ends up with the same
                // trigger body that onCreate installs.
                db.execSQL(TRIGGER_CONTACT);
            }
            else if(newVersion == 3)
            {
                // Reached only when the target is 3, so oldVersion is 1 or 2. message is dropped
                // outright, so every stored message is lost, and it is rebuilt with the full
                // column list this class uses today. No index is made here; the branches that
                // start from 3 add message_id_index.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                // This literal matches CREATE_TABLE_MESSAGE column for column, so a file rebuilt
                // here already has sender_msg_id, edited and read_timestamp.
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                // Created with IF NOT EXISTS; after the drop above no message table exists, so
                // this always builds a new empty one.
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                // The trigger comes after the table because dropping message removed the old one
                // along with it.
                db.execSQL(MESSAGE_VERSION_NO_TRG);
            }
            else if(newVersion == 6 && oldVersion ==5)
            {
                // From 5 to 6: group_delivery_table is dropped, losing every delivery row, and
                // rebuilt with both of its triggers. Nothing else changes between these two
                // versions in this class.
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                // Rebuilt with IF NOT EXISTS; after the drop the table is always new and empty,
                // with modification_timestamp defaulting to insert time.
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                // This AFTER trigger is the one the 4 to 5 branch does not install, so a file that
                // went 4 to 5 and then 5 to 6 gains it only at this step.
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

            }
            else if(newVersion == 5 && oldVersion ==4)
            {
                // From 4 to 5: the same drop and rebuild of group_delivery_table, so delivery rows
                // are lost. Only the version_no trigger is created, and modification_timestamp
                // keeps its insert-time value until the 5 to 6 step adds
                // group_delivery_afterUpdate.
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                // Last statement of this branch; no modification-time trigger follows.
                db.execSQL(Group_dev_TRG);

            }
            else if(newVersion == 4 && oldVersion ==3)
            {
                // From 3 to 4 nothing is dropped. message keeps its rows and only gains
                // message_id_index; IF NOT EXISTS lets this run without error on a file that
                // already has the index.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                // group_delivery_table and version_table are created only if absent, so an
                // existing group_delivery_table keeps its rows and whatever columns it had. This
                // branch adds the delivery version trigger but not the modification-time trigger.
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                // version_table first appears on the 3 to 4 path here, followed by its version
                // trigger.
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);

            }
            else if(newVersion == 4 && oldVersion !=3)
            {
                // oldVersion here is 1 or 2, since the 3 to 4 pair was taken above. message is
                // dropped and rebuilt, losing its rows, then gets its trigger and index in that
                // order because both need the new table.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                // Same full message column list as the other rebuilds, so a file going 1 to 4
                // already has every message column that later versions add.
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(MESSAGE_VERSION_NO_TRG);  

                // Created after the rebuild so it indexes the new empty table; the drop above took
                // any earlier index with it.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                // Unlike the branches from 3 that reach 6 and beyond, this branch does not drop
                // group_delivery_table first, so an existing one survives with its rows.
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                // This path installs both delivery triggers, so a file going from 1 or 2 to 4 ends
                // with the modification-time trigger that the 3 to 4 path leaves out.
                db.execSQL(Group_dev_TIMESTAMP);

                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                // version_table and its trigger finish the branch, giving the same set of tables
                // as the 3 to 4 path.
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
            }

            else if(newVersion == 6 && oldVersion ==3)
            {
                // From 3 to 6: message keeps its rows and gains the index, while
                // group_delivery_table is dropped and rebuilt, so its rows are lost. Then
                // version_table and all three remaining triggers are added, which is the delivery
                // and version state that steps 3 to 4, 4 to 5 and 5 to 6 would reach one at a
                // time.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                // Dropping here, unlike the 3 to 4 branch, discards every delivery row the file
                // had at version 3.
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);

                // The AFTER trigger is created last. Its place relative to the version_table
                // statements does not matter, as long as group_delivery_table already exists.
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

            }


            else if(newVersion == 7 && oldVersion ==3)
            {
                // From 3 to 7: the same steps as 3 to 6, followed by sender_msg_id on message.
                // Message rows are kept and delivery rows are lost.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);   
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                // The ALTER has its own try, so a 'duplicate column name' error on a message table
                // that already has sender_msg_id is printed and logged, and the branch carries on.
                try
                {
                    // ADD COLUMN appends the column with DEFAULT 0, so every existing message
                    // reads sender_msg_id 0, for example ten stored messages all read 0.
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();

                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    // The second catch takes any other Exception from the same call. Both catches
                    // print the trace and log only when logCofigured is true.
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                } 
            }

            else if(newVersion == 7 && oldVersion ==6)
            {
                // From 6 to 7 the only change is message.sender_msg_id. If the column already
                // exists, the failure is caught here and onUpgrade still returns normally.
                try
                {
                    // Existing rows read 0 after the ALTER, the same default that onCreate
                    // declares.
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();

                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
            }
            else if(newVersion == 8 && oldVersion ==3)
            {
                // From 3 to 8: everything 3 to 7 does, then hidden_chat_keys_table with its
                // trigger, followed by the key, pin and status columns on user_profile and
                // contact_public_key on contact. message rows are kept, but group_delivery_table
                // is dropped and its rows are lost.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                // Delivery rows are discarded before the table is rebuilt with both triggers.
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);   
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                 // sender_msg_id comes before the hidden key table, and its own try keeps a
                 // duplicate column error from stopping the steps after it.
                 try
                {
                     db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                 }catch (SQLException exe)
                 {
                     exe.printStackTrace();
                     
                     if(logCofigured) 
                     	log.error(exe, exe);
                 }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                 }

                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                // hidden_chat_keys_table is created without its own try, so a failure here jumps
                // to the outer catch and none of the user_profile and contact columns below get
                // added.
                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                // Each user_profile column has a separate try. A duplicate column error on one of
                // them, for example an existing private_key, therefore does not stop public_key,
                // pin_code and the rest from being added.
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                try
                {
                    // public_key has no default, so every existing profile row reads NULL until a
                    // key is written.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                try
                {
                    // pin_code also starts as NULL on existing rows; nothing in this class fills
                    // it.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                try
                {
                    // Existing user_profile rows read chat_status 'open' after this, and a row
                    // inserted later without a value gets the same default.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                try
                {
                    // debug_status is added as the text 'false' for every existing row, matching
                    // onCreate.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                try
                {
                    // contact_public_key has no default, so every existing contact reads NULL
                    // until a key is stored.
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }


            }
            else if(newVersion == 8 && oldVersion<= 3)
            {
                // oldVersion is 1 or 2 here. Both message and group_delivery_table are dropped and
                // rebuilt, so stored messages and delivery rows are lost. The message literal
                // already holds sender_msg_id, so its ALTER below fails with a duplicate column
                // error that its catch takes.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                // Rebuilt with every message column at once, including edited and read_timestamp,
                // which later branches try to add with ALTER.
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(MESSAGE_VERSION_NO_TRG);

                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                // Delivery rows go too; the table comes back empty with both triggers.
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    // Trace: the table rebuilt above already has sender_msg_id, so SQLite rejects
                    // this ALTER. The SQLException catch prints and logs it, and the hidden key
                    // table is still created next.
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    	log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                // Created with no try of its own, so a failure here sends control to the outer
                // catch and skips every column addition below.
                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    // private_key is added with no default, so the single profile row of a typical
                    // file reads NULL for it afterwards.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                try
                {
                    // pin_code has no default and is NULL on every existing profile row.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // Every existing profile row reads 'open' for chat_status once this succeeds.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // contact is never dropped on this path, so its rows survive and each one
                    // gains contact_public_key as NULL.
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }


            }
            else if(newVersion == 8 && oldVersion ==6)
            {
                // From 6 to 8: sender_msg_id, then hidden_chat_keys_table, then the five
                // user_profile columns and contact_public_key. Nothing is dropped, so all existing
                // rows survive.
                try
                {
                    // Version 6 files did not yet have sender_msg_id on this path, so this ALTER
                    // normally succeeds and writes 0 into every message row.
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                // The hidden key table is new at version 8; IF NOT EXISTS keeps a second run from
                // failing.
                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    // Each of the following ALTERs stands alone, and a failure in one is printed
                    // and logged while the others still run.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    // pin_code starts as NULL; chat_status and debug_status below get their text
                    // defaults instead.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // Existing profiles read debug_status 'false' after this.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
             log.error(exe, exe);
                }
                try
                {
                    // The last step of the 6 to 8 branch; contact rows gain contact_public_key as
                    // NULL.
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }


            }
            else if(newVersion == 8 && oldVersion ==7) {
                // From 7 to 8: sender_msg_id already belongs to version 7, so this branch starts
                // at hidden_chat_keys_table and then adds the same user_profile and contact
                // columns.
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                // Trace for a profile table with one row: after these five ALTERs that row has
                // private_key, public_key and pin_code NULL, chat_status 'open' and debug_status
                // 'false'.
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try {
                    // Only this one statement sits in the try, so a failure adding pin_code leaves
                    // chat_status and debug_status still to be tried.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    // debug_status is stored as text, so callers read the string 'false', not a
                    // boolean.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    // contact_public_key is the only contact change on the 7 to 8 path.
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
            }
            else if(newVersion == 6 && oldVersion < 3)
            {
                // oldVersion is 1 or 2, since 3 went to the 3 to 6 branch above. This matches the
                // 1 or 2 to 4 path except that group_delivery_table is dropped before being
                // rebuilt, so a file at 1 or 2 loses both its messages and its delivery rows here.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                // The rebuilt message already has every column that versions 7 to 12 add to
                // message.
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(MESSAGE_VERSION_NO_TRG);

                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                // Dropped first, unlike the 1 or 2 to 4 branch, so the rebuilt delivery table
                // always starts empty.
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

            }
            else if(newVersion == 7 && oldVersion <3)
            {
                // oldVersion is 1 or 2. The rebuild matches the path to 6 and then tries
                // sender_msg_id, which the rebuilt message already has. That ALTER fails and is
                // caught, so the end state is the same as the path to 6.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(MESSAGE_VERSION_NO_TRG);

                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);
                // Trace: message was rebuilt above with sender_msg_id, so this ALTER raises a
                // duplicate column SQLException, which is printed, logged if configured, and
                // otherwise ignored.
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
            }
            else if(newVersion == 9 && oldVersion ==3)
            {
                // From 3 to 9: the 3 to 8 steps, followed by four more columns, message.edited,
                // user_profile.slow_net_mode, chat.timmer and message.read_timestamp. message rows
                // are kept, and group_delivery_table rows are not.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                // The drop discards delivery rows from version 3 before the table is rebuilt with
                // both triggers.
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // edited is stored as text with default 'false', so every existing message
                    // reads 'false' after the ALTER.
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // The trailing space inside the SQL string is ignored by SQLite, so the column
                    // is declared exactly as in onCreate.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }


                try
                {
                    // Existing chats read timmer 'notset', the same default onCreate uses, so old
                    // and new chats look alike to callers.
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }

                try
                {
                    // read_timestamp has no default, so every stored message reads NULL here until
                    // a read time is written.
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                
            }
            else if(newVersion == 9 && oldVersion <=3)
            {
                // oldVersion is 1 or 2. Both message and group_delivery_table are rebuilt empty.
                // Because the rebuilt message already has sender_msg_id, edited and
                // read_timestamp, the three ALTERs on message below each fail and are caught,
                // while the user_profile, contact and chat ALTERs apply.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(MESSAGE_VERSION_NO_TRG);

                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    // Fails with a duplicate column error because message was rebuilt above with
                    // sender_msg_id; the catch lets the branch continue.
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // Trace: edited is already part of the rebuilt message table, so this ALTER
                    // throws and only the stack trace and the optional log entry result.
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // user_profile was not dropped on this path, so slow_net_mode is added for
                    // real and every existing profile reads 'false'.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    // chat was not dropped either, so existing chats keep their rows and gain
                    // timmer 'notset', unless the column is already there, in which case the error
                    // is caught.
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // The last step of this branch and another expected duplicate column failure,
                    // since the rebuilt message already has read_timestamp.
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                
            }

            else if(newVersion == 9 && oldVersion ==6)
            {
                // From 6 to 9: no table is dropped. It adds sender_msg_id, the hidden key table,
                // the user_profile and contact key columns, then edited, slow_net_mode, timmer and
                // read_timestamp, each ALTER in its own try.
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                // The hidden key table is the one step in this branch outside a local try, so its
                // failure would skip every ALTER after it.
                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    // On a version 6 file, message gains edited with every existing row reading
                    // 'false'.
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // read_timestamp closes the branch and starts as NULL on every message.
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                
            }
            else if(newVersion == 9 && oldVersion ==7) {
                // From 7 to 9: the same as 6 to 9 without sender_msg_id, which version 7 already
                // has. Nothing is dropped.
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    // edited is the first of the four columns that version 9 adds on top of
                    // version 8.
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    // Existing chats gain timmer 'notset'.
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                
            }
            else if(newVersion == 9 && oldVersion ==8){
 // From 8 to 9 only the four newest columns are added: edited and read_timestamp on message,
 // slow_net_mode on user_profile and timmer on chat. Each runs in its own try, and nothing is
 // dropped.
 try
                {
                    // For a file with 500 messages, all 500 read edited 'false' once this
                    // succeeds.
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    // slow_net_mode is a text flag, so the single profile row reads 'false'.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    // Trace for a file with two chats: after this both read timmer 'notset'.
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    // Messages stored before version 9 read NULL here, which callers can tell
                    // apart from a real read time.
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }             
            }

            else if(newVersion == 10 && oldVersion ==3)
            {
                // From 3 to 10: the 3 to 9 steps, then chat.autoplayback and the
                // walkie_talkie_message table with its trigger. message rows survive and
                // group_delivery_table rows do not.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
               log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                //Walkie Talkie code: starts
                try
                {
                    // Column name, two spaces, then the type; SQLite treats any whitespace run the
                    // same, so this declares autoplayback text DEFAULT 'true', and existing chats
                    // read 'true'.
                    db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                // Table and trigger share one try. If the CREATE TABLE fails, the trigger is
                // skipped; if only the trigger fails, the table exists without a version trigger.
                // Either way the error is caught here and onUpgrade goes on.
                try {
                    //Table for Walkie-Talkie messages:
                    String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = 
                            "create table " +
                            "IF NOT EXISTS " +
                            "walkie_talkie_message " +
                            "(_id integer primary key autoincrement, message_data text ," +
                            "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                            "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                            " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                            "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                    
                    //Create the table:
                    db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                    //Trigger call back for this updated version:
                    String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = 
                            "CREATE TRIGGER IF NOT EXISTS " +
                            "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message " +
                            "BEGIN " +
                            "UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; " +
                            "END;";
                    // IF NOT EXISTS on both statements lets them run on a file that already has
                    // the walkie table and trigger without raising an error.
                    db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
                } catch (SQLException exe) {
                    // A failed walkie step is only printed and logged, and the branch is at its
                    // end anyway.
                    exe.printStackTrace();

                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } 
                //Walkie Talkie code: ends
            }
            else if(newVersion == 10 && oldVersion <=3)
        {
            // oldVersion is 1 or 2. This follows the 1 or 2 to 9 path and then adds
            // chat.autoplayback. It does not create walkie_talkie_message, so that table is absent
            // after this branch.
            db.execSQL("DROP TABLE IF EXISTS message");
            String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
            db.execSQL(DROP_TABLE_MESSAGE);
            String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                    "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                    "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                    " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                    "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
            db.execSQL(MESSAGE_CREATE_TABLE);
            String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
            db.execSQL(MESSAGE_VERSION_NO_TRG);

            String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
            db.execSQL(MESSAGE_INDEX);

            db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
            String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
            db.execSQL(DROP_TABLE_GROUP_DEV);
            String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                    "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                    " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
            db.execSQL(Group_dev_table);
            String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
            db.execSQL(Group_dev_TRG);
            String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                    "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
            db.execSQL(DATABASE_CREATE_TABLE_VERSION);
            String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
            db.execSQL(VERSION_NO_TRG);
            String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
            db.execSQL(Group_dev_TIMESTAMP);

            try
            {
                // The rebuilt message already has sender_msg_id, so this ALTER fails and its catch
                // absorbs the error.
                db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Creating a hidden chat table and updating the other table
            String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                    " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                    " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

            db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
            String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
            db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                // chat keeps its rows on this path and gains timmer 'notset'.
                db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }


            //Walkie Talkie code: starts
            try
            {
                // autoplayback is the last step of this branch; no walkie table follows it here.
                db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: ends

        }
            else if(newVersion == 10 && oldVersion ==6)
        {
            // From 6 to 10: everything 6 to 9 adds, then autoplayback and the walkie table.
            // Nothing is dropped.
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Creating a hidden chat table and updating the other table
            String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                    " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                    " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

            // Outside a local try, so a failure creating the hidden key table skips all the ALTERs
            // and the walkie table after it.
            db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
            String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
            db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                // read_timestamp is added as NULL for stored messages before the version 10
                // changes start.
                db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }


            //Walkie Talkie code: starts
            try
            {
                // Existing chats read autoplayback 'true' after this.
                db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            // The walkie table and its trigger are the last steps for 6 to 10; they share one try,
            // so a failure in either is only printed and logged.
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = 
                        "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                
                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = 
                        "CREATE TRIGGER IF NOT EXISTS " +
                        "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message " +
                        "BEGIN " +
                        "UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; " +
                        "END;";
                // Runs only after the CREATE TABLE above has succeeded, since both statements sit
                // in the same try.
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();

                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            } 
            //Walkie Talkie code: ends   

           
        } 
            else if(newVersion == 10 && oldVersion ==7) {
        // From 7 to 10: the 7 to 9 steps, then autoplayback and the walkie table. Nothing is
        // dropped.
        String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

        db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
        String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
        db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
            try
            {
                // edited on message starts the columns that version 9 adds; a version 7 file
                // normally lacks it, so this succeeds.
                db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }     
            try
            {
                db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: starts
            try
            {
                // autoplayback is added before the walkie table, in its own try.
                db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            // The walkie table gets the full message column list at once, so none of the message
            // ALTERs above need repeating for it.
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = 
                        "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                
                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = 
                        "CREATE TRIGGER IF NOT EXISTS " +
                        "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message " +
                        "BEGIN " +
                        "UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; " +
                        "END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();

                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            } 
            //Walkie Talkie code: ends
        }
            else if(newVersion == 10 && oldVersion ==8) {
        // From 8 to 10: the four version 9 columns, then autoplayback and the walkie table. All
        // rows are kept.
        try
        {
            db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try
        {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }     
        try
        {
            db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try
        {
            db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }


            //Walkie Talkie code: starts
            try
            {
                // Existing chats read autoplayback 'true'.
                db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            // Same walkie table and trigger as the other branches, created with IF NOT EXISTS
            // inside one shared try.
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = 
                        "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                
                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = 
                        "CREATE TRIGGER IF NOT EXISTS " +
                        "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message " +
                        "BEGIN " +
                        "UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; " +
                        "END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();

                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            } 
            //Walkie Talkie code: ends
        }
        else if(newVersion == 10 && oldVersion ==9)
        {
            //Walkie Talkie code: starts
                try
                {
                    // From 9 to 10: autoplayback on chat and the walkie_talkie_message table with
                    // its trigger are the only changes.
                    db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
            // This literal is laid out on fewer string pieces but has the same column list as the
            // other walkie literals.
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                // Created only after the table statement above has succeeded.
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();

                if(logCofigured) 
               log.error(exe, exe);
            } catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: ends
        }
            else if(newVersion == 11 && oldVersion ==3)
            {        
                // From 3 to 11: the 3 to 10 steps plus default_contact and subscription_arn on
                // user_profile. message rows are kept and delivery rows are dropped.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);   
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                    log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
               log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                //Walkie Talkie code: starts
                    try
                    {
                        // autoplayback is added in its own try, so a duplicate column error does
                        // not stop the walkie table below.
                        db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                    }catch (SQLException exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                log.error(exe, exe);
                    }
                    catch (Exception exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                        log.error(exe, exe);
                    } 
                    // The walkie table and trigger share this try, as in the other branches.
                    try {
                        //Table for Walkie-Talkie messages:
                        String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                                "IF NOT EXISTS " +
                                "walkie_talkie_message " +
                                "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                                " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                        //Create the table:
                        db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                        //Trigger call back for this updated version:
                        String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                        db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
                    } catch (SQLException exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                log.error(exe, exe);
                    } catch (Exception exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                log.error(exe, exe);
                    }
                    //Walkie Talkie code: ends
                    try {
                        // default_contact is a text flag, so every existing profile row reads
                        // 'false'.
                        db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
                    } catch (SQLException exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
               log.error(exe, exe);
                    }
                    catch (Exception exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                    log.error(exe, exe);
                    }

                    try {
                        // subscription_arn has no default, so it starts as NULL on existing
                        // profiles.
                        db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
                    } catch (SQLException exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
               log.error(exe, exe);
                    }
                    catch (Exception exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                      log.error(exe, exe);
                    }
            }

            else if(newVersion == 11 && oldVersion <=3)
            {
                // oldVersion is 1 or 2, so message and group_delivery_table are rebuilt empty as
                // on the earlier 1 or 2 paths. Unlike the 1 or 2 to 10 path, this branch does
                // create walkie_talkie_message, after default_contact and subscription_arn.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(MESSAGE_VERSION_NO_TRG);

                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    // Expected to fail as a duplicate column, because the rebuilt message already
                    // has sender_msg_id.
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                //Walkie Talkie code: starts
                    try
                    {
                        // autoplayback lands on the surviving chat rows as 'true'.
                        db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                    }catch (SQLException exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                log.error(exe, exe);
                    }
                    catch (Exception exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                        log.error(exe, exe);
                    } 
            	// default_contact and subscription_arn come before the walkie table on this path;
            	// the order does not matter because each sits in its own try.
            	try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
               log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
               
                // Profiles read subscription_arn as NULL afterwards.
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
               log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                    // The walkie table is created last on this path, inside its own try.
                    try {
                        //Table for Walkie-Talkie messages:
                        String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                                "IF NOT EXISTS " +
                                "walkie_talkie_message " +
                                "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                                " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                        //Create the table:
                        db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                        //Trigger call back for this updated version:
                        String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                        db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
                    } catch (SQLException exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                log.error(exe, exe);
                    } catch (Exception exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                log.error(exe, exe);
                    }
                    //Walkie Talkie code: ends

            }
            else if(newVersion == 11 && oldVersion ==6) {
            // From 6 to 11: the 6 to 10 steps, then default_contact and subscription_arn. Nothing
            // is dropped.
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Creating a hidden chat table and updating the other table
            String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                    " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                    " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

            db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
            String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
            db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: starts
                try
                {
                    // autoplayback is added ahead of the walkie table.
                    db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }    
                try {
                    //Table for Walkie-Talkie messages:
                    String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                            "IF NOT EXISTS " +
                            "walkie_talkie_message " +
                            "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                            " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                    //Create the table:
                    db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                    //Trigger call back for this updated version:
                    String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                    db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                //Walkie Talkie code: ends
            try {
                // After this, default_contact reads 'false' on existing profiles.
                db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            
            // subscription_arn closes the 6 to 11 branch and starts as NULL.
            try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
           }
            else if(newVersion == 11 && oldVersion ==7) {
        // From 7 to 11: the hidden key table, the key and status columns, the four version 9
        // columns, autoplayback, the walkie table, then default_contact and subscription_arn.
        // Nothing is dropped.
        String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

        db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
        String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
        db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: starts
            try
            {
                // Every chat reads autoplayback 'true' once this succeeds.
                db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }    
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = 
                        "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
            
                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = 
                        "CREATE TRIGGER IF NOT EXISTS " +
                        "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message " +
                        "BEGIN " +
                        "UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; " +
                        "END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
            
                if(logCofigured) 
               log.error(exe, exe);
            } 
            //Walkie Talkie code: ends
            try {
                // default_contact is added after the walkie table on this path.
                db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
           
            try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
           
       }
            else if(newVersion == 11 && oldVersion ==8) {
        // From 8 to 11: the four version 9 columns, autoplayback, the walkie table, then
        // default_contact and subscription_arn.
        try
        {
            db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try
        {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try
        {
            db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        try
        {
            // read_timestamp starts as NULL for every stored message.
            db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            
            if(logCofigured) 
           log.error(exe, exe);
        }
            //Walkie Talkie code: starts
            try
            {
                // autoplayback is the first version 10 change on this path.
                db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = 
                        "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
            
                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = 
                        "CREATE TRIGGER IF NOT EXISTS " +
                        "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message " +
                        "BEGIN " +
                        "UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; " +
                        "END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
            
                if(logCofigured) 
              log.error(exe, exe);
            } 
            //Walkie Talkie code: ends
            try {
                // default_contact is added as text 'false'.
                db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
           
            try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            
       }
            else if(newVersion == 11 && oldVersion ==9)
        {
            //Walkie Talkie code: starts
                try
                {
                    // From 9 to 11: autoplayback and the walkie table from version 10, then the
                    // two version 11 columns on user_profile.
                    db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                } 
            // The walkie table and trigger share this try; failure of either is only printed and
            // logged.
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            } catch (Exception exe) {
                exe.printStackTrace();
                
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: ends
       	try {
               // Each of the two version 11 columns has its own try, so one failing does not skip
               // the other.
               db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
           } catch (SQLException exe) {
               exe.printStackTrace();
               
               if(logCofigured) 
              log.error(exe, exe);
           }
           catch (Exception exe) {
               exe.printStackTrace();
               
               if(logCofigured) 
              log.error(exe, exe);
           }
          
           try {
               db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
           } catch (SQLException exe) {
               exe.printStackTrace();
               
               if(logCofigured) 
              log.error(exe, exe);
           }
           catch (Exception exe) {
               exe.printStackTrace();
               
               if(logCofigured) 
              log.error(exe, exe);
           }
      }
            else if(newVersion == 11 && oldVersion ==10){
            	// From 10 to 11: only default_contact and subscription_arn are added to
            	// user_profile.
            	try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
               
                // Existing profiles read NULL for subscription_arn after this.
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
      	
             }
            else if(newVersion == 12 && oldVersion ==3)
            {
                // From 3 to 12: the 3 to 11 steps, then user_profile.image_counter. A 13 upgrade
                // from a stored 3 also comes through here first, via the nested call.
                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);   
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                     log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                //Walkie Talkie code: starts
                    try
                    {
                        // autoplayback on chat starts the version 10 steps for this path.
                        db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                    }catch (SQLException exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                 log.error(exe, exe);
                    }
                    catch (Exception exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                        log.error(exe, exe);
                    } 
                    try {
                        //Table for Walkie-Talkie messages:
                        String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                                "IF NOT EXISTS " +
                                "walkie_talkie_message " +
                                "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                                " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                        //Create the table:
                        db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                        //Trigger call back for this updated version:
                        String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                        db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
                    } catch (SQLException exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                 log.error(exe, exe);
                    } catch (Exception exe) {
                        exe.printStackTrace();
                        if(logCofigured) 
                 log.error(exe, exe);
                    }
                    //Walkie Talkie code: ends
            
            	try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
               
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                
            	try {
                    // image_counter INTEGER DEFAULT 0, so every existing profile reads 0
                    // afterwards.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    
                    if(logCofigured) 
                   log.error(exe, exe);
                }
            }

        	else if(newVersion == 12 && oldVersion <=3)
            {
                // oldVersion is 1 or 2; a 13 upgrade from those also reaches this branch through
                // the nested call. message and group_delivery_table are rebuilt empty. The branch
                // adds autoplayback, default_contact, subscription_arn and image_counter and
                // creates no walkie_talkie_message table.
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                String MESSAGE_CREATE_TABLE = "create table IF NOT EXISTS message (_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
                db.execSQL(MESSAGE_CREATE_TABLE);
                String MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS message_onUpdate  BEFORE UPDATE  ON message BEGIN UPDATE message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(MESSAGE_VERSION_NO_TRG);

                String MESSAGE_INDEX = "CREATE INDEX IF NOT EXISTS message_id_index ON message (server_message_id);";
                db.execSQL(MESSAGE_INDEX);

                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                String Group_dev_table = "create table IF NOT EXISTS group_delivery_table (_id integer primary key autoincrement, chat_id integer not null, " +
                        "contact_id integer not null, group_id  integer , server_message_id  text not null , report  text not null , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(Group_dev_table);
                String Group_dev_TRG = "CREATE TRIGGER IF NOT EXISTS group_delivery_onUpdate  BEFORE UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TRG);
                String DATABASE_CREATE_TABLE_VERSION = "create table IF NOT EXISTS version_table (_id integer primary key autoincrement, app_version text not null, database_version integer not null," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL, version_no REAL NOT NULL DEFAULT (1.0));";
                db.execSQL(DATABASE_CREATE_TABLE_VERSION);
                String VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS version_onUpdate  BEFORE UPDATE  ON version_table BEGIN UPDATE version_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(VERSION_NO_TRG);
                String Group_dev_TIMESTAMP = "CREATE TRIGGER IF NOT EXISTS group_delivery_afterUpdate  AFTER UPDATE  ON group_delivery_table BEGIN UPDATE group_delivery_table  SET modification_timestamp  = datetime('now','localtime')  WHERE _id  = old._id; END;";
                db.execSQL(Group_dev_TIMESTAMP);

                try
                {
                    // A duplicate column failure is expected here because message was just rebuilt
                    // with sender_msg_id.
                    db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                //Creating a hidden chat table and updating the other table
                String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                        " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                        " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

                db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
                String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                  log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                try
                {
                    db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                //Walkie Talkie code: starts
                    try
                    {
                        // autoplayback is the only version 10 change made on this path.
                        db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                    }catch (SQLException exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                 log.error(exe, exe);
                    }
                    catch (Exception exe)
                    {
                        exe.printStackTrace();
                        if(logCofigured) 
                        log.error(exe, exe);
                    } 
                    //Walkie Talkie code: ends
            	try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
               
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                
            	try {
                    // image_counter closes this branch; existing profiles read 0.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                 log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
            }
            else if(newVersion == 12 && oldVersion ==6) {
            // From 6 to 12: every change from 7 through 12 in order, with no table dropped. A 13
            // upgrade from 6 runs this before adding contact.previous_version.
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN sender_msg_id INTEGER DEFAULT 0");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Creating a hidden chat table and updating the other table
            String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                    " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                    " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

            db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
            String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
            db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: starts
                try
                {
                    // Existing chats read autoplayback 'true'.
                    db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }    
                try {
                    //Table for Walkie-Talkie messages:
                    String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                            "IF NOT EXISTS " +
                            "walkie_talkie_message " +
                            "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                            " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                    //Create the table:
                    db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                    //Trigger call back for this updated version:
                    String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                    db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                } catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                //Walkie Talkie code: ends
            
        	try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
           
            try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            
        	try {
                // The last version 12 step; every existing profile reads image_counter 0.
                db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
           }
            else if(newVersion == 12 && oldVersion ==7) {
        // From 7 to 12: the version 8 to 12 changes with no table dropped; also the first half of
        // a 13 upgrade from 7.
        String DATABASE_CREATE_TABLE_HIDDEN_CHAT = "create table IF NOT EXISTS hidden_chat_keys_table (_id integer primary key autoincrement, chat_id integer not null," +
                " contact_id integer not null, owner_session_key  text not null , contact_session_key  text , modification_timestamp TIMESTAMP DEFAULT (datetime('now','localtime'))" +
                " ,insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,version_no REAL NOT NULL DEFAULT (1.0));";

        db.execSQL(DATABASE_CREATE_TABLE_HIDDEN_CHAT);
        String HIDDEN_CHAT_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS hidden_chat_onUpdate  BEFORE UPDATE  ON hidden_chat_keys_table BEGIN UPDATE hidden_chat_keys_table  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
        db.execSQL(HIDDEN_CHAT_VERSION_NO_TRG);


        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN private_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN public_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN pin_code text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN chat_status text DEFAULT 'open'");
        } catch (SQLException exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN debug_status text DEFAULT 'false'");
        } catch (SQLException exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try {
            db.execSQL("ALTER TABLE contact ADD COLUMN contact_public_key text");
        } catch (SQLException exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        } catch (Exception exe) {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            try
            {
                db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: starts
                try
                {
                    // autoplayback starts the version 10 changes on this path.
                    db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
               log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
               log.error(exe, exe);
                } 
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            } catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: ends
        	try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
           
            try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            
        	try {
                // image_counter is added with default 0.
                db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
       }
            else if(newVersion == 12 && oldVersion ==8) {
        // From 8 to 12: the version 9, 10, 11 and 12 changes, each in its own try, with no table
        // dropped.
        try
        {
            db.execSQL("ALTER TABLE message ADD COLUMN edited text DEFAULT 'false'");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try
        {
            db.execSQL("ALTER TABLE user_profile ADD COLUMN slow_net_mode text DEFAULT 'false' ");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }

        try
        {
            db.execSQL("ALTER TABLE chat ADD COLUMN timmer text DEFAULT 'notset'");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        try
        {
            db.execSQL("ALTER TABLE message ADD COLUMN read_timestamp TIMESTAMP");
        }catch (SQLException exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
            //Walkie Talkie code: starts
            try
            {
                // Every chat row reads autoplayback 'true' afterwards.
                db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
            }catch (SQLException exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
           log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
           log.error(exe, exe);
            } 
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = 
                        "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ," +
                        "  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, " +
                        "server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false'," +
                        "insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";
            
                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = 
                        "CREATE TRIGGER IF NOT EXISTS " +
                        "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message " +
                        "BEGIN " +
                        "UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; " +
                        "END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
           log.error(exe, exe);
            }
            catch (Exception exe)
            {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            } 
            //Walkie Talkie code: ends
        	try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
           
            try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            
        	try {
                // image_counter closes the 8 to 12 branch.
                db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
       }
            else if(newVersion == 12 && oldVersion ==9)
        {
            //Walkie Talkie code: starts
                try
                {
                    // From 9 to 12: autoplayback, the walkie table, default_contact,
                    // subscription_arn and image_counter.
                    db.execSQL("ALTER TABLE chat ADD COLUMN autoplayback  text DEFAULT 'true'");
                }catch (SQLException exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
               log.error(exe, exe);
                }
                catch (Exception exe)
                {
                    exe.printStackTrace();
                    if(logCofigured) 
               log.error(exe, exe);
                } 
            try {
                //Table for Walkie-Talkie messages:
                String WALKIE_TALKIE_MESSAGE_CREATE_TABLE = "create table " +
                        "IF NOT EXISTS " +
                        "walkie_talkie_message " +
                        "(_id integer primary key autoincrement, message_data text ,  image_url  text , audio_url  text,  video_url  text,  file_url  text,  media_url  text,  uploading_status  text, server_message_id integer, chat_id integer not null, contact_id integer,type text not null, report text, status text not null, " +
                        " sender_msg_id integer DEFAULT 0, edited text DEFAULT 'false',insertion_timestamp TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,read_timestamp TIMESTAMP, version_no REAL NOT NULL DEFAULT (1.0), FOREIGN KEY(chat_id) REFERENCES chat(id));";

                //Create the table:
                db.execSQL(WALKIE_TALKIE_MESSAGE_CREATE_TABLE);

                //Trigger call back for this updated version:
                String WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG = "CREATE TRIGGER IF NOT EXISTS " + "walkietalkiemessage_onUpdate  BEFORE UPDATE  ON walkie_talkie_message BEGIN UPDATE walkie_talkie_message  SET version_no  = old.version_no + 0.1   WHERE _id  = old._id; END;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_VERSION_NO_TRG);
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            } catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            //Walkie Talkie code: ends
         	try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
           
            try {
                db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            
        	try {
                // The single version 12 change, with a default of 0.
                db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
            } catch (SQLException exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
            catch (Exception exe) {
                exe.printStackTrace();
                if(logCofigured) 
               log.error(exe, exe);
            }
       }
            else if(newVersion == 12 && oldVersion ==10){
            	
            	// From 10 to 12: default_contact, subscription_arn and image_counter on
            	// user_profile only.
            	try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN default_contact text DEFAULT 'false' ");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
               
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN subscription_arn text");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                
            	try {
                    // Existing profiles read image_counter 0 after this.
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
      	
             }
            	else if(newVersion == 12 && oldVersion ==11){
                
                // From 11 to 12 the only change is image_counter on user_profile. This is also the
                // step a 13 upgrade from 11 runs before adding contact.previous_version.
                try {
                    db.execSQL("ALTER TABLE user_profile ADD COLUMN image_counter INTEGER DEFAULT 0");
                } catch (SQLException exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
                catch (Exception exe) {
                    exe.printStackTrace();
                    if(logCofigured) 
                   log.error(exe, exe);
                }
      	
             }
            
            else {
                // Unknown upgrade path: drop every table and trigger, then rebuild the schema.
                db.execSQL("DROP TABLE IF EXISTS contact");
                // Reached for any pair without its own branch, for example 4 to 6, 5 to 8, 4 to
                // 12, or any newVersion above 13. Every table dropped here loses all its rows
                // before onCreate builds the schema again. hidden_chat_keys_table is dropped too,
                // since its chat_id values refer to chat rows that are gone.
                String DROP_TABLE_CONTACT = "DROP TRIGGER IF EXISTS contact_onUpdate ;";
                // Each table drop is paired with a trigger drop. Both use IF EXISTS, so the chain
                // runs on a file where any table or trigger is missing, for example one that never
                // had walkie_talkie_message.
                db.execSQL(DROP_TABLE_CONTACT);
                db.execSQL("DROP TABLE IF EXISTS message");
                String DROP_TABLE_MESSAGE = "DROP TRIGGER IF EXISTS message_onUpdate ;";
                db.execSQL(DROP_TABLE_MESSAGE);
                db.execSQL("DROP TABLE IF EXISTS chat");
                String DROP_TABLE_CHAT = "DROP TRIGGER IF EXISTS chat_onUpdate ;";
                db.execSQL(DROP_TABLE_CHAT);
                // Dropping user_profile removes the stored profile row along with its key and pin
                // columns; onCreate below recreates only an empty table.
                db.execSQL("DROP TABLE IF EXISTS user_profile");
                String DROP_TABLE_USER_PROFILE = "DROP TRIGGER IF EXISTS user_profile_onUpdate ;";
                db.execSQL(DROP_TABLE_USER_PROFILE);
                db.execSQL("DROP TABLE IF EXISTS group_contact_map");
                String GROUP_CONTACT_MAP_TABLE = "DROP TRIGGER IF EXISTS group_contact_map_onUpdate ;";
                db.execSQL(GROUP_CONTACT_MAP_TABLE);
                // group_table goes after group_contact_map, and no declared foreign key links the
                // two.
                db.execSQL("DROP TABLE IF EXISTS group_table");
                String DROP_TABLE_GROUP = "DROP TRIGGER IF EXISTS group_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP);

                // version_table and group_delivery_table are dropped as well, so after this branch
                // every table that onCreate creates starts empty.
                db.execSQL("DROP TABLE IF EXISTS version_table");
                String VERSION_TABLE = "DROP TRIGGER IF EXISTS version_onUpdate ;";
                db.execSQL(VERSION_TABLE);
                db.execSQL("DROP TABLE IF EXISTS group_delivery_table");
                String DROP_TABLE_GROUP_DEV = "DROP TRIGGER IF EXISTS group_delivery_onUpdate ;";
                db.execSQL(DROP_TABLE_GROUP_DEV);
                // The hidden key trigger is called hidden_chat_onUpdate, not after its table, so
                // its drop names it directly.
                db.execSQL("DROP TABLE IF EXISTS hidden_chat_keys_table");
                db.execSQL("DROP TRIGGER IF EXISTS hidden_chat_onUpdate ;");

	          //Walkie Talkie Code: start
                db.execSQL("DROP TABLE IF EXISTS walkie_talkie_message");
                // walkie_talkie_message is the last table dropped. onCreate then rebuilds all ten
                // tables, eleven triggers and two indexes, and sets up logging again.
                String WALKIE_TALKIE_MESSAGE_DROP_TRIGGER = "DROP TRIGGER IF EXISTS walkietalkiemessage_onUpdate ;";
                db.execSQL(WALKIE_TALKIE_MESSAGE_DROP_TRIGGER);
	          //Walkie Talkie Code: end

                onCreate(db);
            }
        }
        catch (SQLException exe)
        {
            // Anything not caught inside a branch ends up here, printed and logged when logging
            // was set up. Nothing is rethrown, so SQLiteOpenHelper stores newVersion anyway, and a
            // branch cut short here is not rerun on the next open because the stored version
            // already equals the target.
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
        catch (Exception exe)
        {
            // Any other Exception is handled the same way, and onUpgrade returns normally.
            exe.printStackTrace();
            if(logCofigured) 
           log.error(exe, exe);
        }
    }
}
