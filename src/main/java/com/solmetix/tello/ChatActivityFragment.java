/*
 * Shows the signed-in user's chat list and opens one-to-one, hidden or group conversation screens
 * when an entry is tapped. On view creation it opens the local database and shared preferences and
 * loads the user profile for the stored "fromNumber". If either RSA key is missing, it generates
 * and stores a new pair. If no endpoint ARN exists, it resets registration and returns to number
 * entry; otherwise it builds the list. Most state sits in static fields (database adapter,
 * preferences, profile, chat list, list view, help layout), so static helpers like refresh and
 * refreshMenu can redraw the screen from elsewhere once onCreateView has run. Deleting a
 * conversation goes through a context menu and a confirmation dialog that update the database and
 * reload the list.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.app.ActionBar;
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
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonLambdaInterface;
import com.solmetix.tello.helper.AmazonLambdaObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.StatusInfo;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.ChatAdapter;
import com.solmetix.tello.view.EnterNumberScreen;
import com.solmetix.tello.view.GroupScreen;
import com.solmetix.tello.view.MessageScreen;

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
 * Fragment hosting the chat list. Its statics are shared by every instance and read by the static
 * helpers below, so they hold whatever the most recent onCreateView or refresh call set.
 */
public class ChatActivityFragment extends Fragment {

    /**
     * Inflated anew by each onCreateView; the delete dialogs look up the help layout through it.
     */
    public View rootView;
    /**
     * Set to false once the chat list has been built in onCreateView.
     */
    public static boolean inBackground = true;
    public static boolean onPause = false;
    public static UserProfile u;
    public static DynamoDBConfiguration db;
    public static ChatAdapter adapter;
    public static AmazonSNSClientWrapper sns;
    public static AmazonS3ClientWrapper s3;
    public static dbAdapter d;
    public static SharedPreferences savedValues;
    public static ArrayList<String> contacts;
    public static boolean logConfigured;
    public static Logger log;
    public static List<Chat> listOfChats;
    public static ActionBar actionBar;
    EditText search;
    PublicKey MyPublicKey;
    PrivateKey MyPrivatekey;
    public static Activity chatScreenContext;
    public boolean searching = false;
    public static LinearLayout help;
    /**
     * Endpoint ARN read from the stored profile; null or empty sends the user back to number
     * entry.
     */
    public static String arn = null;
    /**
     * Static so refresh can swap its adapter; it stays null until the list branch of onCreateView
     * runs, and refresh checks for that.
     */
    static ListView mCompleteListView;
    static List<Contact> listOfPhonebook;
    public static boolean start = false;

