/*
 * Handles each incoming push intent on a worker thread. It reads the JSON string under the
 * "default" extra, parses it into a string map with Gson and picks a single handler by which keys
 * the map holds. Most handlers take the sender number out of a server message id and look that id
 * up in the local database. A new id is saved, while a known id only gets its delivery report sent
 * again, so a repeated push is not stored twice. Saved chat, hidden and group messages then go
 * through StateMachine, which either hands them to an open screen or takes the not-active path.
 * The static fields are shared state that init fills on every intent before any handler runs.
 */
package com.solmetix.tello;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.networkoperations.GetGroupImageoperation;
import com.solmetix.tello.view.GroupScreen;
import com.solmetix.tello.view.MessageScreen;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * IntentService calls onHandleIntent for one intent at a time on its own worker thread, so the
 * handlers below run one after another and never on the UI thread.
 */
public class GCMService extends IntentService{
	/**
	 * Database adapter used for every message-id lookup; init sets it from dbObject.dbConnection
	 * on each intent.
	 */
	public static dbAdapter d;
	/**
	 * App preferences read for "register", "fromNumber" and the per-sender "block" flags; on API
	 * levels above 9 they are opened in multi-process mode so values written by another process
	 * are reloaded.
	 */
	public static SharedPreferences savedValues;
	/**
	 * Logger from Log4jConfiguration; every use of it is guarded by logCofigured.
	 */
	public static Logger log=null;
	/**
	 * True only when the latest init call configured log4j without throwing.
	 */
	public static boolean logCofigured=false;
	public static Context context;
	
