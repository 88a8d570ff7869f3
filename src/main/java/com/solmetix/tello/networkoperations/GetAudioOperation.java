/*
 * Downloads one audio object from S3 into Tello/Tello Audio on external storage as a background
 * task and records it against a message row. doInBackground takes the object key in params[0] and
 * the numeric message id in params[1]. It flags the message's uploading status as "true", streams
 * the object to a local file, stores the key as media URL and the local path as audio URL, then
 * clears the status to "". Each of those three stages has its own try block, so a failure is
 * logged and the next stage still runs. onPostExecute then refreshes MessageScreen on the UI
 * thread, and HiddenChatScreen too when the state machine reports
 * HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.os.AsyncTask;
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

public class GetAudioOperation extends AsyncTask<String, Void, String> {

    /**
     * Static, so every instance shares one logger and each constructor call reassigns it.
     */
    public static Logger log;
    /**
     * Guards every log call below. It is static, so it is shared across instances and reset by
     * each construction.
     */
    public static boolean logCofigured = false;
    public Context context = null;
    /**
     * Database adapter, fetched again from dbObject before each use whenever context is non-null.
     */
    public dbAdapter d = null;

    public GetAudioOperation(Context getContext) {
        super();
        this.context = getContext;
        d = dbObject.dbConnection(context);
        try {
            // configureLog4j catches its own exceptions and returns null on failure.
            log = Log4jConfiguration.configureLog4j(GetAudioOperation.class);
            logCofigured = true;
        } catch (Exception e1) {
            logCofigured = false;
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the S3 key and also the source of the local filename. params[1] must parse
        // as an int, or each database step throws and the error is only logged.
        String url = params[0];

        final String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator +
                "Tello" + File.separator + "Tello Audio" + File.separator;

        File imageDirPath = new File(
                IMAGE_DIR_PATH);
        if (!imageDirPath.exists()) {
            imageDirPath.mkdirs();
        }

        String imgName = null;
        try {
            // Takes the second path segment: "audio/clip.amr" gives "clip.amr" and "a/b/c" gives
            // "b". A key with no "/" splits into one element, so index 1 throws and the whole key
            // becomes the filename.
            imgName = url.split("/")[1];
        } catch (Exception e) {
            imgName = url;
            e.printStackTrace();
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }
        // Null only when params[0] was null: split throws, and the fallback copies the null.
        if (imgName != null) {
            File file = new File(imageDirPath, imgName);
            // The canonical check keeps the target inside the audio folder. A name like ".."
            // resolves to the parent and fails. A false result also suppresses the download below.
            boolean inDir = isInsideDir(imageDirPath, file);
            if (inDir && file.exists()) {
                file.delete();
            }
            try {
                if (context != null) {
                    d = dbObject.dbConnection(context);
                }
                // Marks the message as in progress while the download runs. A failure here is
                // logged and the download still proceeds.
                d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(params[1])), "true");
            } catch (Exception e) {
                if (logCofigured) {
                    LogEncryption.logChecker(e, logCofigured, log);
                }
            }
            try {
                final AmazonS3ClientWrapper s3 = new AmazonS3ClientWrapper(
                        context);

                // Outside the folder no request is made, and the null stream falls through to the
                // error log in the else branch.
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
                        try {
                            object.close();
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                    // The database is updated only after the whole object has been written: the S3
                    // key goes in as media URL and the local absolute path as audio URL.
                    if (context != null) {
                        d = dbObject.dbConnection(context);
                    }
                    d.updateMediaUrl(Integer.parseInt(params[1]), url);
                    d.updateAudioUrl(Integer.parseInt(params[1]), file.getAbsolutePath());
                } else {
                    Log.e("Error Downloading", "Error Downloading Line: 105 GetAudioOperation");
                }
            } catch (AmazonClientException e) {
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
            // Placed after all the catches, so the status is cleared to "" whether the download
            // succeeded, failed or was skipped.
            try {
                if (context != null) {
                    d = dbObject.dbConnection(context);
                }
                d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(params[1])), "");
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
            // Each Runnable catches its own exceptions, so a failed refresh is only logged.
            MessageScreen.runOnUI(new Runnable() {
                @Override
                public void run() {
                try {
                    MessageScreen.refreshWithOutPositionChange(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (logCofigured) {
                        LogEncryption.logChecker(e, logCofigured, log);
                    }
                }
                }
            });
            // The hidden chat screen is refreshed only in this one state, while the message screen
            // is refreshed every time.
            if (StateMachine.getCurrentstate() == StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE) {
                HiddenChatScreen.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                    try {
                        HiddenChatScreen.refreshWithOutPositionChange(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (logCofigured) {
                            LogEncryption.logChecker(e, logCofigured, log);
                        }
                    }
                    }
                });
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

    /**
     * Appending the separator stops a sibling such as ".../Tello Audio2/x" from matching the
     * prefix ".../Tello Audio". A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
