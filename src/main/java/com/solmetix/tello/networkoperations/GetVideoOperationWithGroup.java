/*
 * Fetches a group-chat video from S3 storage into a folder on external storage in doInBackground
 * and stores the key and local path in the message row. onPostExecute then refreshes the group
 * screen and starts a media scan. The downloaded File is the only state handed from the background
 * step to the UI step. Failures inside doInBackground are only printed with printStackTrace, and
 * no download timing is logged.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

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

/**
 * Group-chat variant of the video download with the same parms: the storage key, then the message
 * id. As in the single-chat task, the status flag is cleared on every path, including reused
 * files and rejected names.
 */
public class GetVideoOperationWithGroup extends AsyncTask<String, Void, String> {
	/**
	 * Shared by all instances and reset by each constructor; in this class it is used only for
	 * refresh failures in onPostExecute.
	 */
	public static Logger log;
	public static boolean logCofigured = false;
	public Context context = null;
	public dbAdapter d = null;
	/**
	 * Non-null only after a completed copy and row update, so onPostExecute falls back to scanning
	 * the storage root otherwise.
	 */
	private File downloadedFile = null;

	public GetVideoOperationWithGroup(Context context) {
		this.context = context;
		this.d = dbObject.dbConnection(this.context);
		try {
			log = Log4jConfiguration.configureLog4j(GetVideoOperationWithGroup.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	protected void onPreExecute() {

	}

	protected String doInBackground(String... parms) {

		try {
			if(context!=null){
				d = dbObject.dbConnection(this.context);
			}
			// A failure while setting the status is printed and the download still goes ahead.
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(parms[1])), "true");

		} catch (Exception e) {
			e.printStackTrace();
		}

		final String url = parms[0];
		final String VIDEO_DIR_PATH;

		// Keys with Tello_funny_videos are stored under Funny_Videos and all others under Tello
		// Video; the test is repeated below to decide whether an existing file is kept.
		if (url.contains("Tello_funny_videos")) {
			VIDEO_DIR_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "Tello" + File.separator
					+ "Funny_Videos" + File.separator;
		} else {

			VIDEO_DIR_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "Tello"+ File.separator + "Tello Video" + File.separator;
		}
		File VideoDirPath = new File(VIDEO_DIR_PATH);
		if (!VideoDirPath.exists()) {
			VideoDirPath.mkdirs();
		}

		String video_name = null;
		try {
			// For example "Tello_funny_videos/clip.mp4" gives "clip.mp4"; a key without a slash
			// throws on the index and is used whole as the name.
			video_name = url.split("/")[1];
		} catch (Exception e) {
			video_name = url;
			e.printStackTrace();
		}
		// A name whose canonical path leaves the video folder, such as "..", is dropped, and
		// control goes straight to clearing the status.
		if (video_name != null && !isInsideDir(VideoDirPath, new File(VideoDirPath.getPath(), video_name))) {
			video_name = null;
		}
		if (video_name != null) {
			File image = new File(VideoDirPath.getPath(), video_name);
			// A non-funny video already on disk is removed so that it is fetched again, so the
			// reuse branch is normally reached only by funny videos.
			if (!url.contains("Tello_funny_videos")) {
				if (image.exists()) {
					image.delete();
					image = null;
					image = new File(VideoDirPath.getPath(), video_name);
				}
			}
			if (image.exists()) {

				if(context!=null){
					d = dbObject.dbConnection(this.context);
				}
				d.updateMediaUrl(Integer.parseInt(parms[1]), url);
				d.updateVideoUrl(Integer.parseInt(parms[1]), image.getAbsolutePath());
			} else {
				try {
					AmazonS3ClientWrapper s3 = new AmazonS3ClientWrapper(context);
					InputStream is = s3.getImageS3(url);
					// A null stream leaves no file, no row change and no log entry.
					if (is != null) {
						FileOutputStream out = null;
						// If any read, write, flush or close throws, complete stays false and the
						// finally block deletes the partial file.
						boolean complete = false;
						try {
							out = new FileOutputStream(image);
							byte[] buf = new byte[2048];
							int len;
							while ((len = is.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
							out.flush();
							out.close();
							out = null;
							complete = true;
						} finally {
							try {
								is.close();
							} catch (IOException ce) {
								ce.printStackTrace();
							}
							if (out != null) {
								try {
									out.close();
								} catch (IOException ce) {
									ce.printStackTrace();
								}
							}
							if (!complete) {
								image.delete();
							}
						}

						if(context!=null){
							d = dbObject.dbConnection(this.context);
						}
						// Skipped when the copy throws, because the exception passes through the
						// finally block to the catches below.
						d.updateMediaUrl(Integer.parseInt(parms[1]), url);
						d.updateVideoUrl(Integer.parseInt(parms[1]), image.getAbsolutePath());
						downloadedFile = image;
					}
				} catch (AmazonClientException ex) {
					ex.printStackTrace();
				} catch(OutOfMemoryError er){
					er.printStackTrace();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}catch (Exception er) {
					er.printStackTrace();
				}
			}
		}
		try {
			if(context!=null){
				d = dbObject.dbConnection(this.context);
			}
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(parms[1])), "");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The trailing separator keeps a sibling like "Tello Video2" from matching "Tello Video"; if
	 * canonicalisation fails, the name is treated as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			GroupScreen.runOnUI(new Runnable() {
				@Override
				public void run() {
					try {
						GroupScreen.refreshWithoutPositionChange(context);
					} catch (Exception e) {
						e.printStackTrace();
						if(logCofigured){
							LogEncryption.logChecker(e,logCofigured, log);
						}
					}
				}
			});
			try {
				// From API 19, apps may not broadcast ACTION_MEDIA_MOUNTED, so only the downloaded
				// file, or the storage root, is scanned; setData gives the same intent as passing
				// the Uri to the constructor.
				if (Build.VERSION.SDK_INT >= 19) {
					Uri imageUri;
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					imageUri = Uri.fromFile(downloadedFile != null ? downloadedFile : Environment.getExternalStorageDirectory());
					mediaScanIntent.setData(imageUri);
					context.sendBroadcast(mediaScanIntent);
				} else {
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e,logCofigured, log);
			}
		}

	}
}
