/*
 * Shows the list of conversations and sends the user on to single, hidden or group chats. On
 * creation it opens the local database through dbObject and loads the profile stored under the
 * "fromNumber" preference. It creates an RSA key pair when that profile lacks one. If the profile
 * has no ARN, it clears the registration preferences and returns to number entry; otherwise it
 * builds the list. Most state sits in static fields (preferences, profile, database adapter, list
 * view, chat list, help panel), so the static refresh and refreshMenu methods act on whatever the
 * last onCreate set. Intents carrying "Number" or "groupname" extras are forwarded to the matching
 * chat screen from both onCreate and onNewIntent, and online status is sent on background
 * AsyncTasks.
 */
package com.solmetix.tello.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.solmetix.tello.HiddenChatScreen;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.MessageReceivingService;
import com.solmetix.tello.R;
import com.solmetix.tello.SettingActivity;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonLambdaInterface;
import com.solmetix.tello.helper.AmazonLambdaObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.StatusInfo;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The statics below are overwritten by each onCreate, so static callers always act on the most
 * recently created instance of this screen.
 */
public class ChatScreen extends ActionBarActivity {

	/**
	 * Reopened in onCreate, init, refresh and onPostResume; on SDK levels above 9 the handle is
	 * opened with MODE_MULTI_PROCESS so it rereads values written by other processes.
	 */
	public static SharedPreferences savedValues;
	/**
	 * Assigned only in onCreate's registered branch; refresh and onPostResume dereference it, so
	 * they need that branch to have run first.
	 */
	static ListView mCompleteListView;
	public static ArrayList<String> contacts;
	public static UserProfile u;
	public static AmazonS3ClientWrapper s3;
	public static AmazonSNSClientWrapper sns;
	public static DynamoDBConfiguration db;
	/**
	 * Public and static, so code outside this activity can read it; onCreate and onPostResume set
	 * it false, and onPause sets it true.
	 */
	public static boolean inBackground = true;
	public static boolean onPause = false;
	/**
	 * Copied from the stored profile in onCreate; a null or empty value selects the branch that
	 * deletes the profile and clears the registration keys.
	 */
	public static String arn = null;
	static List<Contact> listOfPhonebook;
	/**
	 * The context menu handlers index this list with the adapter position, so it must hold the
	 * same items, in the same order, as the adapter on the list view.
	 */
	public static List<Chat> listOfChats;
	public static ChatAdapter adapter;
	public static dbAdapter d;
	/**
	 * Static, so it survives the activity being recreated; onStart uses it to send the online
	 * status only once per process.
	 */
	public static boolean start = false;
	/**
	 * Filled only by GenrateRSAkeys; both key fields stay null until that succeeds on this
	 * instance.
	 */
	PublicKey MyPublicKey;
	PrivateKey MyPrivatekey;
	public static Activity chatScreenContext;
	/**
	 * Bound to the main looper, so runnables posted through runOnUI run on the UI thread whichever
	 * thread posts them.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	EditText search;
	/**
	 * True while the search field replaces the title; onBackPressed, the home button,
	 * onCreateOptionsMenu and onPostResume all branch on it.
	 */
	public boolean searching = false;
	/**
	 * Panel shown in place of the list when there are no chats; assigned in onCreate and reused by
	 * the static refresh.
	 */
	public static LinearLayout help;
	public static ActionBar actionBar;

