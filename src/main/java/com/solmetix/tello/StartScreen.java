/*
 * Launch activity that decides where the app goes next. On create it zips and removes a database
 * file left on external storage, empties the log file once per install, and then branches on the
 * FirstRun flag in the named preferences. When the flag is set, it configures logging and the
 * cloud clients. It then forwards after a short sleep to number entry, profile setup or the main
 * screen, depending on the register and profileSet flags. When the flag is unset, it looks for a
 * zipped backup and offers to restore it. A restore unzips the database, copies the stored profile
 * into preferences, starts the daily service and re-registers for push messages, which updates the
 * endpoint both remotely and locally.
 */
package com.solmetix.tello;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solmetix.tello.backup.DoDaily;
import com.solmetix.tello.backup.ZipManager;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.database.user;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.EnterNumberScreen;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class StartScreen extends ActionBarActivity {
	/**
	 * Shared with other classes and reassigned in onCreate and startActivityMethod; getArn reads
	 * fromNumber from it, so one of those must have run before getArn is called.
	 */
	public static SharedPreferences savedValues;
    private static dbAdapter database;
	public static DynamoDBConfiguration db;
	public static AmazonSNSClientWrapper sns;
	private GoogleCloudMessaging gcm;
	protected boolean exist;
	public static AmazonS3ClientWrapper s3;
	private AlertDialog.Builder alertBuilder;
	/**
	 * Set only by startActivityMethod; each logging branch in this class checks it before touching
	 * log, which stays null until configuration succeeds.
	 */
	public static boolean logCofigured = false;
    public static Logger log;
    /**
     * Delay in milliseconds used by the forwarding threads in startActivityMethod; onCreate sets
     * it to 200 just before calling that method, otherwise it keeps the default 0.
     */
    long time_for_sleep;
    int appVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_screen);
        // A database file at this name is zipped to the same archive path the restore flow reads
        // and then deleted, so on a fresh start it is offered as a backup.
        File oldDb = new File(
                Environment.getExternalStorageDirectory() + File.separator
                        + "Tello/.chatappdatabase.db.37");
        if(oldDb.exists()) {
            String[] file_arr = {
                    Environment.getExternalStorageDirectory() + File.separator + "Tello/.chatappdatabase.db.37"};
            String ZIP_DB_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello/.Backup/zip_backup_db.zip";
            new ZipManager(file_arr, ZIP_DB_PATH).zip();
            oldDb.delete();
        }

        // The default preferences hold the one-time LogDeleted flag, kept apart from the named
        // preferences file in savedValues.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		String preferences = getString(R.string.preferences);
        savedValues = this.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        // Above Gingerbread the named preferences are reopened in multi-process mode, replacing
        // the private handle obtained on the line before.
        if (Build.VERSION.SDK_INT > Build. VERSION_CODES.GINGERBREAD) {
        savedValues = this.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);}
		// Runs once per install: the flag is written before the log file is touched, so a failing
		// delete or create is not retried on later launches.
		if (!sp.contains("LogDeleted")){
		 SharedPreferences.Editor spe = sp.edit();
		 spe.putBoolean("LogDeleted", true);	
		 spe.apply();
		 System.out.println("LogDeleted");
		try {
			final String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator +"Tello" + File.separator + "logs" +File.separator +"TelloLog.txt";
		    File fl = new File(FILE_PATH);
		    if (fl.exists()){
		    fl.delete();	
		    fl.createNewFile();
		    }
		} catch (Exception e) {
			// log is configured only in startActivityMethod, so on the first onCreate of a process
			// this flag is false and the exception is not logged.
			if (logCofigured == true)
				LogEncryption.logChecker(e, logCofigured ,log);
		}
		}
        // FirstRun true means a profile already exists on this device, so the activity forwards
        // directly; otherwise the backup check runs, and a successful restore sets FirstRun
        // itself.
        if (savedValues.getBoolean("FirstRun", false)) {
            setContentView(R.layout.activity_start_screen);
            time_for_sleep = 200;
            startActivityMethod(time_for_sleep);
        } else {
            // alertBuilder must exist before the task starts because its onPreExecute fills in the
            // dialog.
            s3 = new AmazonS3ClientWrapper(getApplicationContext());
            alertBuilder = new AlertDialog.Builder(this);
            executeAsyncTask(new RestoreBackupTask(), "");
        }
	}
    /**
     * onPreExecute only builds the restore dialog; doInBackground decides whether to show it or
     * send the user straight to number entry.
     */
    class RestoreBackupTask extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            alertBuilder.setTitle("Backup Found")
                    .setMessage("Do you want to restore previous profile?")
                    .setPositiveButton("Restore", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button creates the remote client, then requires
                            // connectivity; without it only a toast appears and the activity stays
                            // here with the dialog dismissed.
                            db = new DynamoDBConfiguration(
                                    getApplicationContext());
                            dialog.dismiss();
                            if (DynamoDBConfiguration
                                    .CheckConnectivity(getApplicationContext())) {
                                new AsyncTask<String, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(String... params) {

                                        // The hidden .Backup folder is tried first and the visible
                                        // Backup folder is the fallback, the same two paths
                                        // doInBackground checked.
                                        File file = new File(
                                                Environment
                                                        .getExternalStorageDirectory()
                                                        + File.separator
                                                        + "Tello/.Backup/zip_backup_db.zip");
                                        if (!file.exists()){
                                            file = new File(
                                                    Environment
                                                            .getExternalStorageDirectory()
                                                            + File.separator
                                                            + "Tello/Backup/zip_backup_db.zip");
                                        }
                                        // The archive is extracted into the directory of the app's
                                        // internal database file, so the restored database is what
                                        // the next line opens.
                                        new ZipManager().unzip(file,getApplicationContext().getDatabasePath("chatappdatabase.db").getParent());
                                        database = dbObject
                                                .openDbConnection(getApplicationContext());
                                        UserProfile u = database
                                                .getUserDefaultProfile();
                                        // A restored profile with a number counts as success: its
                                        // number, ARN and country code plus the register,
                                        // profileSet and FirstRun flags are saved so the next
                                        // launch takes the direct path. A null number returns
                                        // false and the user goes to number entry.
                                        if (u.getNumber() != null) {
                                            SharedPreferences.Editor editor = savedValues
                                                    .edit();
                                            editor.putString("fromNumber", u.getNumber());
                                            editor.putString("arn", u.getArn());
                                            editor.putString("countrycode", u.getCountryCode());
                                            editor.putBoolean("register", true);
                                            editor.putBoolean("profileSet", true);
                                            editor.putBoolean("FirstRun", true);
                                            editor.commit();

                                            // The same three flags are mirrored in the default
                                            // preferences.
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StartScreen.this);
                                            SharedPreferences.Editor spe = sp
                                                    .edit();
                                            spe.putBoolean("register", true);
                                            spe.putBoolean("profileSet", true);
                                            spe.putBoolean("FirstRun", true);
                                            startService(new Intent(
                                                    getApplicationContext(),
                                                    DoDaily.class));
                                            spe.commit();
                                            // Called after the named preferences are committed,
                                            // because getArn looks up the local profile by the
                                            // fromNumber saved just above.
                                            reRegister(getApplicationContext());
                                            return true;
                                        }
                                        return false;
                                    }

                                    @Override
                                    protected void onPostExecute(
                                            Boolean result) {

                                        // Both outcomes finish this activity, so back navigation
                                        // does not return to the start screen.
                                        if (result) {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    "Backup Restored",
                                                    Toast.LENGTH_SHORT).show();
                                            Intent i = new Intent(
                                                    StartScreen.this,
                                                    BaseActivity.class);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    "Unable To restore",
                                                    Toast.LENGTH_SHORT).show();
                                            Intent i = new Intent(
                                                    StartScreen.this,
                                                    EnterNumberScreen.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    }

                                }.execute();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "No Internet Connectivity",
                                        Toast.LENGTH_SHORT).show();

                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(StartScreen.this, EnterNumberScreen.class);
                            startActivity(i);
                            finish();
                        }
                    });
        }

        @Override
        protected String doInBackground(String... params) {

            // Either backup location counts; with neither present the user goes to number entry
            // without seeing the dialog.
            File file = new File(
                    Environment.getExternalStorageDirectory() + File.separator
                            + "Tello/.Backup/zip_backup_db.zip");
            File file2 = new File(
                    Environment.getExternalStorageDirectory() + File.separator
                            + "Tello/Backup/zip_backup_db.zip");
            if (!file.exists() && !file2.exists()) {
                Intent i = new Intent(StartScreen.this, EnterNumberScreen.class);
                startActivity(i);
                finish();
            } else {
                // doInBackground runs off the main thread, so the dialog is shown through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        alertBuilder.show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }

	/**
	 * Depth-first delete: children go before their directory, because File.delete does not remove
	 * a non-empty directory.
	 */
	void DeleteRecursive (File fileOrDirectory)
	{ if(fileOrDirectory.isDirectory()){
		for ( File child : fileOrDirectory.listFiles() )
			DeleteRecursive(child);
	}
		fileOrDirectory.delete();
    }
	
	/**
	 * Renames the file in the same directory with a leading dot, the Unix convention for hidden
	 * names.
	 */
	public static void hideFile(File f)
	{
		// to hide the file
		File dst = new File(f.getParent(), "." + f.getName());
		f.renameTo(dst);
	}

	/**
	 * Passes its two parameters, in order, to the remote updateUserStatus, and relies on the
	 * static db having been created first.
	 */
	private class UpdateUserStatusTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Updates the user's status in the background.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				db.updateUserStatus(params[0], params[1]);
			}
			catch (Exception e) {
				e.printStackTrace();
				if (logCofigured == true)
					LogEncryption.logChecker(e, logCofigured,log);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}
	
	/**
	 * Sets up push, crash reporting, logging and the cloud clients, then chooses the next screen.
	 * If register is false, it goes to number entry. If register is true but profileSet is false,
	 * it starts the message service and opens profile setup. If both are true, it starts the
	 * service and opens the main screen. Each branch sleeps time_for_sleep on a new thread before
	 * starting the activity and finishing this one.
	 */
	public void startActivityMethod(long t) {
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        Fabric.with(this, new Crashlytics());

		// A logging setup failure only clears the flag, so later code skips logging instead of
		// failing.
		try {
			log = Log4jConfiguration.configureLog4j(StartScreen.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured= false;
		}
		
			// Client construction failures are logged when possible and otherwise ignored, leaving
			// the static fields null or with earlier values.
			try {
				db = new DynamoDBConfiguration(getApplicationContext());
				sns = new AmazonSNSClientWrapper(getApplicationContext());
				s3 = new AmazonS3ClientWrapper(getApplicationContext());

			} catch (Exception e) {
				e.printStackTrace();
				if (logCofigured == true)
					LogEncryption.logChecker(e, logCofigured,log);
			}
		// Preferences are reopened here, as in onCreate, so the flags read below come from a fresh
		// handle.
		String preferences = getString(R.string.preferences);
		savedValues = this.getSharedPreferences(preferences,
				Context.MODE_PRIVATE);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			savedValues = this.getSharedPreferences(preferences,
					Context.MODE_MULTI_PROCESS);
		}
		 if (savedValues.getBoolean("register", false) == false){
			Thread background = new Thread() {
				public void run() {

					try {
						sleep(time_for_sleep);
						Intent i = new Intent(StartScreen.this, EnterNumberScreen.class);
						startActivity(i);
						finish();

					} catch (Exception e) {

					}

				}

			};

			background.start();
		}
		else if (savedValues.getBoolean("profileSet", false) == false) {
			 Thread background = new Thread() {
				    public void run() {
				   
				      try {
				         sleep(time_for_sleep);
                          startService(new Intent(StartScreen.this, MessageReceivingService.class));
				         Intent i = new Intent(StartScreen.this, ProfileInfo.class);
				         startActivity(i);
	     			     finish();
				         
				      } catch (Exception e) {
				      
				      }
				   }
				 };
				 
				 background.start();
		
		}
		else
		{
			 Thread background = new Thread() {
		    public void run() {
		   
		      try {
		         sleep(time_for_sleep);
		         startService(new Intent(StartScreen.this, MessageReceivingService.class));
		         Intent i = new Intent(StartScreen.this, BaseActivity.class);
		         startActivity(i);
     			 finish();
				 
			      } catch (Exception e) {
			      
			      }
			   }
			 };
			 
			 background.start();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers with GCM in a background task using the sender key from resources, then hands the
	 * returned ID to getArn; an IOException from registration skips getArn and only prints the
	 * trace.
	 */
	public static void reRegister(final Context ctx) {
		AsyncTask<Object, Object, Object> regTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
                            .getInstance(ctx);
					String GCMRegKey, GCMRegID;
					GCMRegKey = ctx.getResources().getString(R.string.GCMRegKey);
					try {
						GCMRegID = gcm.register(GCMRegKey);
                    StartScreen.getArn(GCMRegID, ctx);
						Log.d("registrationId", GCMRegID);
					} catch (IOException e) {
						if (e != null) {
							e.printStackTrace();
						}
					}
				return true;
			}

		};
		regTask.execute();
	}
	/**
	 * Re-registers the push endpoint when the new registration ID differs from the one stored in
	 * the local profile for fromNumber. The ARN returned by SNS replaces the remote user record by
	 * delete then insert, with one retry of the insert. Only after an insert succeeds is the local
	 * profile updated. Any other exception is caught and logged.
	 */
	public static void getArn(String RegId, Context ctx)
			 throws UnsupportedEncodingException {
		
        dbAdapter database = dbObject.dbConnection(ctx);
		try {
			
			boolean inserted = false;			

		UserProfile u = new UserProfile();
		 u = database.getUserProfile(StartScreen.savedValues.getString("fromNumber", ""));
		String fromNumber = u.getNumber();
		u.getCountryCode();
		String Arn = u.getArn();
        AmazonSNSClientWrapper sns = new AmazonSNSClientWrapper(ctx);
		// An unchanged registration ID means the endpoint is current, and nothing else runs.
		if (!RegId.equals(u.getRegId())) {
				Arn = sns.reRegisterWithSNS(Arn, RegId, fromNumber);				
					// A null or empty ARN leaves both the remote and the local record untouched.
					if(Arn != null && !Arn.equals("")) {

                        getAppVersion(ctx);
                        DynamoDBConfiguration db = new DynamoDBConfiguration(ctx);
                        user check = db.getUserByNumber(fromNumber);
                       // Only a remote record whose ARN exists and contains neither apns nor wns
                       // is replaced; any other record leads to the register-again toast.
                       if (check.getArn() != null && !(check.getArn().toLowerCase().contains("apns")) && !(check.getArn().toLowerCase().contains("wns"))) {
                       // The remote record is deleted before the updated copy is inserted; if the
                       // delete fails, no insert happens.
                       if( db.deleteUserByNumber(fromNumber))
                       {
                           check.setRegId(RegId);
                           check.setArn(Arn);
                           check.setInsertionTimeStamp(getTime());

                        	   if (db.insertUser(check))
                        		   inserted = true;
                        	   else
                        		   inserted = db.insertUser(check);
                       }
                       } else {
                           final Context appCtx = ctx;
                           // getArn runs inside reRegister's background task, so the toast is
                           // posted to the main looper.
                           new Handler(Looper.getMainLooper()).post(new Runnable() {
                               public void run() {
                                   Toast.makeText(appCtx, "Register again", Toast.LENGTH_SHORT).show();
                               }
                           });
                       }
                        // The local profile changes only after a successful remote insert, so
                        // after a failure the stored registration ID still differs and the next
                        // call tries again.
                        if (inserted) {
		u.setRegId(RegId);
		u.setArn(Arn);
		try{
		database.insertInUserProfile(u);}
		catch(SQLiteException e)
		{
			Log.d("Database Error", e.toString());
		}
				}
			}
		}
		}
		
		catch (Exception e) {
			
			Log.e("Registration Request to Server", e.toString());
		}

	}
	
	/**
	 * Formats the current local time as year-month-day hour:minute:second on a 24-hour clock with
	 * no zone, used as the remote record's insertion timestamp.
	 */
	public static String getTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());

	}
	/**
	 * Returns the manifest versionCode; a NameNotFoundException is logged when logging is
	 * configured and rethrown unchecked.
	 */
	public static int getAppVersion(Context context) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			if (logCofigured == true)
				LogEncryption.logChecker(e, logCofigured,log);
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	
	/**
	 * From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial executor; the
	 * thread pool lets this task run alongside others, while before Honeycomb execute already used
	 * a pool.
	 */
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
            T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }
	
	
	}
