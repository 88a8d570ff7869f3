/*
 * Background task that downloads one audio object from S3 into Tello/Tello Audio on external
 * storage, records it in the database, then refreshes GroupScreen on the UI thread. params[0] is
 * the object key and params[1] the numeric message id. It sets the message's uploading status to
 * "true", streams the object to a local file, writes the key as media URL and the local path as
 * audio URL, and finally resets the status to "". Each of those three stages has its own try
 * block, so a failure is logged and the next stage still runs.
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

public class GetAudioOperationWithGroup extends AsyncTask<String, Void, String> 
{
	
	/**
	 * Static: shared by all instances and reassigned by each constructor.
	 */
	public static Logger log;
    public static boolean logCofigured = false;
	public Context context = null;
	/**
	 * Fetched again from dbObject before each use whenever context is non-null.
	 */
	public dbAdapter d = null;

	public GetAudioOperationWithGroup(Context getContext) 
	{
		super();
		context= getContext;
		d = dbObject.dbConnection(context);
        try {
            log = Log4jConfiguration.configureLog4j(GetAudioOperationWithGroup.class);
            logCofigured = true;
        } catch (Exception e1) {
            logCofigured = false;
        }
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected String doInBackground(String... params) 
	{
		// params[1] must parse as an int. Otherwise each database step throws and the error is
		// only logged.
		String url = params[0];
		
		final String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator +
									  "Tello" + File.separator + "Tello Audio" + File.separator;

		File imageDirPath = new File(
				IMAGE_DIR_PATH);
		if(!imageDirPath.exists()){
			imageDirPath.mkdirs();
		}

		String imgName = null;
        try {
            // "voice/note.amr" gives "note.amr". A key without "/" throws on index 1, and the
            // whole key is used instead.
            imgName=url.split("/")[1];
        } catch (Exception e) {
            imgName = url;
            e.printStackTrace();
            if(logCofigured){
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }
		// Null only when params[0] was null, since the fallback then copies the null.
		if(imgName != null){
			File file = new File(
					imageDirPath,
					imgName);
			// A name such as ".." resolves outside the folder, so nothing is deleted and no
			// download is attempted.
			boolean inDir = isInsideDir(imageDirPath, file);
			if(inDir && file.exists()){
				file.delete();
			}
            try {
                if(context != null){
                    d = dbObject.dbConnection(context);
                }
                // Flags the message as busy. A failure is logged and the download still runs.
                d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(params[1])), "true");
            } catch (Exception e) {
                if(logCofigured){
                    LogEncryption.logChecker(e, logCofigured, log);
                }
            }
			try {
				final AmazonS3ClientWrapper s3 = new AmazonS3ClientWrapper(
                        context);

				// A rejected path gives null here, which leads to the error log in the else
				// branch.
				InputStream object = inDir ? s3.getImageS3(url) : null;
				if (object != null) {
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);

						byte buf[] = new byte[2048];
						int len;
						while ((len = object.read(buf)) != -1) {
							out.write(buf, 0, len);
						}

						out.flush();
					} finally {
						// The inner finally closes the file stream even when closing the S3 stream
						// throws.
						try {
							object.close();
						} finally {
							if (out != null) {
								out.close();
							}
						}
					}
					// Runs only after the whole object is on disk: the key is stored as media URL
					// and the local absolute path as audio URL.
					if(context != null){
						d = dbObject.dbConnection(context);
					}
					d.updateMediaUrl(Integer.parseInt(params[1]), url);
					d.updateAudioUrl(Integer.parseInt(params[1]), file.getAbsolutePath());
				} else {
					Log.e("Error Downloading", "Error Downloading Line: 105 GetAudioOperation");
				}
			} catch (AmazonClientException e) {
				e.printStackTrace();
                if(logCofigured){
                    LogEncryption.logChecker(e, logCofigured, log);
                }
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
                if(logCofigured){
                    LogEncryption.logCheckerOFM(e, logCofigured, log);
                }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
                if(logCofigured){
                    LogEncryption.logChecker(e, logCofigured, log);
                }
			} catch (IOException e) {
				e.printStackTrace();
                if(logCofigured){
                    LogEncryption.logChecker(e, logCofigured, log);
                }
			} catch (Exception e) {
				e.printStackTrace();
                if(logCofigured){
                    LogEncryption.logChecker(e, logCofigured, log);
                }
			}
            // Outside the download try, so the status returns to "" after a success, a failure or
            // a skipped download.
            try {
                if(context != null){
                    d = dbObject.dbConnection(context);
                }
                d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(params[1])), "");
            } catch (Exception e) {
                if(logCofigured){
                    LogEncryption.logChecker(e, logCofigured, log);
                }
            }
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		try 
		{
			// GroupScreen is refreshed every time, with no state check. The Runnable catches its
			// own exceptions, so a failed refresh is only logged.
			GroupScreen.runOnUI(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						GroupScreen.refreshWithoutPositionChange(context);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
                        if(logCofigured){
                            LogEncryption.logChecker(e, logCofigured, log);
                        }
					}
				}
			});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
            if(logCofigured){
                LogEncryption.logChecker(e, logCofigured, log);
            }
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) 
	{
	}

	private static boolean isInsideDir(File dir, File file)
	{
		try {
			// The trailing separator keeps a sibling folder that shares the prefix, such as "Tello
			// Audio2", from matching. An IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
