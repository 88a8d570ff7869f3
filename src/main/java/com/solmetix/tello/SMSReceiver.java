/*
 * Receives incoming SMS broadcasts, decodes each PDU into a message and checks each body against
 * the verification prefix string followed by the code saved in shared preferences. On a match it
 * stops the broadcast and posts a task to the main thread that calls
 * SMSVerification.refreshOnMessageRecieved. That method uses the static preferences, progress bar
 * and timer that the activity sets in onCreate and startTimer. deleteSms builds the same expected
 * body to remove matching rows from the SMS content provider.
 */
package com.solmetix.tello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.gsm.SmsMessage;
import android.widget.Toast;

import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class SMSReceiver extends BroadcastReceiver  {
		// called when an SMS message is received.
	
	public static Logger log; 
	/**
	 * Set only when log4j configuration returns without throwing; it guards the logging calls in
	 * this class.
	 */
	public static boolean logCofigured = false;
	   @Override
	    public void onReceive(Context context, Intent intent) {
		   
	    	if (intent != null) {
	    	    Bundle bundle = intent.getExtras();
	    		
                
	    	    if (bundle != null) {
	    	    	if(bundle.containsKey("pdus")){
		    	    	try{
		    	    	    SmsMessage[] msgs = null;

		    	    	    // The "pdus" extra holds one byte array per PDU, so msgs gets one slot
		    	    	    // for each.
		    	    	    Object[] pdus = (Object[]) bundle.get("pdus");
		    	    	    msgs = new SmsMessage[pdus.length];
		    	    	    
		    	    	    //configure log4j
		    	    	    try {
		    	    	    	// Runs again on every broadcast that carries PDUs; if it throws,
		    	    	    	// the flag stays false and later logging is skipped.
		    	    	    	log=Log4jConfiguration.configureLog4j(SMSReceiver.class);
		    		            logCofigured = true; 
		    	    	    }catch (Exception e){
		    	    	    	logCofigured = false;
		    	    	    }
		    	    	   

		    	    	    for (int i = 0; i < msgs.length; i++) {
		    	    	        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		    	    	    }

		    	    	    for (int i = 0; i < msgs.length; i++) {

		    	    	        String originatorNumber = msgs[i].getOriginatingAddress();
		    	    	       
		    	    	        String preferences = context.getString(R.string.preferences);
		    	    			SharedPreferences savedValues = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
		    	    			//reading saved values from preferences on devices with sdk > 9 so that work fine while running from background.
		    	    			if (Build.VERSION.SDK_INT > 9) {
		    	    				// On SDK levels above 9 this handle replaces the first one, so
		    	    				// values written by the verification activity are read again
		    	    				// across processes.
		    	    				savedValues = context.getSharedPreferences(preferences , Context.MODE_MULTI_PROCESS);
		    	    			}
		    	    			
		    	    			String fromNumber = savedValues.getString("fromNumber", "");
		    	    			
		    	    		    // String.matches treats the concatenation as a regular expression
		    	    		    // over the whole body, so with code "4821" only a body equal to
		    	    		    // the prefix plus "4821" matches (if the prefix has no
		    	    		    // metacharacters); with no saved code the prefix alone must match.
		    	    		    if (msgs[i].getMessageBody().matches(context.getResources().getString(R.string.sms_verification)+savedValues.getString("code", "")))
		    	    		    {
		    	    		    	isOrderedBroadcast();
		    	    		    	// Only takes effect on ordered broadcasts, where it stops
		    	    		    	// lower-priority receivers from getting this message.
		    	    		    	abortBroadcast();

		    	    		    	// Posted to the main-looper handler because the refresh
		    	    		    	// updates views and cancels the timer.
		    	    		    	SMSVerification.runOnUI(new Runnable() {
										@Override
										public void run() {
			    	    		    		try {
			    	    		    			SMSVerification.refreshOnMessageRecieved();
			    	    		    		} catch (Exception e) {
			    	    		    			e.printStackTrace();
			    	    		    			if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
			    	    		    		}
										}
		    	    		    	});
		    	    		    }
		    	    		}
		    	    	}catch(Exception exception){
		    	    		if(logCofigured) LogEncryption.logChecker(exception,logCofigured,log);
		    	    	}
	    	    	}
	    	}
		}
	   }
	   
	   public boolean deleteSms(SmsMessage message,Context context) {
	        boolean isSmsDeleted = false;
	        String preferences = context.getString(R.string.preferences);
			SharedPreferences savedValues = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
			//reading saved values from preferences on devices with sdk > 9 so that work fine while running from background.
			if (Build.VERSION.SDK_INT > 9) {
				savedValues = context.getSharedPreferences(preferences , Context.MODE_MULTI_PROCESS);
			}
			
			try {
	            Uri deleteUri = Uri.parse("content://sms");
	            // Deletes rows whose body equals the expected text exactly; a positive row count
	            // is reported as true.
	            int count = context.getContentResolver().delete(deleteUri, "body=?", new String[]{context.getResources().getString(R.string.sms_verification)+savedValues.getString("code", "")});
	            isSmsDeleted = count > 0;
	        } catch (Exception ex) {
	        	isSmsDeleted = false;
	        	Toast.makeText(context, "in delete", Toast.LENGTH_LONG).show();
	        	if(logCofigured) log.error(ex,ex);
	        }
	        return isSmsDeleted;
	    }
	   
	   /*
		 * function to check the size of log file and empty it if size is greater than defined,
		 * then the exception is logged
		 */
		public static void logChecker(Exception e1){
			try{
				String FILE_PATH=Environment.getExternalStorageDirectory()
						+ File.separator + "Tello" + File.separator
						+ "logs" + File.separator +"TelloLog.txt";
				File logFile=new File(FILE_PATH);
				if (logFile.exists()) {
					// Before logging, the log file is emptied once it grows past 10,000,000 bytes.
					if(logFile.length()>10000000){
						PrintWriter writer = new PrintWriter(logFile);
						writer.print("");
						writer.close();
					}
				}
				log.error(e1, e1);
			}catch(Exception e){
				e.printStackTrace();
				if(logCofigured) log.error(e,e);
			}
		}
}
