/*
 * Writes the string in params[0] as both the media url and the file url of the message whose id is
 * params[1]. The write happens between setting the message's uploading status to "true" and
 * clearing it to "". onPostExecute then posts GroupScreen.refreshWithoutPositionChange. The work
 * touches only the database, with no network or file access.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.GroupScreen;

import org.apache.log4j.Logger;

public class GetLocationOperationWithGroup extends
AsyncTask<String, Void, String> {

	public Context context = null;
	public dbAdapter d = null;
	public static Logger log = null;
	public static boolean logCofigured = false;
	
	public GetLocationOperationWithGroup(Context getContext) {
		context = getContext;
		d = dbObject.dbConnection(context);
		
		try {
			log = Log4jConfiguration
					.configureLog4j(GetLocationOperationWithGroup.class);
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
		// This step has its own try, so a failing status lookup does not block the url update.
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
			// With a null value nothing is stored and only an Android log line is written; the
			// status is still cleared afterward.
			if(url!=null){
				if (context != null) {
					d = dbObject.dbConnection(context);
				}
				// params[1] must parse as an integer. Both columns get the same string because
				// nothing is saved locally.
				d.updateMediaUrl(Integer.parseInt(params[1]), url);
				d.updateFileUrl(Integer.parseInt(params[1]), url);
			}else{
				Log.e("Error Downloading", "Error Downloading Line: 105 GetAudioOperation");
			}
		}catch (AmazonClientException e) {
			e.printStackTrace();
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		} catch (OutOfMemoryError m) {
			m.printStackTrace();
			if (logCofigured)
				LogEncryption.logCheckerOFM(m, logCofigured, log);
		}

		// This clears the status set at the start, after either branch.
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
			// Exceptions thrown inside the runnable and exceptions from posting it are caught and
			// logged separately.
			GroupScreen.runOnUI(new Runnable() {

				@Override
				public void run() {
					try {
						GroupScreen
								.refreshWithoutPositionChange(context);

					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured)
							LogEncryption.logChecker(e, logCofigured, log);
					}
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}
	}

}
