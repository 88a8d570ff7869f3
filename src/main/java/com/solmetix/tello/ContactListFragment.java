/*
 * Shows the device phonebook as a list of registered and unregistered contacts and lets the user
 * open a message screen for registered ones. On view creation the list is filled at once from the
 * local database, then, when online, the readContacts task reads the phone's contacts and
 * normalizes their numbers. The task asks DynamoDBConfiguration which numbers belong to users,
 * splits the contacts into the two groups, shows the merged list, saves the registered ones
 * locally and sends their numbers to a Lambda function. Most state is held in static fields shared
 * by the fragment, the background task, the refresh method and BaseActivity, so onCreateView must
 * run before the task or refresh touch them.
 */
package com.solmetix.tello;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonLambdaInterface;
import com.solmetix.tello.helper.AmazonLambdaObject;
import com.solmetix.tello.helper.BMContact;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.DataEntryInfo;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.MessageScreen;
import com.solmetix.tello.view.PhonebookAdapter;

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

public class ContactListFragment extends Fragment{

    /**
     * Remote user lookup; stays null if its constructor throws in onCreateView, and readContacts
     * then fails on it inside a caught block.
     */
    public static DynamoDBConfiguration db;
	/**
	 * Every normalized number already read; a number seen in an earlier run is skipped, so
	 * interList gets no duplicates when the task runs again.
	 */
	public static ArrayList<String> contacts;
	public static SharedPreferences savedValues;
	public String diff;
	public static boolean logCofigured;
	public static Logger log;
	public static dbAdapter d;
	public String Time;
	/**
	 * Merged list shown after a lookup: registered contacts first, then unregistered ones.
	 */
	static List<Contact> listOfPhonebook;
	public static boolean inBackground = true;
	/**
	 * Phonebook contacts, other than the user's own number and numbers shorter than five
	 * characters, that are sent to the remote lookup.
	 */
	static List<Contact> interList;
	/**
	 * When true, onCreateView starts a second read and registers the contacts observer.
	 */
	public static boolean checker = false;
	public static PhonebookAdapter adapter;
	public static String testData;
	static ListView mCompleteListView;
	TextView loadtv;
	EditText search;
	MyContentObserver contentObserver = new MyContentObserver();
	/**
	 * When true, onPostExecute reapplies the search box text as a filter after the list is
	 * refilled.
	 */
	public boolean searching = false;
	public View rootView;
	/**
	 * Bound to the main looper, so runnables posted through runOnUI run on the UI thread from any
	 * thread.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contacts, container, false);
        // The flag is reset first so every later logging call is skipped if configuring log4j
        // throws.
        logCofigured = false;
        try {
            log = Log4jConfiguration.configureLog4j(ContactListFragment.class);
            logCofigured = true;
        } catch (Exception e1) {
            logCofigured = false;
        }
        try {
            db = new DynamoDBConfiguration(getActivity().getApplicationContext());
        } catch (Exception e1) {
            e1.printStackTrace();
            if (logCofigured) {
                log.error(e1, e1);
            }
        }
        interList = new ArrayList<>();
        contacts = new ArrayList<String>();
        // Local database adapter; its stored contacts fill the list before any network work.
        d = dbObject.dbConnection(getActivity().getApplicationContext());
        Time = "";

        String preferences = getString(R.string.preferences);
        savedValues = getActivity().getSharedPreferences(
                preferences,
                Context.MODE_PRIVATE);

        // From API 10 onward the multi-process mode replaces the private handle, so values written
        // by other processes are read again.
        if (Build.VERSION.SDK_INT > 9) {
            savedValues = getActivity().getSharedPreferences(
                    preferences, Context.MODE_MULTI_PROCESS);
        }


        mCompleteListView = (ListView) rootView.findViewById(R.id.completeList);
        listOfPhonebook = new ArrayList<Contact>();
        List<String> tempList = new ArrayList<String>();
        List<Contact> contactList = d.getAllContact();
        // Every locally stored contact is treated as registered, so all of them can open a chat.
        for (Contact c : contactList) {
            c.reg = true;
        }

        if (contactList.size() > 0) {
            // Sorted by name after capitalizing the first letter at the start and after each
            // period, so "bob" sorts as "Bob".
            Collections.sort(contactList, new Comparator<Contact>() {
                @Override
                public int compare(Contact object1, Contact object2) {
                    String a = convertSentenceCase(object1.getName());
                    String b = convertSentenceCase(object2.getName());
                    return a.compareTo(b);
                }
            });
        }

        loadtv = (TextView) rootView.findViewById(R.id.loadingtxtview);
        adapter = new PhonebookAdapter(getActivity().getApplicationContext(), contactList);
        mCompleteListView.setAdapter(adapter);
        // The phonebook read and remote lookup start only with connectivity; offline, the locally
        // stored list stays on screen.
        if (DynamoDBConfiguration.CheckConnectivity(getActivity())) {
            executeAsyncTask(new readContacts());
        }

        if (checker) {
            if (DynamoDBConfiguration.CheckConnectivity(getActivity())) {
                executeAsyncTask(new readContacts());
            }
        }


        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    final Intent temp = getActivity().getIntent();
                    if (temp != null && temp.getExtras() != null) {
                        final Contact val = (Contact) parent.getItemAtPosition(position);
                        // Either way, only a contact marked registered opens MessageScreen with
                        // its name and number; others get an invite prompt.
                        if (val.reg) {
                            final Intent i = new Intent(getActivity(), MessageScreen.class);
                            i.putExtra("Name", val.getName());
                            i.putExtra("Number", val.getNumber());
                            startActivity(i);
                        } else {
                            Toast.makeText(getActivity(), "Please invite the contact first!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        final Contact val = (Contact) parent.getItemAtPosition(position);
                        if (val.reg) {
                            final Intent i = new Intent(getActivity(), MessageScreen.class);
                            i.putExtra("Name", val.getName());
                            i.putExtra("Number", val.getNumber());
                            startActivity(i);
                        } else {
                            Toast.makeText(getActivity(), "Please invite the contact first!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    if (logCofigured) {
                        LogEncryption.logChecker(e, logCofigured, log);
                    }
                }
            }

        };

        mCompleteListView.setOnItemClickListener(itemClickListener);


        if (checker) {
            getActivity().getApplicationContext().getContentResolver()
                    .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        }

        return rootView;
    }


    /**
     * Builds a list of the contacts' numbers in the same order, used as the Lambda payload.
     */
    public List<String> convertToStringArray(List<Contact> listOfPhonebook2) {
		List<String> numbers = new ArrayList<String>();
		for(int loop1 = 0; loop1 < listOfPhonebook2.size(); loop1++){
			numbers.add(listOfPhonebook2.get(loop1).getNumber());
		}
		return numbers;
		
	}


