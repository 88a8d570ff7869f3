package com.solmetix.tello;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.EnterNumberScreen;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/** 
 * This class implement functionality of SMS sent to user
 * for his verification when he enter number in EnterNumberScreen Class.
 */

public class SMSVerification extends ActionBarActivity{
	
	private static Button retryButton;
	private LinearLayout buttons;
	private LinearLayout manualCode;
	private LinearLayout verificationInfo;
	private EditText codeEditText;
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	public static Logger log; 
	public static boolean logConfigured; 
	private ImageView imgview;
	private Button verify;
	private static ProgressBar progressBar;
	private static MyCountDownTimer myCountDownTimer;
	private String fromNumber;
	private static TextView timertext;
	private static SharedPreferences savedValues;
   
	/**
	 * It is part of a mechanism that allows a secondary thread to run an operation on the main thread.
	 * Runs the passed Runnable on UI thread.
	 * parameters : Runnable r
	 */
	public static void runOnUI(Runnable r) {
		UIHandler.post(r);
	}
	
	public static void refreshOnMessageRecieved() {
		Editor edit=savedValues.edit();
		edit.putString("verified", "True");
		edit.commit();
		progressBar.setProgress(60000);
		myCountDownTimer.cancel();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smsverification);
		setActionBarBackground(getSupportActionBar());  
		 
		String preferences = getString(R.string.preferences);
		logConfigured = false; 
		//configure log4j  
		configureLog4J();
		manualCode = (LinearLayout) findViewById(R.id.verification_manual_code);
		verificationInfo = (LinearLayout) findViewById(R.id.verification_info); 
		buttons = (LinearLayout) findViewById(R.id.verification_screen_button);
		verify = (Button)findViewById(R.id.verification_verify);
		codeEditText = (EditText)findViewById(R.id.code);
		savedValues = getSharedPreferences(preferences,Context.MODE_PRIVATE);
		
