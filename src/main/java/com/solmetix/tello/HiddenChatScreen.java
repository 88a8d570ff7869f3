package com.solmetix.tello;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

/** SKELETON: compile-level placeholder, to be replaced by the real screen. */
public class HiddenChatScreen extends ActionBarActivity {
    public static String toNumber = "";
    public static ListView mCompleteListView;

    public static void runOnUI(Runnable runnable) {
    }

    public static void refreshWithOutPositionChange(Context context) {
    }

    public static class SendReportMessage extends AsyncTask<String, Void, String> {
        public SendReportMessage(Context context) {
        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }
}
