/*
 * Shows a screen for editing a profile status of at most 20 characters, with a live
 * remaining-character count. onCreate first styles the action bar, then opens the shared
 * preferences, then reads the "fromNumber" key that selects the profile row. OK saves a non-empty
 * status and returns RESULT_OK. Cancel returns RESULT_CANCELED, and the action-bar home button
 * simply closes the screen.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.ScreenState;

public class EnterYourStatus extends ActionBarActivity {
	
	private EditText editStatus;
	private TextView editStatusCounter;
	
	private static dbAdapter databaseAdapter;
	public static SharedPreferences savedValues;
	
	private static String number;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_your_status);
		
		initActionBar();
		// Must run before savedValues is read below, because it assigns that static field.
		init();
		
	    databaseAdapter = dbObject.dbConnection(getApplicationContext());
	    
	    number=savedValues.getString("fromNumber", "");
	    
	    editStatus=(EditText)findViewById(R.id.editprofile_status);
	    editStatusCounter=(TextView)findViewById(R.id.editprofile_statuscounter);
	    
	    // With a 20-char cap, the counter runs from 20 down to 0; typing "Busy" shows 16.
	    editStatus.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		
	    editStatus.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				editStatusCounter.setText(""+(20-s.toString().length()));
			}
	    });
		
		Button buttonOk=(Button)findViewById(R.id.name_okbtn);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String status=editStatus.getText().toString();
				
				if(status.length()>0){
					
				    // A failed write is printed and the screen stays open without returning a
				    // result. An empty status never reaches this point.
				    try {
					// Uses the number captured in onCreate; if the preference was never set, it is
					// "".
					databaseAdapter.updateUserProfileStatus(number,  status);
					
				} catch (SQLiteException e) {
					e.printStackTrace();
					return;
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
									
					Intent returnIntent= new Intent();
					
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

	private void init() {
		
		String preferences= getString(R.string.preferences);
	    
	    savedValues= this.getSharedPreferences(preferences, MODE_PRIVATE); 
	    if (Build.VERSION.SDK_INT>9){
	    	
	    	savedValues=this.getSharedPreferences(preferences, MODE_MULTI_PROCESS|MODE_PRIVATE);
	    }
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home button finishes without calling setResult, so the caller receives the default
		// result, RESULT_CANCELED.
		if(id==android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initActionBar() {
		
		/*---------------Get the reference of the default actionbar--------------*/
		ActionBar actionBar=getSupportActionBar();
			
		/*-----------------Loading the background canvas--------------------------*/
		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.actionbar));
		bd.setTileModeX(Shader.TileMode.REPEAT);
					
		/*----------------------Setting the background color to the actionbar-----------------------------*/
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
			
		/*-----------------Setting the logo for the actionbar----------------------*/
		actionBar.setIcon(R.drawable.notify_logo);
		
	}
	@Override
	protected void onStart() {
		// Records this screen's state value before super.onStart, the same order as in the name
		// screen.
		ScreenState.setCurrentstate(9);
		super.onStart();
	}
	
	
}
