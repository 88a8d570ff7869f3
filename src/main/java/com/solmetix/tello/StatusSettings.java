/*
 * Screen for choosing the user's status text from a preset list or from a custom entry screen.
 * Each choice updates the local profile and then runs SetStatus, which writes the status to the
 * remote user record and broadcasts it over an SNS topic to the stored contacts. init must run
 * before anything reads savedValues or database, since onCreate uses both right after it. When the
 * local profile has no status, the default string is stored and pushed at startup.
 */
package com.solmetix.tello;

import android.support.v7.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusSettings extends ActionBarActivity {

	SharedPreferences savedValues;
	ListView statusList;
	String[] menuItems;
    dbAdapter database;
    DynamoDBConfiguration db;
    AmazonSNSClientWrapper sns;
	String number;
	ImageButton editStatus;
	TextView statusText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_status_settings);
	initActionBar();	
	init();
	// The number keys both the local profile lookup and the remote update; it is an empty string
	// if never saved.
	number = savedValues.getString("fromNumber", "");
	statusList = (ListView) findViewById(R.id.listView1);
	editStatus = (ImageButton) findViewById(R.id.edit_status);
	statusText = (TextView)findViewById(R.id.contactinfo_setupstatus);
	menuItems = getResources().getStringArray(R.array.status_list); 
	UserProfile user = database.getUserProfile(number);
	String status = user.getProfileStatus();
	// A null or empty status means none was set, so the resource default is stored locally and
	// pushed to the server.
	if(status != null && !status.equals(""))
		statusText.setText(status);
	else 
	{	
		String defaultStatus = getResources().getString(R.string.status_default);
		database.updateUserProfileStatus(number, defaultStatus);
		executeAsyncTask(new SetStatus(), defaultStatus);
	}
    statusList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuItems));
    statusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    	@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
    		// The adapter holds the status_list strings, so the clicked item is the status text
    		// itself.
    		String status = (String)arg0.getItemAtPosition(arg2);
        statusText.setText(status);
        database.updateUserProfileStatus(number, status);
        executeAsyncTask(new SetStatus(), status);
    }
    });
    editStatus.setOnClickListener(new View.OnClickListener() 
    {	
		@Override
		public void onClick(View v) {
			// onActivityResult matches request code 0 and reads the new status from the local
			// profile, not from the result intent.
			startActivityForResult(new Intent(StatusSettings.this, EnterYourStatus.class), 0);
			}
    });
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		  if (item.getItemId() == android.R.id.home) {
		    finish();
		    res = true;
		  } else {
		    res = super.onOptionsItemSelected(item);
		  }
		  return res;
	}
	
	private void initActionBar() {
		ActionBar actionbar = getSupportActionBar();
		BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar));
		bg.setTileModeX(Shader.TileMode.REPEAT);

		actionbar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		actionbar.setIcon(R.drawable.notify_logo);
		actionbar.show();
		actionbar.setDisplayHomeAsUpEnabled(true);

	}
	
	private void init() {
		String preferences = getString(R.string.preferences);
	    savedValues = this.getSharedPreferences(preferences, Context.MODE_PRIVATE);
	    if (Build.VERSION.SDK_INT > Build. VERSION_CODES.GINGERBREAD) {
	    savedValues = this.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);}
	    database = dbObject.dbConnection(getApplicationContext());
		try {
			db = new DynamoDBConfiguration(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK is handled; the status is re-read locally and then
		// pushed remotely.
		if(requestCode == 0 && resultCode == RESULT_OK)
		{
			UserProfile user = database.getUserProfile(number);
			String status = user.getProfileStatus();
			statusText.setText(status);
			executeAsyncTask(new SetStatus(), status);
		}
	}
	
	/**
	 * Shows a progress dialog, then in the background updates the remote account status and
	 * publishes it; it returns an error text to toast, or null on success, and onPostExecute
	 * dismisses the dialog in both cases.
	 */
	class SetStatus extends AsyncTask<String, String, String> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(StatusSettings.this);
			 dialog.setMessage("Updating Status");
			 dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			db = new DynamoDBConfiguration(getApplicationContext());
			sns = new AmazonSNSClientWrapper(
					getApplicationContext());
			// Short-circuit: without connectivity the remote update is skipped, and a failed
			// update reports the same connectivity message.
			if (!DynamoDBConfiguration
					.CheckConnectivity(getApplicationContext()) || !db.updateUserAccountStatus(number, params[0]))
			{
				return "No Internet Connectivity";
			}
			String topicArn = sns
					.createTopic("BroadCast");
			if (topicArn != null) {
				List<Contact> listOfContacts = database.getAllContact();
				// Each contact's endpoint is subscribed before the publish, so the broadcast
				// reaches every stored contact.
				for (Contact c : listOfContacts)
					sns.subscribeToTopic(c.getArn(), topicArn);
				sns.publish(topicArn, createMessagePacket(number, params[0]));
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if(result != null)
				Toast.makeText(
						getApplicationContext(),
						result,
						Toast.LENGTH_LONG).show();
		}
	};
	
    /**
     * Builds a two-key JSON object: number 555 and status Busy give
     * {"fromNumber":"555","account_status":"Busy"}, with key order following HashMap iteration.
     */
    public String createMessagePacket(String fromNumber,String status) {
        Map<String, String> messagePacketMap = new HashMap<String, String>();
        messagePacketMap.put("fromNumber", fromNumber);
        messagePacketMap.put("account_status", status);
        // Creating messagePacket
        return new Gson().toJson(messagePacketMap);
    }
    
	@SafeVarargs
	public static <T> void executeAsyncTask(
        AsyncTask<T, ?, ?> asyncTask,
        T... params)
	{
    // Thread pool from Honeycomb on, because execute there is serial; plain execute on older
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
        asyncTask.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            params);
    } else
    {
        asyncTask.execute(params);
    }
	}
}
