/*
 * Runs the first-launch registration screen: it makes sure location services are on, works out a
 * country name for the user, registers the device for cloud messaging and stores the resulting
 * user and device records on the server and in the local profile. Control runs from onCreate or
 * the settings dialog through onConnected to displayLocation, then register on a background task,
 * then getArn, which starts readContacts. readContacts matches the phonebook against registered
 * users, saves the matches to SQLite, hands them to the contact list fragment and syncs them
 * through syncContact. Static fields (savedValues, db, database, tempList, contacts,
 * listOfPhonebook, location) are shared between these steps and the background tasks. Any failure
 * on the registration path shows a connectivity toast and returns to EnterNumberScreen, while
 * success reveals the continue button.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationServices;
import com.solmetix.tello.backup.DoDaily;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.database.user;
import com.solmetix.tello.database.user_device_map;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonLambdaInterface;
import com.solmetix.tello.helper.AmazonLambdaObject;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.BMContact;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.DataEntryInfo;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.EnterNumberScreen;
import com.solmetix.tello.view.PhonebookAdapter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Google API client callbacks are routed to this activity, so a connection started in onCreate,
 * onStart or the settings flow ends in onConnected or onConnectionSuspended here.
 */
@SuppressWarnings("unused")
/**
 * Displays a progress while the registration is being done
 * Gets the contacts and checks whether the contacts are using the app 
 * Asks the user to enter their profile information and custom display picture
 * 
 */
