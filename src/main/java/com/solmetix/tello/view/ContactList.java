/*
 * Shows the contacts stored in the local database as a list sorted by name, and a tap on an entry
 * opens a chat screen for that contact, passing along shared content when the activity was started
 * by a share intent. A search item swaps the action bar title for a text field whose input filters
 * the list adapter, and back or home closes that field again. A content observer on the device
 * contacts starts a background task that reads the phone numbers, normalizes and de-duplicates
 * them, and asks the remote user store which numbers belong to users. The task then merges the
 * answer with phone-book names, refreshes the list, saves contacts and syncs them through a Lambda
 * call. Most state is static (database adapter, list view, list adapter, intermediate lists,
 * preferences, logger), so the static refresh method and the background task can reach it, and the
 * shared lists are why tasks run one at a time.
 */
package com.solmetix.tello.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.solmetix.tello.BaseActivity;
import com.solmetix.tello.HiddenChatScreen;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonLambdaInterface;
import com.solmetix.tello.helper.AmazonLambdaObject;
import com.solmetix.tello.helper.BMContact;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.DataEntryInfo;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Activity whose list view starts with the local database contacts and is later replaced or
 * refilled with phone-book contacts that the remote store reports as users.
 */
@SuppressLint("DefaultLocale")
public class ContactList extends ActionBarActivity {

    public String Time;
    private Intent intent;
    public static ActionBar actionBar;
    /**
     * Local database adapter, reassigned in onCreate, refresh and after each background read, so
     * it always points at the most recently opened connection.
     */
    public static dbAdapter d;
    /**
     * Bound to the main looper, so runnables posted through runOnUI run on the UI thread whatever
     * thread posts them.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());
    /**
     * Result of the latest background read: phone-book contacts matched to remote users. It is
     * replaced only when the remote lookup returns at least one user, so otherwise the previous
     * result stays.
     */
    static List<Contact> listOfPhonebook;
    /**
     * Guards every call that writes through log; it stays false when configuring log4j throws, so
     * those calls are skipped.
     */
    public static boolean logCofigured;
    public static boolean inBackground = true;
    /*Create an Registry to store the configuration info*/
    public static SharedPreferences savedValues;
    public static Logger log;
    public String diff;
    /**
     * Handlers reassign this from the list view's current adapter before filtering, so it follows
     * whatever adapter the list shows.
     */
    public static PhonebookAdapter adapter;
    /**
     * Candidate contacts built by readContacts, holding one entry per normalized number, minus the
     * user's own number and numbers shorter than five characters. It is matched against the remote
     * users in convertBMtoContacts.
     */
    static List<Contact> interList;
    /**
     * Normalized numbers already seen in the current read, used only to skip later rows with the
     * same number.
     */
    public static ArrayList<String> contacts;
    public static DynamoDBConfiguration db;
    /**
     * True while the search field replaces the title, and checked by back, home, menu building,
     * pause, resume and the end of a background read.
     */
    public boolean searching = false;
    EditText search;
    public static String testData;
    /**
     * Registered on the contacts URI in onCreate and unregistered in onDestroy; a change
     * notification starts a background read.
     */
    MyContentObserver contentObserver = new MyContentObserver();
    /**
     * Static so that the static refresh method and the background task can set or refill its
     * adapter.
     */
    static ListView mCompleteListView;

