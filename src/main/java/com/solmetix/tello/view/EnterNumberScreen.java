/*
 * Collects the user's phone number for sign-up. onCreate fills a country spinner from three
 * parallel string arrays and preselects the country taken from the SIM or the network; picking a
 * country copies its dialing code into the code field. The OK button builds an international
 * number from the code and the digits and shows it in a confirmation dialog, whose buttons call
 * back into onClick(DialogInterface, int). When the user confirms and a network is active, the
 * number, the code and the app version code are committed to shared preferences, and the SMS
 * verification screen replaces this one. RestoreBackupTask offers another path: if a zipped
 * database backup exists on external storage, it asks whether to restore the profile from that
 * backup.
 */
package com.solmetix.tello.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.solmetix.tello.BaseActivity;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.SMSVerification;
import com.solmetix.tello.StartScreen;
import com.solmetix.tello.backup.ZipManager;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Acts as its own listener for the OK button, the country spinner and the confirmation dialog, so
 * the two onClick overloads are told apart by their parameter types.
 */
public class EnterNumberScreen extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener
{

	/**
	 * Static so the static helpers getUserCountry and getAppVersion can log; every logging call
	 * here is guarded by logConfigured, which configureLog4J sets.
	 */
	private static Logger log;
	private static boolean logConfigured;
	private Spinner spinner;
	/**
	 * Parallel arrays loaded in onCreate: states[i] is the spinner label, statesCodes[i] its
	 * dialing code and nameCodes[i] its two-letter country code. Index lookups assume all three
	 * have the same length and order.
	 */
	private String states[];
	private String nameCodes[];
	private String statesCodes[];
	private static final String STRING_EMPTY = "";
	/**
	 * Shared preferences written under the keys fromNumber, countrycode and appVersionNo by the
	 * dialog handler and by both branches of the backup task.
	 */
	private static SharedPreferences savedValues;
	private static int appVersionNo;
	private EditText number;
	private EditText countrycode;
	private Button ok;
	/**
	 * Filled by onClick(View) and read later by the dialog handler and the backup task, so those
	 * need a number to have been entered first.
	 */
	private String fromNumber;
	private String countryCode;
	private ArrayAdapter<String> dataAdapter;
	private AmazonS3ClientWrapper s3;
	dbAdapter adapter;
	DynamoDBConfiguration db;
	public boolean exist;
	/**
	 * Built by RestoreBackupTask.onPreExecute and shown from its doInBackground through
	 * runOnUiThread.
	 */
	private AlertDialog.Builder alertBuilder;

