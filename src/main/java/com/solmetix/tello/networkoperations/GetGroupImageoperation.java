/*
 * Downloads a group image from S3 in the background and saves its local path in the app's shared
 * preferences. doInBackground takes the object key in param[0] and a preference key in param[1].
 * It streams the object into a temporary file under Tello/group_images on external storage,
 * renames that file to the final name, and stores the resulting path under param[1]. No database
 * status is set, and onPostExecute does nothing.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import com.amazonaws.AmazonClientException;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class GetGroupImageoperation extends AsyncTask<String, Void, String> {

	public Context context = null;
	public dbAdapter d = null;
	public static Logger log = null;
	/**
	 * This is assigned only after a successful download and rename. It holds the preferences file
	 * named by R.string.preferences.
	 */
	private SharedPreferences groupImageUri;
	public static boolean logCofigured = false;

	public GetGroupImageoperation(Context getContext) {
		context = getContext;
		d = dbObject.dbConnection(context);

		try {
			log = Log4jConfiguration
					.configureLog4j(GetGroupImageoperation.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... param) {
		try {
			// This step only reopens the database connection; no uploading status is set for group
			// images.
			if (context != null) {
				d = dbObject.dbConnection(context);
			}

		} catch (Exception e) {
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}

		String url = param[0];
		// The literal "Tello/group_images" holds a '/', so mkdirs may create two directory levels.
		String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory()
				+ File.separator + "Tello/group_images" + File.separator;
		File imageDirPath = new File(IMAGE_DIR_PATH);
		if (!imageDirPath.exists()) {
			imageDirPath.mkdirs();
		}
		String imgName = null;
		try {

			// The name is the second '/'-separated part of the key. If the key has no '/', the
			// whole key is used, and a null key leaves the name null so nothing is downloaded.
			imgName = url.split("/")[1];
		} catch (Exception e) {
			imgName = url;

			e.printStackTrace();
			if (logCofigured)
				LogEncryption.logChecker(e, logCofigured, log);
		}

		if (imgName != null) {

			File file = new File(imageDirPath, imgName);
			// The image is downloaded into a temporary file that replaces an existing image only
			// once the download has completed, so a failed download keeps the old image.
			File tmpFile = new File(imageDirPath, imgName + ".part");
			// A leftover .part file from an earlier interrupted run is removed, so each download
			// starts from an empty file.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			try {

				AmazonS3ClientWrapper s3wrapper = new AmazonS3ClientWrapper(
						context);
				InputStream in = s3wrapper.getImageS3(url);
				// When getImageS3 returns null, nothing is written and no preference changes.
				if (in != null) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(tmpFile);
						byte[] buff = new byte[2048];
						int size = 0;

						while ((size = in.read(buff)) != -1) {
							fos.write(buff, 0, size);
						}
						fos.flush();
					} finally {
						try {
							in.close();
						} finally {
							if (fos != null)
								fos.close();
						}
					}
					// renameTo reports failure by returning false. Throwing an IOException here
					// sends that case to the logging catch below and skips the preference write.
					if (!tmpFile.renameTo(file))
						throw new IOException("Could not replace " + file);
					String preferencesName = context
							.getString(R.string.preferences);
					// Mode 0 is MODE_PRIVATE. The value stored under param[1] is IMAGE_DIR_PATH,
					// another separator, and the image name.
					groupImageUri = context.getSharedPreferences(
							preferencesName, 0);
					SharedPreferences.Editor edituri = groupImageUri.edit();
					edituri.putString(param[1], IMAGE_DIR_PATH + File.separator
							+ imgName);
					// commit writes synchronously, which happens here on the background thread.
					edituri.commit();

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

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... voids) {

	}

	/**
	 * Nothing is refreshed after a group image download.
	 */
	@Override
	protected void onPostExecute(String params) {

	}
}
