/*
 * Downloads an audio object from S3 in the background, records where it was saved, and queues it
 * for playback. doInBackground takes the object key in params[0] and a numeric id in params[1]. It
 * sets the PPT uploading status to "true" and streams the object into Tello/Tello Audio on
 * external storage. It then stores the key as the PPT media url and the local absolute path as the
 * audio url, and clears the status. Finally it appends the getPPTSMIFromId value to
 * MessageScreen.pptMessageList and posts MessageScreen.playAudio. onPostExecute then posts
 * MessageScreen.refresh.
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

public class GetPTTAudioOperation extends AsyncTask<String, Void, String> {

	public Context context = null;
	public dbAdapter d = null;
	public static Logger log = null;
	public static boolean logCofigured = false;


	public GetPTTAudioOperation(Context getContext) {
		context = getContext;
		d = dbObject.dbConnection(context);
		
		try {
			log = Log4jConfiguration
					.configureLog4j(GetPTTAudioOperation.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	@Override
	protected String doInBackground(String... params) {

		// No status is set before this point; the status update happens only once a file name has
		// been derived.
		String url = params[0];
		String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory()
				+ File.separator + "Tello"+File.separator+"Tello Audio"
				+ File.separator;
		File imageDirPath = new File(IMAGE_DIR_PATH);
		if (!imageDirPath.exists()) {
			imageDirPath.mkdirs();
		}
		String imgName = null;
		try {

			// The name is the second '/'-separated part of the key, and the whole key is used when
			// it has no '/'. A null key leaves the name null, which skips the status, download,
			// queueing and playback below.
			imgName = url.split("/")[1];
		} catch (Exception e) {
			imgName = url;

			e.printStackTrace();
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}

		if (imgName != null) {

			File file = new File(imageDirPath, imgName);
			// Deleting the old file means a failed download, or a null stream, leaves nothing at
			// this path.
			if (file.exists()) {
				file.delete();
			}
			try {
				// The status update sits in its own try inside the download try, so a failure here
				// is logged and the download still runs.
				try {
					if (context != null) {
						d = dbObject.dbConnection(context);
					}
					d.updateUploadingStatusPPTMsg(d
							.getPPTSMIFromId(Integer.parseInt(params[1])), "true");
				} catch (Exception e) {
					if (logCofigured)
						LogEncryption.logChecker(e, logCofigured, log);
				}
			
					AmazonS3ClientWrapper s3wrapper = new AmazonS3ClientWrapper(
							context);
					InputStream in = s3wrapper.getImageS3(url);
					if (in != null) {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file);
							byte[] buff = new byte[2048];
							int size = 0;

							// The audio is copied in 2048-byte chunks, and only the count returned
							// by read is written.
							while ((size = in.read(buff)) != -1) {
								fos.write(buff, 0, size);
							}

							fos.flush();
						} finally {
							// fos is closed even if closing the input stream throws.
							try {
								in.close();
							} finally {
								if (fos != null)
									fos.close();
							}
						}
						if (context != null) {
							d = dbObject.dbConnection(context);
						}
						// Both urls are written only after a complete copy, once both streams are
						// closed.
						d.updatePPTMediaUrl(Integer.parseInt(params[1]),
								url);
						d.updatePPTAudioUrl(Integer.parseInt(params[1]),
								file.getAbsolutePath());
						// set audio url here with absolute file path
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
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (logCofigured)
					LogEncryption.logChecker(e, logCofigured, log);
			} catch (IOException e) {
				e.printStackTrace();
				if (logCofigured)
					LogEncryption.logChecker(e, logCofigured, log);
			} catch (Exception e) {
				e.printStackTrace();
				if (logCofigured)
					LogEncryption.logChecker(e, logCofigured, log);
			}

			// This runs after the download try, whether the download succeeded, failed or got a
			// null stream. Clearing the status, queueing and posting playback share one try, so an
			// exception in any of them, such as a non-numeric params[1], skips the steps after it.
			try {
				if (context != null) {
					d = dbObject.dbConnection(context);
				}
				d.updateUploadingStatusPPTMsg(d
						.getPPTSMIFromId(Integer.parseInt(params[1])), "");
				// pptMessageList is a static list on MessageScreen, and this add runs on the
				// background thread.
				MessageScreen.pptMessageList.add(d
						.getPPTSMIFromId(Integer.parseInt(params[1])));
				MessageScreen.runOnUI(new Runnable() {
					@Override
					public void run() {

						try {

							MessageScreen.playAudio(context);

						} catch (Exception e) {
							e.printStackTrace();
							if (logCofigured)
								LogEncryption.logChecker(e, logCofigured, log);
						}
					}
				});
			} catch (Exception e) {
				if (logCofigured)
					LogEncryption.logChecker(e, logCofigured, log);
			}

		}

		return null;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Void... voids) {

	}

	@Override
	protected void onPostExecute(String params) {

		// This refresh is a separate post from the playAudio post made in doInBackground.
		// Exceptions inside the runnable and exceptions from posting it are both logged.
		try {
			MessageScreen.runOnUI(new Runnable() {

				@Override
				public void run() {
					try {
						MessageScreen.refresh(context);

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
