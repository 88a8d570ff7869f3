/*
 * Fetches an image from S3 storage, reads it fully into memory and writes the bytes into the
 * contact's database record, then refreshes whichever screens show that contact. The fetch and
 * write run in doInBackground and the refreshes in onPostExecute, which runs after it on the UI
 * thread. Download or database failures are printed and, when log4j was configured, passed to
 * LogEncryption. The refreshes run whether or not the write succeeded.
 */
package com.solmetix.tello.networkoperations;

import android.content.Context;
import android.os.AsyncTask;

import com.solmetix.tello.BaseActivity;
import com.solmetix.tello.ChatActivityFragment;
import com.solmetix.tello.ContactInfoPullDownView;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.view.MessageScreen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Downloads a contact's profile image into the database. parms[0] is the storage key and parms[1]
 * is passed on to updateContactProfileImage. The context and database are static, so every new
 * instance replaces them for all instances; the number is kept per instance.
 */
public class UpdateContactProfileImageinDB extends AsyncTask<String, Void, String> {

    public static Context context;
    public static dbAdapter d;
    public static Logger log;
    public static boolean logCofigured = false;
    /**
     * The database key for the update and the number passed to the action-bar refresh.
     */
    private final String number;

    public UpdateContactProfileImageinDB(Context context, String fromnumber) {
        UpdateContactProfileImageinDB.context = context;
        d = dbObject.dbConnection(UpdateContactProfileImageinDB.context);
        number = fromnumber;
        try {
            log = Log4jConfiguration.configureLog4j(UpdateContactProfileImageinDB.class);
            logCofigured = true;
        } catch (Exception e) {
            logCofigured = false;
        }
    }

    protected void onPreExecute() {

    }

    protected String doInBackground(String... parms) {
        try {
            AmazonS3ClientWrapper s3 = new AmazonS3ClientWrapper(context);
            InputStream is = s3.getImageS3(parms[0]);
            try {
                // The whole stream is read before updateContactProfileImage runs, so a read
                // failure leaves the record untouched; the finally block closes the stream even
                // when reading or the update throws.
                byte[] thumbnailByte = readBytes(is);
                d.updateContactProfileImage(number, thumbnailByte, parms[1]);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            // Both catches do the same thing, and neither stops onPostExecute from running.
            e.printStackTrace();
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }catch (Exception e) {
            e.printStackTrace();
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        // The chat list is refreshed only while BaseActivity reports the app as not in the
        // background.
        if (BaseActivity.inBackground == false) {
            ChatActivityFragment.runOnUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        ChatActivityFragment.refresh(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (logCofigured) {
                            LogEncryption.logChecker(e, logCofigured, log);
                        }
                    }
                }
            });
        }
        // The message screen's action-bar icon for this number is refreshed only in the two
        // MESSAGE_RUNNING_RECEIVED states.
        if (StateMachine.getCurrentstate() == StateMachine.MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE || StateMachine.getCurrentstate() == StateMachine.MESSAGE_RUNNING_RECEIVED_FROM_NOT_ACTIVE) {
            MessageScreen.runOnUI(new Runnable() {
                public void run() {
                    try {
                        MessageScreen.actionBarIconRefresh(context, number);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (logCofigured) {
                            LogEncryption.logChecker(e, logCofigured, log);
                        }
                    }
                }
            });
        }
        // Called directly rather than through runOnUI, since onPostExecute already runs on the UI
        // thread.
        if (ScreenState.getCurrentstate() == ScreenState.CONTACT_INFO_SCREEN || ScreenState.getCurrentstate() == ScreenState.CONTACT_PROFILE_IMAGE_SCREEN) {
            ContactInfoPullDownView.refresh(context);
        }
    }

    /**
     * Appends up to 1024 bytes per read until read returns -1, so the whole image ends up in
     * memory. A 3,000-byte image with full reads takes 1024, 1024 and 952 bytes. toByteArray then
     * returns a second copy of the collected bytes.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
