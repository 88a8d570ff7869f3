/*
 * Hosts a two-page pager, with chats on page 0 and phonebook contacts on page 1, keeps the action
 * bar tabs in step with the pages, and rebuilds the options menu for whichever page is showing.
 * Many fields are static, so other code can read the database adapter, preferences, user profile
 * and contact lists this activity loads. On create it stores a default contact and may subscribe
 * the user to a notification topic in the background, and on first start it reports the user
 * online through a cloud function. A contacts refresh, started from the menu or by a throttled
 * phonebook observer, reads the device phonebook and splits it against server users into
 * registered and unregistered contacts. It then fills the contacts page and syncs the registered
 * numbers. A ShowcaseView tour walks through the action items, and each tour is shown only once.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionItemTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.solmetix.tello.chatHead.ChatHeadNotification;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonLambdaInterface;
import com.solmetix.tello.helper.AmazonLambdaObject;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.BMContact;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.DataEntryInfo;
import com.solmetix.tello.helper.Paremeters;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.StatusInfo;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.showcase.OnSwipeTouchListener;
import com.solmetix.tello.view.ChatAdapter;
import com.solmetix.tello.view.ContactList;
import com.solmetix.tello.view.GroupScreen;
import com.solmetix.tello.view.MessageScreen;
import com.solmetix.tello.view.NewGroup;
import com.solmetix.tello.view.PhonebookAdapter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The activity is its own tab listener, so tab clicks and page swipes both end up setting
 * frag_position, the value that the menu, search and lifecycle methods branch on.
 */
