/*
 * Lets the user pick contacts from the local database and create a group chat with them, with the
 * user added as owner. Pressing Done builds a topic name and a payload map, then hands off to
 * CreateGroupTask. That task runs createGroupServer off the UI thread, which creates a push topic,
 * subscribes each member that has an endpoint ARN, stores the group, its chat and a creation
 * message, publishes the map as JSON and records delivery report rows. The static fields d,
 * savedValues, log and logConfigured are shared state, set by onCreate or by init(Context). The
 * task's result decides whether the screen finishes or shows a retry toast.
 */
package com.solmetix.tello.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.GroupContactMap;
import com.solmetix.tello.helper.GroupMember;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddParticipants extends ActionBarActivity {

	ParticipantAdapter mAdapter;
	ListView mListView; 
	/**
	 * Contacts loaded from the database that back the list adapter.
	 */
	List<Contact> mParticipants; 
	private String name;
	/**
	 * Replaced with the checked contacts plus the owner when Done is pressed.
	 */
	public static List<Contact> members;
	public static dbAdapter d;
	public static SharedPreferences savedValues;
	
	/**
	 * Static and recreated in every onCreate; it is filled from the saved number only when Done is
	 * pressed.
	 */
	private static Contact owner;
	
	/**
	 * Shown while CreateGroupTask runs and hidden again in onPostExecute or when execute throws.
	 */
	public LinearLayout registrationHeaderProgress;
	
	public static Logger log = null;
	/**
	 * Guards every LogEncryption.logChecker call; it stays false if Log4j configuration threw.
	 */
	public static boolean logConfigured;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_participants);
		d = dbObject.dbConnection(getApplicationContext());
		Intent b = getIntent(); 
		// The group's display name comes from the launching intent's "groupName" extra and
		// defaults to an empty string.
		name = b.getExtras().getString("groupName", "");
		members = new ArrayList<Contact>();
		owner = new Contact();
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), 
				R.drawable.actionbar));
		bd.setTileModeX(Shader.TileMode.REPEAT); 
		ab.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		ab.setIcon(R.drawable.notify_logo);
		ab.show();
				
		logConfigured=false;
		try {
			
			log=Log4jConfiguration.configureLog4j(AddParticipants.class); 
				
			logConfigured=true;
			
		}catch (Exception e) {
			
			logConfigured=false;
				
		}
		
		registrationHeaderProgress = (LinearLayout) findViewById(R.id.add_linlaHeaderProgress);
		
		// bindComponents must run first, because init sets the adapter on mListView.
		bindComponents(); 
		init(); 
		
		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences, Context.MODE_PRIVATE);

		// On API levels above 9 the private-mode handle is replaced by a multi-process one.
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
		}
		
	}
	
	private void bindComponents(){
		mListView = (ListView) findViewById(R.id.participationlist); 
	}
	
	private void init(){
		mParticipants  = new ArrayList<Contact>(); 
		// Replaces the empty list just created, so the list holds whatever getAllContact returns.
		mParticipants = d.getAllContact(); 
		mAdapter = new ParticipantAdapter(this, mParticipants); 
		mListView.setAdapter(mAdapter); 
	}

	public void onClick(View v) {
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The Done item uses id add_participants, which onOptionsItemSelected switches on; the
        // menu resource is inflated after it.
        MenuItem postItem = menu.add(0, R.id.add_participants, 1, "Done");
        postItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        postItem.setIcon(R.drawable.abc_ic_cab_done_holo_dark);
        
        getMenuInflater().inflate(R.menu.add_participants, menu);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
        	case R.id.add_participants:
				if (mAdapter != null) {
					ArrayList<Contact> checkedContacts = mAdapter
							.getCheckedItems();
					if (checkedContacts.size() > 0) {
						try {
							
							// The owner takes the saved "fromNumber", or an empty string if none
							// is saved.
							owner.setNumber(savedValues.getString("fromNumber", ""));
							owner.setName("You");
							owner.setStatus("active");
							// If saveOwnerNumber returns false, nothing further happens and the
							// progress view stays hidden.
							if (d.saveOwnerNumber(owner)) {
								// The database id is looked up so the owner entry refers to its
								// stored row.
								owner.setId(d.getIdFromNumber(owner.getNumber()));
								checkedContacts.add(owner);
								
								
								// The topic is the time as yyyy_MM_dd_HH_mm_ss_SSS, an underscore,
								// then the user's number with non-digits removed; for example "+1
								// 555-0100" contributes "15550100".
								String formattedDate = getTime()+ "_" 
										+ savedValues.getString("fromNumber", "").replaceAll("[^\\d]", "");
								
								members = checkedContacts;
								
								List<String> groupMembers = new ArrayList<String>();
								
								// Collects only the numbers, with the owner's number last.
								for(int loop = 0; loop < checkedContacts.size(); loop++){
									groupMembers.add(checkedContacts.get(loop).getNumber());
								}
								
								// Starts the payload with actualname, topicname and creatornumber;
								// createGroupServer later adds topicarn, members and smi.
								Map<String,String> map = new HashMap<String, String>();
								
								map.put("actualname", name);
								map.put("topicname", formattedDate);
								map.put("creatornumber", savedValues.getString("fromNumber", ""));
								String topic = formattedDate;
								
								// Done is disabled while the task runs so the group is not
								// submitted twice; both outcomes of the task re-enable it.
								registrationHeaderProgress.setVisibility(View.VISIBLE);
								findViewById(R.id.add_participants).setEnabled(false);
								try {
									// Argument order must match doInBackground: params[0] is the
									// name, params[1] the user's number and params[2] the topic.
									new CreateGroupTask(groupMembers,map).execute(name, savedValues.getString("fromNumber", ""),
											topic);
									
								} catch (Exception e) {
									if (logConfigured) {
										LogEncryption.logChecker(e, logConfigured, log);
									}
									e.printStackTrace();
									registrationHeaderProgress.setVisibility(View.GONE);
									findViewById(R.id.add_participants).setEnabled(true);
								}
							}
						} catch (SQLiteException e) {
							if (logConfigured) {
								LogEncryption.logChecker(e, logConfigured, log);
							}
							e.printStackTrace();

						} catch (Exception e) {
							if (logConfigured) {
								LogEncryption.logChecker(e, logConfigured, log);
							}
							e.printStackTrace();
						}

					} else
						Toast.makeText(getApplicationContext(), "Please select atleast 1 participant", Toast.LENGTH_LONG).show();
				}
				break;
        }
        // Every item, including the Up button, also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }
	
    @Override
	public void finish() {
		// Every finish reports RESULT_OK with no data intent, whichever way the screen closes.
		Intent intent = null;
		setResult(RESULT_OK, intent);
		super.finish();
	}
    
    
    /**
     * Runs on the task's background thread. It returns the topic on success, and returns null if
     * createTopic returns null or any step throws.
     */
    public String createGroupServer(Map<String,String> map, String name, String fromNumber, String topic, List<String> groupMembers){
		Gson gson = new Gson();
		Contact c = null;
		List<GroupContactMap> gcmlist = new ArrayList<GroupContactMap>();
		List<GroupMember> groupMemberArr = new ArrayList<GroupMember>();
		AmazonSNSClientWrapper client = new AmazonSNSClientWrapper(
			getApplicationContext());
		d = dbObject.dbConnection(getApplicationContext());
		try{
			String topicArn = client.createTopic(topic);
			
			if(topicArn != null){
				map.put("topicarn", topicArn);
				for(String contact : groupMembers){
					 c = null;
					GroupContactMap gcm = new GroupContactMap();
					GroupMember gm = new GroupMember();
					// The creator's ARN is copied from the user profile onto the contact looked up
					// by number.
					if(contact.equals(map.get("creatornumber"))){
						UserProfile u = d.getUserProfile(contact);
						c = d.getContactFromNumber(contact);
						c.setArn(u.getArn());
					}else{
						c = d.getContactFromNumber(contact);
					}
					gcm.setContact(c);
					// Members without an ARN are not subscribed and are left out of gcmlist and
					// the members JSON.
					if(c.getArn() != null && !c.getArn().equals("")){
						gcm.setSubscription_arn(client.subscribeToTopic(c.getArn(), topicArn));
						gm.setNumber(c.getNumber());
						gm.setSubscription_arn(gcm.getSubscription_arn());
						// The duplicate check relies on GroupContactMap's equals.
						if(!gcmlist.contains(gcm)){
							gcmlist.add(gcm);
							groupMemberArr.add(gm);	
						}
					}		
				}
				
				// Serialized as an array of number and subscription ARN pairs.
				map.put("members", gson.toJson(groupMemberArr));
				
				// The member count is the size of groupMembers, so it also counts members skipped
				// for lacking an ARN.
				int id = d.createGroup(name, groupMembers.size(), topic, "created", fromNumber, topicArn);
				d.addGroupContactByCreator(id, gcmlist);
				int chatId = d.newGroupChat(id);
				Group g = d.getGroupFromId(id);
				
				// The server message id is epoch millis, a plus sign, then the number's digits;
				// for example 1000 and "+1 555-0100" give "1000+15550100".
				String ServerMessageId = getTimeForMessage() + "+" + fromNumber.replaceAll("[^\\d]", "");
				map.put("smi", ServerMessageId);
				String smi = ServerMessageId;
				
				// The creation message is stored as pending with the full payload JSON, which now
				// includes smi, before it is published.
				d.saveMessage(chatId, "extra", "pending", gson.toJson(map), g.getId(), "", "", "", "", 
						"You created group '"+g.getName()+"'", smi, "");
				
				d.addChatTimestamp(chatId, g.getTimestamp());
				
				//publish message to all group participants
				client.publish(topicArn, gson.toJson(map));
				
				// Runs after saveMessage, because deliveryReport loads the message back by smi.
				deliveryReport(smi);
				
				return topic;
			
			}else{
				return null;
			}
		}catch (Exception e) {
			if (logConfigured) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
			e.printStackTrace();
			return null;
		}
		
	}
    
    
	/**
	 * Millisecond precision in the default locale and time zone keeps topic names distinct for one
	 * user.
	 */
	public String getTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
        return sdf.format(cal.getTime());
		
	}
	
	public long getTimeForMessage() {
        return System.currentTimeMillis();
		
	}
	
	/**
	 * Loads the stored message by its server id, gets the member ids for the message's contact id
	 * and drops the user's own id. It then inserts report rows for the remaining members; any
	 * failure is only logged.
	 */
	public void deliveryReport(String smi){
		try{
			List<Integer> mmb = new ArrayList<Integer>();
			// Refreshes the static database, preferences and logger, since this runs from the
			// background task.
			init(getApplicationContext());
			Message msg = d.getMessageFromId(smi);
			
			mmb = d.getMemberIds(msg.getContactId());
			
			Contact c = d.getContactFromNumber(savedValues.getString("fromNumber", ""));
			
			if(c != null && c.getId() != 0){
				// indexOf is needed because remove(int) on a List<Integer> removes by position,
				// not by value.
				mmb.remove(mmb.indexOf(c.getId()));
			}
			
			d.insertGroupReport(mmb, msg.getChat_id(),smi, msg.getContactId());
		}catch (Exception e) {
			e.printStackTrace();
			if (logConfigured) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
		}
		
	}
	
	/**
	 * Repeats onCreate's setup of the static fields so callers holding only a Context can use
	 * them.
	 */
	public static void init(Context ctx) {

		d = dbObject.dbConnection(ctx);
		String preferences = ctx.getString(R.string.preferences);
		savedValues = ctx.getSharedPreferences(preferences, Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT > 9) {
			savedValues = ctx.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
		}
		
		logConfigured=false;
		try {
				
			log=Log4jConfiguration.configureLog4j(AddParticipants.class); 
			logConfigured=true;
				
		}catch (Exception e) {
			logConfigured=false;	
		}
		
	}
	
	@Override
	protected void onStart() {
		// Records the current screen before the superclass start runs.
		ScreenState.setCurrentstate(ScreenState.ADD_PARTICIPANTS_SCREEN);
		
		super.onStart();
		
	}
	
	/**
	 * Logs the exception; above 10,000,000 bytes the file is emptied first.
	 */
	public static void logChecker(Exception ee){
		
		try {
			
			// The log file sits under external storage at Tello/logs/TelloLog.txt.
			String FILE_PATH = Environment.getExternalStorageDirectory() +File.separator+"Tello"+File.separator+"logs"+File.separator+"TelloLog.txt";
			
			File file=new File(FILE_PATH);
			
			if(file.exists()){
				
				if(file.length()>10000000){
					
					// Opening a PrintWriter on the existing file truncates it to zero length
					// before the new entry is logged.
					PrintWriter pw=new PrintWriter(file);
					
					pw.print("");
					
					pw.close();
					
				}
				
			}
			log.error(ee, ee);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			if (logConfigured) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
		}
		
	}
	
	/**
	 * Holds the member numbers and payload map from the menu handler. It runs createGroupServer in
	 * the background and handles the result on the UI thread.
	 */
	private class CreateGroupTask extends AsyncTask<String, Void, String> {

		List<String> groupMembers = new ArrayList<String>();
		Map<String,String> map = new HashMap<String, String>();
		public CreateGroupTask(List<String> groups, Map<String,String> temp) {
			
			this.groupMembers = groups;
			this.map = temp;
		}

		// ===========================================================
		// Methods for/from SuperClass/Interfaces
		// ===========================================================
		@Override
		protected void onPreExecute() {	
			
		}

		@Override
		protected String doInBackground(String... params) {
			
			// Stays null if createGroupServer throws, which sends onPostExecute down the failure
			// path.
			String result = null;
			try {
				result = createGroupServer(map, params[0], params[1], params[2], groupMembers);
			} catch (Exception e) {
				if (logConfigured) {
					LogEncryption.logChecker(e, logConfigured, log);
				}
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {

			// On success the progress view is hidden, Done is re-enabled and the screen finishes
			// with RESULT_OK.
			if (result != null) {
				try {
					registrationHeaderProgress.setVisibility(View.GONE);
					findViewById(R.id.add_participants).setEnabled(true);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A null result restores the controls so the user can retry, and shows a network
				// toast.
				registrationHeaderProgress.setVisibility(View.GONE);
				View regButton = findViewById(R.id.add_participants);
				regButton.setEnabled(true);
				Toast.makeText(getApplicationContext(),
						"No Stable Network, Try Again",
						Toast.LENGTH_LONG).show();
				
			}
		}
	}

}
