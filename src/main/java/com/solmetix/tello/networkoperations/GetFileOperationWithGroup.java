/*
 * Downloads a file from S3 in the background for a group message and records where it was saved.
 * doInBackground takes the object key in params[0] and a numeric message id in params[1]. It sets
 * the message's uploading status to "true", streams the object into Tello/Tello Files on external
 * storage, stores the key as the media url and the local absolute path as the file url, and then
 * clears the status. onPostExecute then posts GroupScreen.refreshWithoutPositionChange. Errors at
 * each stage are caught and logged, and the result is null.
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
import com.solmetix.tello.view.GroupScreen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class GetFileOperationWithGroup extends AsyncTask<String, Void, String> {
	public Context context = null;
	public dbAdapter d = null;
	/**
	 * Both fields are static, so every instance shares the logger and the flag, and each
	 * constructor call sets them again.
	 */
	public static Logger log = null;
	public static boolean logCofigured = false;

	public GetFileOperationWithGroup(Context getContext) {
		context = getContext;
		// d is opened here, and again before each database step in doInBackground whenever context
		// is non-null.
		d = dbObject.dbConnection(context);

		try {
			log = Log4jConfiguration
					.configureLog4j(GetFileOperationWithGroup.class);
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
		// The status is set to "true" before the download and cleared to "" at the end. This step
		// has its own try, so a failing status update does not stop the download, including one
		// caused by a non-numeric params[1].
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
		// The path is built from the external storage root and ends with a separator. mkdirs
		// creates any missing parent folders as well.
		String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory()
				+ File.separator + "Tello" + File.separator + "Tello Files"
				+ File.separator;
		File imageDirPath = new File(IMAGE_DIR_PATH);
		if (!imageDirPath.exists()) {
			imageDirPath.mkdirs();
		}
		String imgName;

		try {
			// The local name is the second '/'-separated part of the key, so "media/clip.mp4"
			// gives "clip.mp4". If the key has no '/', the index throws and the whole key is used
			// as the name.
			imgName = url.split("/")[1];
		} catch (Exception e) {
			imgName = url;
			e.printStackTrace();
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}

		// A null params[0] makes split throw and leaves imgName null, so no download happens.
		if (imgName != null) {
			File file = new File(imageDirPath, imgName);
			// Any existing file is deleted first, so a null stream or a failed download leaves no
			// earlier copy at this path.
			if (file.exists()) {
				file.delete();
			}
			try {

				AmazonS3ClientWrapper s3wrapper = new AmazonS3ClientWrapper(
						context);
				InputStream in = s3wrapper.getImageS3(url);
				if (in != null) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
						byte[] buff = new byte[2048];
						int size = 0;

						// The object is copied in 2048-byte chunks. read returns -1 at end of
						// stream and may fill only part of the buffer, so only size bytes are
						// written each time.
						while ((size = in.read(buff)) != -1) {
							fos.write(buff, 0, size);
						}

						fos.flush();
					} finally {
						// The nested finally closes the output stream even if closing the input
						// stream throws.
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
					// Urls are written only after the copy has completed and both streams are
					// closed. The S3 key goes to the media url and the local absolute path to the
					// file url.
					d.updateMediaUrl(Integer.parseInt(params[1]), url);
					d.updateFileUrl(Integer.parseInt(params[1]),
							file.getAbsolutePath());
					// set file url here with absolute file path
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
		}

		// This runs whether or not the download succeeded, so the "true" status is cleared after a
		// failure too.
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