	/**
	 * Checked before each LogEncryption.logChecker call, so nothing is sent to log unless Log4j
	 * configuration has succeeded.
	 */
	public static boolean logConfigured;
	public static Logger log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatscreen);
		try {
			// If this throws, d keeps its earlier value; on the first instance that is null, and
			// the later d calls in this method depend on it.
			d = dbObject.dbConnection(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
			// At this point logConfigured still holds its value from any earlier instance, because
			// Log4j is configured only further down.
			if (logConfigured) {
				LogEncryption.logChecker(e, logConfigured, log);
			}

		}

		chatScreenContext = this;

		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences,
				MODE_PRIVATE);
		// On SDK levels above 9, the private-mode handle from the line above is replaced by a
		// multi-process one for the same file.
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences(preferences,
					MODE_MULTI_PROCESS);
		}

		// Reset before configuring, so a failed configuration leaves logging switched off.
		logConfigured = false;

		try {
			log = Log4jConfiguration.configureLog4j(ChatScreen.class);
			logConfigured = true;
		} catch (Exception ex) {
			logConfigured = false;
		}

		// A blank profile is kept if the database read throws, so the key check below still has an
		// object to test.
		u = new UserProfile();
		try {
			u = d.getUserProfile(savedValues
					.getString("fromNumber", ""));
			arn = u.getArn();
		} catch (SQLiteException ex) {
			if (logConfigured && MessageReceivingService.debugMode) {
				LogEncryption.logChecker(ex, logConfigured, log);
			}
		}

		try {
			// A new pair is generated when any one stored key is null or empty. For example, a
			// profile with a public key but no private key gets a fresh pair, and both stored
			// halves are replaced.
			if (u.getPrivateKey() == null
					|| u.getPrivateKey().equals("")
					|| u.getPublicKey() == null
					|| u.getPublicKey().equals("")) {
				generateAndSaveKeys();
			}
		} catch (Exception ex) {
			if (logConfigured) {
				LogEncryption.logChecker(ex, logConfigured, log);
			}
		}

		// A non-empty ARN marks a registered device; any other value takes the else branch, which
		// undoes registration.
		if (arn != null && !arn.equals("")) {

			init();

			actionBar = getSupportActionBar();
			actionBar.setBackgroundDrawable(ActionBarColor
					.colorDrawable(getApplicationContext()));
			actionBar.setSplitBackgroundDrawable(ActionBarColor
					.colorDrawable(getApplicationContext()));
			actionBar.setIcon(R.drawable.notify_logo);
			actionBar.show();
			try {
				// Status is pushed only when the stored mode string equals "false". Any other
				// value skips it, and a null value throws and is logged.
				if (u.getSlow_net_mode().equals("false")) {
					executeAsyncTask(new UpdateUserStatusTask(), savedValues
							.getString("fromNumber", ""), "online");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				if (logConfigured && MessageReceivingService.debugMode) {
					LogEncryption.logChecker(e1, logConfigured, log);
				}
			}

			// Launch extras name a conversation to open; the new screen is started from here, so
			// it sits above this list on the back stack.
			Intent i = getIntent();
			if (i.getExtras() != null) {
				if (i.getExtras().containsKey("Number")) {

					// The mere presence of a "hidden" key, whatever its value, routes to
					// HiddenChatScreen. The "messages" extra is copied only when present.
					if (i.getExtras().containsKey("hidden")) {
						Intent temp = new Intent(this, HiddenChatScreen.class);

						if (i.getExtras().getString("Number") != null) {
							temp.putExtra("Name", i.getExtras()
									.getString("Name"));
							temp.putExtra("Number",
									i.getExtras().getString("Number"));
							temp.putExtra("hidden", true);
							if (i.getExtras().containsKey("messages")) {
								temp.putExtra("messages", i.getExtras()
										.getString("messages"));
							}
							this.startActivity(temp);
						}

					} else {

						Intent temp = new Intent(this, MessageScreen.class);
						if (i.getExtras().getString("Number") != null) {
							temp.putExtra("Name", i.getExtras()
									.getString("Name"));
							temp.putExtra("Number",
									i.getExtras().getString("Number"));
							if (i.getExtras().containsKey("messages")) {
								temp.putExtra("messages", i.getExtras()
										.getString("messages"));
							}
							this.startActivity(temp);
						} else {
							temp.putExtra("Name", "");
							temp.putExtra("Number", "");
						}

					}

				} else if (i.getExtras().containsKey("groupname")) {
					Intent temp = new Intent(this, GroupScreen.class);
					if (i.getExtras().getString("groupname") != null) {
						temp.putExtra("groupname", i.getExtras().getString(
								"groupname"));
						if (i.getExtras().containsKey("messages")) {
							temp.putExtra("messages", i.getExtras().getString(
									"messages"));
						}
						this.startActivity(temp);
					} else {
						temp.putExtra("groupname", "");
					}
				}
			}

			listOfPhonebook = new ArrayList<Contact>();
			contacts = new ArrayList<String>();

			// Marks the screen as in front and cancels the notification posted under id 1337.
			inBackground = false;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(1337);

			mCompleteListView = (ListView) findViewById(R.id.chat_completeList);

			// Starts empty, so that a failed query still leaves a list for the adapter and for the
			// size check below.
			listOfChats = new ArrayList<Chat>();
			try {
				listOfChats = d.getAllChat(u
						.getChatStatus());
			} catch (SQLiteException ex) {
				Log.d("Database Error", ex.toString());
				if (logConfigured && MessageReceivingService.debugMode) {
					LogEncryption.logChecker(ex, logConfigured, log);
				}
			}

			adapter = new ChatAdapter(getApplicationContext(), listOfChats);

			mCompleteListView.setAdapter(adapter);
			// Each tap reopens the database connection, then picks the target by which id is
			// non-zero: the contact id is checked first, then the group id. A chat with both ids
			// zero does nothing.
			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Chat val = (Chat) (parent.getItemAtPosition(position));
					Contact c = null;

					d = dbObject
							.dbConnection(getApplicationContext());

					if ((val.getContact_id()) != 0) {

						try {
							c = d.getContactFromId(val
									.getContact_id());
						} catch (SQLiteException ex) {
							Log.d("Database Error", ex.toString());
							if (logConfigured && MessageReceivingService.debugMode) {
								LogEncryption.logChecker(ex, logConfigured, log);
							}
						}

						// Chats whose status is "hidden" open in HiddenChatScreen. In both cases a
						// failed contact lookup passes an empty name and number.
						if (val.getStatus().equals("hidden")) {
							Intent i = new Intent(ChatScreen.this, HiddenChatScreen.class);
							if (c != null) {
								i.putExtra("Name", c.getName());
								i.putExtra("Number", c.getNumber());
							} else {
								i.putExtra("Name", "");
								i.putExtra("Number", "");
							}
							startActivity(i);

						} else {

							Intent i = new Intent(ChatScreen.this,
									MessageScreen.class);
							if (c != null) {
								i.putExtra("Name", c.getName());
								i.putExtra("Number", c.getNumber());
							} else {
								i.putExtra("Name", "");
								i.putExtra("Number", "");
							}
							startActivity(i);
						}

					} else if (val.getGroupId() != 0) {

						Group g = new Group();
						try {
							// If getGroupFromId throws, no screen is opened; a null group opens
							// GroupScreen with an empty group name.
							g = d.getGroupFromId(val.getGroupId());
							Intent i = new Intent(ChatScreen.this,
									GroupScreen.class);
							if (g != null) {
								i.putExtra("groupname", g.getCanonicalName());
							} else {
								i.putExtra("groupname", "");
							}
							startActivity(i);
						} catch (SQLiteException ex) {
							if (logConfigured && MessageReceivingService.debugMode) {
								LogEncryption.logChecker(ex, logConfigured, log);
							}
						}

					}
				}
			};

			mCompleteListView.setOnItemClickListener(itemClickListener);

			mCompleteListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> av,
								View v, int pos, long id) {

							// Registration happens on the long press itself; returning false
							// leaves the press unconsumed, so the platform goes on to show the
							// newly registered context menu.
							registerForContextMenu(mCompleteListView);
							return false;
						}
					});

			// An empty list hides the list view and shows the help panel instead. The same check
			// is repeated in refresh, onPostResume and after a delete.
			if (listOfChats.size() <= 0) {
				mCompleteListView.setVisibility(View.GONE);
				help = (LinearLayout) findViewById(R.id.newChat_help);
				help.setVisibility(View.VISIBLE);
			} else {
				mCompleteListView.setVisibility(View.VISIBLE);
				help = (LinearLayout) findViewById(R.id.newChat_help);
				help.setVisibility(View.GONE);
			}

		} else {

			// Unregistered path: it deletes the stored profile and blanks the registration keys
			// with a synchronous commit. It then opens EnterNumberScreen and finishes this screen,
			// so Back does not return here.
			try {
				d.deleteUserProfile(savedValues.getString("fromNumber", ""));
				SharedPreferences.Editor editor = savedValues.edit();
				editor.putBoolean("register", false);
				editor.putString("fromNumber", "");
				editor.putString("countrycode", "");
				editor.putString("arn", "");
				editor.commit();
				Toast.makeText(getApplicationContext(),
						"No Stable Network Available, Try Again Later",
						Toast.LENGTH_SHORT).show();
				Intent i = new Intent(this, EnterNumberScreen.class);
				startActivity(i);
				finish();
			} catch (SQLiteException ex) {
				if (logConfigured && MessageReceivingService.debugMode) {
					LogEncryption.logChecker(ex, logConfigured, log);
				}
			}

		}
	}

	/**
	 * Generates a key pair, stores both halves Base64-encoded against the current number, then
	 * rereads the profile to log the stored public key. Any failure is caught and only logged,
	 * which leaves the profile without keys. That includes a null key field when GenrateRSAkeys
	 * could not create a pair.
	 */
	private void generateAndSaveKeys() {
		try {
			d = dbObject.dbConnection(getApplicationContext());
			GenrateRSAkeys();

			// Base64.DEFAULT wraps its output with line breaks, so the stored key strings contain
			// newlines.
			String publicK = Base64.encodeToString(
					MyPublicKey.getEncoded(), Base64.DEFAULT);
			String privateK = Base64.encodeToString(
					MyPrivatekey.getEncoded(), Base64.DEFAULT);

			Log.e("Tomas b4 db Public Key", publicK);
			d.insertpPPKUserProfile(savedValues.getString(
					"fromNumber", ""), privateK, publicK);

			UserProfile userProfile = d
					.getUserProfile(savedValues.getString("fromNumber", ""));

			if (userProfile.getPublicKey().equals(publicK)) {
				Log.e("Tomas Checking Keys", publicK);
			}

			Log.e("Tomas Public Key", userProfile.getPublicKey());

		} catch (Exception e) {
			if (logConfigured) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
		}

	}

	/**
	 * Builds new DynamoDB, SNS and S3 wrappers on every call, replacing the shared statics.
	 * UpdateUserStatusTask calls it from doInBackground, so there it runs off the main thread.
	 */
	public void initObjects() {

		try {

			db = new DynamoDBConfiguration(getApplicationContext());
			sns = new AmazonSNSClientWrapper(getApplicationContext());
			s3 = new AmazonS3ClientWrapper(getApplicationContext());
		} catch (Exception e) {
			if (logConfigured && MessageReceivingService.debugMode) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
			e.printStackTrace();
		}

	}

	/**
	 * Each menu entry's item id and order equal its index in the menu string array;
	 * onContextItemSelected maps the id back to a name this way. Group chats get a menu with no
	 * entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.chat_completeList) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Chat val = listOfChats.get(info.position);
			Contact c = null;
			if (val.getContact_id() != 0) {

				try {
					c = d.getContactFromId(val.getContact_id());
				} catch (SQLiteException ex) {
					Log.d("Database Error", ex.toString());
					if (logConfigured && MessageReceivingService.debugMode) {
						LogEncryption.logChecker(ex, logConfigured, log);
					}
				}

				if (c != null) {
					menu.setHeaderTitle(c.getName());
				} else {
					menu.setHeaderTitle("Menu");
				}
				String[] menuItems = getResources().getStringArray(R.array.menu);
				for (int i = 0; i < menuItems.length; i++) {
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}
			} else if (val.getGroupId() != 0) {

			}
		}

	}

	/**
	 * While searching, Back clears the filter and restores the normal title bar instead of leaving
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (searching) {
				// The adapter is read from the list view, not from the static field, because
				// refresh and onPostResume install new adapters without updating that field.
				adapter = (ChatAdapter) mCompleteListView.getAdapter();
				adapter.filter("");
				search = (EditText) findViewById(R.id.search_edittext);
				search.setText("");
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				searching = false;

				invalidateOptionsMenu();
			} else {
				super.onBackPressed();
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (logConfigured) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id indexes the menu array, as set in onCreateContextMenu; for example, id 0
		// gives the array's first name. Only the entry named "Delete Conversation" triggers an
		// action.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();
		String[] menuItems = getResources().getStringArray(R.array.menu);
		String menuItemName = menuItems[menuItemIndex];
		final Chat val = listOfChats.get(info.position);
		if (val.getContact_id() != 0) {

			// A null contact still yields a map, with an empty destination number.
			Contact c = d.getContactFromId(val.getContact_id());
			Map<String, String> map = new HashMap<String, String>();
			map.put("fromnumber", savedValues.getString("fromNumber", ""));
			map.put("tonumber", c != null ? c.getNumber() : "");

			if (menuItemName.equals("Delete Conversation")) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								// On confirmation, the chat's status is updated by its id and the
								// list is reloaded for the profile's chat status. A new adapter is
								// then installed, and the help panel appears if nothing remains.
								d.updateChatStatus(val.getId());

								listOfChats = d
										.getAllChat(u.getChatStatus());

								ChatAdapter adapter = new ChatAdapter(
										getApplicationContext(), listOfChats);

								if (listOfChats.size() <= 0) {
									mCompleteListView.setVisibility(View.GONE);
									((LinearLayout) findViewById(R.id.newChat_help))
											.setVisibility(View.VISIBLE);
								} else {
									mCompleteListView
											.setVisibility(View.VISIBLE);
									((LinearLayout) findViewById(R.id.newChat_help))
											.setVisibility(View.GONE);
								}

								mCompleteListView.setAdapter(adapter);

								Toast.makeText(getApplicationContext(),
										"Chat Deleted Succesfully",
										Toast.LENGTH_LONG).show();

							} catch (SQLiteException ex) {
								Log.e("Delete Conversation", ex.toString());
								if (logConfigured && MessageReceivingService.debugMode) {
									LogEncryption.logChecker(ex, logConfigured, log);
								}
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"Are you sure you want to delete full conversation?")
						.setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();

			}
		} else if (val.getGroupId() != 0) {

		}

		// Returns true for every item, so the selection always counts as handled.
		return true;
	}

	/**
	 * Runs again on every invalidateOptionsMenu, so the lock item and the network-mode label
	 * follow the database values stored at that moment.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.add(Menu.NONE, R.id.search, 1, "Search");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(R.drawable.ic_btn_search);

		// Id 3 is a literal rather than a resource id; onOptionsItemSelected matches it in case 3.
		menuItem = menu.add(Menu.NONE, 3, 2, "NewMessage");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(R.drawable.add_mail1);

		d = dbObject.dbConnection(getApplicationContext());
		String pinCode = d.getPinCode(savedValues.getString(
				"fromNumber", ""));
		String chatStatus = d.getChatStatus(savedValues.getString(
				"fromNumber", ""));
		// The lock item appears only when the chat status is "open" and a non-empty PIN exists.
		// For example, status "open" with an empty PIN shows no lock item.
		if (chatStatus != null) {
			if (chatStatus.equals("open") && pinCode != null
					&& !pinCode.equals("")) {
				menuItem = menu.add(Menu.NONE, R.id.hide, 2,
						"Hide Secret Chats");
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.lock);
			}
		}

		u = d.getUserProfile(savedValues.getString(
				"fromNumber", ""));

		// One item id carries two titles. onOptionsItemSelected reads the title text to decide
		// which mode to store, so these strings must match the one checked there.
		if (u.getSlow_net_mode().equals("false")) {
			menu.add(Menu.NONE, R.id.slow_network_mode, 1, "Slow Network Mode")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else if (!u.getSlow_net_mode().equals("false")) {
			menu.add(Menu.NONE, R.id.slow_network_mode, 1, "Normal Mode")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_screen, menu);

		// The search icon is hidden while the search field is open, and shown again once searching
		// is cleared.
		if (searching) {
			MenuItem item = menu.findItem(R.id.search);

			item.setVisible(false);
		} else {
			MenuItem item = menu.findItem(R.id.search);

			item.setVisible(true);
		}

		return true;
	}

	/**
	 * Static entry point for rebuilding the list from another context. It reopens the database and
	 * preferences from that context, reloads the profile and chats, and installs a new adapter. It
	 * draws on mCompleteListView and help from the last onCreate; any exception, including a null
	 * view before one exists, is caught and logged.
	 */
	public static void refresh(Context context) {

		try {
			d = dbObject.dbConnection(context);

			String preferences = context.getString(R.string.preferences);
			savedValues = context.getSharedPreferences(preferences,
					MODE_PRIVATE);
			if (Build.VERSION.SDK_INT > 9) {
				savedValues = context.getSharedPreferences(preferences,
						MODE_MULTI_PROCESS);
			}
			u = d.getUserProfile(savedValues.getString(
					"fromNumber", ""));
			listOfChats = d.getAllChat(
					u.getChatStatus());
			ChatAdapter adapter = new ChatAdapter(context.getApplicationContext(),
					listOfChats);
			mCompleteListView.setAdapter(adapter);
			if (listOfChats.size() <= 0) {
				mCompleteListView.setVisibility(View.GONE);
				help.setVisibility(View.VISIBLE);
			} else {
				mCompleteListView.setVisibility(View.VISIBLE);
				help.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (logConfigured && MessageReceivingService.debugMode) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
			e.printStackTrace();
		}

	}

	/**
	 * Flags the screen as in the background and closes the keyboard if search is open; a failure
	 * there is logged and does not block super.onPause.
	 */
	@Override
	protected void onPause() {
		inBackground = true;
		onPause = true;
		if (searching) {
			try {
				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
				if (logConfigured && MessageReceivingService.debugMode) {
					LogEncryption.logChecker(e, logConfigured, log);
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPostResume() {
		inBackground = false;
		d = dbObject.dbConnection(getApplicationContext());
		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences, MODE_PRIVATE);
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences(preferences, MODE_MULTI_PROCESS);
		}
		u = d.getUserProfile(savedValues.getString(
				"fromNumber", ""));
		listOfChats = d.getAllChat(u.getChatStatus());
		ChatAdapter adapter = new ChatAdapter(getApplicationContext(),
				listOfChats);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1337);
		if (listOfChats.size() <= 0) {
			mCompleteListView.setVisibility(View.GONE);
			LinearLayout help = (LinearLayout) findViewById(R.id.newChat_help);
			help.setVisibility(View.VISIBLE);
		} else {
			mCompleteListView.setVisibility(View.VISIBLE);
			LinearLayout help = (LinearLayout) findViewById(R.id.newChat_help);
			help.setVisibility(View.GONE);
		}
		mCompleteListView.setAdapter(adapter);
		if (searching) {
			search = (EditText) findViewById(R.id.search_edittext);
			search.requestFocus();
			// Unlike the text listeners, this path passes the query without lower-casing it.
			String query = search.getText().toString();
			ChatAdapter adapter1 = (ChatAdapter) mCompleteListView.getAdapter();
			adapter1.filter(query);
		}
		super.onPostResume();
	}

	/**
	 * Every branch falls through to return true, so no item reaches the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.search:
			// Switches the bar to the custom search layout; invalidating the menu lets
			// onCreateOptionsMenu hide the search item.
			searching = true;
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.search_view);

			item.setVisible(false);

			invalidateOptionsMenu();

			// The field is looked up after setCustomView because it belongs to the search_view
			// layout placed in the action bar.
			search = (EditText) findViewById(R.id.search_edittext);
			search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						adapter = (ChatAdapter) mCompleteListView.getAdapter();
						adapter.filter(search.getText().toString()
								.toLowerCase());
						search.requestFocus();
						handled = true;
					}
					return handled;
				}
			});

			if (search.requestFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}

			// Filters the list on every keystroke with the lower-cased text; the keyboard's search
			// action above applies the same filter.
			search.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					adapter = (ChatAdapter) mCompleteListView.getAdapter();
					adapter.filter(s.toString().toLowerCase());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			break;
		case R.id.newchat:
			Intent i = new Intent(ChatScreen.this, ContactList.class);
			startActivity(i);
			break;
		case R.id.newgroup:
			i = new Intent(ChatScreen.this, NewGroup.class);
			startActivity(i);
			break;

		case R.id.hiddenchat:
			i = new Intent(ChatScreen.this, ContactList.class);
			i.putExtra("hidden", true);
			startActivity(i);
			break;
		// Stores "close" as the chat status, then reloads the list for that status; the menu is
		// redrawn so the lock item's condition is checked again.
		case R.id.hide:

			d = dbObject.dbConnection(getApplicationContext());
			d.saveChatStatus("close", savedValues.getString(
					"fromNumber", ""));

			refresh(getApplicationContext());

			// invalidate menu
			invalidateOptionsMenu();

			break;
		// The title decides which mode to store: "Slow Network Mode" stores "true", and any other
		// title stores "false". The menu redraw then swaps the label.
		case R.id.slow_network_mode:
			d = dbObject.dbConnection(getApplicationContext());
			if (item.getTitle().equals("Slow Network Mode")) {
				d.saveSlowNetMode("true",
						savedValues.getString("fromNumber", ""));
			} else {
				d.saveSlowNetMode("false",
						savedValues.getString("fromNumber", ""));
			}

			invalidateOptionsMenu();

			break;

		case R.id.profile:
			 i = new Intent(ChatScreen.this, SettingActivity.class);
			startActivity(i);
			// profile screen
			break;
		// While searching, Home closes the search the same way Back does; otherwise it finishes
		// the screen.
		case android.R.id.home:
			if (searching) {
				search = (EditText) findViewById(R.id.search_edittext);

				try {
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
					if (logConfigured && MessageReceivingService.debugMode) {
						LogEncryption.logChecker(e, logConfigured, log);
					}
				}

				adapter = (ChatAdapter) mCompleteListView.getAdapter();
				adapter.filter("");
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				searching = false;

				invalidateOptionsMenu();
			} else {
				finish();
			}

			break;
		case 3:
			// "NewMessage" item added in onCreateOptionsMenu
			i = new Intent(ChatScreen.this, ContactList.class);
			startActivity(i);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Lets code on any thread queue work on the main thread without holding a reference to this
	 * activity.
	 */
	public static void runOnUI(Runnable updater) {
		UIHandler.post(updater);
	}

	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
		if (i.getExtras() != null) {
			if (i.getExtras().containsKey("Number")) {

				if (i.getExtras().containsKey("hidden")) {
					Intent temp = new Intent(this, HiddenChatScreen.class);

					if (i.getExtras().getString("Number") != null) {
						temp.putExtra("Name", i.getExtras().getString("Name"));
						temp.putExtra("Number", i.getExtras().getString("Number"));
						temp.putExtra("hidden", true);
						if (i.getExtras().containsKey("messages")) {
							temp.putExtra("messages", i.getExtras().getString("messages"));
						}
						this.startActivity(temp);
					}
					
				} else {
					
					Intent temp = new Intent(this, MessageScreen.class);
					if (i.getExtras().getString("Number") != null) {
						temp.putExtra("Name", i.getExtras().getString("Name"));
						temp.putExtra("Number", i.getExtras().getString("Number"));
						if (i.getExtras().containsKey("messages")) {
							temp.putExtra("messages", i.getExtras().getString("messages"));
						}
						this.startActivity(temp);
					} else {
						temp.putExtra("Name", "");
						temp.putExtra("Number", "");
					}

				} 
				

			} else if (i.getExtras().containsKey("groupname")) {
				Intent temp = new Intent(this, GroupScreen.class);
				if (i.getExtras().getString("groupname") != null) {
					temp.putExtra("groupname",
							i.getExtras().getString("groupname"));
					if (i.getExtras().containsKey("messages")) {
						temp.putExtra("messages",
								i.getExtras().getString("messages"));
					}
					this.startActivity(temp);
				} else {
					temp.putExtra("groupname", "");
				}
			}

		}

		setIntent(i);
	}

	@Override
	protected void onStart() {
		init();
		ScreenState.setCurrentstate(ScreenState.CHAT_SCREEN);
		if (!start) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("contactNumber", savedValues.getString("fromNumber", ""));
			map.put("status", "online");
			try {
				updateStatus(savedValues.getString("fromNumber", ""));
			} catch (UnsupportedEncodingException e) {

				if (logConfigured && MessageReceivingService.debugMode) {
					LogEncryption.logChecker(e, logConfigured, log);
				}
				e.printStackTrace();
			}
			start = true;
		}

		super.onStart();
	}

	/**
	 * Only reopens the preferences; on SDK levels above 9 the multi-process handle replaces the
	 * private one.
	 */
	void init() {
		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences, MODE_PRIVATE);
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences(preferences, MODE_MULTI_PROCESS);
		}
	}

	/**
	 * Sends the given number with status "online" to the Lambda invoker's DynamoDBEntry on a
	 * background task. A LambdaFunctionException yields a null result, which onPostExecute skips.
	 * Errors while setting up the invoker are caught and logged.
	 */
	public void updateStatus(String data) throws UnsupportedEncodingException {

		try {
			final AmazonLambdaObject aLO = new AmazonLambdaObject(
					getApplicationContext());

			final AmazonLambdaInterface invoker = aLO.getInvokerObject();

			// Create Datainfo object for sending to lambda

			final StatusInfo datainfo = new StatusInfo(data, "online");

			// Invoke the Lambda function asynchronously.
			AsyncTask<StatusInfo, Void, String> task = new AsyncTask<StatusInfo, Void, String>() {
				@Override
				protected String doInBackground(StatusInfo... params) {
					try {
						return invoker.DynamoDBEntry(params[0]);

					} catch (LambdaFunctionException lfe) {
						Log.e("LambdaFunctionException", "Failed to invoke ",
								lfe);
						return null;
					}
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						Log.e("Result", result);
					}

				}
			};

			// Uses plain execute rather than executeAsyncTask; on SDK 11 and later that runs the
			// task on the shared serial executor.
			task.execute(datainfo);
		} catch (Exception e1) {
			Log.e("ChatScreen set status", e1.toString());
		}

	}

	/**
	 * HH is the 24-hour field, so 5:07:09 PM formats as 17:07:09 after the date; the device's
	 * default locale and time zone apply.
	 */
	public String getTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * On SDK 11 and later, execute would queue tasks one after another, so the thread-pool
	 * executor is used to let tasks run in parallel; older versions fall back to execute.
	 */
	@TargetApi(11)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
			T... params) {
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	/**
	 * Generates a 2048-bit RSA pair. If RSA is unavailable, the exception is only printed and both
	 * key fields keep their previous values.
	 */
	void GenrateRSAkeys() {
		KeyPairGenerator RSAkeyGenSender;
		try {
			RSAkeyGenSender = KeyPairGenerator.getInstance("RSA");
			RSAkeyGenSender.initialize(2048);
			KeyPair key = RSAkeyGenSender.generateKeyPair();
			MyPrivatekey = key.getPrivate();
			MyPublicKey = key.getPublic();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Takes two strings, the number then the status, for example the stored number and "online".
	 * It creates the AWS wrappers and writes the status in doInBackground. Errors are logged, and
	 * the result is always null.
	 */
	private class UpdateUserStatusTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			try {
				initObjects();

				db.updateUserStatus(params[0], params[1]);
			} catch (Exception e) {
				if (logConfigured && MessageReceivingService.debugMode) {
					LogEncryption.logChecker(e, logConfigured, log);
				}
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Redraws the options menu of the last created ChatScreen; if none exists yet, the null
	 * reference throws and the exception is caught and logged.
	 */
	public static void refreshMenu() {
		try {
			chatScreenContext.invalidateOptionsMenu();
		} catch (Exception e) {
			if (logConfigured) {
				LogEncryption.logChecker(e, logConfigured, log);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Before writing, checks the size of the log file kept under external storage, then writes the
	 * exception through Log4j at error level. If log is null, the resulting exception is caught
	 * and only printed.
	 */
	public static void logChecker(Exception ex) {

		try {
			final String FILE_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "Tello" + File.separator + "logs"
					+ File.separator + "TelloLog.txt";

			File file = new File(FILE_PATH);
			if (file.exists()) {
				// Above 10,000,000 bytes the file is emptied before this exception is written.
				if (file.length() > 10000000) {
					// Opening a PrintWriter on an existing file truncates it, so printing an empty
					// string and closing leaves the file at zero bytes.
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			log.error(ex, ex);
		} catch (Exception e) {
			e.printStackTrace();
			if (logConfigured) {
				log.error(e, e);
			}
		}
	}
	
	
}