    /**
     * Bound to the main looper, so runnables posted through runOnUI run on the UI thread whichever
     * thread posts them.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.chatscreen, container, false);

        try {
            // On failure the exception is only logged, and later steps use whatever d holds at
            // that point.
            d = dbObject.dbConnection(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            if (logConfigured) {
                LogEncryption.logChecker(e, logConfigured, log);
            }

        }

       // Kept statically so refreshMenu can invalidate this activity's options menu later.
       chatScreenContext = getActivity();

        String preferences = getString(R.string.preferences);
        savedValues = getActivity().getSharedPreferences(
                preferences, Context.MODE_PRIVATE);
        int sdkVersion = Build.VERSION.SDK_INT;
        // From API 10 onward the preferences are reopened in multi-process mode, replacing the
        // private-mode handle fetched just above.
        if (sdkVersion > Build.VERSION_CODES.GINGERBREAD) {
            savedValues = getActivity().getSharedPreferences(
                    preferences, Context.MODE_MULTI_PROCESS);
        }

        // Reset before each attempt, so a failed log4j setup leaves logging switched off for the
        // checks below.
        logConfigured = false;

        try {
            log = Log4jConfiguration.configureLog4j(ChatActivityFragment.class);
            logConfigured = true;
        } catch (Exception e) {
            logConfigured = false;
        }

        // A fresh profile gives the key check below an object to test if the database read throws.
        u = new UserProfile();

        try {
            // The profile is looked up by the stored number, or by an empty string when none has
            // been saved.
            u = d.getUserProfile(savedValues.getString("fromNumber", ""));
            arn = u.getArn();
        } catch (SQLiteException e) {
            // Same as logConfigured && debugMode; for example, with logging configured but
            // debugMode false the exception is not logged.
            if (!(logConfigured == false || MessageReceivingService.debugMode == false)) {
                LogEncryption.logChecker(e, logConfigured, log);
            }
        }

        try {
            // A null or empty value for either key triggers generation of a whole new pair, so
            // both keys stay matched.
            if (u.getPrivateKey() == null || u.getPrivateKey().equals("") || u.getPublicKey() == null || u.getPublicKey().equals("")) {
              generateAndSaveKeys();
            }
        } catch (Exception e) {
            if (logConfigured) {
                LogEncryption.logChecker(e, logConfigured, log);
            }
        }

        // Without an endpoint ARN the registration is incomplete: reset it and go back to number entry
        if((arn == null || arn.equals(""))){
            // Clears the stored registration flag, number, country code and ARN, then finishes
            // this activity. commit writes synchronously, so number entry starts from cleared
            // values.
            try{
                d.deleteUserProfile(savedValues.getString("fromNumber", ""));
                SharedPreferences.Editor editor = savedValues.edit();
                editor.putBoolean("register",false);
                editor.putString("fromNumber","");
                editor.putString("countrycode","");
                editor.putString("arn", "");
                editor.commit();
                Toast.makeText(getActivity().getApplicationContext(), "No Stable Network Available, Try Again Later", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getActivity(), EnterNumberScreen.class);
                startActivity(i);
                getActivity().finish();
            }catch (SQLiteException e) {
                if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                    LogEncryption.logChecker(e, logConfigured, log);
                }
            }
        }
        else{
            // Reopens the preferences the same way as above before the list is built.
            init();

            try {
                // Only reports "online" when slow-net mode is off. A null mode value throws here
                // and is caught below.
                if (u.getSlow_net_mode().equals("false")) {
                    executeAsyncTask(new UpdateUserStatusTask(), savedValues.getString("fromNumber", ""), "online");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                    LogEncryption.logChecker(e, logConfigured, log);
                }
            }

            Intent i = getActivity().getIntent();

            // Routes a launch that carries extras. A "Number" extra opens a one-to-one screen,
            // hidden when a "hidden" key is present. Otherwise a "groupname" extra opens the group
            // screen.
            if (i.getExtras() != null) {
                if (i.getExtras().containsKey("Number")) {

                    // Only the presence of the "hidden" key is tested, not its value.
                    if(i.getExtras().containsKey("hidden")){
                        Intent temp = new Intent(getActivity(), HiddenChatScreen.class);
                        if (i.getExtras().getString("Number") != null) {
                            temp.putExtra("Name", i.getExtras().getString("Name"));
                            temp.putExtra("Number", i.getExtras().getString("Number"));
                            temp.putExtra("hidden", true);
                            if (i.getExtras().containsKey("messages")) {
                                temp.putExtra("messages", i.getExtras().getString("messages"));
                                // Removing the extra from the activity's own intent keeps a later
                                // onCreateView with the same intent from forwarding the same
                                // messages again.
                                getActivity().getIntent().removeExtra("messages");
                            }
                            startActivity(temp);
                        }
                    }
                    else{
                        Intent temp = new Intent(getActivity(), MessageScreen.class);

                        if (i.getExtras().getString("Number") != null) {
                            temp.putExtra("Name", i.getExtras().getString("Name"));
                            temp.putExtra("Number", i.getExtras().getString("Number"));
                            if (i.getExtras().containsKey("messages")) {
                                temp.putExtra("messages", i.getExtras().getString("messages"));
                                getActivity().getIntent().removeExtra("messages");
                            }
                            startActivity(temp);
                        } else {
                            temp.putExtra("Name", "");
                            temp.putExtra("Number", "");
                        }
                    }


                } else if (i.getExtras().containsKey("groupname")) {
                    Intent temp = new Intent(getActivity(), GroupScreen.class);
                    if (i.getExtras().getString("groupname") != null) {
                        temp.putExtra("groupname", i.getExtras().getString("groupname"));
                        if (i.getExtras().containsKey("messages")) {
                            temp.putExtra("messages", i.getExtras().getString("messages"));
                            getActivity().getIntent().removeExtra("messages");
                        }
                        startActivity(temp);
                    } else {
                        temp.putExtra("groupname", "");
                    }
                }
            }
            listOfPhonebook = new ArrayList<Contact>();
            contacts = new ArrayList<String>();
            inBackground = false;

            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears any notification still showing under this id once the list is visible.
            notificationManager.cancel(1337);

            mCompleteListView = (ListView) rootView.findViewById(R.id.chat_completeList);
            listOfChats = new ArrayList<Chat>();

            try {
                // Chats are fetched by the profile's chat-status value; on a database error the
                // empty list created above is shown.
                listOfChats = d.getAllChat(u.getChatStatus());
            } catch (SQLiteException e) {
                Log.d("Database Error", e.toString());
                if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                    LogEncryption.logChecker(e, logConfigured, log);
                }
            }

            adapter = new ChatAdapter(getActivity().getApplicationContext(), listOfChats);
            mCompleteListView.setAdapter(adapter);

            // A nonzero contact id marks a one-to-one chat and a nonzero group id a group chat. An
            // entry with both ids zero opens nothing.
            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Chat val = (Chat) parent.getItemAtPosition(position);
                    Contact c = null;

                    // Reconnects on every tap instead of relying on the connection made in
                    // onCreateView.
                    d = dbObject.dbConnection(getActivity().getApplicationContext());

                    if (val.getContact_id() != 0) {
                        try {
                            c = d.getContactFromId(val.getContact_id());
                        } catch (SQLiteException e) {
                            Log.d("Database Error", e.toString());
                            if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                                LogEncryption.logChecker(e, logConfigured, log);
                            }
                        }

                        // A chat whose status is "hidden" opens the hidden chat screen with the
                        // same Name and Number extras.
                        if(val.getStatus().equals("hidden")){
                            Intent i = new Intent(getActivity(), HiddenChatScreen.class);

                            if (c != null) {
                                i.putExtra("Name", c.getName());
                                i.putExtra("Number", c.getNumber());
                            } else {
                                i.putExtra("Name", "");
                                i.putExtra("Number", "");
                            }
                            startActivity(i);
                        }
                        else{
                            Intent i = new Intent(getActivity(), MessageScreen.class);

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
                            // If the group lookup throws, the intent is never built and no screen
                            // opens.
                            g = d.getGroupFromId(val.getGroupId());

                            Intent i = new Intent(getActivity(), GroupScreen.class);

                            if (g != null) {
                                i.putExtra("groupname", g.getCanonicalName());
                            } else {
                                i.putExtra("groupname", "");
                            }
                            startActivity(i);
                        } catch (SQLiteException e) {
                            if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                                LogEncryption.logChecker(e, logConfigured, log);
                            }
                        }
                    }
                }
            };

            mCompleteListView.setOnItemClickListener(itemClickListener);

            mCompleteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                    // Registers the list for a context menu on its first long press. Returning
                    // false leaves the press unhandled, so the list then opens the context menu.
                    registerForContextMenu(mCompleteListView);
                    return false;
                }
            });


            // An empty list hides the ListView and shows the help layout. While the showcase
            // overlay is up, whichever view is shown is dimmed to 10% opacity.
            if (listOfChats.size() <= 0) {
                mCompleteListView.setVisibility(View.GONE);
                help = (LinearLayout) rootView.findViewById(R.id.newChat_help);

                if(BaseActivity.showCaseView.isShowing()){
                    help.setAlpha(0.1f);
                }

                help.setVisibility(View.VISIBLE);
            } else {
                mCompleteListView.setVisibility(View.VISIBLE);

                if(BaseActivity.showCaseView.isShowing()){
                    mCompleteListView.setAlpha(0.1f);
                }
                help = (LinearLayout) rootView.findViewById(R.id.newChat_help);
                help.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Creates an RSA pair, Base64-encodes both keys with flag 0 (default, line-wrapped output) and
     * saves them to the profile under the stored number. It then reads the profile back to check
     * the public key. If key generation fails the key fields stay null, getEncoded throws, and the
     * catch below only logs.
     */
    private void generateAndSaveKeys() {
        try {
            d = dbObject.dbConnection(getActivity().getApplicationContext());
            GenrateRSAkeys();
            String publicK = Base64.encodeToString(MyPublicKey.getEncoded(), 0);
            String privateK = Base64.encodeToString(MyPrivatekey.getEncoded(), 0);


            Log.e("Dev b4 db Public Key", publicK);

            if (publicK != null && privateK != null) {
                // Both strings are saved in one call, so the stored private and public keys always
                // come from the same pair.
                d.insertpPPKUserProfile(savedValues.getString("fromNumber", ""), privateK, publicK);
                UserProfile u = d.getUserProfile(savedValues.getString("fromNumber", ""));
                if(u.getPublicKey()!= null && u.getPublicKey().equals(publicK)){
                    Log.e("Dev Checking Keys", publicK);
                }
            }
        } catch (Exception e) {
            if (logConfigured) {
                LogEncryption.logChecker(e, logConfigured, log);
            }
        }
    }

