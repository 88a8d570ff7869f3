/*
 * Refreshes this app's push registration when the broadcast arrives. onReceive loads the shared
 * preferences and sets up log4j, then starts a background task only if the "register" flag is
 * already set. That task gets a GCM registration id and passes it to getArn. If the id differs
 * from the one in the local user profile, getArn re-registers with SNS, updates the user record in
 * DynamoDB and, once that write succeeds, updates the preferences and the local profile. The
 * static fields set in onReceive are read by the other methods, so onReceive must run first.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.database.user;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class PackageUpdateReceiver extends BroadcastReceiver {
	private GoogleCloudMessaging gcm;
	public static Logger log;
	public static boolean logCofigured = false;
	/**
	 * Assigned in onReceive and read by getArn, so it is only valid after a broadcast has been
	 * handled.
	 */
	public static SharedPreferences savedValues;
	public static DynamoDBConfiguration db;
	private static dbAdapter database;

	public static AmazonSNSClientWrapper sns;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String preferences = context.getString(R.string.preferences);
		savedValues = context.getSharedPreferences(preferences,
				Context.MODE_PRIVATE);
		// Above SDK 9 the preferences are reopened in multi-process mode so values written by
		// another process are reread. The first call covers older devices.
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = context.getSharedPreferences(preferences,
					Context.MODE_MULTI_PROCESS);
		}
		// A failed log setup is swallowed. With logCofigured false, the later error paths skip
		// logChecker entirely.
		try {
			log = Log4jConfiguration.configureLog4j(PackageUpdateReceiver.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
		// Only devices that were registered before are re-registered. A missing key reads as
		// false, so nothing runs.
		if (savedValues.getBoolean("register", false)) {
			executeAsyncTask(new reRegister(context));
		}
	}

	/**
	 * Runs off the main thread because the GCM register call and the SNS and DynamoDB calls it
	 * leads to block on the network.
	 */
	private class reRegister extends AsyncTask<String, Void, String> {
		Context context;

		reRegister(Context con) {
			context = con;
		}

		@Override
		protected String doInBackground(String... params) {
			gcm = GoogleCloudMessaging.getInstance(context);
			try {
				String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
				getArn(registrationId, context);
				Log.d("registrationId", "registered");
			} catch (IOException ex) {
				if (ex != null)
					ex.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(ex, logCofigured, log);
				}
			} catch (Exception e) {
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}
			return null;
		}

	}

	public void getArn(String RegId, Context context)
			throws UnsupportedEncodingException {
		database = dbObject.dbConnection(context);
		try {
			boolean inserted = false;
			UserProfile u = new UserProfile();
			u = database.getUserProfile(PackageUpdateReceiver.savedValues
					.getString("fromNumber", ""));
			String fromNumber = u.getNumber();
			String countryCode = u.getCountryCode();
			String Arn = u.getArn();
			sns = new AmazonSNSClientWrapper(context);
			// An unchanged id needs no remote work, so only the current app version is recorded.
			if (!RegId.equals(u.getRegId())) {
				Arn = sns.reRegisterWithSNS(Arn, RegId, fromNumber);
				// A null or empty ARN from SNS ends the update, and nothing is saved locally or
				// remotely.
				if ((Arn != null) && (!Arn.equals(""))) {
					int appVersionNo = getAppVersion(context);
					try {
						db = new DynamoDBConfiguration(context);
					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}
					}
					user check = db.getUserByNumber(fromNumber);
					check.setRegId(RegId);
					check.setArn(Arn);
					check.setAccountStatus("active");
					check.setInsertionTimeStamp(getTime());
					check.setLoginStatus("offline");
					if (check.getArn() != null) {
						if (db.insertUser(check))
							inserted = true;
					}
					// Preferences and the local profile change only after insertUser returns true.
					// A failed remote write leaves all local state as it was.
					if (inserted) {
						u.setRegId(RegId);
						u.setArn(Arn);
						SharedPreferences.Editor prefs = savedValues.edit();
						prefs.putBoolean("register", true);
						prefs.putString("fromNumber", fromNumber);
						prefs.putString("countrycode", countryCode);
						prefs.putString("arn", Arn);
						prefs.putInt("appVersionNo", appVersionNo);
						prefs.commit();
						try {
							database.insertInUserProfile(u);
						} catch (SQLiteException e) {
							LogEncryption.logChecker(e, logCofigured, log);
						}
					}
				}
			} else {
				int appVersionNo = getAppVersion(context);
				SharedPreferences.Editor prefs = savedValues.edit();
				prefs.putInt("appVersionNo", appVersionNo);
				prefs.commit();
			}
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
	}

	public String getTime() {
		Calendar cal = Calendar.getInstance();
		// Zero-padded 24-hour fields in year-to-second order, so the strings sort chronologically.
		// Uses the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * The versionCode stored as "appVersionNo" lets a later version change be detected.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(
			AsyncTask<T, ?, ?> asyncTask, T... params) {
		// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this task
		// run alongside the app's other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
		    asyncTask.execute(params);
		}
	}
}
