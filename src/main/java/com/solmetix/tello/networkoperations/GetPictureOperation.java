/*
 * Downloads one image from S3 in the background into the Tello/Tello Images folder on external
 * storage, then refreshes the chat views and asks the media scanner to pick up the new file.
 * doInBackground marks the message given in params[1] as downloading, streams the object named in
 * params[0] to a file, and saves both the key and the local path through dbAdapter. It clears the
 * mark whether or not the download worked. It keeps the finished file in downloadedFile, which
 * onPostExecute then uses to choose what to scan. The logger and its flag are static and are reset
 * by each constructor.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.solmetix.tello.HiddenChatScreen;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.MessageScreen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class GetPictureOperation extends AsyncTask<String, Void, String> {
	public static Logger log;
	public static boolean logCofigured = false;

	public Context context = null;
	public dbAdapter d = null;
	/**
	 * Set only after a full copy and both database updates succeed; otherwise it stays null.
	 */
	private File downloadedFile = null;

	public GetPictureOperation(Context getContext) {
		super();
		context = getContext;

		// Reopened before each database step in doInBackground when context is non-null, so this
		// connection is used only when context is null.
		d = dbObject.dbConnection(context);

		try {
			// If configuration throws, logCofigured is false and later errors skip LogEncryption.
			log = Log4jConfiguration
					.configureLog4j(GetPictureOperation.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			// mark the message as downloading
			if (context != null) {
				d = dbObject.dbConnection(context);
			}
			// Runs before the key is parsed and outside the imgName check, so even a null key
			// marks and later clears the row; a bad params[1] is only logged here.
			d.updateUploadingStatusMsg(
					d.getSMIFromId(Integer.parseInt(params[1])), "true");
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		// params[0] is the S3 key used both to fetch and as the stored media URL.
		String url = params[0];
		String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory()
				+ File.separator + "Tello"
				+ File.separator + "Tello Images"
				+ File.separator;
		File imageDirPath = new File(IMAGE_DIR_PATH);
		if (!imageDirPath.exists())
			imageDirPath.mkdirs();

		String imgName;
		try {
			// Uses the second '/'-separated segment, so "images/pic.jpg" becomes "pic.jpg" and
			// "a/b/c" becomes "b"; with no '/' the whole key is used, and a null key leaves
			// imgName null and skips the download.
			imgName = url.split("/")[1];
		} catch (Exception e) {
			imgName = url;

			e.printStackTrace();

			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		if (imgName != null) {
			File file = null;
			file = new File(imageDirPath, imgName);
			// An older copy under the same name is removed before the new download is written.
			if (file.exists())
				file.delete();

			try {
				AmazonS3ClientWrapper s3ClientWrapper = new AmazonS3ClientWrapper(
						context);
				// A null stream skips the file copy and the database updates, leaving
				// downloadedFile null.
				InputStream input = s3ClientWrapper.getImageS3(url);
				if (input != null) {
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(file);
						byte data[] = new byte[2048];
						int count;
						// Reads 2048 bytes at a time until read returns -1, writing only the count
						// actually read.
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}

						output.flush();
					} finally {
						try {
							// The nested finally still closes the output if closing the input
							// throws.
							input.close();
						} finally {
							if (output != null)
								output.close();
						}
					}
					if (context != null) {
						d = dbObject.dbConnection(context);
					}
					// Database paths are written only once the copy has finished without an
					// exception.
					d.updateMediaUrl(Integer.parseInt(params[1]), url);
					d.updateImageUrl(Integer.parseInt(params[1]),
							file.getAbsolutePath());
					downloadedFile = file;
				} else {
					Log.e("Error Downloading",
							"Error Downloading Line: 105 GetPictureOperation");
				}
			} catch (AmazonClientException e) {
				// All errors end here so that the clearing step always runs; OutOfMemoryError is
				// logged through logCheckerOFM.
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
		}

		try {
			// clear the downloading mark
			if (context != null) {
				d = dbObject.dbConnection(context);
			}
			// Resets the downloading status to an empty string after success or failure.
			d.updateUploadingStatusMsg(
					d.getSMIFromId(Integer.parseInt(params[1])), "");

		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}

		// Always null; onPostExecute does not use it.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		try {
			// Refreshes the message list through MessageScreen.runOnUI, catching errors inside the
			// Runnable.
			MessageScreen.runOnUI(new Runnable() {

				@Override
				public void run() {
					try {
						MessageScreen
								.refreshWithOutPositionChange(context);
					} catch (Exception e) {
						e.printStackTrace();

						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}

					}

				}
			});

			// state 7: the hidden chat screen is shown
			if (StateMachine.getCurrentstate() == StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE) {
				// This second refresh runs only when StateMachine reports
				// HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE at the time onPostExecute runs, in addition
				// to the MessageScreen refresh.
				HiddenChatScreen.runOnUI(new Runnable() {

					@Override
					public void run() {
						try {
							HiddenChatScreen
									.refreshWithOutPositionChange(context);
						} catch (Exception e) {
							e.printStackTrace();

							if (logCofigured) {
								LogEncryption.logChecker(e, logCofigured, log);
							}

						}

					}
				});
			}
			try {
				// From API 19, ordinary apps may not send ACTION_MEDIA_MOUNTED, so newer versions
				// ask the scanner to scan the downloaded file instead.
				if (Build.VERSION.SDK_INT >= 19) {
					// downloadedFile is null after a failed or skipped download, and the scan
					// request then names the external storage root instead.
					Uri contentUri = Uri.fromFile(downloadedFile != null ? downloadedFile
							: Environment.getExternalStorageDirectory());
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
					context.sendBroadcast(mediaScanIntent);
				} else {
					// On versions below 19 a mounted broadcast for the whole external storage root
					// is sent instead of a single-file scan.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ Environment.getExternalStorageDirectory())));
				}
			} catch (Exception e) {
				// Broadcast errors only print a stack trace and do not reach the outer handler or
				// the log.
				e.printStackTrace();
			}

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