    /**
     * Creates the DynamoDB, SNS and S3 wrappers. On failure the static fields keep their previous
     * values, which may be null. UpdateUserStatusTask calls this from its background thread.
     */
    public void initObjects() {

        try {
            // Created in order; if one constructor throws, the ones after it are skipped and their
            // fields keep older values.
            db = new DynamoDBConfiguration(getActivity().getApplicationContext());
            sns = new AmazonSNSClientWrapper(getActivity().getApplicationContext());
            s3 = new AmazonS3ClientWrapper(getActivity().getApplicationContext());
        } catch (Exception e) {
            if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                LogEncryption.logChecker(e, logConfigured, log);
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only the chat list gets a menu, built from R.array.menu. Each item's id and order equal
        // its index in that array, and onContextItemSelected maps the id back to the name.
        if (v.getId() == R.id.chat_completeList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Indexing the static list works because delete and refresh replace the list and
            // adapter together, keeping positions aligned.
            Chat val = listOfChats.get(info.position);
            Contact c = null;

            if (val.getContact_id() != 0) {

                try {
                    c = d.getContactFromId(val.getContact_id());
                } catch (SQLiteException e) {
                    Log.d("Database Error", e.toString());
                    if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                        LogEncryption.logChecker(e, logConfigured, log);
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
                try {
                    Contact c1 = d.getContactFromNumber(savedValues.getString("fromNumber", ""));
                    // For group chats the menu is filled only when checkContactInGroup returns
                    // false for the user's own contact; otherwise it gets no items. The user's
                    // contact is looked up by the stored number.
                    boolean tempChecker = d.checkContactInGroup(val.getGroupId(), c1.getId());

                    if (tempChecker == false) {
                        Group g = d.getGroupFromId(val.getGroupId());
                        if (g != null) {
                            menu.setHeaderTitle(g.getName());
                        } else {
                            menu.setHeaderTitle("Menu");
                        }

                        String[] menuItems = getResources().getStringArray(R.array.menu);
                        for (int i = 0; i < menuItems.length; i++) {
                            menu.add(Menu.NONE, i, i, menuItems[i]);
                        }
                    }

                } catch (SQLiteException e) {
                    Log.d("Database Error", e.toString());
                    if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                        LogEncryption.logChecker(e, logConfigured, log);
                    }
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int menuItemIndex = item.getItemId();
        String[] menuItems = getResources().getStringArray(R.array.menu);
        // The item id is the index set in onCreateContextMenu, so it picks the same name back out
        // of R.array.menu.
        String menuItemName = menuItems[menuItemIndex];

        final Chat val = listOfChats.get(info.position);

        if (val.getContact_id() != 0) {
            // May be null; the dialog text below handles that.
            Contact c = d.getContactFromId(val.getContact_id());
            Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("fromnumber", savedValues.getString("fromNumber", ""));
            hashMap.put("tonumber", c != null ? c.getNumber() : "");

            // Only the "Delete Conversation" item acts; other names fall through and just return
            // true.
            if (menuItemName.equals("Delete Conversation")) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                try {
                                    // Marks the chat through updateChatStatus, then reloads the
                                    // profile and the whole chat list from the database instead of
                                    // editing the shown list in place. The list view gets a new
                                    // adapter and the help layout is toggled for the empty case.
                                    d.updateChatStatus(val.getId());
                                    u = d.getUserProfile(savedValues.getString("fromNumber", ""));
                                    listOfChats = d.getAllChat(u.getChatStatus());

                                    ChatAdapter adapter = new ChatAdapter(getActivity().getApplicationContext(), listOfChats);

                                    if (listOfChats.size() <= 0) {
                                        mCompleteListView.setVisibility(View.GONE);
                                        LinearLayout help = (LinearLayout) rootView
                                                .findViewById(R.id.newChat_help);
                                        help.setVisibility(View.VISIBLE);
                                    } else {
                                        mCompleteListView.setVisibility(View.VISIBLE);
                                        LinearLayout help = (LinearLayout) rootView
                                                .findViewById(R.id.newChat_help);
                                        help.setVisibility(View.GONE);
                                    }
                                    mCompleteListView.setAdapter(adapter);
                                    Toast.makeText(getActivity().getApplicationContext(), "Chat Deleted Succesfully", Toast.LENGTH_LONG).show();
                                } catch (SQLiteException e) {
                                    Log.e("Delete Conversation", e.toString());
                                    if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                                        LogEncryption.logChecker(e, logConfigured, log);
                                    }
                                }


                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }

                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                try {
                    // When the contact is null, c.getName() throws a NullPointerException, and the
                    // catch shows the same dialog with a generic question.
                    builder.setMessage("Delete conversation with " + c.getName() + "?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                } catch (Exception e) {
                    builder.setMessage("Delete conversation?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }

            }
        } else if (val.getGroupId() != 0) {
            if (menuItemName.equals("Delete Conversation")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                try {
                                    // Same update-and-reload sequence as the one-to-one case,
                                    // applied to the group chat's row.
                                    d.updateChatStatus(val.getId());
                                    u = d.getUserProfile(savedValues.getString("fromNumber", ""));
                                    listOfChats = d.getAllChat(u.getChatStatus());

                                    ChatAdapter adapter = new ChatAdapter(getActivity().getApplicationContext(), listOfChats);

                                    if (listOfChats.size() <= 0) {
                                        mCompleteListView.setVisibility(View.GONE);
                                        LinearLayout help = (LinearLayout) rootView
                                                .findViewById(R.id.newChat_help);
                                        help.setVisibility(View.VISIBLE);
                                    } else {
                                        mCompleteListView.setVisibility(View.VISIBLE);
                                        LinearLayout help = (LinearLayout) rootView
                                                .findViewById(R.id.newChat_help);
                                        help.setVisibility(View.GONE);
                                    }
                                    mCompleteListView.setAdapter(adapter);
                                    Toast.makeText(getActivity().getApplicationContext(), "Chat Deleted Succesfully", Toast.LENGTH_LONG).show();
                                } catch (SQLiteException e) {
                                    Log.e("Delete Conversation", e.toString());
                                    if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                                        LogEncryption.logChecker(e, logConfigured, log);
                                    }
                                }


                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }

                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure you want to delete full conversation?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }

        }


        // The selection is reported as consumed for every item, including ones that did nothing.
        return true;
    }

    /**
     * Static redraw callable from elsewhere with any Context. It reopens the database and
     * preferences, reloads the profile and its chats, and sets a new adapter. Any exception, such
     * as help still being null, is caught and logged only when logging and debug mode are both on.
     */
    public static void refresh(Context context) {

        try {
            d = dbObject.dbConnection(context);

            String preferences = context.getString(R.string.preferences);
            savedValues = context.getSharedPreferences(
                    preferences, Context.MODE_PRIVATE);
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion > Build.VERSION_CODES.GINGERBREAD) {
                savedValues = context.getSharedPreferences(
                        preferences, Context.MODE_MULTI_PROCESS);
            }

            u = d.getUserProfile(savedValues.getString("fromNumber", ""));
            listOfChats = d.getAllChat(u.getChatStatus());
            ChatAdapter adapter = new ChatAdapter(context.getApplicationContext(), listOfChats);

            // Views are touched only once onCreateView has set the list view; before that only the
            // static data is refreshed.
            if (mCompleteListView != null) {
                mCompleteListView.setAdapter(adapter);

                if (listOfChats.size() <= 0) {
                    mCompleteListView.setVisibility(View.GONE);
                    help.setVisibility(View.VISIBLE);
                } else {
                    mCompleteListView.setVisibility(View.VISIBLE);
                    help.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
                LogEncryption.logChecker(e, logConfigured, log);
            }
            e.printStackTrace();
        }
    }

    /**
     * Lets background code run view updates on the main thread; the runnable runs later, not
     * before this call returns.
     */
    public static void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    /**
     * Opens the shared preferences: private mode first, replaced by a multi-process handle on API
     * levels above Gingerbread.
     */
    void init()
    {	String preferences = getString(R.string.preferences);
        savedValues = getActivity().getSharedPreferences(
                preferences, Context.MODE_PRIVATE);
        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion > Build.VERSION_CODES.GINGERBREAD)
        {
            savedValues = getActivity().getSharedPreferences(
                    preferences, Context.MODE_MULTI_PROCESS);
        }

    }

    /**
     * Sends a StatusInfo built from data and the fixed status "online" to the Lambda invoker's
     * DynamoDBEntry on a background thread. Errors while setting up the invoker are only logged.
     */
    public void updateStatus(String data) throws UnsupportedEncodingException {

        try {
            AmazonLambdaObject aLO = new AmazonLambdaObject(getActivity().getApplicationContext());
            final AmazonLambdaInterface invoker = aLO.getInvokerObject();
            StatusInfo datainfo = new StatusInfo(data, "online");

            AsyncTask<StatusInfo, Void, String> task = new AsyncTask<StatusInfo, Void, String>() {
                @Override
                protected String doInBackground(StatusInfo... params) {
                    try {
                        // A LambdaFunctionException becomes a null result, which onPostExecute
                        // skips.
                        return invoker.DynamoDBEntry(params[0]);
                    } catch (LambdaFunctionException lfe) {
                        Log.e("LambdaFunctionException", "Failed to invoke ", lfe);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        return;
                    }

                    Log.e("Result", result);
                }
            };

            // Use default executor
            task.execute(datainfo);

        } catch (Exception e1) {
            Log.e("ChatScreen set status", e1.toString());
        }
    }

    /**
     * Current local time as zero-padded "yyyy-MM-dd HH:mm:ss" on a 24-hour clock, using the
     * device's default time zone.
     */
    public String getTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    /**
     * From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor.
     * Naming the thread pool lets this task run beside others; older versions fall back to
     * execute.
     */
    @SafeVarargs
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
    }

