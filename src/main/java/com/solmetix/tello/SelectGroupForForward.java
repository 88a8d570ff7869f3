/*
 * Lists the groups stored in the database and, after the user confirms one, opens a new screen
 * carrying that group's canonical name, any messages handed in by the launching intent, and any
 * content shared into the app through a send action. onCreateView opens the database connection,
 * configures the logger, reads the "messages" extra, binds the list view and then fills it, before
 * attaching the click listener. attachment copies shared stream or text data from the stored
 * launching intent onto the outgoing intent. logChecker empties the log file on external storage
 * when it exceeds 10,000,000 bytes, then records the exception.
 */
package com.solmetix.tello;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.GroupListAdapter;
import com.solmetix.tello.view.GroupScreen;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SelectGroupForForward -- Select a group for forward the messages.
 * 
 */

public class SelectGroupForForward extends Fragment {

	public View rootView;
	ListView mListView;
	List<Group> mParticipants;
	public LinearLayout registrationHeaderProgress;
	GroupListAdapter mAdapter;
	/**
	 * Static fields are shared by every instance and are overwritten each time a view is created.
	 */
	public static SharedPreferences savedValues;
	public static dbAdapter d;
	public static Logger log;
	public static boolean logConfigured = false;
	private Intent intent;
	public String messages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup
			container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.activity_select_group_for_forward,
				container, false);

		d = dbObject.dbConnection(getActivity()
				.getApplicationContext());

		Intent i = getActivity().getIntent();
		// Kept so attachment can read the action, type and extras of the intent that started this
		// screen.
		intent = getActivity().getIntent();

		/**
		 * logger initiate some conditions
		 */

		logConfigured = false;

		try
		{
			log = Log4jConfiguration.configureLog4j(SelectGroupForForward.class);
			logConfigured = true;
		}
		catch (Exception e1)
		{
			logConfigured = false;
		}

		// Stays null when the launching intent has no "messages" extra or reading it fails, which
		// later selects GroupScreen as the destination.
		messages = null;

		try
		{
			// Messages to forward passed with the launching intent.
			if (i.getExtras() != null && i.getExtras().containsKey("messages")) {
				// Because the key is known to exist, a null value comes back as the empty string,
				// so messages is then non-null and BaseActivity is chosen.
				messages = i.getExtras().getString("messages", "");
			}
		}
		catch (Exception e1)
		{
			if (logConfigured)
				LogEncryption.logChecker(e1, logConfigured, log);
		}

		// Must run before init, which sets the adapter on the list view this call looks up.
		bindComponents();
		init();

		// List Item on Click Listener.

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Group temp = (Group) parent.getItemAtPosition(position);

				// Taps on a null row or a group whose id is 0 are ignored without showing a
				// dialog.
				if (temp == null || temp.getId() == 0) {
					return;
				} else
				{

					/**
					 * Dialog listener for showing conformation
					 */

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//Yes Button clicked
								try
								{

									Intent i = new Intent(getActivity(), BaseActivity.class);
									if(messages == null)
									{
										i = new Intent(getActivity(), GroupScreen.class);
									}

									i.putExtra("groupname", temp.getCanonicalName());
									i.putExtra("messages", messages);
									startActivity(attachment(i));
									// Finishing removes this picker, so going back from the new
									// screen does not return here.
									getActivity().finish();

								}
								catch (Exception e)
								{
									Log.e("Forward Messages", e.toString());
									if (logConfigured && MessageReceivingService.debugMode)
										LogEncryption.logChecker(e, logConfigured, log);
								}

								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Forward to " + temp.getName())
					.setPositiveButton("Ok", dialogClickListener)
					.setNegativeButton("Cancel", dialogClickListener).show();

				}
			}
		};
		mListView.setOnItemClickListener(itemClickListener);


		return rootView;
	}

	private Intent attachment(Intent i)
	{

		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		String type = null;


		// Any action other than ACTION_SEND leaves the intent as it was apart from the group and
		// messages extras.
		if (Intent.ACTION_SEND.equals(action) ) 
		{

			i.putExtra("attachment", true);

			// check to see if we've received media or text

			if (extras.containsKey(Intent.EXTRA_STREAM)) 
			{
				try 
				{
					Uri mImageUri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);

					// The major part of the MIME type is upper-cased, e.g. "image/png" gives
					// "IMAGE" and "application/pdf" gives "APPLICATION".
					type = intent.getType().split("/")[0].toUpperCase();
					i.putExtra("type", type);
					i.setData(mImageUri);

					if(type.equals("IMAGE"))
					{
						i.setClipData(intent.getClipData());
					}

					// A later putExtra with the same key replaces the earlier value, so
					// "APPLICATION" is sent as "FILE".
					if(type.equals("APPLICATION"))
						i.putExtra("type", "FILE");// Application Currently supports file

					// A type with no "/" throws here and is caught below, after type and data have
					// already been set.
					String subtype = intent.getType().split("/")[1];

					// Checked last, so "text/x-vcard" is sent as "XVCARD" whatever its major type.
					if(subtype.equalsIgnoreCase("x-vcard"))
						i.putExtra("type", "XVCARD");


				} catch (Exception e) {
					Log.e(SelectGroupForForward.this.getClass().getName(), e.toString());

				}

			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {

				type = "TEXT";
				i.putExtra("type", type);
				i.putExtra(Intent.EXTRA_TEXT, extras.getCharSequence(Intent.EXTRA_TEXT));
			}


		}

		return i;
	}


	private void bindComponents() 
	{

		mListView = (ListView) rootView.findViewById(R.id.groups_list);
	}

	/**
	 * This method will initialize savedProperties and
	 * do some database operations and display groups using list adaper
	 */

	private void init() 
	{

		String preferences = getString(R.string.preferences);

		savedValues = getActivity().getSharedPreferences(preferences,
				getActivity().MODE_PRIVATE);
		// On SDK levels above 9 the private handle is replaced by one opened with
		// MODE_MULTI_PROCESS.
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getActivity().getSharedPreferences(preferences,
					getActivity().MODE_MULTI_PROCESS);
		}

		mParticipants = new ArrayList<Group>();
		mParticipants = d.getAllGroups();
		// The adapter shows the groups returned from the database, in the order they were
		// returned.
		mAdapter = new GroupListAdapter(getActivity(), mParticipants);
		mListView.setAdapter(mAdapter);

	}

	/**
	 * The exception is written to the log file; a file above 10,000,000 bytes is emptied first.
	 */
	public static void logChecker(Exception e1) {
		try {

			String FILE_PATH = Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ "Tello"
					+ File.separator + "logs" + File.separator + "TelloLog" + ".txt";

			File file = new File(FILE_PATH);

			if (file.exists()) {

				if (file.length() > 10000000) {
					// Opening a PrintWriter on an existing file truncates it, so the file ends up
					// empty.
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			// Written through the static logger configured in onCreateView.
			log.error(e1, e1);

		} catch (Exception e) {

			e.printStackTrace();

			if (logConfigured)
				log.error(e,e);
		}

	}

}
