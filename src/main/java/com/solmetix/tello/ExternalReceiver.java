/*
 * Receives a broadcast and hands it on to GCMService through startWakefulService, which holds a
 * wake lock while the service works. A null intent is ignored, and any exception is printed
 * instead of being thrown.
 */
package com.solmetix.tello;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ExternalReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try{
		
			if(intent !=null){
			
				// Points the same intent at GCMService, so its action and extras reach the service
				// unchanged.
				ComponentName comp= new ComponentName(context.getPackageName(), GCMService.class.getName());
				
				// Set before the start call, so the service finds this context in place when it
				// runs.
				GCMService.context=context;
				
				/*Service starts and keeps the device awake till service is finished*/
				startWakefulService(context, (intent.setComponent(comp)));
				setResultCode(Activity.RESULT_OK);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
}
