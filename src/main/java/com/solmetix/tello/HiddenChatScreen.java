package com.solmetix.tello;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.HiddenMessageAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;

/**
 * Hidden (self-destructing) chat with one contact. Opening it makes the contact's hidden chat row
 * and, once per chat, sends the own public key ({h_public, h_smi}, kept locally as a
 * hidden_extra row); the peer answers with {h_session, h_smi}. Messages go out as
 * {h_msg, h_smi}. Received unread messages stay covered until tapped (HiddenMessageAdapter, which
 * then sends the read report through SendReportMessage), and with a timer set the adapter deletes
 * read messages once it runs out; this screen redraws the list every second for that.
 * StateMachine is 7 while this screen is in front, 8 otherwise.
 */
public class HiddenChatScreen extends ActionBarActivity {
	private static Logger log;
	private static boolean logCofigured = false;
	public static String toNumber = "";
	public static ListView mCompleteListView;
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	static HiddenMessageAdapter adapter;
	static int chatId;
	private static final String[] TIMER_LABELS = { "Off", "2 seconds", "5 seconds", "10 seconds", "30 seconds", "1 minute" };
	public static SharedPreferences savedValues;
	private dbAdapter d;
	private Contact contact;
	private EditText messageText;

	/** Redraws the list each second so the adapter counts down and deletes read messages. */
	private final Runnable countdown = new Runnable() {
		@Override
		public void run() {
			try {
				String timer = d.getChatTimmer(chatId);
				if (adapter != null && timer != null && !timer.equals("off") && !timer.equals("notset"))
					adapter.notifyDataSetChanged();
			} catch (Exception e) {
				if (logCofigured)
					LogEncryption.logChecker(e, logCofigured, log);
			}
			UIHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hidden_chat_screen);
		try {
			log = Log4jConfiguration.configureLog4j(HiddenChatScreen.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences, MODE_PRIVATE);
		if (Build.VERSION.SDK_INT > 9)
			savedValues = getSharedPreferences(preferences, MODE_MULTI_PROCESS);
		d = dbObject.dbConnection(getApplicationContext());

		toNumber = getIntent().getStringExtra("Number");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
		actionBar.setIcon(R.drawable.notify_logo);
		actionBar.setTitle(getIntent().getStringExtra("Name"));
		actionBar.setSubtitle("Hidden chat");

		mCompleteListView = (ListView) findViewById(R.id.hidden_list);
		messageText = (EditText) findViewById(R.id.hidden_message);
		try {
			contact = d.getContactFromNumber(toNumber);
			chatId = d.getHiddenChatId(contact.getId());
			if (chatId == 0)
				chatId = d.newHiddenChat(contact.getId());
			if (d.getHiddenChatKeys(chatId).getId() == 0)
				sendPublicKey();
			adapter = new HiddenMessageAdapter(this, d.getAllMessages(chatId));
			mCompleteListView.setAdapter(adapter);
			// Forwarded text is sent once, as MessageScreen and GroupScreen do.
			if (getIntent().getStringExtra("messages") != null) {
				sendMessage(getIntent().getStringExtra("messages"));
				getIntent().removeExtra("messages");
			}
		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
		findViewById(R.id.hidden_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = messageText.getText().toString().trim();
				if (text.length() > 0) {
					sendMessage(text);
					messageText.setText("");
				}
			}
		});
	}

	/**
	 * Starts the key exchange: a key row for the chat holding a new own AES session key (the
	 * peer's session key is saved into the row when {h_session} comes back) and the own public key
	 * sent to the contact.
	 */
	private void sendPublicKey() throws Exception {
		UserProfile u = d.getUserProfile(savedValues.getString("fromNumber", ""));
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		d.insertHiddenKeys(chatId, contact.getId(), Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP));
		String smi = newSmi();
		Map<String, String> map = new HashMap<String, String>();
		map.put("h_public", u.getPublicKey());
		map.put("h_smi", smi);
		String json = new Gson().toJson(map);
		d.saveMessage(chatId, "hidden_extra", "pending", json, contact.getId(), "", "", "", "", "false", smi, "");
		executeAsyncTask(new SendMessage(getApplicationContext()), contact.getArn(), json, smi);
	}

	/** Saves the text as a pending sent row and publishes {h_msg, h_smi} to the contact. */
	private void sendMessage(String text) {
		try {
			String smi = newSmi();
			d.saveMessage(chatId, "sent", "pending", text, contact.getId(), "", "", "", "", "false", smi, "");
			d.addChatTimestamp(chatId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
			refreshWithOutPositionChange(getApplicationContext());
			Map<String, String> map = new HashMap<String, String>();
			map.put("h_msg", text);
			map.put("h_smi", smi);
			executeAsyncTask(new SendMessage(getApplicationContext()), contact.getArn(), new Gson().toJson(map), smi);
		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
	}

	private String newSmi() {
		return System.currentTimeMillis() + "+" + savedValues.getString("fromNumber", "").replaceAll("[^\\d]", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		StateMachine.setCurrentstate(StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE);
		refreshWithOutPositionChange(getApplicationContext());
		UIHandler.postDelayed(countdown, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StateMachine.setCurrentstate(StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_NOT_ACTIVE);
		UIHandler.removeCallbacks(countdown);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCompleteListView != null && mCompleteListView.getContext() == this) {
			mCompleteListView = null;
			adapter = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hidden_chat_screen, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.hidden_timer) {
			// Item 0 turns the timer off; items 1-5 store codes 1-5 (2, 5, 10, 30, 60 s).
			new AlertDialog.Builder(this).setTitle("Self-destruct timer")
					.setItems(TIMER_LABELS, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							d.saveChatTimmer(which == 0 ? "off" : "" + which, chatId);
							refreshWithOutPositionChange(getApplicationContext());
						}
					}).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static void runOnUI(Runnable runnable) {
		UIHandler.post(runnable);
	}

	/** Reloads the open chat's messages into the list, keeping the scroll position. */
	public static void refreshWithOutPositionChange(Context context) {
		if (adapter == null)
			return;
		adapter.refill(dbObject.dbConnection(context).getAllMessages(chatId));
	}

	@TargetApi(11)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		if (Build.VERSION.SDK_INT >= 11)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			asyncTask.execute(params);
	}

	/**
	 * Publishes a packet to an endpoint ARN; params: ARN, JSON, smi. A published row moves from
	 * pending to server.
	 */
	static class SendMessage extends AsyncTask<String, Void, String> {
		private final Context context;

		SendMessage(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String id = new AmazonSNSClientWrapper(context).publish(params[0], params[1]);
				if (id != null)
					dbObject.dbConnection(context).updateStatusToDelivered(params[2]);
				return id;
			} catch (Exception e) {
				if (logCofigured)
					LogEncryption.logChecker(e, logCofigured, log);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			refreshWithOutPositionChange(context);
		}
	}

	/**
	 * Read report of a hidden message: one JSON string {h_fromnumber: own number, h_smi: smi},
	 * published to the endpoint of the message's sender (the number in the smi).
	 */
	public static class SendReportMessage extends AsyncTask<String, Void, String> {
		private final Context context;

		public SendReportMessage(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Map<String, String> map = new Gson().fromJson(params[0], new HashMap<String, String>().getClass());
				String sender = "+" + map.get("h_smi").split("\\+")[1];
				Contact c = dbObject.dbConnection(context).getContactFromNumber(sender);
				return new AmazonSNSClientWrapper(context).publish(c.getArn(), params[0]);
			} catch (Exception e) {
				if (logCofigured)
					LogEncryption.logChecker(e, logCofigured, log);
				return null;
			}
		}
	}
}
