/*
 * Lists every contact from the local database as a forward target. Tapping a contact asks for
 * confirmation; on OK it opens BaseActivity if the host intent carried a "messages" extra,
 * otherwise MessageScreen. It passes the name, number and messages, plus any shared content from
 * an ACTION_SEND host intent added by attachment(), then finishes the host activity.
 */
package com.solmetix.tello;

import android.app.AlertDialog;
import android.content.Context;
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
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.MessageScreen;
import com.solmetix.tello.view.PhonebookAdapter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This Fragment shows the Select Contact For Forward screen, used to pick a contact to
 * forward messages or shared content to.
 */

public class SelectContactForForward extends Fragment {
    PhonebookAdapter mAdapter;
    public static SharedPreferences savedValues;
    public static dbAdapter database;
    ListView mListView;
    /**
     * Filled from database.getAllContact, with reg set to true on each entry before the list
     * reaches the adapter.
     */
    List<Contact> mParticipants;
    /**
     * Stays null unless the host intent carries "messages"; that null check later picks the target
     * activity.
     */
    public String messages;
    public static Logger log;
    public static boolean logConfigured;
    public LinearLayout registrationHeaderProgress;
    public View rootView;
    /**
     * The host activity's intent, kept for attachment() to read the shared content from.
     */
    private Intent intent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_select_contact_for_forward, container, false);

        database = dbObject.dbConnection(getActivity().getApplicationContext());
        Intent i = getActivity().getIntent();
        intent = getActivity().getIntent();

        logConfigured = false;
        try {
            log = Log4jConfiguration.configureLog4j(SelectContactForForward.class);
            logConfigured = true;
        } catch (Exception e) {
            logConfigured = false;
        }
        messages = null;

        try {
            // Because containsKey is checked first, the "" default of getString applies only when
            // the key maps to null.
            if (i.getExtras() != null && i.getExtras().containsKey("messages")) {
                messages = i.getExtras().getString("messages", "");
            }
        } catch (Exception e) {
            if (logConfigured) {
                LogEncryption.logChecker(e, logConfigured, log);
            }
        }

        // bindComponents must run first because init sets the adapter on mListView.
        bindComponents();
        init();

        AdapterView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Contact temp = (Contact) parent.getItemAtPosition(position);


                // Null items and contacts with id 0 get no dialog, so tapping them does nothing.
                if (temp != null && temp.getId() != 0) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    try {
                                        // BaseActivity is the default target; MessageScreen
                                        // replaces it only when no messages were passed.
                                        Intent i = new Intent(getActivity(), BaseActivity.class);

                                        if (messages == null) {
                                            i = new Intent(getActivity(), MessageScreen.class);
                                        }

                                        i.putExtra("Name", temp.getName());
                                        i.putExtra("Number", temp.getNumber());
                                        i.putExtra("messages", messages);
                                        // Finishing the host activity means Back does not return
                                        // to this picker.
                                        startActivity(attachment(i));
                                        getActivity().finish();
                                    } catch (Exception e) {
                                        Log.e("Forward Messages", e.toString());

                                        if (logConfigured && MessageReceivingService.debugMode) {
                                            LogEncryption.logChecker(e, logConfigured, log);
                                        }
                                    }

                                    break;
                            }
                        }
                    };

                    // Cancel shares the listener but has no case in the switch, so it only
                    // dismisses the dialog.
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

    /**
     * Copies shared content only for ACTION_SEND. Later putExtra calls override earlier ones:
     * "image/jpeg" gives "IMAGE" and copies the clip data, "application/pdf" gives "FILE", and
     * "text/x-vcard" ends as "XVCARD". Text without a stream gives "TEXT" plus the text itself.
     */
    private Intent attachment(Intent i) {
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            i.putExtra("attachment", true);
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    Uri sendingFile = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    // If the MIME type is missing or has no "/", the exception is caught and
                    // logged. The "attachment" flag stays true but no type or data is set.
                    String type = intent.getType().split("/")[0].toUpperCase();
                    i.putExtra("type", type);
                    i.setData(sendingFile);
                    if (type.equals("IMAGE")) {
                        i.setClipData(intent.getClipData());
                    }
                    // application/* content is sent as a generic file
                    if (type.equals("APPLICATION")) {
                        i.putExtra("type", "FILE");
                    }
                    if (intent.getType().split("/")[1].equalsIgnoreCase("x-vcard")) {
                        i.putExtra("type", "XVCARD");
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                i.putExtra("type", "TEXT");
                i.putExtra(Intent.EXTRA_TEXT, extras.getCharSequence(Intent.EXTRA_TEXT));
            }
        }
        return i;
    }

    private void bindComponents() {
        mListView = (ListView) rootView.findViewById(R.id.contacts_list);
    }

    /**
     * Opens shared preferences the same way as the Security screen: private mode first, then
     * multi-process mode on API levels above 9.
     */
    private void init() {
        String preferences = getString(R.string.preferences);
        savedValues = getActivity().getSharedPreferences(preferences, Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT > 9)
            savedValues = getActivity().getSharedPreferences(preferences, Context.MODE_MULTI_PROCESS);

        mParticipants = new ArrayList<Contact>();
        mParticipants = database.getAllContact();
        Iterator<Contact> iterator = mParticipants.iterator();
        while (iterator.hasNext()) {
            iterator.next().reg = true;
        }
        mAdapter = new PhonebookAdapter(getActivity(), mParticipants);
        // The adapter wraps the list returned from the database, with every entry's reg flag set.
        mListView.setAdapter(mAdapter);
    }

    /**
     * Empties the log file under external storage once it grows past 10,000,000 bytes, then writes
     * the exception to the log. A failure during this is printed, and logged only when logging is
     * configured.
     */
    public static void logChecker(Exception e) {
        try {
            final String FILE_PATH = Environment.getExternalStorageDirectory()
                    + File.separator + "Tello" + File.separator + "logs" + File.separator + "TelloLog.txt";
            File sendfile = new File(FILE_PATH);
            if (sendfile.exists()) {
                if (sendfile.length() > 10000000) {
                    PrintWriter writer = new PrintWriter(sendfile);
                    writer.print("");
                    writer.close();
                }
            }
            log.error(e, e);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (logConfigured) {
                log.error(ex, ex);
            }
        }
    }
}
