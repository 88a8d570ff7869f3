/*
 * Background task that downloads one file from S3 into Tello/Tello Files on external storage and
 * records it against a message row. params[0] is the S3 key and params[1] the numeric message id.
 * doInBackground first sets the message's uploading status to "true", then streams the object to
 * disk and stores the key as media URL and the local path as file URL, and last resets the status
 * to "". The status reset sits outside the filename check, so it runs even when no download is
 * attempted. onPostExecute refreshes MessageScreen on the UI thread, plus HiddenChatScreen when
 * the state machine reports HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE.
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

public class GetFileOperation extends AsyncTask<String, Void, String> {

    /**
     * Static: one logger shared by all instances and reassigned by each constructor.
     */
    public static Logger log;
    /**
     * Static flag guarding every log call, set on each construction.
     */
    public static boolean logCofigured = false;
    public Context context = null;
    /**
     * Fetched again from dbObject before each use whenever context is non-null.
     */
    public dbAdapter d = null;

    public GetFileOperation(Context getContext) {
        super();
        this.context = getContext;
        d = dbObject.dbConnection(context);
        try {
            log = Log4jConfiguration.configureLog4j(GetFileOperation.class);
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
        try {
            if (context != null) {
                d = dbObject.dbConnection(context);
            }
            // The flag is set before the key is parsed, so it is raised even when no filename can
            // be derived. The reset at the end still runs in that case.
            d.updateUploadingStatusMsg(d.getSMIFromId(Integer.parseInt(params[1])), "true");
        } catch (Exception e) {
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }
        // params[0] is the S3 key and the source of the filename. params[1] must parse as an int
        // for every database step.
        String url = params[0];

        String IMAGE_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator +
                "Tello" + File.separator + "Tello Files" + File.separator;

        File imageDirPath = new File(
                IMAGE_DIR_PATH);
        if (!imageDirPath.exists()) {
            imageDirPath.mkdirs();
        }

        String imgName = null;
        try {
            // Takes the second path segment: "files/report.pdf" gives "report.pdf" and "a/b/c"
            // gives "b". A key without "/" throws on index 1, and the whole key is used.
            imgName = url.split("/")[1];
        } catch (Exception e) {
            imgName = url;
            e.printStackTrace();
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }
        // Null only when params[0] was null.
        if (imgName != null) {
            File file = new File(
                    imageDirPath,
                    imgName);
            // Canonical check against the folder. ".." resolves to the parent and fails, and then
            // nothing is deleted or downloaded.
            boolean inDir = isInsideDir(imageDirPath, file);
            if (inDir && file.exists()) {
                file.delete();
            }
            try {
                final AmazonS3ClientWrapper s3 = new AmazonS3ClientWrapper(
                        context);

                // Rejected paths yield null here and fall through to the error log below.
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
                        // The nested finally closes the file stream even if closing the S3 stream
                        // throws.
                        try {
                            object.close();
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                    // Recorded only after the full copy: the key as media URL and the local
                    // absolute path as file URL.
                    if (context != null) {
                        d = dbObject.dbConnection(context);
                    }
                    d.updateMediaUrl(Integer.parseInt(params[1]), url);
                    d.updateFileUrl(Integer.parseInt(params[1]), file.getAbsolutePath());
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
        }
        // Runs on every call, including when the filename is null, returning the status to "".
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
        // Always null, and onPostExecute ignores it.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // The Runnable catches its own exceptions, so a failed refresh is only logged.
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
            // HiddenChatScreen is refreshed only in this state, while MessageScreen is refreshed
            // every time.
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
     * The added separator stops a sibling like ".../Tello Files2/x" from matching ".../Tello
     * Files". Paths that cannot be resolved count as outside.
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
