/*
 * Schedules a single wakeup alarm that starts DoDaily at 13:29 local time, later today or, if that
 * time has passed, tomorrow; it runs once when the service is created. DoDaily reschedules itself
 * with the same request code, so each alarm replaces the previous one.
 */
package com.solmetix.tello.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

public class AlarmService extends Service{

	private static final String TAG="Alarm Service";

	@Override
	  public void onCreate() {

	    // must call to super
	    super.onCreate();

	    Log.v(TAG, "AlarmService started!");

	    setAlarm();
	  }

	  public void setAlarm() {
		 
	     // Milliseconds are not reset, so the trigger keeps the current millisecond; at 15:00
	     // today, 13:29 has passed and the date moves to tomorrow.
	     Calendar cal = Calendar.getInstance();
		  cal.set(Calendar.HOUR_OF_DAY, 13);
	     cal.set(Calendar.MINUTE, 29);
	     cal.set(Calendar.SECOND, 0);
	  
	       long alarmstarttimerepeat=cal.getTimeInMillis();
	       
	       // if the time has already passed today, schedule for tomorrow
	       if(alarmstarttimerepeat<System.currentTimeMillis())
	       {
	       	cal.add(Calendar.DATE, 1);
	       }
	 
	    Intent serviceIntent = new Intent(this, DoDaily.class);
	    // FLAG_CANCEL_CURRENT with code 131313 cancels any earlier pending intent for DoDaily, so
	    // only the newest alarm fires.
	    PendingIntent pi = PendingIntent.getService(this, 131313, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	 
	    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
	 
	    Log.v(TAG, "Alarm set to " + cal.getTime().toString());
	  }

	 

	  @Override
	  public IBinder onBind(Intent intent) {
	    // Returning null means the service can only be started, never bound.
	    return null;
	  }

}