@TargetApi(14)
public class BaseActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Database adapter shared with other code; many methods reassign it from dbObject.dbConnection
	 * right before they use it.
	 */
	public static dbAdapter d;
	/**
	 * The most recently created instance of this activity; the static refreshMenu and getImage
	 * reach resources and the menu through it.
	 */
	static Activity chatScreenContext;
	/**
	 * Set after the first online-status report, so later onStart calls in the same process skip
	 * the report.
	 */
	public static boolean start = false;
	public static UserProfile u;
	/**
	 * Set together with inBackground in onPause, except when the pause happens during a
	 * contacts-page search.
	 */
	public static boolean onPause=false;
	/**
	 * Starts true, is cleared in onCreate and in onPostResume on the chat page, and is set again
	 * in onPause.
	 */
	public static boolean inBackground = true;
	public static DynamoDBConfiguration db;
	public static ArrayList<String> contacts ;
	/**
	 * Preferences reloaded in several places; code here reads the user's number under "fromNumber"
	 * and a dialling prefix under "countrycode".
	 */
	public static SharedPreferences savedValues;
	public static ProgressDialog progressdialog;
	/**
	 * Phonebook entries collected by readContacts, leaving out the user's own number and any
	 * number shorter than five characters.
	 */
	static List<Contact> interList;
	/**
	 * The list the contacts page shows: registered contacts first, then unregistered ones.
	 */
	static List<Contact> listOfPhonebook;
	public static AmazonSNSClientWrapper sns;
	public static Logger log;
	public static boolean logCofigured;

	/**
	 * Time of the latest phonebook change seen by the observer, in milliseconds from getTime.
	 */
	public static long lastTimeofCall = 0;
    /**
     * Time the observer last passed the throttle; it starts at 0, so the first phonebook change
     * always passes.
     */
    public static long lastTimeofUpdate = 0;
    /**
     * With an update at 100000 ms, a change at 115000 (gap 15000) is ignored, while one at 121000
     * (gap 21000) goes through.
     */
    public static long threshold_time = 20000;  //20 secs waiting

    /**
     * Name passed to saveDefaultContact in onCreate.
     */
    public static String defaultContact="Tello";

	/**
	 * 0 for the chat page and 1 for the contacts page; it is static, so the value outlives a
	 * recreated activity.
	 */
	private static int frag_position = 0;

	/**
	 * Unregistered phonebook contacts from the last refresh that found any server users.
	 */
	public static List<Contact> unReg_contacts = new ArrayList<Contact>();
    /**
     * Registered contacts from the last such refresh; onPostExecute saves and syncs this list.
     */
    public static List<Contact> Reg_contacts  = new ArrayList<Contact>();
    /**
     * Extra set to true on the system insert-contact intent started from the newContact menu item.
     */
    public static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";
	/**
	 * True while the search field replaces the action bar title; it hides the search item and
	 * decides what back and home do.
	 */
	public boolean searching = false;
	/**
	 * True while a contacts refresh runs; it hides the refresh item until onPostExecute clears it.
	 */
	public boolean refreshing = false;
	/**
	 * Makes sure the contacts-page tour is built only once per activity instance, even though
	 * onPageScrolled fires many times per swipe.
	 */
	private boolean shown = false;

	private ActionBar actionBar;
	// Tab titles
	private String[] tabs = { "", "" };
	/**
	 * Parallel to tabs by index; the titles are empty, so each tab shows only its icon, with chats
	 * at 0 and contacts at 1.
	 */
	private int[]  icon= {R.drawable.tab_upper_chat, R.drawable.tab_upper_contact};
	private BaseActivityAdapter mAdapter;
	private ViewPager viewPager;
	EditText search;

	@Override
	@TargetApi(14)
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the title-bar spinner that the refresh
		// action turns on and onPostExecute turns off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_select_contact);
		// The chat head service is stopped whenever this screen is created, and again on each
		// resume.
		stopService(new Intent(BaseActivity.this, ChatHeadNotification.class));
		inBackground=false;
		chatScreenContext = BaseActivity.this;
		actionBar = this.getActionBar();

		// The actual action bar colours come from ActionBarColor, both here and when the bandwidth
		// mode is toggled.
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.actionbar));
		background.setTileModeX(Shader.TileMode.REPEAT);
        actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		actionBar.setIcon(R.drawable.notify_logo);

		actionBar.setSplitBackgroundDrawable(ActionBarColor.colorSplitDrawable(getApplicationContext()));
		actionBar.setStackedBackgroundDrawable(ActionBarColor.colorSplitDrawable(getApplicationContext()));

		actionBar.show();

        progressdialog = new ProgressDialog(BaseActivity.this);
        progressdialog.setMessage("Loading... Please wait");

		String preferences = getString(R.string.preferences);
		savedValues  =getSharedPreferences(preferences, MODE_PRIVATE);
		// MODE_MULTI_PROCESS makes the preferences file be reloaded from disk, so values written
		// by another process are seen.
		if(Build.VERSION.SDK_INT > 9){
			savedValues  =getSharedPreferences(preferences, MODE_MULTI_PROCESS);
		}

		// Logging through log4j is optional: every logChecker call below is guarded by
		// logCofigured, so a failed setup only silences those logs.
		logCofigured = false;
        try {
            log = Log4jConfiguration.configureLog4j(BaseActivity.class);
            logCofigured = true;
        } catch (Exception e1) {
            logCofigured = false;
        }
		try{
			// Any failure in this block, including the database connection, is caught and logged,
			// and onCreate goes on without the default contact.
			d = dbObject.dbConnection(getApplicationContext());
			
			String arn = null;
			try{
			// A failed lookup leaves arn null, which forces the subscription task below.
			arn = d.getSubscriptionArn(savedValues.getString("fromNumber", ""));
			}catch(SQLiteException e1){
				if(logCofigured){
					LogEncryption.logChecker(e1,logCofigured,log);
				}
			}
			//Saving the default contact, then subscribing to it when it was new or no Arn is stored
			if(d.saveDefaultContact(defaultContact) || arn==null){
				// DefaultContact runs on the thread pool, so it does not queue behind other tasks.
				executeAsyncTask(new DefaultContact());
			}
			
		}catch(Exception e1){
			e1.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e1,logCofigured,log);
			}
		}

		try{
			// The DynamoDB configuration is kept statically; readContacts uses it to look up which
			// phonebook numbers belong to users.
			db = new DynamoDBConfiguration(getApplicationContext());
		}catch(Exception e1){
			e1.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e1,logCofigured,log);
			}
		}

		// The lists are recreated on each create, so a refresh always starts from empty lists even
		// after recreation.
		interList = new ArrayList<Contact>();
		contacts = new ArrayList<String>();
		listOfPhonebook = new ArrayList<Contact>();

		// Initilization
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter supplies the two fragments the tabs and pager switch between.
		mAdapter = new BaseActivityAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adding Tabs
		for (int i = 0; i < tabs.length; i++) {
			actionBar.addTab(actionBar.newTab().setText(tabs[i]).setIcon(icon[i])
					.setTabListener(this));
		}

		// Swiping the pager selects the matching tab; selecting a tab moves the pager in
		// onTabSelected, so the two stay in step.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// on changing the page
				// make respected tab selected
				actionBar.setSelectedNavigationItem(position);
				// The menu is rebuilt so onCreateOptionsMenu shows the items for the new page.
				frag_position=position;
				invalidateOptionsMenu();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {

				// The first scroll event after reaching the contacts page builds a one-item tour
				// for the refresh button; singleShot with its own id lets the library show it only
				// once.
				if(frag_position == 1&&!shown){
					Target target_refresh = new ActionItemTarget(BaseActivity.this, R.id.refresh);
					showCaseView = new ShowcaseView.Builder(BaseActivity.this)
							.setTarget(target_refresh)
							.setContentTitle("Refresh Button")
							.setContentText("Click this button to Reload contacts")
							// .setScaleMultiplier(0.3f) -- in no served ShowcaseView release (README)
							.setStyle(R.style.CustomShowcaseTheme1)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Restores the contacts list dimmed below, then closes the
									// tour.
									setAlpha(1.0f, ContactListFragment.mCompleteListView);
									showCaseView.hide();
								}
							})
							.singleShot(421)
							.build();

					// The list is dimmed only if the tour actually appears; when it has already
					// been shown once, nothing is dimmed.
					if (showCaseView.isShowing()) {
						setAlpha(0.1f, ContactListFragment.mCompleteListView);
					}
					showCaseView.setButtonText("next");
					shown=true;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});


		// Targets for the steps of the main tour; each one points at an action item by its menu
		// id.
		Target target = new ActionItemTarget(BaseActivity.this, R.id.search);
		Target target_netMode = new ActionItemTarget(BaseActivity.this, R.id.slow_network_mode);
		Target target_menu = new ActionItemTarget(BaseActivity.this, R.id.empty);

		// The swipe-hint animation, loaded once and reused by the hand image in step 2.
		final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.swipeleft);
		// Main tour, shown once under its own singleShot id; each click on its button advances
		// scCounter through the steps in the switch below.
		showCaseView = new ShowcaseView.Builder(BaseActivity.this)
				.setTarget(target)
				.setContentTitle("Search button")
				.setContentText("Search Through the App")
				// .setScaleMultiplier(0.3f) -- in no served ShowcaseView release (README)
				.setStyle(R.style.CustomShowcaseTheme1)
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// A click with scCounter 0 moves to the slow network item, 1 moves to the
						// menu, 2 shows a swipe hint with no target, and 3 closes the tour.
						switch (scCounter)
				        {
				        case 0:
				          showCaseView.setShowcase(target_netMode, true);
						  showCaseView.setContentTitle("Slow Network Mode");
						  showCaseView.setContentText("Slow Network Mode allows text messaging feature to be enabled in slow networks");
				          break;
				        case 1:
						  showCaseView.setShowcase(target_menu, true);
						  showCaseView.setContentTitle("Menu");
						  showCaseView.setContentText("To create new chats, hidden chats, group chats and to modify the profile settings");
				          break;
				        case 2:
							// This step points at nothing and instead adds an animated hand to the
							// tour view, asking the user to swipe.
							showCaseView.setTarget(Target.NONE);
							showCaseView.setContentTitle("Swipe to change page");
							showCaseView.setContentText("");

							final ImageView handy = (ImageView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.handy, null);
							handy.setScaleX(0.5f);
							handy.setScaleY(0.5f);
							handy.setTranslationY(400f);

							// Restarting the animation when it ends makes the hand loop until the
							// user swipes.
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									handy.startAnimation(animation);
								}
							});

							handy.startAnimation(animation);
							// From here on the tour view takes touches through a gesture detector,
							// so a left swipe can end the tour before the next button is pressed.
							showCaseView.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {
								@Override
								public void onSwipeLeft() {
									// A left swipe removes the hand, switches to the contacts tab,
									// closes the tour and restores the chat page views.
									handy.setVisibility(View.GONE);
									actionBar.selectTab(actionBar.getTabAt(1));
									showCaseView.hide();
									setAlpha(1.0f, ChatActivityFragment.help);
									setAlpha(1.0f, ChatActivityFragment.mCompleteListView);
								}

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return gestureDetector.onTouchEvent(event);
								}

							});
							showCaseView.addView(handy);
				        	break;
				        case 3:
							// Reached by pressing the button again after the swipe step: the tour
							// closes and the chat views get full opacity again.
							showCaseView.hide();
							setAlpha(1.0f, ChatActivityFragment.help);
							setAlpha(1.0f, ChatActivityFragment.mCompleteListView);
				          break;
				        }

						// The counter goes up after every click, so each step moves the tour on by
						// one.
						scCounter++;
					}
				})
				.singleShot(420)
		        .build();

		// The button reads "next", because each click moves the tour to its next step.
		showCaseView.setButtonText("next");

		//Registers a contentObserver so when a Contact changes a refresh is called
		getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		getContentResolver().unregisterContentObserver(contentObserver);
	}

	/**
	 * ApiUtils reports whether View.setAlpha exists on this device; on older versions the views
	 * keep their opacity.
	 */
	private void setAlpha(float alpha, View... views) {
		if (apiUtils.isCompatWithHoneycomb()) {
			for (View view : views) {
				view.setAlpha(alpha);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The chat page handles its whole item set here; the contacts page, in the else branch,
		// handles only search, home and refresh.
		if(frag_position==0){
			switch (item.getItemId()) {
				case R.id.newchat:
					Intent i = new Intent(BaseActivity.this,ContactList.class);
					startActivity(i);
					break;
				case R.id.newgroup:
					Intent j = new Intent(BaseActivity.this,NewGroup.class);
					startActivity(j);
					break;
				case R.id.hiddenchat:
					Intent temp = new Intent(BaseActivity.this,ContactList.class);
					//Extra for setting a boolean in ContactList.class checking whether to hide the chat
					temp.putExtra("hidden", true);
					startActivity(temp);
					break;
				case R.id.newContact:
					// Opens the system screen for adding a phonebook contact; the observer then
					// notices the saved contact.
					final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					intent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
					startActivity(intent);
					break;
				case 3:
					Intent chat = new Intent(BaseActivity.this,ContactList.class);
					startActivity(chat);
					break;
				case R.id.search:
					// Search mode puts the search_view layout into the action bar, hides the
					// search item and rebuilds the menu.
					searching = true;
					actionBar.setDisplayShowCustomEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setCustomView(R.layout.search_view);
					item.setVisible(false);
					invalidateOptionsMenu();
					search=(EditText)findViewById(R.id.search_edittext);
					search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

							// Pressing the keyboard's search key applies the same filter that
							// typing already applies.
							if (actionId == EditorInfo.IME_ACTION_SEARCH){
								ChatActivityFragment.adapter =(ChatAdapter) ChatActivityFragment.mCompleteListView.getAdapter();
								ChatActivityFragment.adapter.filter(search.getText().toString().toLowerCase());
								search.requestFocus();
								return true;
							}
							return false;
						}
					});
					//Toggling keyboard to appear when search launches
					if (search.requestFocus()) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
					//Applying text change listener to the search bar
					search.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// The chat adapter is fetched fresh from the list view on each
							// keystroke and filtered with the lowercased text.
							ChatActivityFragment.adapter =(ChatAdapter) ChatActivityFragment.mCompleteListView.getAdapter();
							ChatActivityFragment.adapter.filter(s.toString().toLowerCase());
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					break;
				case R.id.hide:
					// Stores "close" as the chat status and reloads the chat list; the hide item
					// disappears on the rebuilt menu, because it is only added while the status is
					// "open".
					d = dbObject.dbConnection(getApplicationContext());
					d.saveChatStatus("close", savedValues.getString("fromNumber", ""));
					ChatActivityFragment.refresh(getApplicationContext());
					invalidateOptionsMenu();
					break;
				case R.id.slow_network_mode:
					d = dbObject.dbConnection(getApplicationContext());
					// The condensed title set in onCreateOptionsMenu carries the current mode:
					// "Limited Bandwidth Mode" means slow mode is off, so a click turns it on, and
					// any other title turns it off.
					if(item.getTitleCondensed().equals("Limited Bandwidth Mode")){
						d.saveSlowNetMode("true", savedValues.getString("fromNumber", ""));
						try{
							// After saving, the action bar drawables from ActionBarColor are
							// applied again.
							actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
							actionBar.setStackedBackgroundDrawable(ActionBarColor.colorSplitDrawable(getApplicationContext()));
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						d.saveSlowNetMode("false", savedValues.getString("fromNumber", ""));
						try{
							actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
							actionBar.setStackedBackgroundDrawable(ActionBarColor.colorSplitDrawable(getApplicationContext()));
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					invalidateOptionsMenu();
					break;
				case android.R.id.home:
					//Evoked when search is canceled during search and home is clicked
					if(searching){
						// The field is looked up again because the custom view may be a different
						// instance than the one stored in search.
						search=(EditText)findViewById(R.id.search_edittext);
						try {
							InputMethodManager imm = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
						} catch (Exception e) {
							e.printStackTrace();}
						ChatActivityFragment.adapter = (ChatAdapter) ChatActivityFragment.mCompleteListView.getAdapter();
						ChatActivityFragment.adapter.filter("");
						actionBar.setDisplayShowCustomEnabled(false);
						actionBar.setDisplayHomeAsUpEnabled(false);
						actionBar.setDisplayShowTitleEnabled(true);
						searching=false;
						invalidateOptionsMenu();
					}
					break;
				case R.id.profile:
					Intent k = new Intent(BaseActivity.this,PulldownViewActivity.class);
					startActivity(k);
					break;
			}
		}else{
			// Contacts page: search works like the chat page, but the text is passed to the
			// phonebook adapter unchanged, without lowercasing.
			int id = item.getItemId();
			if (id == R.id.search) {
				searching = true;
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setCustomView(R.layout.search_view);
				item.setVisible(false);
				invalidateOptionsMenu();
				search=(EditText)findViewById(R.id.search_edittext);
				//Toggling keyboard to appear when search launches
				if (search.requestFocus()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						if (actionId == EditorInfo.IME_ACTION_SEARCH){
							ContactListFragment.adapter =(PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter();
							ContactListFragment.adapter.filter(search.getText().toString());
							search.requestFocus();
							return true;
						}
						return false;
					}
				});
				//Calls an onTextChange listener to detect text change whenever a letter is typed
				search.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						ContactListFragment.adapter =(PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter();
						ContactListFragment.adapter.filter(s.toString());
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				// Returns before the refresh check and super, so the search item counts as handled
				// here.
				return true;
			}else if (id == android.R.id.home) {
				//Evoked when search is canceled during search and home is clicked
				if(searching){
					search=(EditText)findViewById(R.id.search_edittext);
					try {
						InputMethodManager imm = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();}
					ContactListFragment.adapter = (PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter();
					ContactListFragment.adapter.filter("");
					actionBar.setDisplayShowCustomEnabled(false);
					actionBar.setDisplayHomeAsUpEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
					searching=false;
					invalidateOptionsMenu();
				}
			}

			// Refresh runs only with connectivity; it hides its own item and shows the title-bar
			// spinner until onPostExecute.
			if(item.getItemId() == R.id.refresh){
				try {
					if(DynamoDBConfiguration.CheckConnectivity(getApplicationContext()))
					{
						refreshing = true;
						item.setVisible(false);
						setProgressBarIndeterminateVisibility(true);
						invalidateOptionsMenu();
						// The task runs on the thread pool; the class-level lock inside
						// readContacts makes concurrent runs take turns.
						executeAsyncTask(new readContacts());
					}else{
						Toast.makeText(getApplicationContext(), "No Internet Connectivity", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Every other item, on either page, is passed to the default handling.
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected
		// show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());
		// A tab click records the page, so menus and lifecycle methods see the new one.
		frag_position = tab.getPosition();
		// Switching to the contacts page ends any search still open on the chat list, and
		// switching to the chat page ends one on the contacts list, clearing that list's filter.
		if(frag_position==1){
			if(searching){
				search=(EditText)findViewById(R.id.search_edittext);
				try {
					InputMethodManager imm = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();}
				ChatActivityFragment.adapter = (ChatAdapter) ChatActivityFragment.mCompleteListView.getAdapter();
				ChatActivityFragment.adapter.filter("");
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				searching=false;
				invalidateOptionsMenu();
			}	
		}else{
			if(searching){
				search=(EditText)findViewById(R.id.search_edittext);
				try {
					InputMethodManager imm = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();}
				ContactListFragment.adapter = (PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter();
				ContactListFragment.adapter.filter("");
				// Only this branch also empties the search field.
				search.setText("");
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				searching=false;
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab unselected
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Nothing
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Contacts page: search and refresh are added in code, then the contact_list menu
		// resource, and the two flags decide which items show.
		if(frag_position==1){

			MenuItem menuItem = menu.add(Menu.NONE, R.id.search, 1,
					getResources().getString(R.string.search));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_btn_search);

			menuItem = menu.add(Menu.NONE, R.id.refresh, 1,
					getResources().getString(R.string.refresh));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.refresh);

			getMenuInflater().inflate(R.menu.contact_list, menu);

			// Search mode hides the search item, since the search field is already showing.
			if(searching)
				menu.findItem(R.id.search).setVisible(false);
			else
				menu.findItem(R.id.search).setVisible(true);

			if(refreshing)
				menu.findItem(R.id.refresh).setVisible(false);
			else
				menu.findItem(R.id.refresh).setVisible(true);
		}else{

			MenuItem menuItem = menu.add(Menu.NONE, R.id.search, 1,
					getResources().getString(R.string.search));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_btn_search);

			// Chat page: it reads the user's pin code and chat status to decide whether the hide
			// item is offered.
			d = dbObject.dbConnection(getApplicationContext());
			String pinCode = d.getPinCode(savedValues.getString("fromNumber", ""));
			String chatStatus = d.getChatStatus(savedValues.getString("fromNumber", ""));
			// The hide item appears only when chats are "open" and a non-empty pin code exists; a
			// null value for either leaves it out.
			if(chatStatus!=null && chatStatus.equals("open") && pinCode!=null && !pinCode.equals("")){
				menuItem = menu.add(Menu.NONE, R.id.hide, 2,
						getResources().getString(R.string.hide_chat));
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.lock_white);
			}
			
			menuItem = menu.add(Menu.NONE, R.id.slow_network_mode, 2,
					getResources().getString(R.string.limited_bandwidth_mode));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.signal_white);

			// The profile is also stored in the static u, which onPostResume reads again.
			u = d.getUserProfile(savedValues.getString("fromNumber", ""));

			getMenuInflater().inflate(R.menu.chat_screen, menu);

			if(searching)
				menu.findItem(R.id.search).setVisible(false);
			else
				menu.findItem(R.id.search).setVisible(true);

			try{
				// A stored "false" labels the item as the limited-bandwidth switch with a white
				// icon, any other non-null value marks normal mode with a red icon, and null
				// leaves the item as added.
				if((u.getSlow_net_mode()!=null) &&(u.getSlow_net_mode().equals("false"))){
					menu.findItem(R.id.slow_network_mode).setTitleCondensed("Limited Bandwidth Mode");
					menu.findItem(R.id.slow_network_mode).setIcon(R.drawable.signal_white);
				}else if((u.getSlow_net_mode()!=null) &&(!u.getSlow_net_mode().equals("false"))){
					menu.findItem(R.id.slow_network_mode).setTitleCondensed("Normal Mode");
					menu.findItem(R.id.slow_network_mode).setIcon(R.drawable.signal_red);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// While a search is open, back closes the search and clears the filter on the current
		// page; only without a search does it leave the activity.
		if(frag_position==1){

			if(searching){
				ContactListFragment.adapter = (PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter();
				ContactListFragment.adapter.filter("");
				search=(EditText)findViewById(R.id.search_edittext);
				search.setText("");
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				searching=false;
				invalidateOptionsMenu();
			}
			else
				super.onBackPressed();
		}else
		{
			try{
				if(searching){
					ChatActivityFragment.adapter = (ChatAdapter) ChatActivityFragment.mCompleteListView.getAdapter();
					ChatActivityFragment.adapter.filter("");
					search=(EditText)findViewById(R.id.search_edittext);
					search.setText("");
					actionBar.setDisplayShowCustomEnabled(false);
					actionBar.setDisplayHomeAsUpEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
					searching=false;
					invalidateOptionsMenu();
				}
				else
					super.onBackPressed();
			}catch(Exception e){
				e.printStackTrace();
			}}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {

		// When paused during a contacts-page search, only the keyboard is hidden and the
		// background flags stay unchanged; every other pause marks the app as in the background.
		if(searching && frag_position==1){
			try{
				InputMethodManager imm = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			inBackground = true;
			onPause = true;
			if(searching){
				try{
					InputMethodManager imm = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The menu is rebuilt on each resume, so items such as hide and slow network reflect
		// values that may have changed while the activity was away.
		invalidateOptionsMenu();
		stopService(new Intent(BaseActivity.this, ChatHeadNotification.class));
		// A contacts search that was open when the activity paused is applied again to the list
		// with the text still in the field.
		if(searching && frag_position==1){
			search=(EditText)findViewById(R.id.search_edittext);
			search.requestFocus();
			String query = search.getText().toString();
			ContactListFragment.adapter =(PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter();
			ContactListFragment.adapter.filter(query);
		}
		super.onResume();
	}

	@Override
	protected void onPostResume() {

		// Chat page, once the chat fragment has its list view: chats are reloaded from the
		// database for the user's current chat status and a new adapter replaces the old one.
		if(frag_position==0 && ChatActivityFragment.mCompleteListView!=null){
			inBackground=false;

			d = dbObject.dbConnection(getApplicationContext());
			String preferences = getString(R.string.preferences);
			savedValues  =getSharedPreferences(preferences, MODE_PRIVATE);
			if(Build.VERSION.SDK_INT > 9){
				savedValues  =getSharedPreferences(preferences, MODE_MULTI_PROCESS);
			}
			try{
				u =  d.getUserProfile(savedValues.getString("fromNumber", ""));
				// Which chats are loaded depends on the profile's chat status, so hidden chats
				// change with the hide setting.
				ChatActivityFragment.listOfChats = d.getAllChat(u.getChatStatus());

				ChatAdapter adapter = new ChatAdapter(getApplicationContext(), ChatActivityFragment.listOfChats);
				//Canceling the pending notification
				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Cancels the notification this app posted under that id, since the chats are now
				// on screen.
				notificationManager.cancel(1337);

				// An empty list swaps in the help image; a non-empty one shows the list and hides
				// the help.
				if(ChatActivityFragment.listOfChats.size()>0){
					ChatActivityFragment.mCompleteListView.setVisibility(View.VISIBLE);
					//Removing the help ImageView in CHat Activity Fragment
					if(ChatActivityFragment.help!=null)
						ChatActivityFragment.help.setVisibility(View.GONE);
				}else{
					ChatActivityFragment.mCompleteListView.setVisibility(View.GONE);
					//Setting Visibility of help Image View of Chat ActivityFragment to visible
					if(ChatActivityFragment.help!=null)
						ChatActivityFragment.help.setVisibility(View.VISIBLE);
				}
				ChatActivityFragment.mCompleteListView.setAdapter(adapter);

				// The search text is applied again, because the new adapter starts unfiltered.
				if(searching){
					search=(EditText)findViewById(R.id.search_edittext);
					search.requestFocus();
					String query = search.getText().toString();
					ChatAdapter adapter1 =(ChatAdapter) ChatActivityFragment.mCompleteListView.getAdapter();
					adapter1.filter(query);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}else if(ChatActivityFragment.mCompleteListView!=null){
			try{
				// On the contacts page the chat fragment is still refreshed, through its runOnUI.
				ChatActivityFragment.runOnUI(new Runnable() {
					@Override
					public void run() {
						try {
							//Refresh executed to refresh the searched results
							ChatActivityFragment.refresh(getApplicationContext());
						}catch(Exception e){
							e.printStackTrace();
							if(logCofigured){
								LogEncryption.logChecker(e,logCofigured,log);
							}
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		super.onPostResume();
	}

	

	@Override
	public void onNewIntent(Intent i){
		super.onNewIntent(i);
		// Extras pick the target screen: "Number" with "hidden" opens HiddenChatScreen, "Number"
		// alone opens MessageScreen, and "groupname" opens GroupScreen; the name, number or group
		// name and any "messages" are copied over.
		if(i.getExtras()!=null){
			if(i.getExtras().containsKey("Number")){
				if(i.getExtras().containsKey("hidden")){
					Intent temp = new Intent(BaseActivity.this,HiddenChatScreen.class);
					if( i.getExtras().getString("Number")!=null){
						temp.putExtra("Name",i.getExtras().getString("Name"));
						temp.putExtra("Number",i.getExtras().getString("Number"));
						temp.putExtra("hidden", true);
						if(i.getExtras().containsKey("messages")){
							temp.putExtra("messages",i.getExtras().getString("messages"));
							// "messages" is removed from the intent being replaced, before
							// setIntent below swaps in the new one.
							getIntent().removeExtra("messages");
						}
						startActivity(temp);
					}
				}else{
					Intent temp = new Intent(BaseActivity.this,MessageScreen.class);
					if( i.getExtras().getString("Number")!=null){
						temp.putExtra("Name",i.getExtras().getString("Name"));
						temp.putExtra("Number",i.getExtras().getString("Number"));
						if(i.getExtras().containsKey("messages")){
							temp.putExtra("messages",i.getExtras().getString("messages"));
							getIntent().removeExtra("messages");
						}
						startActivity(temp);
					}else{
						temp.putExtra("Name","");
						temp.putExtra("Number","");
					}
				}
			}else if(i.getExtras().containsKey("groupname")){
				Intent temp = new Intent(BaseActivity.this,GroupScreen.class);
				if( i.getExtras().getString("groupname")!=null){
					temp.putExtra("groupname",i.getExtras().getString("groupname"));
					if(i.getExtras().containsKey("messages")){
						temp.putExtra("messages",i.getExtras().getString("messages"));
						getIntent().removeExtra("messages");
					}
					startActivity(temp);
				}else{
					temp.putExtra("groupname","");
				}
			}
		}
		// Each new intent brings the pager back to the chat page, and setIntent makes later
		// getIntent calls return this intent.
		viewPager.setCurrentItem(0);
		setIntent(i);
	}

	@Override
	protected void onStart() {
		// Preferences are reloaded before reading fromNumber.
		init();
		ScreenState.setCurrentstate(ScreenState.CHAT_SCREEN);
		// The online report is sent only from the chat page and only once, because start is static
		// and never reset here.
		if(frag_position==0 && !start)
		{
			try {
				updateStatus(savedValues.getString("fromNumber", ""));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			start=true;
		}
		super.onStart();
	}

	/**
	 * Reloads the shared preferences with the same mode choice as onCreate.
	 */
	void init(){
		
		String preferences = getString(R.string.preferences);
		savedValues  =getSharedPreferences(preferences, MODE_PRIVATE);
		if(Build.VERSION.SDK_INT > 9){
			savedValues  =getSharedPreferences(preferences, MODE_MULTI_PROCESS);
		}
		
	}

	// Sets the user's status to "online" through the cloud function
	public void updateStatus(String data) throws UnsupportedEncodingException {
		// A failure to build the invoker is only written to the Android log, and no status is
		// sent.
		try {
			AmazonLambdaObject aLO = new AmazonLambdaObject(getApplicationContext());
			final AmazonLambdaInterface invoker = aLO.getInvokerObject();

			// The request pairs the number passed in with the fixed status "online".
			final StatusInfo datainfo = new StatusInfo(data, "online");

			// An asynctask to invoke the cloud function
			AsyncTask<StatusInfo, Void, String> task = new AsyncTask<StatusInfo, Void, String>() {
				@Override
				protected String doInBackground(StatusInfo... params) {
					// In case the invocation fails, it will throw a
					// LambdaFunctionException.
					String s = null;
					try {
						// On any failure s stays null, so onPostExecute writes nothing.
						s = invoker.DynamoDBEntry(params[0]);
					} catch (LambdaFunctionException lfe) {
						Log.e("LambdaFunctionException", "Failed to invoke ", lfe);
					} catch (Exception e) {
						Log.e("Exception:", "" + e);
						if(logCofigured){
							LogEncryption.logChecker(e,logCofigured,log);
						}
					}
					return s;
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						Log.e("Result", result);
					}
				}
			};

			// Execute status
			task.execute(datainfo);

		} catch (Exception e1) {
			// handle failure to create AmazonLambdaObject here
			Log.e("ChatScreen set status", e1.toString());

		}
	}

	/**
	 * Static, so code without an activity reference can rebuild this screen's menu; if
	 * chatScreenContext is null, the exception is caught and printed.
	 */
	public static void refreshMenu(){
		try{
		chatScreenContext.invalidateOptionsMenu();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Uppercases the first word character at the start of the text and after each period. With
	 * "hello. world", the start match yields "Hello" and the ". w" match yields "World", giving
	 * "Hello. World".
	 */
	public static String convertSentenceCase(String input) {
	      // The StringBuffer to hold the new String.
	      StringBuffer result = new StringBuffer( input );
	      
	      
	      String delimiters = ".";   // Set of delimiters (.)

	      // The pattern that represents the start of the text or the end of a sentence and the first word character after it.
	      // An expression in parenthesis, (), creates a group that can be used later.
	      // \w is a word character.
	      Pattern pattern = Pattern.compile("(^|[" + Pattern.quote(delimiters) + "])\\s*(\\w)");
	      // Each match ends at the sentence's first word character, so end() - 1 is that
	      // character's index, and the replacement is swapped in place in the buffer.
	      Matcher matcher = pattern.matcher( result );

	      // While another sentence is found ...
	      while( matcher.find() ) {
	         // ... replace the first character of the sentence with its upper case form.
	         // Group 2 is the first character of the sentence.
	         result.replace( matcher.end() - 1, matcher.end(), matcher.group(2).toUpperCase() );
	      } // while
	      return result.toString();
	  }
	  
	  
	/**
	 * Maps each contact to its number in list order; duplicates stay, and an empty list gives an
	 * empty list.
	 */
	public List<String> convertToStringArray(List<Contact> listOfPhonebook2){
		List<String> numbers = new ArrayList<String>();
		for(int loop1 = 0; loop1 < listOfPhonebook2.size(); loop1++){
			numbers.add(listOfPhonebook2.get(loop1).getNumber());
		}
		return numbers;
	}
	
	/**
	 * Joins server users with interList by exact number: the name comes from the phonebook, while
	 * number, ARN and images come from the server record.
	 */
	public List<Contact> convertBMtoContacts(List<BMContact> contacts){
		List<Contact> contactList = new ArrayList<Contact>();
		List<String> numbers = new ArrayList<String>();

		for(int loop1 = 0; loop1 < contacts.size(); loop1++){
			for(int loop2 = 0; loop2 < interList.size(); loop2++){
				// Only the first phonebook entry with the same number is used, because of the
				// break below.
				if(interList.get(loop2).getNumber().equals(contacts.get(loop1).getNumber())){
					Contact c = new Contact();
					c.setName(interList.get(loop2).getName());
					c.setNumber(contacts.get(loop1).getNumber());
					c.setArn(contacts.get(loop1).getArn());
					c.setProfileImage(contacts.get(loop1).getProfileImage());
					c.setThumbnail(contacts.get(loop1).getThumbnail());
					// A number seen before is skipped, so each number yields at most one contact.
					if(!numbers.contains(c.getNumber())){
						numbers.add(c.getNumber());
						contactList.add(c);}
					break;
				}
			}
		}

        if(contactList.size()>0){
            // Sorts by name with each sentence's first letter uppercased, so "anna" and "Anna"
            // compare the same; otherwise the comparison is case-sensitive.
            Collections.sort(contactList, new Comparator<Contact>(){
                public int compare(Contact object1, Contact object2) {

                    String name1 = convertSentenceCase(object1.getName());   // Capitalize the first letter of each sentence
                    String name2 = convertSentenceCase(object2.getName());   // and do the same for the second string.
                    return name1.compareTo(name2);
                } // compare
            });
        }

	    return contactList;
	}

	   /**
	    * Sends the user's number and a list of numbers to the cloud function in the background;
	    * errors are only printed or logged.
	    */
	   private void syncContact(List<String> list, String fromnumber){
		   try{
				AmazonLambdaObject aLO = new AmazonLambdaObject(getApplicationContext());
				final AmazonLambdaInterface invoker = aLO.getInvokerObject();
				
				final DataEntryInfo datainfo = new DataEntryInfo(fromnumber, list);

				// An asynctask to invoke the cloud function
				AsyncTask<DataEntryInfo, Void, String> task = new AsyncTask<DataEntryInfo, Void, String>() {
				    @Override
				    protected String doInBackground(DataEntryInfo... params) {
				        // In case the invocation fails, it will throw a
				        // LambdaFunctionException.
				    	String s = null;
				        try {
				        	 // The result string is only written to the Android log in
				        	 // onPostExecute.
				        	 s = invoker.StatusOnlineFunction(params[0]);
				        	 
				        } catch (LambdaFunctionException lfe) {
				            Log.e("LambdaFunctionException", "Failed to invoke ",
				                    lfe);
				        }catch(AmazonClientException e1){
				            e1.printStackTrace();
				        }catch(Exception e1){
							e1.printStackTrace();
						}
				        
				        return s;
				    }
				    @Override
				    protected void onPostExecute(String result) { 
				        if (result != null) {
				        	Log.e("Result", result);
				        }
				    }
				};

				// Execute sync
				task.execute(datainfo);

			} catch (Exception e) {
				e.printStackTrace();
				if(logCofigured){
					LogEncryption.logChecker(e,logCofigured,log);
				}
			}
	   }

	/**
	 * From Honeycomb on, the default execute runs tasks one at a time, so the thread pool executor
	 * is chosen to let tasks run in parallel; older versions use the plain execute.
	 */
	@SafeVarargs
	@TargetApi(11)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,  T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			asyncTask.execute(params);
	}
	
	  /**
	   * Fetches a user's account status in the background and returns an empty string when the
	   * lookup throws.
	   */
	  public class GetStatus extends AsyncTask<String, String, String> {
		
		   protected String doInBackground(String... params){
			   String status = "";
			   try{
				   
				   // Creates a new configuration and stores it in the static db, replacing the one
				   // set in onCreate.
				   db = new DynamoDBConfiguration(getApplicationContext());
					
				   status = db.getUserAccountStatus(params[0]);
				   
			   }catch(Exception e){
				   e.printStackTrace();
			   }
			   
			   return status;
		   }
		
		   /**
		    * The status is not used after the task finishes.
		    */
		   protected void onPostExecute(String status){
			   
		   }
	  
	  }
	  
	  //Returns current time since January 1, 1970 00:00:00.0 in milliseconds
	  public long getTime(){
		  // Also used by the observer's throttle, which compares two of these readings.
		  return System.currentTimeMillis();
	  }
	  
	  /**
	   * Turns the logo resource into JPEG bytes at quality 60; it relies on chatScreenContext, so
	   * it needs an activity to have been created first.
	   */
	  public static byte[] getImage(){
		  Bitmap bitmap = BitmapFactory.decodeResource(chatScreenContext.getResources(),R.drawable.tello_beta_logo);
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
		    return stream.toByteArray();
	  }

	/**
	 * Subscribes the user's endpoint ARN from the stored profile to the topic in
	 * Paremeters.telloArn, then records the default contact with the returned subscription ARN.
	 */
	private class DefaultContact extends AsyncTask<String , Void, String>{
		@Override
        protected String doInBackground(String... params) {
		
			try{
				d = dbObject.dbConnection(getApplicationContext());
				String arn = null;
			
			try{
			// A failed read leaves arn null, and that null is still passed to the subscription.
			UserProfile userProfile = d.getUserProfile(savedValues.getString("fromNumber", ""));
			arn = userProfile.getArn();
			}catch(SQLiteException e1){
				if(logCofigured){
					LogEncryption.logChecker(e1,logCofigured,log);
				}
			}
			
			sns = new AmazonSNSClientWrapper(getApplicationContext());
			// The subscription is made over the network, so this runs in doInBackground; any
			// failure skips the save below.
			String subscriptionArn = sns.subscribeToTopic(arn, Paremeters.telloArn);
			
			// Marks the default contact as set and stores the subscription ARN with the user's
			// number; onCreate reads this ARN back to decide whether to subscribe again.
			d.setUserDefaultContact("true",subscriptionArn,savedValues.getString("fromNumber", ""));
			}catch(Exception e1){
				e1.printStackTrace();
				if(logCofigured){
					LogEncryption.logChecker(e1,logCofigured,log);
				}
			}
			return null;
			
		}
	}

	/**
	 * The full contacts refresh: it reads the phonebook, asks the database which numbers belong to
	 * users, builds the static lists, then updates the contacts page and syncs.
	 */
	private class readContacts extends AsyncTask<String, Void, String> {

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(String... params) {
			String name = null;
			// The lock is on the class, so refreshes from the menu and from the observer never
			// fill the shared static lists at the same time.
			synchronized (BaseActivity.class) {
			try {
				List<BMContact> result;

				String preferences = getString(R.string.preferences);
				savedValues  =getSharedPreferences(preferences, MODE_PRIVATE);
				if(Build.VERSION.SDK_INT > 9){
					savedValues  =getSharedPreferences(preferences, MODE_MULTI_PROCESS);
				}

				name = null;
				String phone = null;

				// Get the ContentResolver.
				ContentResolver cr = BaseActivity.this.getContentResolver();
				// Both lists are cleared under the lock, so the run rebuilds them from the current
				// phonebook.
				contacts.clear();
				interList.clear();

				String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER, };

				// Phone rows come back sorted by display name, one row per number, so a person
				// with two numbers gives two rows.
				Cursor people = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection, null, null, "display_name ASC");

				try {
				if (people.getCount() > 0) {
					while (people.moveToNext()) {
						int nameFieldColumnIndex = people.getColumnIndex(projection[1]);
						name = people.getString(nameFieldColumnIndex);
						int numberFieldColumnIndex = people.getColumnIndex(projection[2]);
						// Every character except digits, +, * and # is dropped; "(081) 23-45"
						// becomes "0812345".
						phone = people.getString(numberFieldColumnIndex).replaceAll("\\s", "")
								.replaceAll("[^\\d+*#]", "");
						// A leading "00" becomes "+", so "0044201234" becomes "+44201234"; numbers
						// that already start with "+" are kept as they are.
						if (phone.startsWith("00")) {
							phone = phone.replaceFirst("00", "+");
						} else if (phone.startsWith("+")) {

						} else {
							// A single leading zero is replaced by "+" and the stored country
							// code; with code "49", "0812345" becomes "+49812345".
							if (phone.startsWith("0")) {
								phone = phone.replaceFirst("0", "+" + savedValues
										.getString("countrycode", ""));
							}
						}
						// Processing the cursor to retrieve the contacts and
						// saving them to ArrayList
						if (!contacts.contains(phone)) {
							// Contact filtered list
							contacts.add(phone);
							// Numbers are unique in contacts, so only the first name seen for a
							// number enters interList.
							Contact c = new Contact();
							c.setName(name);
							c.setNumber(phone);
							// The user's own number and numbers shorter than five characters are
							// recorded as seen but not offered.
							if (!phone.equals(savedValues.getString("fromNumber", ""))
									&& phone.length() >= 5) {
								interList.add(c);
							}
						}
					}
				}
				} finally {
					// The cursor is closed even if reading a row throws.
					people.close();
				}
				try {
					// Looks up which phonebook numbers belong to users; an empty result leaves
					// listOfPhonebook and the two static contact lists as they were.
					result = db.getUsersByNumber(interList, BaseActivity.this
							.getApplicationContext());

					if (result.size() > 0) {
						int regsize;
						// Starts with a copy of every phonebook entry, from which matching
						// registered numbers are removed.
						List<Contact> unReg = new ArrayList<>(interList);
						List<Contact> regist = new ArrayList<>();
						int flag = 0;
						regist = convertBMtoContacts(result);
						regsize = regist.size();

						// Numbers are compared with "+" removed, and each match removes one entry
						// from both lists; stepping i and j back keeps the element that shifts
						// into each freed slot from being skipped.
						for(int i=0; i < unReg.size(); i++){
							String temp1 = unReg.get(i).getNumber();
							temp1 = temp1.replace("+", "");
							for(int j=0; j < regist.size(); j++) {
								String temp2 = regist.get(j).getNumber();
								temp2 = temp2.replace("+", "");
								if (temp1.contentEquals(temp2)) {
									unReg.remove(i);
									regist.remove(j);
									flag += 1;
									i -= 1;
									j -= 1;
								}
							}
							// Once as many matches as registered contacts have been counted, the
							// outer loop stops.
							if (flag == regsize) {
								break;
							}
						}
						// A fresh conversion is used, because the earlier regist list was emptied
						// by the matching loop.
						listOfPhonebook = convertBMtoContacts(result);
						for (Contact contact : listOfPhonebook) {
							contact.reg = true;
						}

						for (Contact contact : unReg) {
							contact.reg = false;
						}

						// Unregistered entries are flagged and appended after the registered ones.
						listOfPhonebook.addAll(unReg);
						unReg_contacts = unReg;
						Reg_contacts = convertBMtoContacts(result);
					}
				} catch (Exception e) {
					try {
						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}
						e.printStackTrace();
					} catch (Exception e1) {
						if (logCofigured) {
							LogEncryption.logChecker(e1, logCofigured, log);
						}
						e1.printStackTrace();
					}
				}

			} catch (Exception e) {
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
				name = e.toString();
			}
			}
			// The result is the last display name read, or the exception text after an outer
			// failure; onPostExecute does not read it.
			return name;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread: it resets the refresh state first, so the refresh item and
			// spinner are restored even when the list stays empty.
			String preferences = getString(R.string.preferences);
			savedValues  =getSharedPreferences(preferences, MODE_PRIVATE);
			if(Build.VERSION.SDK_INT > 9){
				savedValues  =getSharedPreferences(preferences, MODE_MULTI_PROCESS);
			}
			refreshing = false;
			invalidateOptionsMenu();
			setProgressBarIndeterminateVisibility(false);
			progressdialog.dismiss();
			// The contacts page is updated only when there is something to show; an existing
			// adapter is refilled rather than replaced.
			if (listOfPhonebook.size() > 0) {
				if (ContactListFragment.mCompleteListView.getAdapter() == null) {
					ContactListFragment.adapter = new PhonebookAdapter(getApplicationContext(),listOfPhonebook);
					ContactListFragment.mCompleteListView.setAdapter(ContactListFragment.adapter);
				} else {
					((PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter()).refill(listOfPhonebook);
				}
				progressdialog.dismiss();
				// An open search is applied again to the new contents.
				if (searching) {
					search.requestFocus();
					String query = search.getText().toString();
					ContactListFragment.adapter = (PhonebookAdapter) ContactListFragment.mCompleteListView.getAdapter();
					ContactListFragment.adapter.filter(query);
				}

				try {
					d = dbObject.dbConnection(getApplicationContext());
					// The registered numbers are sent to the cloud only when saveContacts returns
					// true.
					if (d.saveContacts(Reg_contacts)) {
						syncContact(convertToStringArray(Reg_contacts), savedValues.getString("fromNumber", ""));
					}
				} catch (SQLiteException e) {
					Log.d("Database Error", "" + e.toString());
					if (logCofigured) {
						LogEncryption.logChecker(e, logCofigured, log);
					}
				} catch (Exception e) {
					if (logCofigured) {
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}

			}
		}

		/**
		 * Shows the shared dialog before the background work starts.
		 */
		@Override
		protected void onPreExecute() {
			// The dialog appears before the background work starts and is dismissed in
			// onPostExecute.
			progressdialog.show();
		}

	}
	
	/**
	 * Version check used by setAlpha.
	 */
	private final ApiUtils apiUtils = new ApiUtils();
	/**
	 * Counts clicks on the main tour's button and picks its next step.
	 */
	private int scCounter = 0;
	/**
	 * Static and reassigned: both the main tour and the contacts-page tour are stored here, so the
	 * later one replaces the earlier.
	 */
	public static ShowcaseView showCaseView;

	/**
	 * Created along with each activity instance; onCreate registers it and onDestroy unregisters
	 * it.
	 */
	MyContentObserver contentObserver = new MyContentObserver();

	private class MyContentObserver extends ContentObserver {

		public MyContentObserver() {
			// A Handler on the main looper is passed, so onChange runs on the main thread and the
			// task it starts is executed from there.
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// A throttle of threshold_time: a burst of phonebook changes triggers at most one
			// refresh per 20 s window.
			lastTimeofCall = getTime();
			if(lastTimeofCall-lastTimeofUpdate>threshold_time){
				Log.e("calling content change","change"+selfChange);
				// The refresh starts only with connectivity, but the update time below is stamped
				// either way, so an offline change still starts a new window.
				if(DynamoDBConfiguration.CheckConnectivity(getApplicationContext())){
					executeAsyncTask(new readContacts());}
				lastTimeofUpdate=getTime();
			}
		}
	}
}
