/*
 * Downloads a chat video from S3 storage into a folder on external storage, records the storage
 * key and local path in the message's database row, then refreshes the chat screens and asks the
 * media scanner to index the file. doInBackground takes parms[0] as the storage key and parms[1]
 * as the numeric message id, and sets the message's uploading status to "true" before the download
 * and clears it again before returning. The downloaded File is kept in a field so that
 * onPostExecute, which runs afterwards on the UI thread, can pass it to the scanner.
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

public class GetVideoOperation extends AsyncTask<String, Void, String> {
	/**
	 * Shared by all instances and reset by each constructor; every LogEncryption call is guarded
	 * by logCofigured, so a failed log4j setup turns logging off instead of throwing.
	 */
	public static Logger log;
	public static boolean logCofigured = false;
	public Context context = null;
	public dbAdapter d = null;
	/**
	 * Set only after a stream was fully copied and the row updated; it stays null for reused
	 * files, rejected names and failed downloads, and onPostExecute then scans the storage root
	 * instead.
	 */
	private File downloadedFile = null;

	public GetVideoOperation(Context context) {
		this.context = context;
		this.d = dbObject.dbConnection(this.context);
		try {
			log = Log4jConfiguration.configureLog4j(GetVideoOperation.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}
	}

	protected void onPreExecute() {

	}

	/**
	 * Runs off the UI thread and always returns null; outcomes are reported only through the
	 * database and downloadedFile.
	 */
	protected String doInBackground(String... parms) {

		Log.e("Video", "Download started" + getTime());

		long time_before_download = getTime();

		try {
			if(context!=null){
				d = dbObject.dbConnection(this.context);
			}
			// getSMIFromId turns the numeric id in parms[1] into the key that the status update
			// takes; a failure here is logged and the download still goes ahead.
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(parms[1])), "true");

		} catch (Exception e) {
			if(logCofigured){
				LogEncryption.logChecker(e,logCofigured, log);
			}
		}

		final String url = parms[0];
		final String VIDEO_DIR_PATH;

		// The same Tello_funny_videos test is repeated below to decide whether an existing file is
		// kept or replaced.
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
			// Takes the second slash-separated segment, e.g. "Tello_funny_videos/clip.mp4" gives
			// "clip.mp4" and "a/b/c" gives "b"; a key with no slash splits into one element, so
			// the index throws and the whole key becomes the name.
			video_name = url.split("/")[1];
		} catch (Exception e) {
			video_name = url;
			e.printStackTrace();
			if(logCofigured){
				LogEncryption.logChecker(e,logCofigured, log);
			}
		}
		// The canonical-path check rejects names like ".." that would resolve outside the video
		// directory. A rejected name skips the download and the URL updates below.
		if (video_name != null && !isInsideDir(VideoDirPath, new File(VideoDirPath.getPath(), video_name))) {
			video_name = null;
		}
		if (video_name != null) {
			File image = new File(VideoDirPath.getPath(), video_name);
			// Outside the funny-videos folder an existing file is deleted and fetched again, so
			// normally only funny videos reach the reuse branch.
			if (!url.contains("Tello_funny_videos")) {
				if (image.exists()) {
					image.delete();
					image = null;
					image = new File(VideoDirPath.getPath(), video_name);
				}
			}
			// A reused file only updates the row's URLs. Logging the time happens only after a
			// download attempt.
			if (image.exists()) {

				if(context!=null){
					d = dbObject.dbConnection(this.context);
				}
				d.updateMediaUrl(Integer.parseInt(parms[1]), url);
				d.updateVideoUrl(Integer.parseInt(parms[1]), image.getAbsolutePath());
			} else {
				try {
					AmazonS3ClientWrapper s3 = new AmazonS3ClientWrapper(context);
					// A null stream writes no file and changes no row; only a logcat message
					// records it.
					InputStream is = s3.getImageS3(url);
					if (is != null) {
						FileOutputStream out = null;
						// complete becomes true only after every write, the flush and the close
						// succeed; otherwise the finally block deletes the partial file, so a
						// truncated funny video is not later reused as if complete.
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
						// Reached only after a full copy, because an exception from the copy
						// passes through the finally block to the catches below and skips these
						// updates.
						d.updateMediaUrl(Integer.parseInt(parms[1]), url);
						d.updateVideoUrl(Integer.parseInt(parms[1]), image.getAbsolutePath());
						downloadedFile = image;
					} else {
						Log.e("Error Downloading", "Error Downloading Line: 105 GetVideoOperation");
					}
				} catch (AmazonClientException ex) {
					ex.printStackTrace();
					if(logCofigured){
						LogEncryption.logChecker(ex,logCofigured, log);
					}
				} catch(OutOfMemoryError er){
					er.printStackTrace();
					if(logCofigured){
						LogEncryption.logCheckerOFM(er,logCofigured, log);
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					if(logCofigured){
						LogEncryption.logChecker(e1, logCofigured, log);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
					if(logCofigured){
						LogEncryption.logChecker(ioe, logCofigured, log);
					}
				}catch (Exception er) {
					er.printStackTrace();
					if(logCofigured){
						LogEncryption.logChecker(er, logCofigured, log);
					}
				}

				Log.e("Video", "Download Ended" + getTime());

				long time_after_download = getTime();

				String time_taken = "\nTime Taken in Mili-Seconds:" + (time_after_download - time_before_download);
				Log.e("Video", time_taken);
			}
		}
		// This runs for a rejected name or a reused file too, and whether or not the download
		// succeeded, because every failure above is caught.
		try {
			if(context!=null){
				d = dbObject.dbConnection(this.context);
			}
			d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(parms[1])), "");

		} catch (Exception e) {
			if(logCofigured){
				LogEncryption.logChecker(e,logCofigured, log);
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			MessageScreen.runOnUI(new Runnable() {
				@Override
				public void run() {
					try {
						MessageScreen.refreshWithOutPositionChange(context);
					} catch (Exception e) {
						e.printStackTrace();
						if(logCofigured){
							LogEncryption.logChecker(e,logCofigured, log);
						}
					}
				}
			});

			// The hidden chat screen is refreshed only while the state machine is in
			// HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE.
			if(StateMachine.getCurrentstate() == StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE) {
				HiddenChatScreen.runOnUI(new Runnable() {
					@Override
					public void run() {
						try {
							HiddenChatScreen.refreshWithOutPositionChange(context);
						} catch (Exception e) {
							e.printStackTrace();
							if(logCofigured){
								LogEncryption.logChecker(e,logCofigured, log);
							}
						}
					}
				});
			}

			try {
				Uri imageUri;
				// From API 19, apps may not broadcast ACTION_MEDIA_MOUNTED, so newer devices scan
				// just the downloaded file, or the storage root when downloadedFile is null.
				if (Build.VERSION.SDK_INT >= 19) {
					imageUri = Uri.fromFile(downloadedFile != null ? downloadedFile : Environment.getExternalStorageDirectory());
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,imageUri);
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

	/**
	 * Canonical paths resolve ".", ".." and symlinks before the prefix test. Appending the
	 * separator stops a sibling such as "Tello Video2/x" from passing as inside "Tello Video". An
	 * I/O error while resolving counts as outside.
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

	public long getTime() {
		return System.currentTimeMillis();
	}
}