	/**
	 * IntentService uses the name only to label its worker thread.
	 */
	public GCMService(String name) {
		super(name);
	}
	/**
	 * Android creates the service from the manifest through a public no-argument constructor, so
	 * this one supplies the class name as the thread name.
	 */
	public  GCMService(){
		super(GCMService.class.getName());
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		

        // Any exception from parsing or dispatch falls to the single catch at the end, so one bad
        // payload only skips this intent and the wake lock is still released afterwards.
        try {
        	Bundle extras = intent.getExtras();
        	intent.getExtras().getString("registration_id");

           
    		// init must run before the preference check, because savedValues, d and log are all
    		// assigned there.
    		init(context);
    		
    		// Until the "register" flag is true, every push is dropped without being parsed.
    		if(savedValues.getBoolean("register", false))
    		{
    			// The payload's length and text are written to logcat before parsing.
    			if(extras.containsKey("default") && extras.getString("default")!=null)
    			{
    				Log.e("Bundle Size", ""+ extras.getString("default").length());
    				Log.e("Bundle String", ""+ extras.getString("default"));
    			}
    			String line=extras.getString("default");
				if(line!=null)
				{
					// Parsing into a plain HashMap keeps every top-level key of the JSON object,
					// so each branch below can test for key names.
					Gson gson=new Gson();
					Map<String,String> stringResponseMap = new HashMap<String,String>();
					Map<String,String> myMap =gson.fromJson(line, stringResponseMap.getClass());
					
					// Branches are tried in order and only the first match runs, so the order
					// settles overlaps. A map with groupname, smi and report counts as a group
					// delivery report before the group message test is reached, and tello_promo is
					// tested before the plain msg and smi pair.
					if(myMap.containsKey("contact") && myMap.containsKey("contactArn"))
					{
						MessageReceivingService.addContact(myMap,context);
					}
					else if(myMap.containsKey("contactNumber") && myMap.containsKey("status"))
					{
						MessageReceivingService.updateStatus(myMap,context);
					}
					else if(myMap.containsKey("contactNumber") && myMap.containsKey("lastseen"))
					{
						MessageReceivingService.updateLastSeen(myMap,context);
					}
					else if(myMap.containsKey("cN") && myMap.containsKey("typ"))
					{
						MessageReceivingService.updateTyping(myMap,context);
					}
					else if(myMap.containsKey("cN") && myMap.containsKey("ppt"))
					{
						MessageReceivingService.updatePPTReceived(myMap,context);
					}
					else if(myMap.containsKey("h_cN") && myMap.containsKey("h_typ"))
					{
						MessageReceivingService.updateHTyping(myMap,context);
					}
					else if(myMap.containsKey("groupname") && myMap.containsKey("smi") && myMap.containsKey("report"))
	    			{
						// The sender is the second '+'-separated piece of the id with '+' put back
						// in front, so "x+4412+y" gives "+4412". Only reports whose sender is this
						// device's own fromNumber are handled; any other report is dropped.
						String[] temp=myMap.get("smi").split("\\+");
	 	    			String s= "+"+temp[1];
	 	    			if(s.equals(savedValues.getString("fromNumber", "")))
	 	    				MessageReceivingService.receivedGroupDeliveryReport(myMap,context);//only for group messages sent from this number
	    			}
					else if(myMap.containsKey("groupname") && myMap.containsKey("message") )
					{
						groupMessageReceived(myMap,context,intent);//called when some message has been received 
					}
					else if(myMap.containsKey("groupname") && myMap.containsKey("groupImage") )
					{
						groupimagereceived(myMap,context,intent);
					}
					else if(myMap.containsKey("tello_promo") &&  myMap.containsKey("msg") && myMap.containsKey("smi"))
					{
						// Promos are matched before the next branch, so they bypass its per-sender
						// block check.
						messageReceivedPromo(myMap,context,intent); 
					}
					else if(myMap.containsKey("msg") && myMap.containsKey("smi"))
					{
						
						// The sender is extracted the same way; the preference "block" followed by
						// that number, default false, decides whether the message goes on.
						String[] temp=myMap.get("smi").split("\\+");
						String fromNumber="+"+temp[1];
						boolean status=savedValues.getBoolean("block"+fromNumber, false);
						if(!status)
						{
							messageReceived(myMap,context,intent); //skipped when the sender is blocked
						}
					}
					else if(myMap.containsKey("ppt_msg") &&  myMap.containsKey("ppt_smi"))
					{
						messageReceivedPPT(myMap,context,intent); 
					}
					else if( myMap.containsKey("groupname") && myMap.containsKey("deletemember") )
					{
						deleteMembers(myMap,context);
					}
					else if(myMap.containsKey("topicname") && myMap.containsKey("newmembers") && !myMap.containsKey("members"))
					{
						// The members key must be absent so that full group creations reach the
						// next branch. Additions are ignored when creatornumber is this device's
						// own number.
						if(!myMap.get("creatornumber").equals(savedValues.getString("fromNumber", "")))
							MessageReceivingService.addMembersToGroup(myMap,context);
					}
					else if(myMap.containsKey("actualname") && myMap.containsKey("creatornumber")  && myMap.containsKey("members") && myMap.containsKey("topicname"))
					{
						// A group whose creator is this device is not created a second time from
						// its own echo.
						if(!myMap.get("creatornumber").equals(savedValues.getString("fromNumber", "")))
						createGroupMessage(myMap,context);
					}
					else if(myMap.containsKey("thumbnailURL") && myMap.containsKey("profileURL"))
					{
						// Picture updates whose fromNumber is this device's own number are
						// skipped.
						if(!myMap.get("fromNumber").equals(savedValues.getString("fromNumber", "")))
							MessageReceivingService.updateContactPic(myMap,context);
						
					}
					else if(myMap.containsKey("rmsg") && myMap.containsKey("groupname") )
					{
						// Resend tests come before the bare delivery-report tests, because a
						// resent message also carries smi or h_smi.
						resendGroupMessages(myMap,context);
						
					}
					else if(myMap.containsKey("rmsg") && myMap.containsKey("smi") )
					{
						resendMessages(myMap,context);
					}
					else if(myMap.containsKey("rhmsg") && myMap.containsKey("h_smi") )
					{
						resendHMessages(myMap,context);
					}
					
					else if(myMap.containsKey("smi") && myMap.size()==1 )
					{
						// A map holding only smi is a one-to-one delivery report; the size check
						// keeps richer payloads that also carry smi out of this branch.
						MessageReceivingService.receivedDeliveryReport(myMap,context);
					}
					else if(myMap.containsKey("ppt_smi") && myMap.size()==1)
					{
						MessageReceivingService.receivedPPTDeliveryReport(myMap,context);
						
					}
					else if(myMap.containsKey("unsent"))
					{
						// This branch and the unsent, resender and com-msg branches after it pass
						// the whole map to MessageReceivingService without checking it here.
						MessageReceivingService.unSentChecker(myMap,context);
					}
					else if(myMap.containsKey("h_unsent"))
					{
						MessageReceivingService.unSentHChecker(myMap,context);
					}
					else if(myMap.containsKey("unsent_group"))
					{
						MessageReceivingService.unSentCheckerGroup(myMap,context);
					}
					else if(myMap.containsKey("nR") && myMap.containsKey("r"))
					{
						MessageReceivingService.messageReSender(myMap,context);
					}
					else if(myMap.containsKey("nR_group") && myMap.containsKey("r_group"))
					{
						MessageReceivingService.messageReSenderGroup(myMap,context);
					}
					else if(myMap.containsKey("nRh") && myMap.containsKey("rh"))
					{
						MessageReceivingService.messageHReSender(myMap, context);
					}
					else if(myMap.containsKey("com-msg") && myMap.containsKey("com-smi"))
					{
						MessageReceivingService.comMode(myMap, context);
					}
					else if(myMap.containsKey("h_smi") && myMap.size()==1 )
					{
						// A map holding only h_smi is a hidden-message delivery report; maps that
						// also hold h_public or h_session fall through to the key-saving branches.
						MessageReceivingService.receiveddeliveryReportHMessage(myMap, context); //Called when delivery report has been received.
					}
					else if(myMap.containsKey("h_public") && myMap.containsKey("h_smi") )
					{
						MessageReceivingService.saveKeysMessage(myMap, context);
					}
					else if(myMap.containsKey("h_session") && myMap.containsKey("h_smi") )
					{
						MessageReceivingService.saveSessionKeysMessage(myMap, context);
					}
					
					else if(myMap.containsKey("h_msg") && myMap.containsKey("h_smi"))
					{
						hmessageReceived(myMap,context,intent);
					}
					else if(myMap.containsKey("h_fromnumber") && (myMap.size()==1 || myMap.size()==2) )
					{
						// A map of one or two keys with h_fromnumber is a hidden read receipt; it
						// is tested before the plain fromnumber branches.
						MessageReceivingService.messageHRead(myMap,context);
					}
					else if(myMap.containsKey("fromnumber") && myMap.containsKey("groupname") )
					{
						// fromnumber together with groupname marks a group read receipt. It must
						// precede the plain fromnumber test, which would also match a two-key map.
						MessageReceivingService.groupMessageRead(myMap,context);
					}
					else if(myMap.containsKey("ppt_fromnumber") && (myMap.size()==1 || myMap.size()==2) )
					{
						MessageReceivingService.messagePPTRead(myMap,context);
					}
					
					else if(myMap.containsKey("fromnumber") && (myMap.size()==1 || myMap.size()==2) )
					{
						MessageReceivingService.messageRead(myMap,context);
					}
					else if(myMap.containsKey("fromNumber") && myMap.containsKey("account_status") )
					{
						// Account status is kept per contact number in a separate "contact_stats"
						// preference file, with the same API-level switch to multi-process mode
						// that init uses.
						SharedPreferences pref = context.getSharedPreferences("contact_stats",Context.MODE_PRIVATE);
						if ( Build.VERSION.SDK_INT > 9)
							pref = context.getSharedPreferences("contact_stats",Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(myMap.get("fromNumber"),myMap.get("account_status"));
						// commit writes before returning; that is acceptable here because this
						// runs on the service worker thread.
						editor.commit();
					}
					else if(myMap.containsKey("promo"))
					{
						// Promo notifications carry the msg value, use the default notification
						// sound and close when tapped.
						NotificationManager mNotificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
						Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Notification notification =
								new NotificationCompat.Builder(context)
							    .setSmallIcon(R.drawable.notify_logo)
							    .setContentTitle("Tello")
							    .setContentText(myMap.get("msg"))
							    .setAutoCancel(true)
							    .setSound(alarmSound)
							    .build();
				
						// The id is always 0, so a new promo replaces any promo notification still
						// showing.
						mNotificationManager.notify(0, notification);
					}
				}
    		
    		} 
      
        }catch(Exception e){
			// The stack trace is always printed; LogEncryption.logChecker is only called when
			// log4j was configured.
			e.printStackTrace();
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		
		}
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ExternalReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Handles a resent hidden message. If h_smi is not stored, the report is sent and the message
	 * is saved as new. Otherwise the payload is applied as an edit of the stored message, and the
	 * report is sent afterwards.
	 */
	private void resendHMessages(Map<String, String> myMap,Context context)
	{
		String[] temp=myMap.get("h_smi").split("\\+");
		String s= "+"+temp[1];
		String servermessage=myMap.get("h_smi");
	   	Message m=new Message();
	   	try{
	  		// If the lookup throws, m stays the freshly built Message and the id test below is
	  		// made on it.
	  		m=d.getMessageFromId(servermessage);//get the message object form the database
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
		}
		// A failed report is only logged and does not stop the save. In the other branch, a failed
		// edit save still lets the report go out.
		if(m.getId()==0)// no message existed and we need to resave that hidden message.
		{
		   	try {
				MessageReceivingService.deliveryReportHMessage(myMap,context);
			} catch (Exception e) {
				if(logCofigured)
				{
					
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
		   	MessageReceivingService.saveResentHMessage(myMap,context);
		}
		else
		{
			try {
				MessageReceivingService.saveHEditMessage(myMap,context,s);//saving the edit message
			} catch (Exception e) {
				if(logCofigured)
				{
					
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
			MessageReceivingService.deliveryReportHMessage(myMap,context);//just sending the delivery report for the edit message
		}
	}
	/**
	 * Uses the same save-or-edit logic for group messages keyed by servermessageid. Resends whose
	 * sender is this device's own number are ignored entirely.
	 */
	private void resendGroupMessages(Map<String, String> myMap,Context context)
	{
		String[] temp=myMap.get("servermessageid").split("\\+");
		String s= "+"+temp[1];
		if(!s.equals(savedValues.getString("fromNumber", ""))) {

			Message m = new Message();
			String servermessage = myMap.get("servermessageid");
			try {
				m = d.getMessageFromId(servermessage);//get the message object form the database
			} catch (SQLiteException sqLiteException) {
				if (logCofigured)
					log.error(sqLiteException, sqLiteException);
			}
			if (m.getId() == 0)// no message existed and we need to save that group message.
			{
				try {
					MessageReceivingService.groupDeliveryReport(myMap, context);
				} catch (Exception e) {
					if (logCofigured) {

						LogEncryption.logChecker(e, logCofigured, log);
					}
					e.printStackTrace();
				}
				MessageReceivingService.saveResentGroupMessage(myMap, context);
			} else {
				try {
					MessageReceivingService.saveGroupEditMessage(myMap, context, s);//saving the edit message
				} catch (Exception e) {
					if (logCofigured) {

						LogEncryption.logChecker(e, logCofigured, log);
					}
					e.printStackTrace();
				}
				MessageReceivingService.groupDeliveryReport(myMap, context);//just sending the delivery report for the edit message
			}
		}
	}
	/**
	 * An edit to a hidden message, keyed by eh_smi, is applied only if that id is already stored;
	 * an unknown id is dropped without any report.
	 */
	private void editHMessageReceived(Map<String, String> myMap,Context context,Intent intent)
	{
		String[] temp=myMap.get("eh_smi").split("\\+");
		String s= "+"+temp[1];
		String servermessage=myMap.get("eh_smi");
	   	Message m=new Message();
	   	try{
	  		m=d.getMessageFromId(servermessage);//get the message object form the database
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
		}
		if(m.getId()!=0)// only an existing message can be edited
		{
			saveHEditMessage(myMap, context, s, intent);
		}
	}
	/**
	 * Catches and logs exceptions from the service's edit save, so a failed edit never reaches the
	 * caller.
	 */
	private void saveHEditMessage(Map<String,String> map,Context context,String fromNumber,Intent intent)
	{
		try {
			MessageReceivingService.saveHEditMessage(map,context,fromNumber);
		} catch (Exception e) {
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	/**
	 * Handles regular message edits keyed by esmi with the same rule: only an id already in the
	 * database is edited.
	 */
	private void editMessageReceived(Map<String, String> myMap,Context context,Intent intent)
	{
		String[] temp=myMap.get("esmi").split("\\+");
		String s= "+"+temp[1];
		String servermessage=myMap.get("esmi");
	   	Message m=new Message();
	   	try{
	  		m=d.getMessageFromId(servermessage);//get the message object form the database
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
		}
		if(m.getId()!=0)// only an existing message can be edited
		{
			saveEditMessage(myMap, context, s, intent);
		}
	}
	/**
	 * Logs instead of rethrowing when the service's edit save fails.
	 */
	private void saveEditMessage(Map<String,String> map,Context context,String fromNumber,Intent intent)
	{
		try {
			MessageReceivingService.saveEditMessage(map,context,fromNumber);
		} catch (Exception e) {
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	/**
	 * A new group message from another member is saved through saveGroupMessage. An id already in
	 * the database only gets its group delivery report again. Echoes of this device's own group
	 * messages are skipped.
	 */
	private void groupMessageReceived(Map<String, String> myMap,Context context,Intent intent)
	{
		
		String[] temp=myMap.get("servermessageid").split("\\+");
		String s= "+"+temp[1];
		if(!s.equals(savedValues.getString("fromNumber", "")))
		{
			Message m=new Message();
			String servermessage=myMap.get("servermessageid");
		   	try{
		  		m=d.getMessageFromId(servermessage);//get the message object form the database
		   	}
			catch(SQLiteException sqLiteException){
				if(logCofigured)
				log.error(sqLiteException,sqLiteException);
			}
			if(m.getId()==0)// no message existed and we need to save that group message.
			{
				saveGroupMessage(myMap, context, intent);
			}
			else
			{
				
				MessageReceivingService.groupDeliveryReport(myMap, context);
			
			}
		}
	}
	/**
	 * A group picture change from another member starts a GetGroupImageoperation in the background
	 * with the image value and the group name as its two parameters; this method does not wait for
	 * it to finish.
	 */
	private void groupimagereceived(Map<String, String> myMap,Context context,Intent intent) {

			String[] temp = myMap.get("servermessageid").split("\\+");
			String s = "+" + temp[1];
			if (!s.equals(savedValues.getString("fromNumber", ""))) {
				GetGroupImageoperation getGroupImageoperation = new GetGroupImageoperation(context);
				executeAsyncTask(getGroupImageoperation,
						myMap.get("image"), myMap.get("groupname"));
			}
	}

	/**
	 * On Honeycomb and later, plain execute runs tasks one after another, so executeOnExecutor
	 * with THREAD_POOL_EXECUTOR lets them run in parallel. Older versions only offer execute.
	 */
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			asyncTask.execute(params);
	}
	/**
	 * A group edit from another member is applied only when its servermessageid is already stored.
	 */
	private void editGroupMessageReceived(Map<String, String> myMap,Context context,Intent intent)
	{
		
		String[] temp=myMap.get("servermessageid").split("\\+");
		String s= "+"+temp[1];
		if(!s.equals(savedValues.getString("fromNumber", "")))
		{
			Message m=new Message();
			String servermessage=myMap.get("servermessageid");
		   	try{
		  		m=d.getMessageFromId(servermessage);//get the message object form the database
		   	}
			catch(SQLiteException sqLiteException){
				if(logCofigured)
				log.error(sqLiteException,sqLiteException);
			}
			if(m.getId()!=0)// only an existing message can be edited
			{
				MessageReceivingService.saveGroupEditMessage(myMap, context, s);
			}
		}
	}
	/**
	 * Saves a new one-to-one message. If its smi is already stored, only the delivery report to
	 * sender s is sent again.
	 */
	private void messageReceived(Map<String, String> myMap,Context context,Intent intent)
	{
		
		String[] temp=myMap.get("smi").split("\\+");
		String s= "+"+temp[1];
		String servermessage=myMap.get("smi");
	   	Message m=new Message();
	   	try{
	  		m=d.getMessageFromId(servermessage);//get the message object form the database
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
		}
		if(m.getId()==0)// no message existed and we need to save that message.
		{
			saveMessage(myMap, context, s, intent);
		}
		else
		{
			
			MessageReceivingService.sendDeliveryReport(myMap, context,s);
		}
	
	}
	/**
	 * Uses the same new-or-duplicate test for promo messages, with promo-specific saving and
	 * reporting.
	 */
	private void messageReceivedPromo(Map<String, String> myMap,Context context,Intent intent)
	{
		
		String[] temp=myMap.get("smi").split("\\+");
		String s= "+"+temp[1];
		String servermessage=myMap.get("smi");
	   	Message m=new Message();
	   	try{
	  		m=d.getMessageFromId(servermessage);//get the message object form the database
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
		}
		if(m.getId()==0)// no message existed and we need to save that message.
		{
			savePromoMessage(myMap, context, s, intent);
		}
		else
		{
			
			MessageReceivingService.sendPromoDeliveryReport(myMap, context,s);
		}
	
	}
	/**
	 * PPT ids are checked through getPPTMessageFromId, a lookup separate from the one used for
	 * regular messages.
	 */
	private void messageReceivedPPT(Map<String, String> myMap,Context context,Intent intent)
	{
		
		String[] temp=myMap.get("ppt_smi").split("\\+");
		String s= "+"+temp[1];
		String servermessage=myMap.get("ppt_smi");
	   	Message m=new Message();
	   	try{
	  		m=d.getPPTMessageFromId(servermessage);//get the PPT message object form the database
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
		}
		if(m.getId()==0)// no message existed and we need to save that message.
		{
			savePPTMessage(myMap, context, s, intent);
		}
		else
		{
			
			MessageReceivingService.sendPPTDeliveryReport(myMap, context,s);
		}
	
	}
	/**
	 * Uses the same duplicate test for hidden messages; a known h_smi only gets the hidden
	 * delivery report.
	 */
	private void hmessageReceived(Map<String, String> myMap,Context context,Intent intent)
	{
		
		String[] temp=myMap.get("h_smi").split("\\+");
		String s= "+"+temp[1];
		String servermessage=myMap.get("h_smi");
	   	Message m=new Message();
	   	try{
	  		m=d.getMessageFromId(servermessage);//get the message object form the database
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
		}
		if(m.getId()==0)// no message existed and we need to save that message.
		{
			saveHMessage(myMap, context, s, intent);
		}
		else
		{
			MessageReceivingService.deliveryReportHMessage(myMap,context);
		}
		
	}
	
	/**
	 * For a new id, the save runs before the report and both share one try, so a failed save also
	 * skips the report. This differs from resendHMessages.
	 */
	private void resendMessages(Map<String, String> myMap,Context context)
	{
		String servermessage=myMap.get("smi");
		String[] temp=myMap.get("smi").split("\\+");
		String s= "+"+temp[1];
		Message m=new Message();
	   	try{
	  		m=d.getMessageFromId(servermessage);
	   	}
		catch(SQLiteException sqLiteException){
			if(logCofigured)
			log.error(sqLiteException,sqLiteException);
			
		}
		if(m.getId()==0)// no message existed and we need to save that message.
		{
		   	try {
				MessageReceivingService.saveResentMessage(myMap,context);
				MessageReceivingService.sendDeliveryReport(myMap,context,s);
			} catch (Exception e) {
				e.printStackTrace();
				if(logCofigured)
				{
					
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
		   	
		}
		else
		{
			try {
				MessageReceivingService.saveEditMessage(myMap,context,s);//saving the edit message
			} catch (Exception e) {
				if(logCofigured)
				{
					
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
			MessageReceivingService.sendDeliveryReport(myMap,context,s);//just sending the delivery report for the edit message
		}
	}
	
	
	
	/**
	 * Checks smi for a duplicate. An unknown id creates the group; a known one only sends a group
	 * delivery report.
	 */
	private void createGroupMessage(Map<String,String> myMap,Context context)
	{
		try{

			String servermessage=myMap.get("smi");
			String[] temp=myMap.get("smi").split("\\+");
			String s= "+"+temp[1];
			Message m=new Message();
		   	try{
		  		m=d.getMessageFromId(servermessage);
		   	}
			catch(SQLiteException sqLiteException){
				if(logCofigured)
				log.error(sqLiteException,sqLiteException);
			}
			if(m.getId()==0)
			{
				MessageReceivingService.createGroup(myMap,context);
			}
			else
			{
				try
				{

					// The report map is rebuilt with the same key names the other
					// groupDeliveryReport callers pass, with smi as servermessageid and topicname
					// as groupname.
					Map<String, String> maptemp= new HashMap<String, String>();
					maptemp.put("servermessageid", myMap.get("smi"));
					maptemp.put("groupname", myMap.get("topicname"));
					MessageReceivingService.groupDeliveryReport(maptemp, context);
				}catch(Exception e)
				{
					e.printStackTrace();
					if(logCofigured)
					{
						
						LogEncryption.logChecker(e,logCofigured,log);
					}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	/**
	 * Runs the same duplicate test on smi. Members are removed only for an unknown id; a known one
	 * only gets the group delivery report.
	 */
	private void deleteMembers(Map<String,String> myMap,Context context)
	{
		try{

			String servermessage=myMap.get("smi");
			String[] temp=myMap.get("smi").split("\\+");
			String s= "+"+temp[1];
			Message m=new Message();
		   	try{
		  		m=d.getMessageFromId(servermessage);
		   	}
			catch(SQLiteException sqLiteException){
				if(logCofigured)
				log.error(sqLiteException,sqLiteException);
			}
			if(m.getId()==0)
			{
				MessageReceivingService.deleteMembersFromGroup(myMap,context);
			}
			else 
			{
				try
				{
					// Here groupname is copied across directly, because this payload already
					// carries it under that key.
					Map<String, String> maptemp= new HashMap<String, String>();
					maptemp.put("servermessageid", myMap.get("smi"));
					maptemp.put("groupname", myMap.get("groupname"));
					MessageReceivingService.groupDeliveryReport(maptemp, context);
				}catch(Exception e)
				{
					e.printStackTrace();
					if(logCofigured)
					{
						
						LogEncryption.logChecker(e,logCofigured,log);
					}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	/**
	 * The delivery report goes out first; a failure there is only logged, so the message still
	 * reaches StateMachine. When the state is MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE and
	 * MessageScreen.toNumber equals the sender, the current state's action runs with the intent.
	 * Otherwise the not-active action runs.
	 */
	public void saveMessage(Map<String, String> myMap,Context context,String fromNumber,Intent intent)
	{
		try
		{
			try
			{
				MessageReceivingService.sendDeliveryReport(myMap,context,fromNumber);
			} catch (Exception e) {
				if(logCofigured)
				{
					
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
			
			if(StateMachine.getCurrentstate()==StateMachine.MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE && MessageScreen.toNumber!=null && MessageScreen.toNumber.equals(fromNumber))//Sending the directly to Activity
			{
				
				StateMachine.performActionByState(StateMachine.getCurrentstate(), context, intent);
			}
			else 
			{
				StateMachine.performActionByState(StateMachine.MESSAGE_RUNNING_RECEIVED_FROM_NOT_ACTIVE, context, intent);
			}
		}
		catch(Exception e)
		{
			if(logCofigured)
			{
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	/**
	 * Uses the same open-screen test as saveMessage, but it skips StateMachine and passes the raw
	 * intent extras to sendToAppPromo or saveToLogPromo.
	 */
	public void savePromoMessage(Map<String, String> myMap,Context context,String fromNumber,Intent intent)
	{
		try
		{
			try
			{
				MessageReceivingService.sendPromoDeliveryReport(myMap,context,fromNumber);
			} catch (Exception e) {
				if(logCofigured)
				{
					
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
			
			if(StateMachine.getCurrentstate()==StateMachine.MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE && MessageScreen.toNumber!=null && MessageScreen.toNumber.equals(fromNumber))//Sending the directly to Activity
			{
				MessageReceivingService.sendToAppPromo(intent.getExtras(), context);
				
			}
			else
				MessageReceivingService.saveToLogPromo(intent.getExtras(), context);
		}
		catch(Exception e)
		{
			if(logCofigured)
			{
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	
/**
 * Applies the promo pattern to PPT messages: report first, then sendToAppPPT when the matching
 * chat screen is active, otherwise saveToLogPPT.
 */
public void savePPTMessage(Map<String, String> myMap,Context context,String fromNumber,Intent intent)
{
	try
	{
		try
		{
			MessageReceivingService.sendPPTDeliveryReport(myMap, context,fromNumber);
		} catch (Exception e) {
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
		
		if(StateMachine.getCurrentstate()==StateMachine.MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE && MessageScreen.toNumber!=null && MessageScreen.toNumber.equals(fromNumber))//Sending the directly to Activity
		{
			MessageReceivingService.sendToAppPPT(intent.getExtras(), context);
			
		}
		else
			MessageReceivingService.saveToLogPPT(intent.getExtras(), context);
	}
	catch(Exception e)
	{
		if(logCofigured)
		{
			LogEncryption.logChecker(e,logCofigured,log);
		}
	}
}

	/**
	 * Hidden chats make the same active-or-not choice using HiddenChatScreen.toNumber and the
	 * HIDDEN_ states.
	 */
	public void saveHMessage(Map<String, String> myMap,Context context,String fromNumber,Intent intent)
	{
		try
		{
			try
			{
				MessageReceivingService.deliveryReportHMessage(myMap,context);
			} catch (Exception e) {
				if(logCofigured)
				{
					
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
			
			if(StateMachine.getCurrentstate()==StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE && HiddenChatScreen.toNumber!=null && HiddenChatScreen.toNumber.equals(fromNumber))//Sending the directly to Activity
			{
				StateMachine.performActionByState(StateMachine.getCurrentstate(), context, intent);
			}
			else 
			{
				StateMachine.performActionByState(StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_NOT_ACTIVE, context, intent);
			}
		}
		catch(Exception e)
		{
			if(logCofigured)
			{
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	/**
	 * Group routing compares GroupScreen.toNumber with the group name, not a sender number. The
	 * report and the routing sit in separate trys, so a failed report never blocks delivery.
	 */
	public void saveGroupMessage(Map<String, String> myMap,Context context,Intent intent)
	{
		try
		{
			MessageReceivingService.groupDeliveryReport(myMap, context);
		} catch (Exception e) {
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
		try {
			if(StateMachine.getCurrentstate()==StateMachine.GROUP_RUNNING_RECEIVED_FROM_ACTIVE && GroupScreen.toNumber!=null && GroupScreen.toNumber.equals(myMap.get("groupname")))
			{
				StateMachine.performActionByState(StateMachine.getCurrentstate(), context, intent);
			}
			else
			{
				StateMachine.performActionByState(StateMachine.GROUP_RUNNING_RECEIVED_FROM_NOT_ACTIVE, context, intent);
			}
		} catch (Exception e) {
			if(logCofigured)
			{
				
				LogEncryption.logChecker(e,logCofigured,log);
			}
		}
	}
	
	/**
	 * Called at the start of every intent, so each run fetches the database handle, reloads the
	 * preferences and configures log4j again.
	 */
	public static void init(Context context){
		d=dbObject.dbConnection(context);
		
		savedValues=context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
		if ( Build.VERSION.SDK_INT > 9)
			savedValues=context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_MULTI_PROCESS);
		
		// Resetting the flag first means a failed configure leaves logging off instead of keeping
		// an earlier true.
		logCofigured=false;
		try {
			log=Log4jConfiguration.configureLog4j(GCMService.class);
			logCofigured=true;
		}
		catch(Exception e)
		{
			logCofigured=false;
			
		}
		
	}
	/**
	 * Writes an exception through log4j after capping the external log file. Errors from the file
	 * check are printed and, when logging works, logged as well.
	 */
	public static void logChecker(Exception e)
	{
		try{
			String FILE_PATH = Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ "Tello"
					+ File.separator + "logs" + File.separator + "TelloLog.txt";
			File file = new File(FILE_PATH);
			if (file.exists()) {
				// the log file is emptied once it grows too large
				if (file.length() > 10000000) {
					// Opening a PrintWriter on the file already truncates it to zero length;
					// 10000000 bytes is about 9.5 MiB.
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			// The error is logged whether or not the file was emptied.
			log.error(e, e);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			if(logCofigured)
				log.error(e1, e1);
		}
	}
}
