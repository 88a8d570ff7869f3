/*
 * Lets the user pick contacts to add to an existing group, named by the "groupName" extra, and
 * sends the change through the push service. onCreate loads the group and its candidate contacts
 * into a ParticipantAdapter list. The Done menu item collects the checked numbers and group fields
 * into a map, then runs AddMembersTask off the UI thread. That task calls addMembersGroupServer,
 * which subscribes the new contacts, stores two pending messages with delivery reports and
 * publishes them. Static fields (d, toGroup, savedValues, log, logConfigured) are shared by the
 * activity, the task and the static init(Context). A non-null result closes the screen; null
 * re-enables Done and shows a toast.
 */
package com.solmetix.tello.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddMoreMembers  extends ActionBarActivity {
	 ListView mListView;
	/**
	 * Replaced by the checked contacts when Done is pressed.
	 */
	public static List <Contact> members;
	private static Contact owner;
	/**
	 * Shared database adapter, reassigned in onCreate, addMembersGroupServer and init(Context).
	 */
	public static dbAdapter d;
	/**
	 * Group being extended, set in onCreate and read later by the background work, so it must be
	 * loaded before Done is handled.
	 */
	private static Group toGroup;
	private String name ;
	 List<Contact> mParticipants;
	 ParticipantAdapter mAdapter;
	 /**
	  * Progress header shown while AddMembersTask runs and hidden again in every outcome path.
	  */
	 public LinearLayout registrationHeaderProgress;
	 public static boolean logConfigured;
	 public static Logger log;
	 /**
	  * Holds "fromNumber", which deliveryReport(String) uses to leave the user's own contact out
	  * of the recipients.
	  */
	 public static SharedPreferences savedValues;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_participants);
		d=dbObject.dbConnection(getApplicationContext());
		Intent msgIntent = getIntent();  
		// Falls back to an empty name if the key is absent, but getExtras() itself must be
		// non-null.
		name = msgIntent.getExtras().getString("groupName", "");
		members = new ArrayList<Contact>();
		
		toGroup = new Group();
		// Replaces the empty Group created on the line above with the stored group for this
		// canonical name.
		toGroup=d.getGroupFromCanonicalName(name);
		owner = new Contact();
		
		
		ActionBar ab = getSupportActionBar();
		Bitmap b = BitmapFactory.decodeResource(getResources(),
				R.drawable.actionbar);
		BitmapDrawable bd = new BitmapDrawable(b);
		bd.setTileModeX(Shader.TileMode.REPEAT);
		ab.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		ab.setIcon(R.drawable.notify_logo);
		ab.show();
		logConfigured = false;
		// If log4j setup throws, logConfigured stays false and later handlers skip LogEncryption.
		try
		{
			log = Log4jConfiguration.configureLog4j(AddMoreMembers.class);
			logConfigured = true;
		}
		catch(Exception e)
		{
			logConfigured = false;
			
			
		}
		registrationHeaderProgress=(LinearLayout)findViewById(R.id.add_linlaHeaderProgress);
		// bindComponents must run before init, because init sets the adapter on mListView.
		bindComponents();
		init();
		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences, MODE_PRIVATE);
		// On API levels above 9 the preferences are reopened with MODE_MULTI_PROCESS, so values
		// written by other processes are seen.
		if (Build.VERSION.SDK_INT > 9) {
			 savedValues = getSharedPreferences(preferences,
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		}
		
	}

	private void bindComponents() {
		mListView =(ListView) findViewById(R.id.participationlist);
	}

	private void init() {
		mParticipants = new ArrayList<Contact>();
		// The adapter's checked items later decide who is added.
		mParticipants=d.getContacts(toGroup.getId());
		 mAdapter = new ParticipantAdapter(this,mParticipants);
		 mListView.setAdapter(mAdapter);
		
	}

	public void onClick(View v) {
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Done item with id add_participants is added before the menu resource is inflated
		// into the same menu.
		MenuItem menuItem = menu.add(0, R.id.add_participants, 1, "Done");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(R.drawable.abc_ic_cab_done_holo_dark);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_participants, menu);
		
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_participants:
			if (mAdapter != null) {
				 ArrayList<Contact> checkedContacts = mAdapter.getCheckedItems();
				// An empty selection only shows a toast; nothing is sent.
				if (checkedContacts.size() > 0) {
				 try
				 {
					owner = d.getContactFromNumber((toGroup.getCreatedBy()));
					String topicname=toGroup.getCanonicalName();
					 
					 members=checkedContacts;
					 List<String> groupMembers=new ArrayList<String>();
					 // Only phone numbers are passed on; each is resolved back to a Contact in
					 // addMembersGroupServer.
					 for(int loop=0;loop<checkedContacts.size();loop++)
					 {
					 groupMembers.add(checkedContacts.get(loop).getNumber());
					 }
					 // This map becomes the JSON payload and later gains "newmembers", "smi" and
					 // "members" entries.
					 Map<String,String> map = new HashMap<String, String>(); 
					 map.put("actualname",toGroup.getName());
					 map.put("topicname",topicname);
					 map.put("creatornumber",toGroup.getCreatedBy());
					 map.put("topicarn",toGroup.getGroupArn());
					 // Progress is shown and Done disabled until onPostExecute restores them, or
					 // until the catch below does if execute throws.
					 registrationHeaderProgress.setVisibility(View.VISIBLE);
					 findViewById(R.id.add_participants).setEnabled(false);
					 try {
						// The three params arrive as actualName, creatorNumber and topicName in
						// addMembersGroupServer.
						new AddMembersTask(groupMembers,map).execute(toGroup.getName(),toGroup.getCreatedBy(),topicname);
					} catch (Exception e) {
						if (logConfigured) {
							LogEncryption.logChecker(e,logConfigured,log);
						}
						
						e.printStackTrace();
						registrationHeaderProgress.setVisibility(View.GONE);
						findViewById(R.id.add_participants).setEnabled(true);
					}
				}
				catch(SQLiteException e)
				{
					if (logConfigured) {
						LogEncryption.logChecker(e,logConfigured,log);
					}
				}
				 catch(Exception e)
				 {
					 if (logConfigured) {
							LogEncryption.logChecker(e,logConfigured,log);
						}
					 e.printStackTrace();
				 }
				}
				else {
					Toast.makeText(getApplicationContext(), "Please select atleast 1 participant", Toast.LENGTH_LONG).show();
				}
			}
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Runs addMembersGroupServer in the background; its result is the topic name on success and
	 * null on any failure.
	 */
	private class AddMembersTask extends AsyncTask<String, Void, String> {
		List<String> groupMembers=new ArrayList<String>();
		Map<String,String> map = new HashMap<String, String>(); 
		@Override
		protected void onPreExecute() {

		}
		public AddMembersTask(List<String> list,Map<String, String> map2)
		{
			groupMembers=list;
			map=map2;
		}
		@Override
		protected void onProgressUpdate(Void... emptyvoid) {
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonString = null;
			try {
				// Any exception leaves jsonString null, which onPostExecute treats as a network
				// failure.
				jsonString =addMembersGroupServer(map,params[0],params[1],params[2],groupMembers);
			} catch (Exception e) {
				if (logConfigured) {
					LogEncryption.logChecker(e,logConfigured,log);
				}
				
				e.printStackTrace();
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
		
			// Success hides the progress header, re-enables Done and closes the activity; null
			// does the same reset but shows a retry toast instead of finishing.
			if (result != null) {
				try {
					registrationHeaderProgress.setVisibility(View.GONE);
					findViewById(R.id.add_participants).setEnabled(true);
					finish();
				} catch (Exception e) {
					Log.e("Server's JSON response invalid", e.toString());
					if (logConfigured) {
						LogEncryption.logChecker(e,logConfigured,log);
					}
					
					registrationHeaderProgress.setVisibility(View.GONE);
					View hView = findViewById(R.id.add_participants);
					hView.setEnabled(true);
					Toast.makeText(getApplicationContext(),"No Stable Network, Try Again", Toast.LENGTH_LONG).show();
				}
			}
				else

				{
					
					registrationHeaderProgress.setVisibility(View.GONE);
					View hView = findViewById(R.id.add_participants);
					hView.setEnabled(true);
					Toast.makeText(getApplicationContext(),"No Stable Network, Try Again", Toast.LENGTH_LONG).show();
				}
			}

		}
	/**
	 * Returns topicName only when the map holds a topic ARN and every step completes; a missing
	 * ARN skips all work, and any exception yields null.
	 */
	public String addMembersGroupServer(Map<String,String> map,String actualName,String creatorNumber,String topicName,List<String> groupMembers)
	{
		 String responseCode = null;
		 Gson gson = new Gson();
		 List<GroupContactMap>  groupList= new ArrayList<GroupContactMap>();
		 List<GroupMember>  groupClient= new ArrayList<GroupMember>();
		 List<GroupMember>  groupDBMember= new ArrayList<GroupMember>();
		 List<GroupMember>  allMembers= new ArrayList<GroupMember>();
		 AmazonSNSClientWrapper client= new AmazonSNSClientWrapper(getApplicationContext());
		 d=dbObject.dbConnection(getApplicationContext());
			try
			{
				String topicArn = map.get("topicarn");
				if(topicArn!=null)
				{
				for(String member:groupMembers)
				{
					
					Contact contact = new Contact();
					GroupContactMap groupMap = new GroupContactMap();
					GroupMember temp = new GroupMember();
					// For the creator, the endpoint ARN comes from the stored user profile rather
					// than the contact record.
					if(member.equals(map.get("creatornumber")))
					{
						UserProfile temp2= new UserProfile();
						temp2=d.getUserProfile(member);
						contact=d.getContactFromNumber(member);
						contact.setArn(temp2.getArn());
					}
					else
					{
						 contact =  d.getContactFromNumber(member);
					}
					groupMap.setContact(contact);
					//Check if the contact has an arn before subscribing to the group.
					if (!(contact.getArn() == null) && !contact.getArn().equals(""))
					{
					 // Subscribe to the Topic.
					groupMap.setSubscription_arn(client.subscribeToTopic(contact.getArn(), topicArn));
					temp.setNumber(contact.getNumber());
					temp.setSubscription_arn(groupMap.getSubscription_arn());
					// contains relies on GroupContactMap.equals, so repeats are dropped only as
					// far as that equality detects them.
					if(!groupList.contains(groupMap))
					{
					groupList.add(groupMap);
					groupClient.add(temp);
					}
					
					}
				}
				//fetching all the old members as well
				
				groupDBMember=d.getGroupMembers(toGroup.getId());
				
				map.put("newmembers", gson.toJson(groupClient));
				// Id is current millis, "+", then the creator number with non-digits stripped;
				// e.g. 1000 ms and "+1 555-0100" give "1000+15550100".
				String ServerMessageId=getTimeForMessage()+"+"+creatorNumber.replaceAll("[^\\d]", "");
				map.put("smi",ServerMessageId);
				
				// The first pending message carries the "newmembers" payload with summary text;
				// deliveryReport(smi) derives its recipients from the stored group members.
				d.saveMessage(d.getChatIdFromGroup(toGroup.getId()), "extra", "pending", gson.toJson(map), toGroup.getId(), "", "", "", "", "New members added", ServerMessageId,"");
				deliveryReport(ServerMessageId);
				
				d.saveNewMembers(toGroup.getId(),groupList);
				// Publishes the first payload to the whole topic, after the new subscriptions were
				// made above.
				client.publish(topicArn, gson.toJson(map));
				//adding all the old members and new members into the message
				allMembers.addAll(groupDBMember);
				allMembers.addAll(groupClient);
				map.put("members", gson.toJson(allMembers));
				ServerMessageId=getTimeForMessage()+"+"+creatorNumber.replaceAll("[^\\d]", "");
				// "smi" was put earlier in this method, so this branch always replaces it with the
				// new id.
				if(map.containsKey("smi"))
				{
					try
					{
						map.remove("smi");
					}
					catch(Exception e)
					{
						e.printStackTrace();
						if (logConfigured) {
							LogEncryption.logChecker(e,logConfigured,log);
						}
					}
					 
					 map.put("smi",ServerMessageId);
				}
				else
				{
					map.put("smi",ServerMessageId);
				}
				
				// The second message has an empty summary and goes directly to each new member's
				// endpoint ARN, not to the topic.
				d.saveMessage(d.getChatIdFromGroup(toGroup.getId()), "extra", "pending", gson.toJson(map), toGroup.getId(), "", "", "", "", "", ServerMessageId,"");
				List<Integer> tempMembers=new ArrayList<Integer>();
				//add participant listing for delivery report
				for(GroupContactMap object:groupList)
				{
					tempMembers.add(object.getContact().getId());
					client.publish(object.getContact().getArn(), gson.toJson(map));
				}
				
				// The report for the second message covers only the new members' contact ids.
				deliveryReport(ServerMessageId,tempMembers);
				responseCode=topicName;
				}
			}
			catch(Exception e)
			{
				if (logConfigured) {
					LogEncryption.logChecker(e,logConfigured,log);
				}
				e.printStackTrace();
			}
		 
		return responseCode;
	}
	public long getTimeForMessage() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Recipients are all member ids for the message's contact, minus the user's own contact found
	 * via "fromNumber". If that id is not in the list, indexOf gives -1, remove throws, and the
	 * catch skips the report.
	 */
	public  void deliveryReport(String smi)
	 {
		 try
		 {
			 List<Integer> insertStatus = new ArrayList<Integer>();
				// Refreshes the static adapter, preferences and logger before use.
				init(getApplicationContext());
				Message m = d.getMessageFromId(smi);
				List<Integer> listMembersInsert = d.getMemberIds(m.getContactId());
				Contact fromContact = d.getContactFromNumber(savedValues.getString("fromNumber", ""));
				
				if (fromContact != null && fromContact.getId() != 0) {
					int fromIndex = listMembersInsert.indexOf(fromContact.getId());
					listMembersInsert.remove(fromIndex);
				}
				d.insertGroupReport(listMembersInsert, m.getChat_id(), smi,m.getContactId());
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace(); 
			 if (logConfigured) {
					LogEncryption.logChecker(e,logConfigured,log);
				}
		 }
	 }
	 /**
	  * Same as above, but with the caller's recipient list used as is.
	  */
	 public  void deliveryReport(String smi,List<Integer> listMembersInsert) 
	 {
		 try
		 {
				init(getApplicationContext());
				Message m = d.getMessageFromId(smi);
				d.insertGroupReport(listMembersInsert, m.getChat_id(), smi,m.getContactId());
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace(); 
			 if (logConfigured) {
					LogEncryption.logChecker(e,logConfigured,log);
				}
		 }
	 }
	/**
	 * Rebuilds the shared static state (adapter, preferences with the same API-level rule as
	 * onCreate, and logger) from any Context.
	 */
	public static void init(Context context)
	 {
		 d = dbObject.dbConnection(context);
			String preferences = context.getString(R.string.preferences);
			 savedValues = context.getSharedPreferences(preferences,
					Context.MODE_PRIVATE);
			if (Build.VERSION.SDK_INT > 9) {
				 savedValues = context.getSharedPreferences(preferences,
						Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			}
			logConfigured = false;
			try
			{
				log = Log4jConfiguration.configureLog4j(AddMoreMembers.class);
				logConfigured = true;
			}
			catch(Exception e)
			{
				logConfigured = false;
				
				
			}
	 }
	@Override
		protected void onStart() {
			// Records this screen as current before the normal start sequence.
			ScreenState.setCurrentstate(ScreenState.ADD_PARTICIPANTS_SCREEN);
			super.onStart();
		}
	/**
	 * Writes the exception through the static log set by onCreate or init(Context). The size check
	 * applies to Tello/logs/TelloLog.txt under external storage, and any failure is printed and
	 * passed to LogEncryption only when logging is configured.
	 */
	public static void logChecker(Exception exception) {
		try {
			String FILE_PATH = Environment.getExternalStorageDirectory()+File.separator + "Tello"+File.separator+"logs"+File.separator+"TelloLog.txt";
			File file = new File(FILE_PATH);
			if (file.exists()) {
				// Above 10,000,000 bytes the file is emptied before this exception is logged.
				if (file.length() > 10000000) {
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			log.error(exception, exception);
		} catch (Exception e) {
			e.printStackTrace();
			if (logConfigured) {
				LogEncryption.logChecker(e,logConfigured,log);
			}
		}
	}
}
