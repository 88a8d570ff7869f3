package com.solmetix.tello;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.SettingMenuItem;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.SettingScreenAdapter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * SettingActivity -- It is a Setting menu screen leading to the Profile
 * and Security settings.
 * 
 */

public class SettingActivity extends ActionBarActivity implements
AdapterView.OnItemClickListener {
	
	public static Logger log;
	public static boolean logCofigured = false;
	
	/**
	 * Icons for showing with menu names
	 */
	
	public static Integer[] images = new Integer[] { R.drawable.secure, R.drawable.profile };
	
	/**
	 * Menu item names
	 */
	
	public static String[] settingMenu;
	
	/**
	 * List view showing the menu items
	 */
	
	public static ListView mCompleteListView;
		
	/**
	 * Menu items shown by the adapter
	 */
	
	List<SettingMenuItem> menuItems;
	
	/**
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		init();
		initActionBar();
		// settingMenu is static and reloaded on every onCreate.
		settingMenu  = getResources().getStringArray(R.array.settingscreenmenu);
		menuItems = new ArrayList<SettingMenuItem>();
		
		try
		{
			// Each title is paired with images[i] by index, so images needs at least as many
			// entries as settingMenu; an index past its end throws, is caught below, and the list
			// gets no adapter.
			for (int i = 0; i < settingMenu.length; i++) {
				SettingMenuItem item = new SettingMenuItem(images[i],
						(settingMenu[i]));
				menuItems.add(item);
			}

			mCompleteListView = (ListView) findViewById(R.id.settings_completeList);

			SettingScreenAdapter cth = new SettingScreenAdapter(this,
					R.layout.setting_menu_item, menuItems);

			mCompleteListView.setAdapter(cth);
			mCompleteListView.setOnItemClickListener(this);
		}
		catch (Exception e1)
		{
			// Errors are recorded only when the logger was configured in init().
			if (logCofigured)
				LogEncryption.logChecker(e1, logCofigured, log);
		}
	}
	
	/**
	 * Initialize Variables, Logger 
	 */
	
	private void init()
	{
		try {

			// logCofigured gates all later logging in this class; it stays false if configuration
			// throws.
			log = Log4jConfiguration.configureLog4j(SettingActivity.class);
			logCofigured = true;

		} catch (Exception e) {
			logCofigured = false;
		}
		
	}
	
	/**
	 * ActionBarInitialization
	 */
	
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();

		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.actionbar));
		bd.setTileModeX(Shader.TileMode.REPEAT);

		actionBar.setBackgroundDrawable(ActionBarColor
				.colorDrawable(getApplicationContext()));
		actionBar.setIcon(R.drawable.notify_logo);
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
	}
	
	/**
	 * OnList item click
	 */
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Items are matched by exact title text, so the string array must hold "Profile" and
		// "Security" verbatim; any other title does nothing.
		if (menuItems.get(position).getTitle().equals("Profile")) {
			Intent i = new Intent(this, ProfileSettings.class);
			startActivity(i);
		} else if (menuItems.get(position).getTitle().equals("Security")) {
			Intent i = new Intent(this, Security.class);
			startActivity(i);
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onStart()
	 */
	
	@Override
	protected void onStart() {
		// The screen state id is recorded before the activity starts.
		ScreenState.setCurrentstate(ScreenState.SETTING_SCREEN);
		super.onStart();
	}
	
	/**
	 * generate and handle exceptions when file size has filled.
	 * @param e1
	 */
	
	public static void logChecker(Exception e1) 
	{
		// A log file above 10,000,000 bytes is emptied before this exception is logged.
		try
		{

			String FILE_PATH = Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ "Tello"
					+ File.separator
					+ "logs"
					+ File.separator
					+ "TelloLog"
					+ ".txt"; // Setting file path to write log for exception

			File file = new File(FILE_PATH); // File created of filepath

			if (file.exists()) { // if file already exits

				if (file.length() > 10000000) { // if the size if file is more
					// than 10 mb

					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close(); // File empty and disc acquired
				}
			}
			log.error(e1,e1); // Continuing the write operation

		}
		catch (Exception e) {

			e.printStackTrace();

			if(logCofigured)
				log.error(e,e);
		}

	}

}