    /**
     * Generates a new 2048-bit RSA pair into MyPrivatekey and MyPublicKey. If RSA is unavailable,
     * both fields keep their previous values, which are null on first use.
     */
    void GenrateRSAkeys() {

        KeyPair key;
        try {
            KeyPairGenerator RSAkeyGenSender = KeyPairGenerator.getInstance("RSA");
            RSAkeyGenSender.initialize(2048);
            key = RSAkeyGenSender.generateKeyPair();

            MyPrivatekey = key.getPrivate();
            MyPublicKey = key.getPublic();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /**
     * Background task for a status update: params[0] is the user's number and params[1] the status
     * string. It always returns null.
     */
    private class UpdateUserStatusTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The AWS wrappers are built on this background thread just before use. If
                // initObjects failed, db may be null; the NullPointerException is caught and
                // logged.
                initObjects();
                db.updateUserStatus(params[0], params[1]);

            } catch (Exception e) {
                if (!(logConfigured == false || MessageReceivingService.debugMode == false)){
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
     * Rebuilds the options menu of the activity stored in onCreateView. If no activity has been
     * stored yet, the exception is caught and logged.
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
     * Logs the exception; a log file above 10,000,000 bytes is emptied first.
     */
    public static void logChecker(Exception e1) {
        try {
            File file;
            // The log file lives under a Tello/logs folder in external storage.
            String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + "logs"
                    + File.separator + "TelloLog.txt";

            file = new File(FILE_PATH);


            if (file.exists()) {
                // PrintWriter(File) truncates the file on open, so writing an empty string and
                // closing leaves it at zero bytes before the next entry.
                if (file.length() > 10000000) {
                    PrintWriter writer = new PrintWriter(file);
                    writer.print("");
                    writer.close();
                }
            }
            // Uses the shared log4j logger. If it was never configured this throws, and the catch
            // only logs again when logConfigured is true.
            log.error(e1, e1);
        } catch (Exception e) {
            e.printStackTrace();
            if (logConfigured) {
                log.error(e, e);
            }
        }
    }

}
