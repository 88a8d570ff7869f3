/*
 * Shows a screen where the user types a display name of at most 20 characters, with a live count
 * of the characters left. On OK, a non-empty name is written to the profile row selected by the
 * "fromNumber" preference, and the activity finishes with RESULT_OK. Cancel finishes with
 * RESULT_CANCELED. Log4j setup in onCreate fills the static log and logCofigured fields, and the
 * static logChecker relies on them later.
 */
package com.solmetix.tello;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class EnterYourName extends ActionBarActivity {
	
	private EditText editName;
	private TextView nameCounter;
	
	/**
	 * Static, so every instance shares it; it is reassigned on each onCreate.
	 */
	private static dbAdapter databaseAdapter;
	public static SharedPreferences savedValues;
	
	/**
	 * Phone number read from preferences; it selects the profile row to update and is "" if never
	 * stored.
	 */
	private static String number;
	
	/**
	 * Set only in onCreate; error reporting checks it before touching log.
	 */
	public static boolean logCofigured=false;
	public static Logger log;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_your_name);
		
		/*-----------------Log4j Configuration-------------------*/
		try{
			// If configuration throws, log keeps any value from an earlier onCreate, but
			// logCofigured becomes false, so the click handlers skip logging.
			log= Log4jConfiguration.configureLog4j(EnterYourName.class);
			logCofigured=true;
		}catch(Exception e){
			/*
			 * Something went wrong...
			 */
			logCofigured=false;
		}
			
			
		/*---------------Get the reference of the default actionbar--------------*/
		ActionBar actionBar=getSupportActionBar();
			
		/*-----------------Loading the background canvas--------------------------*/
		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.actionbar));
		bd.setTileModeX(Shader.TileMode.REPEAT);
					
		/*----------------------Setting the background color to the actionbar-----------------------------*/
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
			
		/*-----------------Setting the logo for the actionbar----------------------*/
		actionBar.setIcon(R.drawable.notify_logo);
		
		/*----------Get a handle to the SavedValues-------------*/
	    String preferences= getString(R.string.preferences);
	    
	    // On API levels above 9 this handle is replaced by a multi-process one, so other
	    // processes' writes to the file can be seen.
	    savedValues= this.getSharedPreferences(preferences, MODE_PRIVATE); 
	    if (Build.VERSION.SDK_INT>9){
	    	savedValues=this.getSharedPreferences(preferences, MODE_MULTI_PROCESS|MODE_PRIVATE);
	    }
		
	    databaseAdapter = dbObject.dbConnection(getApplicationContext());
	    
	    // Read after savedValues is assigned above; swapping these two lines would read from a
	    // null or stale handle.
	    number=savedValues.getString("fromNumber", "");
	    
	    editName=(EditText)findViewById(R.id.editprofile_name);
	    nameCounter=(TextView)findViewById(R.id.editprofile_namecounter);
	    
	    // The filter stops input at 20 chars, so the counter below never goes negative.
	    editName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		
	    editName.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The label shows characters left: typing "Alice" (5) gives 20-5 = 15.
				nameCounter.setText(""+(20-s.toString().length()));
			}
	    });
		
		Button buttonOk=(Button)findViewById(R.id.name_okbtn);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String name=editName.getText().toString();
				
				// An empty name does nothing: no write, no result, and the screen stays open.
				if(name.length()>0){
					
				    // A failed write is logged and the screen stays open, so RESULT_OK is only
				    // returned after a successful save.
				    try {
					databaseAdapter.updateUserProfileName(number,  editName.getText().toString());
					
				} catch (SQLiteException e) {
					e.printStackTrace();
					if(logCofigured)
						LogEncryption.logChecker(e, logCofigured, log);
					return;
				}catch(Exception e){
					if(logCofigured)
						LogEncryption.logChecker(e, logCofigured, log);
					return;
				}
									
					Intent returnIntent= new Intent();
					
					// The returned Intent carries no extras; the caller learns only that the save
					// succeeded.
					setResult(RESULT_OK, returnIntent);
					
					finish();
				}
			}
		});
		
		Button buttonCancel=(Button) findViewById(R.id.name_cancelbtn);
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent returnIntent= new Intent();
				
				setResult(RESULT_CANCELED, returnIntent);
				
				finish();
				
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu is shown with nothing in it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onStart() {
		// Sets the shared screen marker before super.onStart, so anything that reads it during
		// start-up already sees this screen.
		ScreenState.setCurrentstate(ScreenState.ENTER_YOUR_NAME_SCREEN);
		super.onStart();
	}
	
	/**
	 * Writes e to the log; a log file above 10,000,000 bytes is emptied first.
	 */
	public static void logChecker(Exception e){
		// Depends on the static log assigned in onCreate. Any failure here, including a null log,
		// is printed and is logged again only when logCofigured is true.
		try{
			/*
			 * Clearing the log file once it grows beyond 10,000,000 bytes, then logging the error.
			 */
			String FILE_PATH = Environment.getExternalStorageDirectory()+File.separator+"Tello"+File.separator+"logs"+File.separator+"TelloLog.txt";
			
			File log_file = new File(FILE_PATH);
			if(log_file.exists()){
				/*
				 * Log file exists
				 */
				if(log_file.length()>10000000){
					/*
					 * Erasing the data from the log file
					 */
					PrintWriter writer;
					// Opening a PrintWriter on the file truncates it to zero bytes.
					writer=new PrintWriter(log_file);
					writer.print("");
					writer.close();
				}
			}
			// Runs whether or not the file was truncated, passing e as both message and throwable.
			log.error(e,e);
		}catch(Exception e2){
			e2.printStackTrace();
			if(logCofigured){
				log.error(e2,e2);
			}
		}
	}
	
	
}