	@SuppressLint("DefaultLocale")
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstancesState)
	{
		super.onCreate(savedInstancesState);
		setContentView(R.layout.activity_enter_number_screen);
		setActionBarBackground(getSupportActionBar());
		

		countrycode = (EditText) findViewById(R.id.countrycode);
		spinner = (Spinner) findViewById(R.id.countryListSpinner);
		number = (EditText) findViewById(R.id.number);
		ok = (Button) findViewById(R.id.number_ok);

		// Logging is configured before getAppVersion, so a failed package lookup there can be
		// logged.
		configureLog4J();
		appVersionNo = getAppVersion(getApplicationContext());
		
		String preferencesString = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferencesString, MODE_PRIVATE);
		// On API levels above 9 the preferences are reopened with MODE_MULTI_PROCESS so that
		// writes from other processes are picked up; older devices keep the MODE_PRIVATE instance.
		if (Build.VERSION.SDK_INT > 9)
		{
			savedValues = getSharedPreferences(preferencesString, MODE_MULTI_PROCESS);
		}

		states = getResources().getStringArray(R.array.countries_list);		
		statesCodes = getResources().getStringArray(R.array.countries_code_list);
		nameCodes = getResources().getStringArray(R.array.countries_name_code);

	

		dataAdapter = new ArrayAdapter<String>(EnterNumberScreen.this, R.layout.custom_spinner_item,states);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);

		// locale can be null, and in that case setSpinnerDefaultSelection leaves the spinner where
		// it is.
		String locale = getUserCountry(getApplicationContext());
		Log.d("Tell Talk : ", "Country Locale : " + locale);

		setSpinnerDefaultSelection(locale);

		spinner.setOnItemSelectedListener(this);
		ok.setOnClickListener(this);

		// Caps the typed part at 18 characters; the country code and the "+" are added later.
		number.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });

	}

	/**
	 * Returns a lowercase two-letter country code: from the SIM if that gives exactly two
	 * characters, otherwise from the network, but only on phones that are not CDMA. Otherwise it
	 * returns null, as it does after any exception, which is logged. Example: a SIM value of "GB"
	 * gives "gb".
	 */
	public static String getUserCountry(Context context)
	{
		try
		{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2)
			{ // SIM country code is available
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{ // not a CDMA phone
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2)
				{ // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		}
		catch (Exception e)
		{
			if (logConfigured)
			{
				LogEncryption.logChecker(e, logConfigured, log);
			}
		}
		return null;
	}

	/**
	 * Returns this package's versionCode. A NameNotFoundException is logged and rethrown as a
	 * RuntimeException, so onCreate fails instead of storing a wrong version.
	 */
	public static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			if (logConfigured)
			{
				LogEncryption.logChecker(e, logConfigured, log);
			}
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Formats the current local time as year-month-day hour:minute:second.
	 */
	public String getTime()
	{
		Calendar cal = Calendar.getInstance();
		Date currentLocalTime = cal.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sdf.format(currentLocalTime);
	}

	/**
	 * Upper-cases the locale to match nameCodes and selects the first match. Example: "de" matches
	 * the index holding "DE". A null locale or no match changes nothing.
	 */
	private void setSpinnerDefaultSelection(String locale)
	{
		int index = -1;
		if (locale != null)
		{
			for (int i = 0; i < nameCodes.length; i++)
			{
				if (nameCodes[i].equals(locale.toUpperCase(Locale.US)))
				{
					index = i;
					break;
				}
			}
		}
		if (index != -1)
		{
			spinner.setSelection(index);
		}
	}

	/**
	 * Sets the action bar background from ActionBarColor and sets its icon.
	 */
	private void setActionBarBackground(ActionBar actionBar)
	{
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(), R.drawable.actionbar));
		background.setTileModeX(Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		actionBar.setIcon(R.drawable.notify_logo);
	}

	/**
	 * Any exception leaves logConfigured false, which turns off every guarded logging call in this
	 * class.
	 */
	private void configureLog4J()
	{
		try
		{
			log = Log4jConfiguration.configureLog4j(EnterNumberScreen.class);
			logConfigured = true;
		}
		catch(Exception e)
		{
			logConfigured = false;
		}
	}

	@Override
	protected void onStart()
	{

		// Records in ScreenState that this screen is the current one.
		ScreenState.setCurrentstate(ScreenState.ENTER_NUMBER_SCREEN);

		super.onStart();

	}

	@Override
	public void onClick(View v)
	{

		if (!number.getText().toString().equals("") && number.getText().toString() != null)
		{ // check not empty

			countryCode = countrycode.getText().toString();

			String numberTemp = number.getText().toString();
			// Only one leading zero is dropped: "0712" becomes "712", while "00712" becomes
			// "0712".
			if (numberTemp.startsWith("0"))
			{
				numberTemp = numberTemp.replaceFirst("0", STRING_EMPTY);
			}
			// Example: code "44" and input "07911 123-4" give "+447911 123-4", then "+447911123-4"
			// once whitespace is removed, then "+4479111234" once everything but digits, '+', '*'
			// and '#' is removed.
			fromNumber = "+" + countryCode + numberTemp;

			fromNumber = fromNumber.replaceAll("\\s", "");
			fromNumber = fromNumber.replaceAll("[^\\d+*#]", "");

			// Dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(EnterNumberScreen.this);
			// Both buttons pass this activity as their listener, so the user's answer arrives at
			// onClick(DialogInterface, int).
			builder.setMessage(
					getResources().getString(R.string.verify_help) + "\n\n" + fromNumber + "\n\n"
							+ getResources().getString(R.string.check_help))
					.setPositiveButton(getResources().getString(R.string.ok), this)
					.setNegativeButton(getResources().getString(R.string.edit), this).show();
		}
		else
		{

			Toast.makeText(getApplicationContext(), "Enter Number First!", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		switch (which)
		{

		case DialogInterface.BUTTON_POSITIVE:

			final ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMan.getActiveNetworkInfo();
			// The network is checked before anything is saved; with no connection nothing is
			// stored, a toast is shown and the keyboard is hidden.
			if (netInfo != null && netInfo.isConnected())
			{

				try
				{

					// Storing Phone Number for Latter Usage
					SharedPreferences.Editor editor = savedValues.edit();
					editor.putString("fromNumber", fromNumber);
					editor.putString("countrycode", countryCode);
					editor.putInt("appVersionNo", appVersionNo);

					// commit writes synchronously, so the values are stored before the
					// verification screen starts.
					editor.commit();

					Intent i = new Intent(EnterNumberScreen.this, SMSVerification.class);
					startActivity(i);
					// finish removes this screen, so Back does not return to it.
					finish();

				}
				catch (Exception e)
				{
					Log.e("Confirmation Dialog", e.toString());

					if (logConfigured)
					{
						LogEncryption.logChecker(e, logConfigured, log);
					}

				}

			}
			else
			{

				Toast.makeText(getApplicationContext(), "No Internet Connectivity , Try Again Later", Toast.LENGTH_LONG).show();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			}

			break;

		// Edit returns focus to the number field and asks for the keyboard.
		case DialogInterface.BUTTON_NEGATIVE:
			// No button clicked
			number.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(number, InputMethodManager.SHOW_IMPLICIT);
			break;

		// Any other button value forces the keyboard open.
		default:
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.showSoftInput(number, InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED);
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Reads the dialing code at the spinner's selected position, so statesCodes needs an entry
		// for every label in states.
		countrycode.setText(statesCodes[spinner.getSelectedItemPosition()]);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * onPreExecute sets up the Restore or Cancel dialog. doInBackground checks the two backup
	 * locations: if either file exists it shows the dialog, otherwise it saves the entered number
	 * and moves on to SMS verification. onPostExecute does nothing.
	 */
	class RestoreBackupTask extends AsyncTask<String, Void, String> 
	{
		 ProgressDialog pDialog;
		@Override
		 protected void onPreExecute()
		 {
			alertBuilder.setTitle( "Backup Found" )
			.setMessage( "Do you want to restore previous profile?" )
			.setPositiveButton( "Restore" ,new DialogInterface.OnClickListener()
				{		
					@Override
					public void onClick(DialogInterface dialog, int id)
					{	
						
						// db is created before the connectivity check; without a connection only a
						// toast appears, and the dialog is already dismissed.
						db=new DynamoDBConfiguration(EnterNumberScreen.this.getApplicationContext());
						dialog.dismiss();
						if(DynamoDBConfiguration.CheckConnectivity(getApplicationContext())){
					
				   
							new AsyncTask<String, Void, String>()
							{

								@Override
								protected String doInBackground(String... params)	
								{
									// The hidden ".Backup" folder is tried first, then the visible
									// "Backup" folder.
									File file = new File(Environment.getExternalStorageDirectory() +File.separator+ "Tello/.Backup/zip_backup_db.zip");
									if(!file.exists()){
										file=new File(Environment.getExternalStorageDirectory() +File.separator+ "Tello/Backup/zip_backup_db.zip");
								    }
									ZipManager zm= new ZipManager();
									// Unzips into the directory that holds chatappdatabase.db
									// before the connection is opened, so the profile read next
									// comes from the restored files.
									zm.unzip(file,getApplicationContext().getDatabasePath("chatappdatabase.db").getParent());
									UserProfile u;	
									adapter=dbObject.openDbConnection(getApplicationContext());
									// The default profile from the restored database supplies the
									// number, arn and country code that are stored in preferences.
									u=adapter.getUserDefaultProfile();
									SharedPreferences.Editor editor = savedValues.edit();
									editor.putString("fromNumber", u.getNumber());
									editor.putString("arn", u.getArn());
									editor.putString("countrycode", u.getCountryCode());
									editor.putBoolean( "register", true);
									editor.putBoolean( "profileSet", true);
									editor.commit();
									// Called after commit, so the new preferences are already
									// stored when re-registration starts.
									StartScreen.reRegister(getApplicationContext());
									return null;
								}
		
								 /**
								    * After completing background task
								    * This method will be executed after completing restore
								    * **/
								 @Override
								 protected void onPostExecute(String result) {
									
									 // Runs on the UI thread once the restore finishes, then
									 // replaces this screen with BaseActivity.
									 Toast.makeText(getApplicationContext(),"Backup Restored",Toast.LENGTH_SHORT).show();
									Intent i=new Intent(EnterNumberScreen.this,BaseActivity.class);
									startActivity(i);
									finish();
								 }
								}.execute();
							}
						else{
							Toast.makeText(getApplicationContext(),"No Internet Connectivity",Toast.LENGTH_SHORT).show();
							 }

						}

					})
			.setNegativeButton( "Cancel" ,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Cancel takes the same save-and-verify path as confirming a newly entered
						// number.
						SharedPreferences.Editor editor = savedValues.edit();
						editor.putString("fromNumber", fromNumber);
						editor.putString("countrycode", countryCode);
						editor.putInt("appVersionNo", appVersionNo);
						editor.commit();
						Intent i = new Intent(EnterNumberScreen.this, SMSVerification.class);
						startActivity(i);
						finish();
					}
				} );
		 }
		@Override
		protected String doInBackground(String... params) 
		{
			
			File file = new File(Environment.getExternalStorageDirectory() +File.separator+ "Tello/.Backup/zip_backup_db.zip");
			File file1=new File(Environment.getExternalStorageDirectory() +File.separator+ "Tello/Backup/zip_backup_db.zip");
			if(file.exists() || file1.exists())
			{
				// doInBackground runs on a worker thread, so the dialog is posted to the UI
				// thread.
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						alertBuilder.show();
					}
				});
			}
			else
			{
				// With no backup file, the entered number is saved and SMS verification starts
				// directly from the background thread.
				SharedPreferences.Editor editor = savedValues.edit();
				editor.putString("fromNumber", fromNumber);
				editor.putString("countrycode", countryCode);
				editor.putInt("appVersionNo", appVersionNo);
				editor.commit();
				
				Intent i = new Intent(EnterNumberScreen.this, SMSVerification.class);
				startActivity(i);
				finish();
			}
			return null;
		}
		@Override
		    protected void onPostExecute(String result) {
		    }
		
	}
	

	

}