		//reading saved values from preferences on devices with sdk > 9 so that work fine while running from background.
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences(preferences , Context.MODE_MULTI_PROCESS);
		} 
		fromNumber = savedValues.getString("fromNumber", "");
		// registered listener on SharedPreferences to get notified when listening value changes.
		savedValues.registerOnSharedPreferenceChangeListener(mListener);
		
		TextView numberView = (TextView)findViewById(R.id.verification_screen_number);
		numberView.setText(fromNumber);
		
		timertext = (TextView)findViewById(R.id.verification_time_textView);
		retryButton = (Button)findViewById(R.id.verification_retry);
		retryButton.setOnClickListener(retryButtonListener);
		verify.setOnClickListener(verifyButtonListener);
		
        imgview = (ImageView)findViewById(R.id.verification_screen_edit);
		imgview.setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent (SMSVerification.this, EnterNumberScreen.class);
						startActivity(i);
						finish();  
						
					}
				});

        // setting up the progress bar.
        progressBar = (ProgressBar)findViewById(R.id.verifyTimer);
        progressBar.setIndeterminate(false);
		progressBar.setMax(60000);
        
		startTimer();
		
	}
	
	// on click listener for retry button.
	OnClickListener retryButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startTimer();
		}
	}; 

	// on click listener for verify button when user click verify it matches the entered code with the saved code and calls InitializationScreen if both match.
	OnClickListener verifyButtonListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			String code= savedValues.getString("code", "");
			if(code.length() > 0 && codeEditText.getText().toString().equals(code)){
				Editor edit=savedValues.edit();
				edit.putString("verified", "False");

				edit.commit();
				Intent i=new Intent(SMSVerification.this, InitializationScreen.class); 
				startActivity(i);
				finish();   
			}
			else{
				Toast.makeText(getApplicationContext(),"Incorrect Verification Code", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	// on shared Preference change listener to get notification when verify value changes from false to True.
	public OnSharedPreferenceChangeListener mListener = new OnSharedPreferenceChangeListener() {    
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			//move on to the initialization screen after receiving the message verifying the entered number
			if(key.equals("verified") && savedValues.getString("verified", "").equals("True")){
				
				Editor edit=savedValues.edit();
				edit.putString("verified", "False");
				edit.commit();   
				Intent i=new Intent(SMSVerification.this, InitializationScreen.class); 
				startActivity(i);
				finish();   
			}
		}
	};

	// sets up the color for the action bar
	private void setActionBarBackground(ActionBar actionBar) {
		BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar));
		bg.setTileModeX(Shader.TileMode.REPEAT);
		
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));

		actionBar.setIcon(R.drawable.notify_logo); 
    	
	}
	
	// starts the timer
	private void startTimer()  {
		//checking for data connection before sending SMS to user
		ConnectivityManager connMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMan.getActiveNetworkInfo();
		if(netInfo!=null && netInfo.isConnected()){
			buttons.setVisibility(View.GONE);
			manualCode.setVisibility(View.GONE);
			verificationInfo.setVisibility(View.VISIBLE); 

			progressBar.setProgress(0);
			// four digit verification code
			String codeVal=""+(new SecureRandom().nextInt(9000) + 1000);
			Editor edit=savedValues.edit();
			edit.putString("code", codeVal);
			edit.commit();

			myCountDownTimer = new MyCountDownTimer(60*1000,1000);
			myCountDownTimer.start();

			//send SMS to the entered number.
			try{
				String phoneNo=fromNumber;
				String sms=getResources().getString(R.string.sms_verification)+codeVal;
				try { 
					//send sms From twilio
					new SendVerificationSmsTask().execute(phoneNo,sms);  
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "SMS failed, please try again later!",Toast.LENGTH_LONG).show();
					e.printStackTrace();
					myCountDownTimer.cancel();
					buttons.setVisibility(View.VISIBLE);
					manualCode.setVisibility(View.VISIBLE);
					verificationInfo.setVisibility(View.GONE);
					if(logConfigured) LogEncryption.logChecker(e,logConfigured,log);
				}   
			}catch(Exception e){
				e.printStackTrace();
				myCountDownTimer.cancel();
				buttons.setVisibility(View.VISIBLE);
				manualCode.setVisibility(View.VISIBLE);
				verificationInfo.setVisibility(View.GONE);
				if(logConfigured) LogEncryption.logChecker(e,logConfigured,log);
			}
			
		}
		// no stable network available
		else{
			buttons.setVisibility(View.VISIBLE);   
			manualCode.setVisibility(View.VISIBLE);
			verificationInfo.setVisibility(View.GONE);  
			Toast.makeText(getApplicationContext(),"No Stable Network Available , Try Again Later", Toast.LENGTH_LONG).show();
		} 

	}  

	// CountDownTimer Inner Class is used for setting ProgressBar and timerTextView										
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture,long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			int progress = progressBar.getProgress()+1000;
			progressBar.setProgress(progress);
			timertext.setText(milliSecondsToTimer(60000-progress));
		}

		@Override
		public void onFinish() {
			progressBar.setProgress(60000);
			timertext.setText(milliSecondsToTimer(0));
 
			// enable manual verification.
			buttons.setVisibility(View.VISIBLE);   
			manualCode.setVisibility(View.VISIBLE);
			verificationInfo.setVisibility(View.GONE);
		}
	}

	// function to return time in string format with hrs , min, sec from milliseconds.
	public String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		if (seconds<=0)
			seconds = 0; 
		// Add hours if there    
		if(hours > 0){ 
		    finalTimerString = hours + ":"; 
		}

		// Prepending 0 to minutes if it is one digit
		if(minutes < 10){
			finalTimerString = finalTimerString + "0" + minutes + ":";
		}
		else{
			finalTimerString = finalTimerString + "" + minutes + ":";
		}
		if(seconds < 10){
			secondsString = "0" + seconds;
		}
		else{
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + secondsString;

		return finalTimerString;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//stop listening for changes of the sharedPreferences
		savedValues.unregisterOnSharedPreferenceChangeListener(mListener);
		if (myCountDownTimer != null) myCountDownTimer.cancel();

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	protected void onStart() {
		ScreenState.setCurrentstate(ScreenState.SMS_VERIFICATION_SCREEN);
		super.onStart(); 
	}

	private void configureLog4J() {
		try {
			log=Log4jConfiguration.configureLog4j(SMSVerification.class);
			logConfigured = true; 
		}catch (Exception e){
			logConfigured = false;
		}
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
				if(logFile.length()>10000000){
					PrintWriter writer = new PrintWriter(logFile);
					writer.print("");
					writer.close();
				}
			}
			log.error(e1, e1);
		}catch(Exception e){
			e.printStackTrace();
			if(logConfigured) log.error(e,e);
		}
	}
	
	/** The Class SendVerificationSmsTask is used to send message to reciever it takes number and message to be send as
	 * paramerters and send the message through the Twilio API.
	 */
	public class SendVerificationSmsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... details) {
			String accountSid=getResources().getString(R.string.twilio_Account_SID);
			String authToken=getResources().getString(R.string.twilio_Account_token);
			String from=getResources().getString(R.string.twilio_acc_number);
			
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost("https://api.twilio.com/2010-04-01/Accounts/"+accountSid+"/SMS/Messages");
			String CREDENTIALS = accountSid+":"+authToken;
			String base64EncodedCredentials = "Basic "
					+ Base64.encodeToString(CREDENTIALS.getBytes(),
							Base64.NO_WRAP);
			httppost.setHeader("Authorization", base64EncodedCredentials);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("To", details[0]));
				nameValuePairs.add(new BasicNameValuePair("From",from));
				nameValuePairs.add(new BasicNameValuePair("Body", details[1]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);

				if (response.getEntity() != null) response.getEntity().consumeContent();
				if (response.getStatusLine().getStatusCode() >= 300) return "failed";

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "failed";
			} catch (IOException e) {
				e.printStackTrace();
				return "failed";
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Toast.makeText(getApplicationContext(), "SMS failed, please try again later!",Toast.LENGTH_LONG).show();
				if (myCountDownTimer != null) myCountDownTimer.cancel();
				buttons.setVisibility(View.VISIBLE);
				manualCode.setVisibility(View.VISIBLE);
				verificationInfo.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}
   
}