    /** This method is called when activity is started
     * Load the view to the Activity and populate the View Components
     *
     * Parameter: Default parameter of a Activity
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        logCofigured = false;
        try {
            // If configuring log4j throws, the flag stays false and later logging through log is
            // skipped.
            log = Log4jConfiguration.configureLog4j(ContactList.class);
            logCofigured=true;
        } catch (Exception e) {
            logCofigured=false;
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        intent = getIntent();
        Bitmap tileImage = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar);
        BitmapDrawable tileDrawable = new BitmapDrawable(tileImage);
        tileDrawable.setTileModeX(Shader.TileMode.REPEAT);
        actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
        actionBar.setIcon(R.drawable.notify_logo);

        try {
            // When construction throws, db keeps its previous static value, which is null on first
            // use; a later lookup in readContacts then fails inside its own try and no users are
            // found.
            db=new DynamoDBConfiguration(getApplicationContext());
        } catch (Exception e2) {
            e2.printStackTrace();
            if(logCofigured) LogEncryption.logChecker(e2,logCofigured,log);
        }

        interList = new ArrayList<Contact>();
        actionBar.setTitle("Contacts");

        contacts=new ArrayList<String>();
        d = dbObject.dbConnection(getApplicationContext());
        Time="";

        String prefName = getString(R.string.preferences);
        savedValues=getSharedPreferences(prefName, MODE_PRIVATE);
        // Use MODE_MULTI_PROCESS above API level 9.
        if (Build.VERSION.SDK_INT > 9) {
            savedValues=getSharedPreferences(prefName, MODE_MULTI_PROCESS);
        }

        //Complete List View
        mCompleteListView = (ListView)findViewById(R.id.completeList);
        listOfPhonebook = new ArrayList<Contact>();

        List<String> listof_phonebook = new ArrayList<String>();
        // Every contact loaded from the local database gets its reg flag set before it is shown.
        List<Contact> cont = d.getAllContact();

            for(Contact c: cont){
                c.reg = true;
            }

        // Names are compared after convertSentenceCase, so a lowercase first letter sorts as
        // uppercase: "alice" against "Bob" compares as "Alice" against "Bob" and comes first,
        // while the raw compare would put "Bob" first because 'B' is 66 and 'a' is 97. The rest of
        // each name is compared case-sensitively.
        if (cont.size() > 0){
            Collections.sort(cont, new Comparator<Contact>() {
                @Override
                public int compare(Contact object1, Contact object2) {
                    String objectConv1 = convertSentenceCase(object1.getName());
                    String objectConv2 = convertSentenceCase(object2.getName());
                    return objectConv1.compareTo(objectConv2);
                }
            });
        }

        adapter = new PhonebookAdapter(getApplicationContext(), cont);
        mCompleteListView.setAdapter(adapter);


        //Setting on item click listener
        AdapterView.OnItemClickListener itemclick=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent temp=getIntent();
                    if(temp!=null && temp.getExtras()!=null){
                        if(temp.getExtras().containsKey("hidden")){
                            Contact val = (Contact) parent.getItemAtPosition(position);
                            Intent i;
                            if(!val.getArn().toLowerCase().contains("wns")){
                                i = new Intent(ContactList.this, HiddenChatScreen.class);
                            }else{
                                i = new Intent(ContactList.this, MessageScreen.class);
                            }
                            i.putExtra("Name", val.getName());
                            i.putExtra("Number", val.getNumber());
                            startActivity(i);
                            finish();
                        }else{
                            Contact val = (Contact) parent.getItemAtPosition(position);
                            final Intent i = new Intent(ContactList.this, MessageScreen.class);
                            i.putExtra("Name", val.getName());
                            i.putExtra("Number", val.getNumber());
                            // Only this branch copies shared content, so a share intent that also
                            // carries "hidden" loses its attachment.
                            startActivity(attachment(i));
                            finish();
                        }
                    }else{
                        Contact val = (Contact) parent.getItemAtPosition(position);
                        Intent i = new Intent(ContactList.this, MessageScreen.class);
                        i.putExtra("Name", val.getName());
                        i.putExtra("Number", val.getNumber());
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e) {
                    if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
                }
            }
        };

        mCompleteListView.setOnItemClickListener(itemclick);
        // Observes descendants of the contacts URI too, so an edit to any single contact also
        // triggers a background read.
        ContactList.this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
    }

    /**
     * Reads the activity's launch intent, not the one being built. Only ACTION_SEND adds data; any
     * other action returns the intent unchanged.
     */
    private Intent attachment(Intent i){
        final Bundle attachIntent = intent.getExtras();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            i.putExtra("attachment", true);
            //Share intent from other application
            if (attachIntent.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    Uri contentUri = (Uri) attachIntent.getParcelable(Intent.EXTRA_STREAM);
                    // The type is the MIME major part in upper case: "image/jpeg" gives "IMAGE"
                    // and also copies the clip data so several images pass through.
                    // "application/pdf" gives "APPLICATION", which the next checks rewrite to
                    // "FILE", and a "text/x-vcard" subtype rewrites the type to "XVCARD".
                    String modifiedMimeType = intent.getType().split("/")[0].toUpperCase();
                    i.putExtra("type", modifiedMimeType);
                    i.setData(contentUri);
                    //Add clip data (multiple images) for images
                    if(modifiedMimeType.equals("IMAGE")){
                        i.setClipData(intent.getClipData());
                    }
                    if (modifiedMimeType.equals("APPLICATION")) {
                        i.putExtra("type", "FILE");
                    }
                    if (intent.getType().split("/")[1].equalsIgnoreCase("x-vcard")) {
                        i.putExtra("type", "XVCARD");
                    }
                } catch (Exception e) {
                    //Error in processing the uri
                    Log.e(getClass().getName(), e.toString());
                }
            } else if (attachIntent.containsKey(Intent.EXTRA_TEXT)) {
                //Normal share intent
                i.putExtra("type", "TEXT");
                // A plain text share carries its text under EXTRA_TEXT with the type "TEXT" and no
                // data URI.
                i.putExtra(Intent.EXTRA_TEXT, attachIntent.getCharSequence(Intent.EXTRA_TEXT));
            }
        }
        return i;
    }

    /**
     * Returns the numbers in list order; duplicates are kept and an empty list gives an empty
     * list.
     */
    public List<String> convertToStringArray(List<Contact> listOfPhonebook) {
        List<String> contacts = new ArrayList<String>();
        for (int loop1 = 0; loop1 < listOfPhonebook.size(); loop1++) {
            contacts.add(listOfPhonebook.get(loop1).getNumber());
        }
        return contacts;
    }

    /**
     * @param input String to be converted to sentence case
     * @return input with the first letter of each sentence in upper case
     */
    public static String convertSentenceCase(String input) {

        // A null input throws NullPointerException here; inside a sort comparator that aborts the
        // sort.
        StringBuffer bText = new StringBuffer(input);

        // Matches the start of the text or a period, any whitespace, then one word character, and
        // upper-cases that character: "hi. there" becomes "Hi. There". Because the replacement has
        // the same length, the matcher's positions stay valid while the buffer changes.
        final Pattern pat = Pattern.compile("(^|\\.)\\s*(\\w)");
        final Matcher match = pat.matcher(bText);
        while (match.find()) {
            bText.replace(match.end() - 1, match.end(), match.group(2).toUpperCase());
        }
        return bText.toString();
    }


    @Override
    public void onBackPressed() {
        // While searching, back only closes the search: it clears the filter and the field,
        // restores the title bar and rebuilds the menu so the search icon returns. Otherwise the
        // normal back handling runs.
        if(searching){
            adapter = (PhonebookAdapter) mCompleteListView.getAdapter();
            adapter.filter("");
            search = (EditText) findViewById(R.id.search_edittext);
            search.setText("");
            ContactList.actionBar.setDisplayShowCustomEnabled(false);
            ContactList.actionBar.setDisplayHomeAsUpEnabled(false);
            ContactList.actionBar.setDisplayShowTitleEnabled(true);
            searching=false;
            invalidateOptionsMenu();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Hiding the search icon while searching
        MenuItem menuItem = menu.add(0, R.id.search, 1, "Search");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_btn_search);
        getMenuInflater().inflate(R.menu.contact_list, menu);
        if(searching) {
            MenuItem item1=menu.findItem(R.id.search);
            item1.setVisible(false);
        }else{
            MenuItem item1=menu.findItem(R.id.search);
            item1.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opening search shows the custom search view and forces the keyboard up if the field
        // takes focus. The list is filtered both on the keyboard's search action and on every text
        // change.
        if(id==R.id.search){
            searching=true;
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.search_view);
            item.setVisible(false);
            invalidateOptionsMenu();
            search = (EditText) findViewById(R.id.search_edittext);
            if(search.requestFocus()){
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        adapter = (PhonebookAdapter) mCompleteListView.getAdapter();
                        adapter.filter(search.getText().toString());
                        search.requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            search.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    adapter = (PhonebookAdapter) mCompleteListView.getAdapter();
                    adapter.filter(s.toString());
                }
            });
            return true;

        }else if (id == android.R.id.home) {
            // Home closes an open search the same way back does, also hiding the keyboard. When
            // not searching it finishes the activity. Both paths still pass the item to the
            // superclass.
            if(searching){
                search = (EditText) findViewById(R.id.search_edittext);
                try {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
                }
                adapter = (PhonebookAdapter) mCompleteListView.getAdapter();
                adapter.filter("");
                ContactList.actionBar.setDisplayShowCustomEnabled(false);
                ContactList.actionBar.setDisplayHomeAsUpEnabled(false);
                ContactList.actionBar.setDisplayShowTitleEnabled(true);
                searching=false;
                invalidateOptionsMenu();
            }else{
                finish();
            }
        }
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * "logcat -d" dumps the current log buffer and exits, so the read loop ends. Each line is
     * appended through appendLog, and the process is destroyed in finally even when reading fails.
     */
    public void saveLog() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                appendLog(line);
            }
            bufferedReader.close();
        } catch (Exception e) {
            Log.e("Saving Log File", e.toString());
            if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
        } finally {
            if (process != null) process.destroy();
        }
    }

    //Storing error log in sdcard (Errorlog.txt)
    public void appendLog(String text) {
        // The file is created when missing, then opened in append mode. Each call opens, writes
        // one line and closes the writer, so saveLog reopens it once per log line.
        File logFile = new File("sdcard/Errorlog.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
            e.printStackTrace();
        }
    }

    //This function to run the runnable through UI handler
    public static void runOnUI(Runnable runnable) {
        // Can be called from any thread; the runnable runs later on the main thread.
        UIHandler.post(runnable);
    }

    /**
     * Rebuilds the list from the local database using the given context and sets a new adapter on
     * the shared list view. It touches a view, so it belongs on the UI thread, and it needs
     * onCreate to have set mCompleteListView; a failure is only logged.
     */
    public static void refresh(Context context) {
        try{
            //Database connection
            d = dbObject.dbConnection(context);
            listOfPhonebook = new ArrayList<Contact>();
            List<String> listof_phonebook = new ArrayList<String>();
            List<Contact> cont = d.getAllContact();
            if (cont.size() > 0) {
                Collections.sort(cont, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact object1, Contact object2) {
                        String objectConv1 = convertSentenceCase(object1.getName());
                        String objectConv2 = convertSentenceCase(object2.getName());
                        return objectConv1.compareTo(objectConv2);
                    }
                });
            }
            PhonebookAdapter adapter = new PhonebookAdapter(context, cont);
            mCompleteListView.setAdapter(adapter);
        }catch(Exception e){
            if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
            e.printStackTrace();
        }
    }

    //Method to get time
    public long getTime() {
        // Returns epoch milliseconds.
        return System.currentTimeMillis();
    }

    /**
     * Background read of the device phone book. doInBackground builds interList and
     * listOfPhonebook from the contacts provider and the remote user store. onPostExecute, on the
     * UI thread, shows the result, re-applies any search, saves the registered contacts and syncs
     * them.
     */
    private class readContacts extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {}
        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected String doInBackground(String... arg0) {
            List<BMContact> users;
            String name, number;
            try {

                /*Create an Registry to store the configuration info*/
                String prefName = getString(R.string.preferences);
                savedValues=getSharedPreferences(prefName, MODE_PRIVATE);
                // Use MODE_MULTI_PROCESS above API level 9.
                if (Build.VERSION.SDK_INT > 9) {
                    savedValues=getSharedPreferences(prefName, MODE_MULTI_PROCESS);
                }

                ContentResolver cr = getContentResolver();
                // Both shared lists are emptied first, so every run starts from the current phone
                // book rather than adding to the previous one.
                contacts.clear();
                interList.clear();
                name = null;
                number = null;
                String col[] = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER };

                // Sorted by display name, so when several contacts share a number, the name kept
                // is the first in that order.
                Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, col, null, null,
                        "display_name ASC");

                try {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        name = cur.getString(cur.getColumnIndex(col[1]));
                        number = cur.getString(cur.getColumnIndex(col[2]));
                        // Whitespace is stripped, then everything except digits, '+', '*' and '#'.
                        // A leading "00" becomes "+", and any other leading "0" becomes "+" plus
                        // the stored country code: "(020) 7946-0000" becomes "02079460000", and
                        // with code "44" it becomes "+442079460000".
                        number = number.replaceAll("\\s", "");
                        number = number.replaceAll("[^\\d+*#]", "");
                        if(number.startsWith("00")){
                            number=number.replaceFirst("00", "+");
                        }else if(!number.startsWith("+")&& number.startsWith("0")){
                            number=number.replaceFirst("0", "+".concat(savedValues.getString("countrycode", "")));
                        }
                        // contacts is emptied at the start of each run, so a number is added once,
                        // with the first name read for it.
                        if (!contacts.contains(number)) {
                            contacts.add(number);
                            Contact con = null;
                            con = new Contact();
                            con.setName(name);
                            con.setNumber(number);
                            // A number still goes into contacts when it is the user's own or
                            // shorter than five characters, so later rows with that number are
                            // skipped as well.
                            if(!number.equals(savedValues.getString("fromNumber", ""))&& number.length()>=5){
                                interList.add(con);
                            }
                        }
                    }
                }
                } finally {
                    // The cursor closes in finally, even when a row throws, for example on a null
                    // number; the outer catch then returns the exception text.
                    cur.close();
                }

                getTime();
                users = new ArrayList<BMContact>();
                try {
                    // If the lookup throws, users stays the empty list, so the next step leaves
                    // listOfPhonebook as it was.
                    users=db.getUsersByNumber(interList, getApplicationContext());
                }catch(Exception e1) {
                    if(logCofigured) LogEncryption.logChecker(e1,logCofigured,log);
                    e1.printStackTrace();
                }
                try {
                    if (users.size() > 0) {
                        List<Contact> intermediate = new ArrayList<Contact>();
                        listOfPhonebook = convertBMtoContacts(users);
                    }
                }catch(Exception e1){
                    if(logCofigured) LogEncryption.logChecker(e1,logCofigured,log);
                    e1.printStackTrace();
                }

                // The return value is the last name read, or the exception text on failure;
                // onPostExecute does not use it.
                return name;
            } catch (Exception e) {
                if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            String prefName = getString(R.string.preferences);
            savedValues=getSharedPreferences(prefName, MODE_PRIVATE);
            // Use MODE_MULTI_PROCESS above API level 9.
            if (Build.VERSION.SDK_INT > 9) {
                savedValues=getSharedPreferences(prefName, MODE_MULTI_PROCESS);
            }

            // Nothing in the view changes when no users were ever found, and then no contacts are
            // saved or synced either.
            if (listOfPhonebook.size() > 0) {
                Collections.sort(listOfPhonebook, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact object1, Contact object2) {
                        String objectConv1 = convertSentenceCase(object1.getName());
                        String objectConv2 = convertSentenceCase(object2.getName());
                        return objectConv1.compareTo(objectConv2);
                    }
                });
                // The first result creates the adapter; later results are handed to the existing
                // adapter's refill.
                if (mCompleteListView.getAdapter() == null) {
                    adapter = new PhonebookAdapter(getApplicationContext(), listOfPhonebook);
                    mCompleteListView.setAdapter(adapter);
                } else {
                    ((PhonebookAdapter) mCompleteListView.getAdapter()).refill(listOfPhonebook);
                }

                // A refill drops the current filter, so the text still in the search field is
                // applied again.
                if(searching){
                    search = (EditText) findViewById(R.id.search_edittext);
                    search.requestFocus();
                    String searchData=search.getText().toString();
                    adapter = (PhonebookAdapter) mCompleteListView.getAdapter();
                    adapter.filter(searchData);
                }
                //Database connection
                try {
                    d = dbObject.dbConnection(getApplicationContext());
                    // The contacts are sent to syncContact with the user's own number only when
                    // saveContacts returns true.
                    boolean exists = d.saveContacts(BaseActivity.Reg_contacts);
                    if (exists) {
                        syncContact(convertToStringArray(BaseActivity.Reg_contacts), savedValues.getString("fromNumber", ""));
                    }
                }catch (SQLiteException sq){
                    Log.d("Database Error", sq.toString());
                    //Log Encryption.
                    if(logCofigured) LogEncryption.logChecker(sq,logCofigured,log);

                }catch(Exception e){
                    if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
                }

            }
        }
    }


    /**
     * For each remote user, scans interList for the first entry with an equal number and builds a
     * contact with the phone-book name and the user's number, ARN and images. comNums keeps the
     * first contact per number, so a user listed twice yields one entry. The cost is users times
     * candidates, and the result is sorted like the other lists.
     */
    public List<Contact> convertBMtoContacts(List<BMContact> users){
        List<Contact> combined=new ArrayList<Contact>();
        List<String> comNums=new ArrayList<String>();
        for(int loop1=0;loop1<users.size();loop1++){
            for(int loop2=0;loop2<interList.size();loop2++){
                if(interList.get(loop2).getNumber().equals(
                        users.get(loop1).getNumber())){
                    final Contact c=new Contact();
                    c.setName(interList.get(loop2).getName());
                    c.setNumber(users.get(loop1).getNumber());
                    c.setArn(users.get(loop1).getArn());
                    c.setProfileImage(users.get(loop1).getProfileImage());
                    c.setThumbnail(users.get(loop1).getThumbnail());
                    if(!comNums.contains(c.getNumber())){
                        comNums.add(c.getNumber());
                        combined.add(c);
                    }
                    break;
                }
            }
        }
        if(combined.size()>0){
            Collections.sort(combined, new Comparator<Contact>() {
                @Override
                public int compare(Contact object1, Contact object2) {
                    String objectConv1 = convertSentenceCase(object1.getName());
                    String objectConv2 = convertSentenceCase(object2.getName());
                    return objectConv1.compareTo(objectConv2);
                }
            });
        }
        return combined;
    }

	/* Content Observer class to be notified when the contacts change */

    private class MyContentObserver extends ContentObserver{

        /**
         * Passing a null handler means onChange is called on whichever thread delivers the
         * notification, not the UI thread.
         */
        public MyContentObserver() { super(null); }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A read starts only when the connectivity check passes; each change notification
            // starts a new task.
            if(DynamoDBConfiguration.CheckConnectivity(ContactList.this.getApplicationContext())){
                executeAsyncTask(new readContacts() , new String[0]);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregisters the observer registered in onCreate, so notifications stop once the activity
        // is gone.
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Builds a DataEntryInfo from the user's number and the list and invokes the remote
     * StatusOnlineFunction on a background thread. The result is only logged; a failed call leaves
     * it null, which skips the log line.
     */
    private void syncContact(final List<String> list, String fromnumber){
        try {
            AmazonLambdaObject aLO = new AmazonLambdaObject(getApplicationContext());
            final AmazonLambdaInterface invoker = aLO.getInvokerObject();

            DataEntryInfo datainfo = new DataEntryInfo(fromnumber, list);

        // instantiate the AsyncTask class and call execute
            AsyncTask<DataEntryInfo, Void, String> task = new AsyncTask<DataEntryInfo, Void, String>() {

                @Override
                protected String doInBackground(DataEntryInfo... params) {
                String result = null;
                try {
                    result = invoker.StatusOnlineFunction(params[0]);
                }  catch (LambdaFunctionException lfe) {
                    Log.e("LambdaFunctionException", "Failed to invoke ", lfe);
                }catch (Exception e){
                    e.printStackTrace();
                }

                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                if (result != null) {
                    Log.e("Result", result);
                }
                }
            };
            task.execute(datainfo);
        }catch(Exception e){
            e.printStackTrace();
            if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
        }
    }

    /**
     * Starts the tasks created by MyContentObserver, passing the params through to the task
     * unchanged.
     */
    @TargetApi(11)
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= 11) {
            // The serial executor runs readContacts tasks one at a time, as they all use the
            // same static lists.
            asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    @Override
    protected void onPause(){
        //Closing any keyboard open when leaving.
        if(searching) {
            try {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
                if(logCofigured) LogEncryption.logChecker(e,logCofigured,log);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume(){
        //On resume, if the search view is still open, re-apply the search filter.
        if(searching) {
            // The field lives in the action bar's custom view, so it is looked up again instead of
            // relying on the stored reference.
            search = (EditText) findViewById(R.id.search_edittext);
            search.requestFocus();
            String searchData=search.getText().toString();
            adapter = (PhonebookAdapter) mCompleteListView.getAdapter();
            adapter.filter(searchData);
        }
        super.onResume();
    }

    /**
     * Method to check the log file size if its above 10MB then clear the contents of file.
     * @param e Exception
     */
    public static void logChecker(Exception e){
        try{
            String FILE_PATH = Environment.getExternalStorageDirectory()
                    + File.separator + "Tello"+File.separator+"logs" + File.separator
                    + "TelloLog.txt";
            File file = new File(FILE_PATH);
            if (file.exists()) {
                long logFileSize = file.length();
                // The limit is 10,000,000 bytes. When it is exceeded, the file is truncated to
                // empty before this exception is logged.
                if(logFileSize>10000000){
                    PrintWriter writer = new PrintWriter(file);
                    writer.print("");
                    writer.close();
                }
            }
            // Writes through the static logger. If that throws, the fallback also writes through
            // it, but only when logging was configured.
            log.error(e,e);
        }catch(Exception e1){
            e1.printStackTrace();
            if(logCofigured) log.error(e1,e1);
        }
    }
}
