package com.solmetix.tello.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;

import java.io.File;

/**
 * Copies today's rows into a backup database, zips a database file and uploads the zip in the
 * background.
 */
public class MessageBackup {

	private String DB_PATH="/data/data/com.solmetix.tello/databases/chatappdatabase.db";
	private String ZIP_DB_PATH="/sdcard/zip_backup_db.zip";
	private dbAdapter dba;
	private BackupDbAdapter backupDba;
	public static AmazonS3ClientWrapper s3;
	private String[] file_arr;
	private ZipManager comp;
	private Context context;
	private SharedPreferences savedValues;
	public MessageBackup(Context context){
		try{
			s3 = new AmazonS3ClientWrapper(context);
			this.context=context;
			// These context-based paths replace the field defaults; the upload task rebuilds the
			// zip path from the same folder and file name, so both must stay in step.
			DB_PATH=context.getDatabasePath("chatappdatabase.db").getAbsolutePath();
			ZIP_DB_PATH=Environment.getExternalStorageDirectory()+File.separator+"Tello/.Backup/zip_backup_db.zip";
			// ZipManager is given a single path, the main database file.
			file_arr=new String[1];
			file_arr[0]=DB_PATH;
			comp=new ZipManager(file_arr,ZIP_DB_PATH);
			String preferences=context.getString(R.string.preferences);
			savedValues=context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
			// Above API 9 the preferences are reopened in multi-process mode, so values written by
			// another process are re-read.
			if (Build.VERSION.SDK_INT > 9) {
				  savedValues = context.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
				}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	public void extractMessages(){
		
		dba=dbObject.dbConnection(context);
		Cursor message_cursor,chat_cursor,contact_cursor,user_profile_cursor,group_contact_map_cursor,group_cursor;
		
		message_cursor=dba.getTodaysMessages();
		// An empty cursor is passed on unmoved; a non-empty one starts at its first row.
		if(message_cursor.getCount()>0){
			message_cursor.moveToFirst();
		}
		
		chat_cursor=dba.getTodaysChats();
		if(chat_cursor.getCount()>0){
			chat_cursor.moveToFirst();
		}
		
		contact_cursor=dba.getTodaysContacts();
		if(contact_cursor.getCount()>0){
			contact_cursor.moveToFirst();
		}
		
		user_profile_cursor=dba.getTodaysUserProfiles();
		if(user_profile_cursor.getCount()>0){
			user_profile_cursor.moveToFirst();
		}
		
		group_contact_map_cursor=dba.getTodaysGroupContactMap();
		if(group_contact_map_cursor.getCount()>0){
			group_contact_map_cursor.moveToFirst();
		}
		
		group_cursor=dba.getTodaysGroups();
		if(group_cursor.getCount()>0){
			group_cursor.moveToFirst();
		}
		
		backupDba=BackupDbObject.dbConnection(context);
		backupDba.insertIntoMessage(message_cursor);
		System.out.println("Messages moved to new db");
		backupDba.insertIntoChat(chat_cursor);
		System.out.println("Chats moved to new db");
		backupDba.insertIntoContact(contact_cursor);
		System.out.println("Contacts moved to new db");
		backupDba.insertIntoUserProfile(user_profile_cursor);
		System.out.println("User profiles moved to new db");
		backupDba.insertIntoGroupContactMap(group_contact_map_cursor);
		System.out.println("Group contact map moved to new db");
		backupDba.insertIntoGroup(group_cursor);
		System.out.println("Group moved to new db");
		
		
	}
	
	public void compressDatabase(){
		comp.zip();
	}
	
	public void uploadBackupToS3(){
		// This returns at once; the upload runs on the AsyncTask background thread.
		new backupOperation().execute();
	}
	
	private class backupOperation extends AsyncTask<String, Void, String> {
		
		public Context ctx;
		@Override
		protected void onPreExecute() {
			
	    }
		@Override
		protected String doInBackground(String... params) {
			try {
				//Uploading Archived files to Amazon S3
				String upload_path=savedValues.getString("fromNumber", "")+"/"+"Backup";
			
				String ac_file_name="zip_backup_db.zip";
				String file_path=Environment.getExternalStorageDirectory()+File.separator+"Tello/.Backup/"+ac_file_name;
				File f=new File(file_path);
				// Nothing is uploaded until compressDatabase has written the zip.
				if(f.exists()){
					
					// uploadFileOnS3 catches S3 errors itself and then returns an empty path.
					if(!s3.uploadFileOnS3(upload_path, ac_file_name, file_path).equals(""))
						return ac_file_name;
				}
				
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error uploading backup file", e.toString());
				}
			return null;
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
	        
	    }

	  

	    @Override
	    protected void onPostExecute(String result) {
	    	// This runs on the UI thread; doInBackground returns null when the upload was skipped or
	    	// threw.
	    	if(result!=null){
	    		Toast.makeText(context, "Backup Created", Toast.LENGTH_SHORT).show();
	    	}
	    	else{
	    		Toast.makeText(context, "Backup failed", Toast.LENGTH_SHORT).show();
	    	}
	    } 
	}
	
}
