/*
 * Runs as a short-lived service that the alarm starts. On creation it plans its next start five
 * hours ahead and runs a backup if the default user profile has a number. It then registers that
 * alarm and stops itself. Because the backup runs before am.set, an exception during the backup
 * skips the rescheduling.
 */
package com.solmetix.tello.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.solmetix.tello.R;
import com.solmetix.tello.database.dbObject;

import java.util.Calendar;

public class DoDaily extends Service {

	private MessageBackup msgBackup;
	private static final String TAG = "DoDaily";

	private SharedPreferences savedValues;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "Service started");
		setAlarm();
		Log.v(TAG, "Service stopped");
		stopSelf();
	}

	public void setAlarm() {

		Calendar cal = Calendar.getInstance();
		// Five hours are added to the current time, so a start at 13:29 schedules the next one for
		// 18:29; the service therefore repeats every five hours.
		cal.add(Calendar.HOUR_OF_DAY, 5);

		Intent serviceIntent = new Intent(this, DoDaily.class);
		// This uses the same request code and intent as AlarmService, so each new alarm cancels
		// the pending one.
		PendingIntent pi = PendingIntent.getService(this, 131313, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// only back up once a user profile has been registered
		if (dbObject.dbConnection(getApplicationContext()).getUserDefaultProfile().getNumber() != null) {
			doDailyAction(getApplicationContext());
		}

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

		Log.v(TAG, "Alarm set to " + cal.getTime().toString());
	}

	public void doDailyAction(Context c) {

		MessageBackup msgBackup = new MessageBackup(c.getApplicationContext());

		System.out.println("Extract messages");
		String preferences = c.getString(R.string.preferences);
		savedValues = c.getSharedPreferences(preferences, Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT > 9) {
			savedValues = c.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
		}

		// Zips the database, then uploads that zip to S3 in the background.
		msgBackup.compressDatabase();
		msgBackup.uploadBackupToS3();

		Log.v(TAG, "Doing daily action at given time...");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

}