public class InitializationScreen extends ActionBarActivity implements
	ConnectionCallbacks, OnConnectionFailedListener{
	
	/**
	 * Named preference file shared by onCreate, getArn and readContacts; readContacts and its
	 * onPostExecute fetch it again before reading.
	 */
	private static SharedPreferences savedValues;
	
	/**
	 * Parallel arrays loaded from resources: index i of the country-name list lines up with index
	 * i of the two-letter code list and of the dialing code list, which getLocation relies on.
	 */
	private String [] states,statesCodes,nameCodes;
	
	private LinearLayout continueLayout, progressLayout;
	private TextView terms;
	private GoogleCloudMessaging gcm;
	
	private static dbAdapter database;
	
	
	public static DynamoDBConfiguration db;
	/**
	 * tempList holds normalized phonebook numbers worth looking up on the server; listOfPhonebook
	 * holds the contacts found to be registered users, and the list fragment receives it.
	 */
	private static List<Contact> tempList,listOfPhonebook;
	/**
	 * Every normalized number seen while reading the phonebook, used only to drop duplicates.
	 */
	public static ArrayList<String> contacts;
	
	private Button continueButton;
	/**
	 * Country name sent with the user record; set by displayLocation or getLocation before
	 * register runs.
	 */
	private static String location;
	private String fromNumber;
	/**
	 * locationCheck tells onConnected to run displayLocation once; it is set just before a connect
	 * request and cleared after use.
	 */
	private boolean locationCheck = false, registering = false, checker = false;
	
	private GoogleApiClient mGoogleApiClient;
	private Location mLastLocation;
	
	private String countryCode = "Empty";
	
	public static Logger log;
	public static boolean logConfigured;
	
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	/**
	 * Request code that ties the location settings screen to onActivityResult.
	 */
	private static int LOCATION_SETTINGS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initialization_screen);
		setActionBarBackground(getSupportActionBar());
		centerActionBarTitle();

	
		terms = (TextView) findViewById(R.id.verification_link);
		
		String preferences = getString(R.string.preferences); 
		// Singleton used later by register on its background thread.
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		
		try{
			// The client is built and connected before the flow below decides whether to wait for
			// onConnected.
			buildGoogleApiClient();       	
	        mGoogleApiClient.connect();
		}catch(Exception e){
			e.printStackTrace();
			
			if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
		}

		// Cleared and set to true only if configureLog4j returns without throwing; every later log
		// call in this class checks it first.
		logConfigured = false;
		try{
			log = Log4jConfiguration.configureLog4j(InitializationScreen.class);
			logConfigured = true;
		}catch(Exception e){
			logConfigured = false;
		}
		try{
			// Built here and rebuilt in getArn; readContacts uses whichever instance is current
			// when it runs.
			db = new DynamoDBConfiguration(getApplicationContext());
		}catch(Exception e){
			e.printStackTrace();
			if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
		}
		
		// Local SQLite helper used for the user profile and the saved contacts.
		database = dbObject.dbConnection(getApplicationContext());
		// Started on each creation of this screen, independent of the registration result.
		startService(new Intent(getApplicationContext(), DoDaily.class));
		
		tempList = new ArrayList<Contact>();
		contacts = new ArrayList<String>();
		listOfPhonebook = new ArrayList<Contact>();
		
		
		savedValues = this.getSharedPreferences(preferences, MODE_PRIVATE);	
		// MODE_MULTI_PROCESS makes the platform reread the file when it is fetched, so writes from
		// another process are picked up.
		if(Build.VERSION.SDK_INT > 9){
			savedValues = this.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
		}
		
		// Both values come from earlier screens; an empty string means they were never stored.
		fromNumber = savedValues.getString("fromNumber", "");
		countryCode = savedValues.getString("countrycode", "");

		continueLayout = (LinearLayout) findViewById(R.id.linlaHeaderConitnue);		
		progressLayout = (LinearLayout) findViewById(R.id.linlaHeaderProgress);		
		continueButton = (Button)findViewById(R.id.initializationContinue);

		states = getResources().getStringArray(R.array.countries_list);
		nameCodes = getResources().getStringArray(R.array.countries_name_code);
		statesCodes = getResources().getStringArray(R.array.countries_code_list);
		
		terms.setMovementMethod(LinkMovementMethod.getInstance());

		// The progress view stays visible until registration succeeds or a stored register flag is
		// found.
		progressLayout.setVisibility(View.VISIBLE);
		continueLayout.setVisibility(View.GONE);
		continueButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The same three flags go into both the default preferences and the named file
				// before the profile screen opens, so code reading either file sees registration
				// as done.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InitializationScreen.this);
				Editor editor = preferences.edit();
				editor.putBoolean("register", true);
				editor.putBoolean("profileSet", true);
				editor.putBoolean("FirstRun", true);
				editor.commit();
				
				Editor editor11 = savedValues.edit();
				editor11.putBoolean("register", true);
				editor11.putBoolean("profileSet", true);
				editor11.putBoolean("FirstRun", true);
				editor11.commit();
				
				Intent i = new Intent( InitializationScreen.this,ProfileInfo.class);
				startActivity(i);
				// finish removes this screen so Back from the profile screen does not return here.
				finish();			
			}
		});
		
		// With location off, the settings dialog takes over. With location on and register already
		// true, only the continue view is shown. Otherwise, if Play Services is available, the
		// connect request is left to call displayLocation through onConnected; if not,
		// displayLocation runs at once and, because the client is not connected, falls back to
		// getLocation.
		if(isLocationEnabled(getApplicationContext())){
			if(savedValues.contains("register")){
				if(savedValues.getBoolean("register", false)){
					progressLayout.setVisibility(View.GONE);
					continueLayout.setVisibility(View.VISIBLE);
					terms.setVisibility(View.VISIBLE);
				}else{  
					if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS){			
						locationCheck = true;
						mGoogleApiClient.connect();				
					}else{
						displayLocation();
					}
				}
			}else{
				if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS){			
					locationCheck = true;
					mGoogleApiClient.connect();				
				}else{
					displayLocation();
				}
			}
		}else{
			showSettingsAlert();
		}
		
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a cancelled result from the settings screen continues the flow; other request codes
		// or results are ignored.
		if(resultCode == RESULT_CANCELED){
			if(requestCode == LOCATION_SETTINGS){
				
				if(savedValues.contains("register")){
					if(savedValues.getBoolean("register", false)){
						progressLayout.setVisibility(View.GONE);
						continueLayout.setVisibility(View.VISIBLE);
						terms.setVisibility(View.VISIBLE);
					}else{ 
						
						// displayLocation runs right after connect, before the client can report
						// connected, so it uses the SIM or country-code lookup. Clearing
						// locationCheck straight after keeps a later onConnected from calling
						// displayLocation and register a second time.
						locationCheck = true;
						mGoogleApiClient.connect();	
						displayLocation();
						locationCheck = false;
					}
				}else{

					locationCheck = true;
					mGoogleApiClient.connect();	
					displayLocation();
					locationCheck = false;
				}
			}
		}
	}
		
	/**
	 * Displays alert to ask the user to enable location services
	 */
	public void showSettingsAlert(){
	    builder = new AlertDialog.Builder(this);
	    
	    
	    // OK opens the system location settings for a result, and onActivityResult continues from
	    // there.
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, LOCATION_SETTINGS);

	    	}

	    });
	    builder.setTitle("Location Services");
	    // Setting Dialog Message
	    builder.setMessage("Enable Location Services to proceed");
	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

	    	public boolean onKey(DialogInterface dialog, int keyCode,
	    			KeyEvent event) {
	    		// Back closes the dialog and goes on without location, following the same branches
	    		// as onActivityResult.
	    		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    			dialog.dismiss();
	    			
	    			if(savedValues.contains("register")){
	    				if(savedValues.getBoolean("register", false)){
	    					progressLayout.setVisibility(View.GONE);
							continueLayout.setVisibility(View.VISIBLE);
							terms.setVisibility(View.VISIBLE);
	    				}else{
	    					locationCheck = true;
	    					mGoogleApiClient.connect();	
	    					displayLocation();
	    					locationCheck = false;
	    				}
	    			}else{
	    				locationCheck = true;
	    				mGoogleApiClient.connect();	
	    				displayLocation();
	    				locationCheck = false;
	    			}

	                
	                
	            }
	            // Returning false leaves the key event unconsumed.
	            return false;
	    	}
	    });

	    dialog = builder.create();
	    dialog.show();
	}
	
	
	/**
	 * Google play services builder
	 */
	protected synchronized void buildGoogleApiClient() {
		
		// Only the location API is requested; callbacks come back to this activity.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
	}
	
	

	/**
	 * Gets the name of the current country and compares it with a list of country codes
	 * gets the name of the state and sets a string "location" with the country name
	 * @param Countrycode: String mobile number's country code
	 */
	public void getLocation(String Countrycode){
		try{
			// A lower-case two-letter code or null from the SIM or network. It is upper-cased
			// below to compare with the code array, so "in" matches an entry "IN".
			String locale = getUserCountry(getApplicationContext());
			int index = -1;
			try{
				if(locale != null){
					for(int i =0;i<nameCodes.length;i++){
						if(nameCodes[i].equals(locale.toUpperCase())){
							index = i;
							break;
						}
					}
				}	
				// When the device code matches, the country name at the same index is used; only
				// otherwise is the dialing code from preferences matched against the dialing code
				// array.
				if(index != -1){
					location = states[index];
				}else{
					for (int i = 0; i<statesCodes.length;i++){
						if(statesCodes[i].equals(Countrycode)){				
							index = i;
							break;		
						}
					}
					
					location = states[index];
				}
			}catch(Exception e){
				e.printStackTrace();
				// On any failure in the lookup, the user record is sent with an empty location.
				location = "";
				if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
			}	
		}catch(Exception e){
			e.printStackTrace();
			LogEncryption.logChecker(e, logConfigured, log);
		}
	}
	
	/**
	 * Gets the current country of the phone
	 * @param context: object of class Context
	 * @return the current country's two-letter code in lower case, or null
	 */
	public static String getUserCountry(Context context) {		
	    try {
	    	
	        // The SIM code is preferred because it does not depend on the network currently in
	        // use.
	        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        String simCountry = tm.getSimCountryIso();
	        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available 
	        	 
	            return simCountry.toLowerCase(Locale.US);
	        }
	        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
	        	
	            // Reached only when the SIM code is missing or not two letters and the phone is
	            // not CDMA; on CDMA phones the network code is not used.
	            String networkCountry = tm.getNetworkCountryIso();
	            if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
	                return networkCountry.toLowerCase(Locale.US);
	            }
	        }
	    }
	    catch (Exception e) { 
	    	if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
	    	}
	    // Null when neither source gives a two-letter code or the telephony lookup throws.
	    return null;
	}
	
	
	
	/**
	 * centers the action bar title
	 */
	private void centerActionBarTitle() {
		int titleId;
		// From Honeycomb on, the title view is the framework's "android:id/action_bar_title".
		// Before that, the app's own id is used. getIdentifier returns 0 when the id is missing,
		// and AppCompat's bar has no view with that id, hence the checks below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			titleId = getResources().getIdentifier("action_bar_title", "id",
	                "android");
		}else{
			titleId = R.id.action_bar_title;
		}
	    
	    if (titleId > 0 && findViewById(titleId) != null) {
	        TextView titleTextView = (TextView) findViewById(titleId);    
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        // The cast assumes the title view sits in a LinearLayout. Giving it the full screen
	        // width lets the centered gravity center the text across the whole bar, not just
	        // within the text's own width.
	        LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
	        txvPars.gravity = Gravity.CENTER_HORIZONTAL;
	        txvPars.width = metrics.widthPixels;
	        titleTextView.setLayoutParams(txvPars);
	        titleTextView.setGravity(Gravity.CENTER);
	    }

	}
	
	/**
	 * Gets the GCM registration id for the user
	 */
	private void register(){

		// Runs on AsyncTask's default executor because the GCM registration and the server calls
		// in getArn block on the network.
		new AsyncTask<Object,Object,Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				String GCMRegID = "";
				int noOfAttemptsAllowed = 5;
				int noOfAttempts = 0;
				registering = true;
				boolean stopFetching = false;
				
				try {
		    		ConnectivityManager connMan = (ConnectivityManager)InitializationScreen.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		    		NetworkInfo netInfo = connMan.getActiveNetworkInfo();
		    		// Registration is attempted only with a connected active network; without one
		    		// the user is sent back to the number entry screen.
		    		if(netInfo != null && netInfo.isConnected()){
		    			
		    			while(!stopFetching){
		    				noOfAttempts++;	
		    				GCMRegID = gcm.register(getResources().getString(R.string.GCMRegKey));
			    			// The loop stops on the first non-empty ID or once the attempt count
			    			// passes five, so register is called at most six times. getArn runs
			    			// only for a non-empty ID; an empty ID after the last attempt ends the
			    			// task without calling getArn and without leaving this screen.
			    			if(!GCMRegID.isEmpty()||noOfAttempts>noOfAttemptsAllowed){	
				    			if (GCMRegID!= null && !GCMRegID.equals("")){
					    			getArn(GCMRegID);
					    		}
				    			
				    			stopFetching = true;
			    			}
		    			}
		    			
		    		}else{
		    			runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					Toast.makeText(getApplicationContext(), "No Internet Connectivity", Toast.LENGTH_LONG).show();
		    				}
		    			});
		    			
		    			Intent i = new Intent(InitializationScreen.this,EnterNumberScreen.class);
		    			startActivity(i);
		    			finish();
		    		}
		    		

		    		
				}catch(IOException e){
					// An IOException from gcm.register lands here and leaves this screen through
					// the UI thread.
					if(e!= null){ e.printStackTrace();}					
					if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
					
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "No Internet Connectivity", Toast.LENGTH_LONG).show();
			    			
			    			Intent i = new Intent(InitializationScreen.this,EnterNumberScreen.class);
			    			startActivity(i);
			    			finish();
						}
					});
					
					
				}catch(Exception e){
					if(e!= null){ e.printStackTrace();}					
					if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "No Internet Connectivity", Toast.LENGTH_LONG).show();
			    			
			    			Intent i = new Intent(InitializationScreen.this,EnterNumberScreen.class);
			    			startActivity(i);
			    			finish();
						}
					});

				}
				
				
				
				
				// The return value is not read, since the task has no onPostExecute.
				return true;
			}
		}.execute();		
	}
	/**
	 * Returns a timestamp
	 * @return String timestamp
	 */
	public String getTime(){
		// The Calendar's zone does not affect the output, because getTime gives an instant;
		// setting the formatter's zone is what makes the text GMT. The pattern gives
		// year-month-day, then 24-hour time to the second, then the zone name.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(cal.getTime());
	}

	/**
	 * Gets the ARN from the Regid
	 * makes a call to the readContacts function if the data is successfully stored in the server
	 * store the ARN and the RegId into the user_device_map table
	 * @param RegId : String 
	 * @throws UnsupportedEncodingException
	 */
	public void getArn(String RegId) throws UnsupportedEncodingException{
		
		try{
			boolean inserted = false;
			String Arn;
			AmazonSNSClientWrapper sns=new AmazonSNSClientWrapper(getApplicationContext());
		
			// The ARN is derived from the user's number and the registration ID; null or empty
			// takes the failure branch at the end.
			Arn=sns.getARNFromRegID(fromNumber, RegId);	
			
			SharedPreferences.Editor editor;

			if(Arn != null && !Arn.equals("")){
				user serverDB = new user();
				serverDB.setNumber(fromNumber);;
				serverDB.setArn(Arn);
				serverDB.setRegId(RegId);
				serverDB.setAccountStatus("active");
				// The dialing code comes from preferences, not from the location lookup; the
				// location string is stored separately.
				serverDB.setCountryCode(savedValues.getString("countrycode", ""));
				serverDB.setLoginStatus("offline");
				serverDB.setInsertionTimeStamp(getTime());
				serverDB.setLocation(location);
				
				user_device_map userDevice = new user_device_map();
				userDevice.setNumber(fromNumber);
				userDevice.setArn(Arn);
				userDevice.setRegId(RegId);
				
				try {
					// If the advertising ID is null or its lookup throws, the device record is
					// stored with "N/A".
					String deviceId = getAdvertisingId();
					if(deviceId!= null){
						userDevice.setDeviceId(deviceId);
					}else{
						userDevice.setDeviceId("N/A");
					}
	            } catch (Exception e) {
	                e.printStackTrace();
	                userDevice.setDeviceId("N/A");
	                if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
	            }
				
				try{
					// Rebuilt just before the server calls; if construction throws, the previous
					// instance stays in use.
					db = new DynamoDBConfiguration(getApplicationContext());
				}catch(Exception e){
					e.printStackTrace();
					if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
				}
				
				// The existing record is read before it is deleted. If the new insert fails and
				// the old record had an ARN, it is written back, so an earlier registration
				// survives a failed retry. The device record is written only after the user insert
				// succeeds.
				user check =db.getUserByNumber(fromNumber);
				db.deleteUserByNumber(fromNumber);
				if(check.getArn() != null){
					if(db.insertUser(serverDB)){	
						db.insertUserDevice(userDevice);
						inserted = true;
					}
				}else{
					if(db.insertUser(serverDB)){
						db.insertUserDevice(userDevice);
						inserted = true;
					}
				}
				if(!inserted && check.getArn() != null){
					db.insertUser(check);
				}
			

				if(inserted){
					UserProfile u = new UserProfile();							
					u.setArn(Arn);
					u.setCountryCode(savedValues.getString("countrycode", ""));
					u.setNumber(fromNumber);
					u.setRegId(RegId);
					// The ARN is also kept in preferences for later reads by key.
					editor = savedValues.edit();
					editor.putString("arn", Arn);
					editor.commit();
					try{					
						database.insertInUserProfile(u);
					}catch(SQLiteException e){
						Log.d("Database Error", e.toString());
						if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
					}
					
					
					// Started on the thread pool, so contact reading runs alongside the rest of
					// this method and not queued behind this registration task.
					executeAsyncTask(new readContacts());
					
					// These flags make the next onCreate skip registration and show the continue
					// view directly.
					editor = savedValues.edit();
					editor.putBoolean("register", true);					
					editor.putBoolean("profileSet", true);
					editor.putBoolean("FirstRun", true);	
					editor.commit();
					
					// getArn runs on register's background thread, so view changes go through
					// runOnUiThread.
					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							progressLayout.setVisibility(View.GONE);
							continueLayout.setVisibility(View.VISIBLE);
							terms.setVisibility(View.VISIBLE);
						}
					});
				}else{					
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "No Internet Connectivity", Toast.LENGTH_LONG).show();
			    			
			    			Intent i = new Intent(InitializationScreen.this,EnterNumberScreen.class);
			    			startActivity(i);
			    			finish();
						}
					});
				}				
			
			}else{
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "No Internet Connectivity", Toast.LENGTH_LONG).show();
		    			
		    			Intent i = new Intent(InitializationScreen.this,EnterNumberScreen.class);
		    			startActivity(i);
		    			finish();
					}
				});							
			}
			

		}catch (Exception e){
			// Any exception in the ARN, server or local steps ends on the same path back to the
			// number entry screen as a failed insert.
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "No Internet Connectivity", Toast.LENGTH_LONG).show();
	    			
	    			Intent i = new Intent(InitializationScreen.this,EnterNumberScreen.class);
	    			startActivity(i);
	    			finish();
				}
			});			
			Log.e("Registration Request to Server", e.toString());
			if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
		}
		
	}
	
	/**
	 * Gets the advertising id of the user
	 * @return Returns the advertising id
	 * @throws GooglePlayServicesAvailabilityException
	 */
	private String getAdvertisingId() throws GooglePlayServicesAvailabilityException {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Each listed exception is printed and logged, and the method then goes on to read the
            // ID.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
            if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
        }
        final String id = adInfo.getId();
        adInfo.isLimitAdTrackingEnabled();
        return id;
    }
	/**
	 * Puts all the numbers from a list of contacts into a list of String values
	 * @param listOfPhonebook : List<Contact> List of contacts
	 * @return List of numbers
	 */
	public List<String> convertToStringArray (List<Contact> listOfPhonebook){
		// Keeps the list order, one number per contact, including null numbers.
		List<String> numbers = new ArrayList<String>();
		
		for(int loop1 = 0; loop1 < listOfPhonebook.size();loop1++){
			numbers.add(listOfPhonebook.get(loop1).getNumber());
		}
		return numbers;
	}
	
	private void syncContact(List<String> list,String fromnumber){
		// The invoker is created on the calling thread; only the Lambda call itself runs in the
		// background.
		AmazonLambdaObject aLO = new AmazonLambdaObject(getApplicationContext());
		final AmazonLambdaInterface invoker = aLO.getInvokerObject();
		DataEntryInfo datainfo = new DataEntryInfo (fromnumber,list);
		AsyncTask<DataEntryInfo, Void, String> task = new AsyncTask<DataEntryInfo, Void, String>() {
            @Override
            protected String doInBackground(DataEntryInfo... params) {
            	
            	String s = null;
            	
            	try {    		
	            	// Sends the user's own number and the list of contact numbers as one request
	            	// object. Each failure is caught, so the task returns null and nothing is
	            	// logged in onPostExecute.
	            	s =  invoker.StatusOnlineFunction(params[0]);
	            	
            	}catch(LambdaFunctionException lfe){
            		Log.e("LambdaFunctionException", "Failed to invoke ", lfe);
            	}catch(AmazonClientException e){
            		e.printStackTrace();
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	return s;

            }
            @Override
            protected void onPostExecute(String result) {
            	if(result != null) {
            		Log.e("Result", result);
            	}
            }
        };
        task.execute(datainfo);
        
    }
	
	/**
	 * Returns list of contacts with all information
	 * @param contacts: List<BMContact> : List of contacts to be converted
	 * @return listOfContacts : List<Contact> 
	 */
	public List <Contact> convertBMtoContacts(List<BMContact> contacts){
		
		List<Contact> contactList = new ArrayList<Contact>();
		
		for(int loop1 =0;loop1 < contacts.size(); loop1++){
			// For each server result, the first phonebook entry with exactly the same number
			// string supplies the display name; server entries with no match are dropped. The cost
			// is the product of both list sizes.
			for(int loop2 =0; loop2 < tempList.size(); loop2++){
				if(tempList.get(loop2).getNumber().equals(contacts.get(loop1).getNumber())){ 
					Contact c = new Contact();
					c.setName(tempList.get(loop2).getName());
					c.setNumber(contacts.get(loop1).getNumber());
					c.setArn(contacts.get(loop1).getArn());
					c.setProfileImage(contacts.get(loop1).getProfileImage());
					c.setThumbnail(contacts.get(loop1).getThumbnail());
					
					contactList.add(c);
					break;
				}
			}
		}
		

		if(contactList.size() > 0){
			// Sorting uses sentence-cased names with a case-sensitive compareTo, so "bob" and
			// "Alice" compare as "Bob" and "Alice" and Alice comes first.
			Collections.sort(contactList,new Comparator<Contact>() {					
				@Override
				public int compare(Contact object1, Contact object2) {
					String name = convertSentenceCase(object1.getName()),
							name2 = convertSentenceCase(object2.getName());
		
					return name.compareTo(name2);
				}
			});
		}	
		return contactList; 
	}
	
	/**
	 * Capitalizes the first letter of the text and of each sentence after a period.
	 * @param input the name of contact
	 * @return input the name with capitalized sentence starts
	 */
	public String convertSentenceCase(String input) {
		   StringBuffer buffer = new StringBuffer( input );

		   // Group 2 is the first word character at the start of the text or after a period,
		   // skipping spaces. Each match ends on that character, so the replace at end()-1
		   // upper-cases just that letter: "mr. smith" becomes "Mr. Smith", while "john doe"
		   // becomes "John doe". Replacing one character with one keeps the matcher's positions
		   // valid.
		   Pattern pattern = Pattern.compile("(^|\\.)\\s*(\\w)");
		   Matcher matcher = pattern.matcher( buffer );
		   while ( matcher.find() ) {
		      buffer.replace( matcher.end() - 1, matcher.end(), matcher.group(2).toUpperCase());
		   }

		   return buffer.toString();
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
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		// From Honeycomb on, execute runs tasks one at a time on a shared serial executor; the
		// thread pool lets this task start while another task, such as the caller's registration
		// task, is still running.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}
	
	
	/**
	 * Logs the exception; a log file above 10,000,000 bytes is emptied first.
	 */
	public static void logChecker (Exception e){
		try{
			// Path under external storage. Opening a PrintWriter on an existing file truncates it,
			// so a file above the size limit is emptied before the error is written.
			String FILE_PATH = Environment.getExternalStorageDirectory()+File.separator+"Tello"+File.separator+"logs"+File.separator+"TelloLog.txt";
			File file = new File(FILE_PATH);
			
			if(file.exists()){
				if(file.length() >10000000){
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			log.error(e,e);
		
		
		}catch (Exception e2){
			e2.printStackTrace();
			// Errors while checking or clearing the file are logged only if logging was
			// configured.
			if(logConfigured)log.error(e2,e2);
		}
	}
	
	/**
	 * 
	 * Asynchronously fetches information from the phonebook
	 *
	 */
	private class readContacts extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			List<BMContact> result = null;
			Cursor cur = null;
			String name = null;
			try{
				String preferences = getString(R.string.preferences); 

				// Fetched again on the background thread, with the same multi-process rule as
				// onCreate.
				savedValues = InitializationScreen.this.getSharedPreferences(preferences, MODE_PRIVATE);	

				if(Build.VERSION.SDK_INT > 9){
					savedValues = InitializationScreen.this.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
				}
				String[] projection = new String[] { ContactsContract.Contacts._ID,Phone.DISPLAY_NAME, Phone.NUMBER };
				name = null;
				// Reads id, display name and number for every phone entry, ordered by display
				// name.
				cur = getContentResolver().query(Phone.CONTENT_URI, projection,null, null, "display_name ASC");
				
				String number = null;			
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {
						name = cur.getString(cur.getColumnIndex(projection[1]));
						number = cur.getString(cur.getColumnIndex(projection[2]));	
	
						// Normalizes each number: whitespace and every character other than
						// digits, +, * and # is removed. A leading "00" becomes "+", and a leading
						// "0" without "+" is replaced by "+" and the stored dialing code. With a
						// stored code of 44, "0 123-456" becomes "+44123456", and "0012 345"
						// becomes "+12345".
						number = number.replaceAll("\\s", "");
						number = number.replaceAll("[^\\d+*#]", "");		
						
						if(number.startsWith("00")){
							number = number.replaceFirst("00", "+");
						}else if(!number.startsWith("+") && number.startsWith("0")){
							number = number.replaceFirst("0", "+"+savedValues.getString("countrycode", ""));
						}
						// A number already in the list is skipped, so a contact stored twice keeps
						// the first name the cursor returns.
						if(!contacts.contains(number)){
							contacts.add(number);
							
							Contact c = new Contact();
							c.setName(name);
							c.setNumber(number);
							// The user's own number and numbers shorter than five characters are
							// not looked up, but they stay in the list used to skip duplicates.
							if(!number.equals(savedValues.getString("fromNumber", ""))){
								if(number.length() >= 5){							
									tempList.add(c);
								}							
							}
						}					
					}
				}
				cur.close();
				//Checking if the phonebook contacts are using the app
				try{
					result = new ArrayList<BMContact>();
					// Asks the server which of the phonebook numbers belong to registered users.
					result = db.getUsersByNumber(tempList,getApplicationContext());			
				}catch(Exception e){
					e.printStackTrace();
					if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
				}
				
				//If contacts use the app, we create a list of contacts with results
				try{
					// listOfPhonebook is replaced only when at least one match comes back;
					// otherwise it keeps its earlier content.
					if(result.size()>0){
						listOfPhonebook = convertBMtoContacts(result);
					}
				}catch(Exception e){
					e.printStackTrace();
					if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
				}
			}catch(Exception e){
				if(cur != null && !cur.isClosed()){
					cur.close();
				}
				if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
				// On failure the cursor is closed and the exception text is returned;
				// onPostExecute does not read the result.
				return e!=null?e.toString():null;
			}
			
			
			
	
			// The name of the last row read, not a status.
			return name;

			
		}
		
		@Override
		protected void onPreExecute(){

			
		}

		
		
		@Override
		protected void onPostExecute(final String result){

			String preferences = getString(R.string.preferences); 

			savedValues = InitializationScreen.this.getSharedPreferences(preferences, MODE_PRIVATE);	
			
			if(Build.VERSION.SDK_INT > 9){
				savedValues = InitializationScreen.this.getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);
			}
			
			//After fetching the contacts, we register them in sqlite database for displaying them faster throughout the app
			//after that, we sync all the contacts with amazon so that we store in dynamodb
			if(listOfPhonebook.size()>0){
				for (Contact b:listOfPhonebook){
					b.reg = true;
				}
				Collections.sort(listOfPhonebook,new Comparator<Contact>() {					
					@Override
					public int compare(Contact object1, Contact object2) {
						String name = convertSentenceCase(object1.getName()),
								name2 = convertSentenceCase(object2.getName());
	
						return name.compareTo(name2);
					}
				});
				try{								
					database = dbObject.dbConnection(getApplicationContext());
					if(database.saveContacts(listOfPhonebook)){
						
						try{
							// Sets the fragment's static adapter and list view directly; if the
							// fragment's view does not exist yet, the exception is printed and the
							// sync still runs.
							ContactListFragment.adapter =  new PhonebookAdapter( getApplicationContext(), listOfPhonebook);
							ContactListFragment.mCompleteListView.setAdapter(ContactListFragment.adapter);
						}catch(Exception e){
							e.printStackTrace();
						}
						
						syncContact(convertToStringArray(listOfPhonebook),savedValues.getString("fromNumber", ""));
					}
				}catch(SQLiteException e){	
					if(logConfigured)LogEncryption.logChecker(e, logConfigured, log);
				}
			}
		
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}

	}


	@Override
	public void onConnected(Bundle arg0) {
		Log.e("location","");
		checker = true;
		// Only a connect request that set locationCheck leads to displayLocation; connections made
		// from onStart or onConnectionSuspended do nothing else.
		if(locationCheck){
			displayLocation();
			locationCheck = false;
		}
	}
	
	@Override
	protected void onStart() {
		// Records this screen as current before the superclass start runs.
		ScreenState.setCurrentstate(ScreenState.INITIALIZATION_SCREEN);
		super.onStart();
		// Connects on every start, so the client reconnects after the activity returns from the
		// background.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}
	
	/**
	 * A last known position from the fused provider is reverse-geocoded to a country name; with no
	 * connection or no position, the SIM, network or dialing-code lookup is used. Either way it
	 * ends by starting registration, so each call starts one registration task.
	 */
	private void displayLocation() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		} else {
			mLastLocation = null;
		}
		if (mLastLocation != null) {	
			location = getCountryName(getApplicationContext(), mLastLocation.getLatitude(),mLastLocation.getLongitude());
		}else{
			getLocation(countryCode);
		}
		register();
	}
	
	/**
	 * Returns name of the country
	 * @param context: Context object of the current context
	 * @param latitude
	 * @param longitude
	 * @return name of the country
	 */
	public static String getCountryName(Context context, double latitude, double longitude) {
		String countryName = null;
		
		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		List<Address> addresses;
		
		try {
		    // Only the first address is needed for the country name.
		    addresses = gcd.getFromLocation(latitude, longitude, 1);
		    if (addresses != null && !addresses.isEmpty()) {
		    	if(null != addresses.get(0).getCountryName()){
		    		countryName = addresses.get(0).getCountryName();
		    	}
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		// Null when the geocoder finds no address, the address has no country name, or the lookup
		// throws an IOException.
		return countryName;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}
	
	@Override
	public void onConnectionSuspended(int arg0) {
		// A suspended connection is requested again at once; locationCheck is not set, so
		// reconnecting does not restart registration.
		mGoogleApiClient.connect();
	}

	/**
	 * Checks if location is enabled in settings
	 * @param context : Application context
	 * @return true if location services enabled and false if not enabled
	 */
	public static boolean isLocationEnabled(Context context) {
	    int locationMode = 0;
	    String locationProviders;
	
	    if (Build.VERSION.SDK_INT >= 19) {
	        try {
	            // If the setting cannot be read, locationMode stays 0, the value of
	            // LOCATION_MODE_OFF, so the method returns false.
	            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
	
	        } catch (SettingNotFoundException e) {
	            e.printStackTrace();
	        }
	
	        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	
	    }
	    else {
	        // Before API 19, location counts as enabled when the allowed-providers list is not
	        // empty.
	        locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	        return !TextUtils.isEmpty(locationProviders);
	    }
	
	}
	
	private void setActionBarBackground(ActionBar actionBar){
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.actionbar));
	    background.setTileModeX(TileMode.REPEAT);
	    // The bar's background comes from ActionBarColor's drawable.
	    actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
	    // A fully transparent drawable stands in for the icon, so no icon is shown.
	    actionBar.setIcon(new ColorDrawable(0));
		
	}
	
	
	
}
