/*
 * Stores the string in params[0] as both the media url and the file url of the message whose id is
 * params[1], with no download. The message's uploading status is set to "true" before this update
 * and cleared to "" after it. onPostExecute then posts a MessageScreen refresh. HiddenChatScreen
 * is refreshed as well, but only while StateMachine is in HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.solmetix.tello.HiddenChatScreen;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.MessageScreen;

import org.apache.log4j.Logger;

public class GetLocationOperation extends AsyncTask<String, Void, String> {

	public Context context = null;
	public dbAdapter d = null;
	public static Logger log = null;
	public static boolean logCofigured = false;

	public GetLocationOperation(Context getContext) {
		context = getContext;
		d = dbObject.dbConnection(context);

		try {
			log = Log4jConfiguration
					.configureLog4j(GetLocationOperation.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		// The status update has its own try, so a failure here does not block the url update.
		try {
			if (context != null) {
				d = dbObject.dbConnection(context);
			}
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer
					.parseInt(params[1])), "true");

		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}

		String url = params[0];

		try {
			// A null params[0] leaves both urls unchanged and only writes an Android log entry;
			// the status is still cleared below.
			if (url != null) {
				if (context != null) {
					d = dbObject.dbConnection(context);
				}
				// Both columns get the same value, because nothing is downloaded and there is no
				// local file path.
				d.updateMediaUrl(Integer.parseInt(params[1]), url);
				d.updateFileUrl(Integer.parseInt(params[1]), url);
			} else {
				Log.e("Error Downloading",
						"Error Downloading Line: 105 GetAudioOperation");
			}
		} catch (AmazonClientException e) {
			e.printStackTrace();
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		} catch (OutOfMemoryError m) {
			m.printStackTrace();
			if (logCofigured)
				LogEncryption.logCheckerOFM(m, logCofigured, log);
		}

		// This runs after either branch above, so the "true" status set at the start is reset.
		try {
			if (context != null) {
				d = dbObject.dbConnection(context);
			}
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer
					.parseInt(params[1])), "");
		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... voids) {

	}

	@Override
	protected void onPostExecute(String params) {

		try {
			MessageScreen.runOnUI(new Runnable() {

				@Override
				public void run() {
					try {
						MessageScreen
								.refreshWithOutPositionChange(context);

					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured)
							LogEncryption.logChecker(e, logCofigured, log);
					}
				}

			});

			// The hidden chat refresh is posted only in this state; the MessageScreen refresh
			// above is posted regardless of state.
			if (StateMachine.getCurrentstate() == StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE) {
				HiddenChatScreen.runOnUI(new Runnable() {

					@Override
					public void run() {
						try {
							HiddenChatScreen
									.refreshWithOutPositionChange(context);

						} catch (Exception e) {
							e.printStackTrace();
							if (logCofigured)
								LogEncryption.logChecker(e, logCofigured, log);
						}
					}

				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
	}

}
