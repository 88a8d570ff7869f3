/*
 * Downloads one group-chat image from S3 in the background into the Tello/Tello Images folder,
 * records its paths, then refreshes GroupScreen and triggers a media scan. doInBackground marks
 * the message with id params[1] as downloading, copies the object named in params[0] to a file,
 * and saves the key and the local path through dbAdapter. It then clears the mark whatever the
 * outcome. A successful download is left in downloadedFile for onPostExecute, which scans that
 * file or, failing that, the storage root. The static logger and flag are reconfigured by every
 * constructor.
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
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.GroupScreen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class GetPictureOperationWithGroup extends AsyncTask<String, Void, String> {
	public static Logger log;
	public static boolean logCofigured = false;

	public Context context = null;
	public dbAdapter d = null;
	/**
	 * Non-null only after the copy and both URL updates have succeeded.
	 */
	private File downloadedFile = null;

	public GetPictureOperationWithGroup(Context getContext) {
		super();
		context = getContext;

		// doInBackground replaces this connection before each database step unless context is
		// null.
		d = dbObject.dbConnection(context);

		try {
			// A throw here leaves logCofigured false, so later failures are not passed to
			// LogEncryption.
			log = Log4jConfiguration.configureLog4j(GetPictureOperationWithGroup.class);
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
			// Set before anything else and outside the imgName check, so the row is marked and
			// later cleared even when the key is null; a failure is logged and the download
			// continues.
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(params[1])), "true");
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		String url = params[0];
		// Shares the Tello Images folder, so a group image and a chat image with the same file
		// name overwrite each other.
		String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator + "Tello Images"
				+ File.separator;
		File imageDirPath = new File(IMAGE_DIR_PATH);
		if (!imageDirPath.exists())
			imageDirPath.mkdirs();

		String imgName;
		try {
			// Keeps only the second '/'-separated segment, so "group/photo.png" gives "photo.png";
			// a key without '/' is used whole, and a null key makes imgName null and skips the
			// download.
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
			// Removes any earlier file of this name before the new copy is written.
			if (file.exists())
				file.delete();

			try {
				AmazonS3ClientWrapper s3ClientWrapper = new AmazonS3ClientWrapper(context);
				// When no stream comes back, only an Android log line is written and
				// downloadedFile stays null.
				InputStream input = s3ClientWrapper.getImageS3(url);
				if (input != null) {
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(file);
						byte data[] = new byte[2048];
						int count;
						// Streams 2048-byte chunks until read returns -1.
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}

						output.flush();
					} finally {
						try {
							// Closing is nested so that the output is closed even if closing the
							// input throws.
							input.close();
						} finally {
							if (output != null)
								output.close();
						}
					}
					if (context != null) {
						d = dbObject.dbConnection(context);
					}
					// These updates run only after the whole object has been written.
					d.updateMediaUrl(Integer.parseInt(params[1]), url);
					d.updateImageUrl(Integer.parseInt(params[1]), file.getAbsolutePath());
					downloadedFile = file;
				} else {
					Log.e("Error Downloading", "Error Downloading Line: 105 GetPictureOperation");
				}
			} catch (AmazonClientException e) {
				// Every failure is caught and logged here, so the clearing step below still runs;
				// OutOfMemoryError uses logCheckerOFM.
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
			// Clears the status set at the start to an empty string, on success or failure.
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(params[1])), "");

		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}

		}

		// Always null and unused by onPostExecute.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		try {
			// Refreshes the group list on the UI thread; an error inside the Runnable is caught
			// and logged there.
			GroupScreen.runOnUI(new Runnable() {

				@Override
				public void run() {
					try {
						GroupScreen.refreshWithoutPositionChange(context);
					} catch (Exception e) {
						e.printStackTrace();

						if (logCofigured) {
							LogEncryption.logChecker(e, logCofigured, log);
						}

					}

				}
			});

			try {
				// From API 19, ordinary apps may not send ACTION_MEDIA_MOUNTED, so newer versions
				// request a scan of the downloaded file instead.
				if (Build.VERSION.SDK_INT >= 19) {
					Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					// With no downloaded file, the scan request falls back to the external storage
					// root.
					Uri contentUri = Uri.fromFile(downloadedFile != null ? downloadedFile : Environment.getExternalStorageDirectory());
					scanFileIntent.setData(contentUri);
					context.sendBroadcast(scanFileIntent);
				} else {
					// Below version 19, a mounted broadcast for the whole external storage root is
					// sent instead.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
			} catch (Exception e) {
				// An error while broadcasting only prints a stack trace and skips the outer log.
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