	/**
	 * Uppercases the first word character at the start and after each period, leaving other
	 * letters as they are; for example "alice. bob" becomes "Alice. Bob". The buffer length never
	 * changes, so matcher positions stay valid while replacing.
	 */
	public static String convertSentenceCase(String input) {
		StringBuffer buffer = new StringBuffer(input);
		Pattern pattern = Pattern.compile("(^|\\.)\\s*(\\w)");
		Matcher matcher = pattern.matcher(buffer);
		while (matcher.find()) {
			buffer.replace(matcher.end() - 1, matcher.end(), matcher.group(2)
					.toUpperCase());
		}
		return buffer.toString();
	}

	/**
	 * Dumps the current logcat buffer with "logcat -d" and appends it line by line to the error
	 * log file, closing the reader and destroying the process even on failure.
	 */
	public void saveLog() {
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				appendLog(line);
			}
		} catch (Exception e) {
			Log.e("Saving Log File", e.toString());
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Appends one line to sdcard/Errorlog.txt, creating the file when missing; the writer is
	 * opened and closed for each line.
	 */
	public void appendLog(String text) {

		File logFile = new File("sdcard/Errorlog.txt");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
				e.printStackTrace();
			}
		}
		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
					true));
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Posts the runnable to the main-looper handler, so it runs later on the UI thread.
	 */
	public static void runOnUI(Runnable runnable) {
		UIHandler.post(runnable);
	}

    /**
     * Reads the phonebook and does the registered lookup on a worker thread, then updates the
     * list, saves the registered contacts and starts the sync on the UI thread.
     */
    private class readContacts extends AsyncTask<String, Void, String> {


               @Override
		protected String doInBackground(String... params) {
            String result = "";
            try {
                int count = 0;
                String preferences = getString(R.string.preferences);
                savedValues = getActivity().getSharedPreferences(
                        preferences,
                        Context.MODE_PRIVATE);

                if (Build.VERSION.SDK_INT > 9) {
                    savedValues = getActivity().getSharedPreferences(
                            preferences, Context.MODE_MULTI_PROCESS);
                }

                String contactName = null;
                String mobileNumber = null;
                // Only the row id, display name and number columns are read.
                String[] projection = new String[3];

                projection[0] = ContactsContract.CommonDataKinds.Phone._ID;
                projection[1] = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                projection[2] = ContactsContract.CommonDataKinds.Phone.NUMBER;
                Cursor cur = getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection, null, null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                + " ASC");
                try {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        contactName = cur.getString(cur
                                .getColumnIndex(projection[1]));
                        mobileNumber = cur.getString(cur
                                .getColumnIndex(projection[2]));
                        if (mobileNumber == null) {
                            continue;
                        }
                        // Normalizes the number: whitespace is removed, then anything except
                        // digits, "+", "*" and "#" is removed. For example "(0044) 20-7946"
                        // becomes "0044207946", then "+44207946". A number such as "07700 900123"
                        // with saved countrycode 44 becomes "+447700900123".
                        mobileNumber = mobileNumber.replaceAll("\\s", "");
                        mobileNumber = mobileNumber.replaceAll("[^\\d+*#]", "");
                        if (mobileNumber.startsWith("00")) {
                            mobileNumber = mobileNumber.replaceFirst("00", "+");
                        } else if (!mobileNumber.startsWith("+")
                                && mobileNumber.startsWith("0")) {
                            mobileNumber = mobileNumber.replaceFirst("0", "+"
                                    + savedValues.getString("countrycode", ""));
                        }

                        // Only the first occurrence of each normalized number is kept, under the
                        // name of the first row that had it.
                        if (!contacts.contains(mobileNumber)) {
                            contacts.add(mobileNumber);
                            Contact c = new Contact();
                            c.setName(contactName);
                            c.setNumber(mobileNumber);
                            // The user's own number and numbers shorter than five characters are
                            // left out of the lookup.
                            if (!mobileNumber.equals(savedValues.getString(
                                    "fromNumber", ""))
                                    && mobileNumber.length() >= 5) {
                                interList.add(c);
                            }
                        }
                    }
                }
                } finally {
                    // The cursor is closed even if reading a row throws.
                    cur.close();
                }

                // This local list hides the static contacts field for the rest of the method.
                List<BMContact> contacts;
                try {
                    getTime();
                    contacts = new ArrayList<BMContact>();
                } catch (Exception e) {
                    if (logCofigured) {
                        LogEncryption.logChecker(e, logCofigured, log);
                    }
                    e.printStackTrace();
                    return contactName;
                }
                try {
                    // If the lookup throws, contacts stays the empty list made above, so the split
                    // below is skipped and listOfPhonebook keeps its earlier content.
                    contacts = db.getUsersByNumber(interList, getActivity().getApplicationContext());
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
                        return contactName;
                    }
                }
                try {
                    if (contacts.size() > 0) {
                        // Starts from every looked-up contact and removes those found registered;
                        // what is left becomes the unregistered group.
                        List<Contact> unReg = new ArrayList<Contact>(interList);

                        List<Contact> regist = new ArrayList<Contact>();
                        regist = convertBMtoContacts(contacts);
                        int regsize = regist.size();

                        // Drop every registered number from the unregistered list
                        for (int i = 0; i < unReg.size();i++) {
                            // Numbers are compared without "+", so "+447700" and "447700" match.
                            // On a match both entries are removed and both indexes step back so
                            // the next element is not skipped.
                            String temp1 = unReg.get(i).getNumber();
                            temp1 = temp1.replace("+", "");
                            for (int j = 0; j < regist.size();j++) {
                                String temp2 = regist.get(j).getNumber();
                                temp2 = temp2.replace("+", "");
                                if (temp1.contentEquals(temp2)) {
                                    unReg.remove(i);
                                    regist.remove(j);
                                    i--;
                                    j--;
                                    count++;
                                }
                            }
                            // Once as many matches as registered contacts have been found, the
                            // rest of unReg can't match and the scan stops.
                            if (count == regsize) {
                                break;
                            }
                        }
                        // Each convertBMtoContacts call builds new lists and new Contact objects,
                        // so listOfPhonebook, regist and BaseActivity.Reg_contacts don't share
                        // entries; setting reg here doesn't touch Reg_contacts.
                        listOfPhonebook = convertBMtoContacts(contacts);

                        for (Contact c : listOfPhonebook) {
                            c.reg = true;
                        }

                        for (Contact x : unReg) {
                            x.reg = false;
                        }
                        listOfPhonebook.addAll(unReg);
                        BaseActivity.unReg_contacts = unReg;
                        BaseActivity.Reg_contacts = convertBMtoContacts(contacts);
                    }
                } catch (Exception e) {
                    if (logCofigured) {
                        LogEncryption.logChecker(e, logCofigured, log);
                    }
                    e.printStackTrace();
                }
                // The value returned is the last name read, or the exception text; onPostExecute
                // doesn't use it.
                result = contactName;


            } catch (Exception e) {
                if (logCofigured) {
                    LogEncryption.logChecker(e, logCofigured, log);
                }
                result = e.toString();
            }

            return result;
		}

		@Override
		protected void onPostExecute(final String result) {

			try {
				savedValues = getActivity().getSharedPreferences(
						"PreferencesFile", Context.MODE_PRIVATE);

				if (Build.VERSION.SDK_INT > 9) {
					savedValues = getActivity().getSharedPreferences(
							"PreferencesFile", Context.MODE_MULTI_PROCESS);
				}



				// The loading text goes whatever was found. With an empty list nothing is saved or
				// synced.
				loadtv.setVisibility(View.GONE);
				// An empty merged list leaves the current adapter untouched, so the locally stored
				// list stays visible.
				if (listOfPhonebook.size() > 0) {
					// The adapter set in onCreateView is normally present, so the list is usually
					// refilled in place.
					if (mCompleteListView.getAdapter() == null) {
						adapter = new PhonebookAdapter(getActivity().getApplicationContext(),listOfPhonebook);
						mCompleteListView.setAdapter(adapter);
						
					} else {
						((PhonebookAdapter) mCompleteListView.getAdapter()).refill(listOfPhonebook);
					}

					if (searching) {
						search = (EditText) rootView.findViewById(R.id.search_edittext);
						search.requestFocus();
						String query = search.getText().toString();
						adapter = (PhonebookAdapter) mCompleteListView.getAdapter();
						adapter.filter(query);
					}
					  
					  try {
                          d = dbObject.dbConnection(getActivity().getApplicationContext());
						  // The Lambda sync starts only when the registered contacts were saved
						  // locally.
						  if (d.saveContacts(BaseActivity.Reg_contacts)) {
								syncContact(
										convertToStringArray(BaseActivity.Reg_contacts),
										savedValues.getString("fromNumber", ""));
							} 
					  	  }catch (SQLiteException e) 
                          {   Log.d("Database Error", e.toString());
                          		if (logCofigured) {
								LogEncryption.logChecker(e, logCofigured, log);
                              	}
                           } catch (Exception e) {
                      	
                          	if (logCofigured) {
                              LogEncryption.logChecker(e, logCofigured, log);
                          	}
                           }
                    
				}

			} catch (Exception e) {

			}
			
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, showing the loading text.
			loadtv.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	public long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Keeps each looked-up user that matches a phonebook number exactly, including the "+", taking
	 * the name from the phonebook and the ARN and images from the lookup. The first phonebook
	 * match is used, duplicate numbers are kept once, and the result is sorted by sentence-cased
	 * name.
	 */
	public List<Contact> convertBMtoContacts(List<BMContact> contacts) {
		List<Contact> contactList = new ArrayList<Contact>();
		List<String> numbers = new ArrayList<String>();
		for (int loop1 = 0; loop1 < contacts.size(); loop1++) {
			for (int loop2 = 0; loop2 < interList.size(); loop2++) {
				if (interList.get(loop2).getNumber()
						.equals(contacts.get(loop1).getNumber())) {
					Contact c = new Contact();
					c.setName(interList.get(loop2).getName());
					c.setNumber(contacts.get(loop1).getNumber());
					c.setArn(contacts.get(loop1).getArn());
					c.setProfileImage(contacts.get(loop1).getProfileImage());
					c.setThumbnail(contacts.get(loop1).getThumbnail());
					if (!numbers.contains(c.getNumber())) {
						numbers.add(c.getNumber());
						contactList.add(c);
					}
					break;
				}
			}
		}
		if (contactList.size() > 0) {
			Collections.sort(contactList, new Comparator<Contact>() {

				@Override
				public int compare(Contact object1, Contact object2) {
					String a = convertSentenceCase(object1.getName());
					String b = convertSentenceCase(object2.getName());
					return a.compareTo(b);
				}
			});
		}
		return contactList;
	}

	   @Override
		public void onDestroy() {
			super.onDestroy();
			// Removes the phonebook observer so contact changes no longer start reads after the
			// fragment is gone.
			getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		}

	/**
	 * Watches the device contacts and, when online, starts another readContacts on each change.
	 */
	private class MyContentObserver extends ContentObserver {
		
         public MyContentObserver() {

			// A null handler means onChange is not posted to a particular looper.
			super(null);
		}
         @Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);
			 
			 if (DynamoDBConfiguration.CheckConnectivity(getActivity())) {
				 executeAsyncTask(new readContacts());
				}
			 Log.e("contact", "refresh called");
			
		}
     
     
     }

	/**
	 * Rebuilds the list from the local database with a new adapter; unlike onCreateView it doesn't
	 * mark the contacts as registered. It needs mCompleteListView set by onCreateView, and any
	 * failure is only logged.
	 */
	public static void refresh(final Context context) {
		try { 
			d = dbObject.dbConnection(context);
			listOfPhonebook = new ArrayList<Contact>();
			List<String> tempList = new ArrayList<String>();
			List<Contact> contactList = d.getAllContact();

			if (contactList.size() > 0) {
				Collections.sort(contactList, new Comparator<Contact>() {
					@Override
					public int compare(Contact object1, Contact object2) {
						String a = convertSentenceCase(object1.getName());
						String b = convertSentenceCase(object2.getName());
						return a.compareTo(b);
					}
				});
			}
			PhonebookAdapter adapter = new PhonebookAdapter(context,contactList);
			mCompleteListView.setAdapter(adapter);

		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
			e.printStackTrace();

		}
}

	/**
	 * Sends the user's number and the registered numbers to the Lambda status function on a
	 * background thread; a non-null result is only logged.
	 */
	private void syncContact(List<String> list, String fromnumber) {
		AmazonLambdaObject aLO = new AmazonLambdaObject(getActivity().getApplicationContext());
		final AmazonLambdaInterface invoker = aLO.getInvokerObject();
		
		final DataEntryInfo datainfo = new DataEntryInfo(fromnumber, list);
		// Started with plain execute, so on newer API levels it runs on the default serial
		// executor, unlike tasks started through executeAsyncTask.
		new AsyncTask<DataEntryInfo, Void, String>() {
			@Override
			protected String doInBackground(DataEntryInfo... params) {
				String result = null;
				try {
					result = invoker.StatusOnlineFunction(params[0]);
				} catch (LambdaFunctionException lfe) {
					Log.e("LambdaFunctionException", "Failed to invoke ", lfe);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					return;
				}
				else {
					Log.e("Result", result);
				}
			}
		}.execute(datainfo);

	}

	@TargetApi(11)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
			T... params) {
		// From API 11 the thread pool executor is used, so a new task runs alongside others
		// instead of queuing behind them on the default executor.
		if (Build.VERSION.SDK_INT >= 11) {
			// Run on the thread pool executor
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			// Call just normal Execute
			asyncTask.execute(params);
		}
	}


	/**
	 * Logs the exception; a log file above 10,000,000 bytes (about 9.5 MiB) is emptied first.
	 */
	public static void logChecker(Exception e) {
		try {
			// The log file sits at Tello/logs/TelloLog.txt under external storage.
			String FILE_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "Tello" + File.separator + "logs"
					+ File.separator + "TelloLog.txt";
			File file = new File(FILE_PATH);
			if (file.exists()) {
				if (file.length() > 10000000) {
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				}
			}
			// If log was never configured this throws; the catch prints the trace and logs again
			// only when logCofigured is true.
			log.error(e, e);
		} catch (Exception e2) {
			e2.printStackTrace();
			if (logCofigured) {
				log.error(e2, e2);
			}
		}
	}

}
