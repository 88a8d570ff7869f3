/*
 * Downloads one push-to-talk audio object from S3 in the background into the Tello/Tello Audio
 * folder on external storage, and records where it went. doInBackground takes the S3 key in
 * params[0] and a message id in params[1]. It marks the message as downloading, streams the object
 * to a file, saves the key and the local path through dbAdapter, then clears the mark.
 * onPostExecute asks MessageScreen to refresh on the UI thread. The logger and its flag are
 * static, so each new instance reconfigures them for every instance.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.MessageScreen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class GetPTTAudioOperationNonActive extends
		AsyncTask<String, Void, String> {
	/**
	 * Shared by all instances and replaced by each constructor; every use is guarded by
	 * logCofigured.
	 */
	public static Logger log;
	public static boolean logCofigured = false;
	public Context context = null;
	public dbAdapter d = null;

	public GetPTTAudioOperationNonActive(Context getContext) {
		super();
		context = getContext;

		// Opened here, but doInBackground reopens it before each database step whenever context is
		// non-null, so only a null context keeps this first connection.
		d = dbObject.dbConnection(context);

		try {
			// On failure the logger stays unset and the flag becomes false, so the error paths
			// below skip LogEncryption.
			log = Log4jConfiguration.configureLog4j(GetPTTAudioOperationNonActive.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}

	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] is both the key given to getImageS3 and the media URL stored later; params[1]
		// must parse as an int message id.
		String url = params[0];
		String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory()
				+ File.separator + "Tello"
				+ File.separator + "Tello Audio"
				+ File.separator;
		File imageDirPath = new File(IMAGE_DIR_PATH);
		// If the folder cannot be made, opening the output file below throws
		// FileNotFoundException, which is caught and logged.
		if (!imageDirPath.exists())
			imageDirPath.mkdirs();

		String imgName;
		try {
			// Takes the second '/'-separated segment, so "audio/clip.m4a" gives "clip.m4a" and
			// "a/b/c" gives "b"; a key with no '/' throws and the whole key is used, and a null
			// key leaves imgName null.
			imgName = url.split("/")[1];
		} catch (Exception e) {
			imgName = url;

			e.printStackTrace();

			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		// Only a null key gets here with imgName null, and it then skips the download and both
		// status updates.
		if (imgName != null) {
			File file = null;
			file = new File(imageDirPath, imgName);
			if (file.exists())
				file.delete();

			try {
				try {
					// mark the message as downloading
					if (context != null) {
						d = dbObject.dbConnection(context);
					}
					// Sets the status to "true" on the row that getPPTSMIFromId returns for the
					// id; its own try means a failure here, such as a non-numeric params[1], is
					// logged and the download still goes ahead.
					d.updateUploadingStatusPPTMsg(d
							.getPPTSMIFromId(Integer.parseInt(params[1])), "true");
				} catch (Exception e) {
					if (logCofigured) {
						LogEncryption.logChecker(e, logCofigured, log);
					}
				}
				AmazonS3ClientWrapper s3ClientWrapper = new AmazonS3ClientWrapper(
						context);
				// A null stream means nothing was fetched; the stored URLs stay as they were and
				// only an Android log line is written.
				InputStream input = s3ClientWrapper.getImageS3(url);
				if (input != null) {
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(file);
						byte data[] = new byte[2048];
						int count;
						// Copies in 2048-byte chunks until read returns -1, so the whole object
						// never has to be held in memory.
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}

						output.flush();
					} finally {
						// The nested finally closes the output even when closing the input throws.
						try {
							input.close();
						} finally {
							if (output != null)
								output.close();
						}
					}

					if (context != null) {
						d = dbObject.dbConnection(context);
					}
					// Both URLs are written only after the whole object has been copied without an
					// exception.
					d.updatePPTMediaUrl(Integer.parseInt(params[1]), url);
					d.updatePPTAudioUrl(Integer.parseInt(params[1]),
							file.getAbsolutePath());
				} else {
					Log.e("Error Downloading",
							"Error Downloading Line: 105 GetAudioOperation");
				}
			} catch (AmazonClientException e) {
				// Every failure from the download is caught by one of these handlers, so the
				// clearing step below always runs; OutOfMemoryError goes to the separate
				// logCheckerOFM.
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logCheckerOFM(e, logCofigured, log);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}

			// Runs after success or failure and resets the status set above to an empty string.
			try {
				// clear the downloading mark
				if (context != null) {
					d = dbObject.dbConnection(context);
				}
				d.updateUploadingStatusPPTMsg(
						d.getPPTSMIFromId(Integer.parseInt(params[1])), "");

			} catch (Exception e) {
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}

			}

		}

		// The result is always null, and onPostExecute does not read it.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		try {
			// The refresh runs inside a Runnable with its own catch, so an error during refresh is
			// logged there instead of leaving run().
			MessageScreen.runOnUI(new Runnable() {

				@Override
				public void run() {
					try {
						MessageScreen.refresh(context);
					} catch (Exception e) {
						e.printStackTrace();
						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}

					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();

			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}

	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}

	@Override
	protected void onPreExecute() {

	}

}
