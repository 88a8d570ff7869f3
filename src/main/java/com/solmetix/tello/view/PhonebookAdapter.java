package com.solmetix.tello.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solmetix.tello.BaseActivity;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * used for displaying the phonebook.
 * 
 */
public class PhonebookAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the caller's list, held by reference and cleared and refilled in place by filter and
     * refill.
     */
    private List<Contact> listPhonebook;
    /**
     * Copy made at construction and on each refill. An empty filter restores from it.
     */
    private ArrayList<Contact> tempListContacts;
    private ArrayAdapter<String> dataAdapter;
    private Button btn;
    private Spinner spinner;
    private TextView num, desc;
    private dbAdapter database;
    private String[] states;
    private String[] statesCodes;
    /**
     * Always lowercase, because filter lowercases it and getView matches it against the lowercased
     * name. Empty means no highlighting.
     */
    private String searchString = "";
    String code = "";
    String slected_num = "";
    private static Logger log;
    /**
     * Static and shared by all adapters. Each constructor reruns configuration and overwrites it.
     */
    private static boolean logCofigured = false;

    /**
     * Constructor of PhonebookAdapter
     * @param context: current context, from where current instance of 
     * PhonebookAdapter is called.
     * @param listPhonebook: phone book i.e. list of contacts which are already
     *  stored
     */
    public PhonebookAdapter(Context context,
            List<Contact> listPhonebook) {
        this.context = context;
        this.listPhonebook = listPhonebook;
        tempListContacts = new ArrayList<Contact>();
        tempListContacts.addAll(listPhonebook);
        database = dbObject.dbConnection(context);
        try {
            log = Log4jConfiguration.configureLog4j(PhonebookAdapter.class);
            logCofigured = true;
        } catch (Exception e1) {
            logCofigured = false;
        }
    }

    /**
     * used to get the size of the list
     * @return the size of the list
     */
    @Override
    public int getCount() {
        return listPhonebook.size();
    }

    /**
     * used to get a specific object from the list
     * @return a specific object from the list
     */
    @Override
    public Object getItem(int position) {
        return listPhonebook.get(position);
    }

    /**
     * used to get the id of the list item
     * @return unique id of list
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * used to returns a view that displays the data at the specified position 
     * in the data set.
     * @param position: index of item for which view is requested
     * @param convertView: old view to reuse
     * @param viewGroup: parent view that view will eventually be attached to
     * @return a view corresponding to the data at the specified position
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        SharedPreferences contact_stats_pr = context
                .getSharedPreferences("contact_stats", Context.MODE_PRIVATE);
        // Same as the activity: MODE_MULTI_PROCESS above API level 9 so that statuses written by
        // other processes are read.
        if (Build.VERSION.SDK_INT > 9) {
            contact_stats_pr = context.getSharedPreferences(
                    "contact_stats", Context.MODE_MULTI_PROCESS);
        }
        Contact entry = listPhonebook.get(position);
        View row = null;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.adapter, null);

            final Button iv = (Button) row.findViewById(R.id.Img_view);
            final TextView mtxt = (TextView) row.findViewById(R.id.Text_mob);
            final TextView invitmsg = (TextView) row
                    .findViewById(R.id.Text_invit_sent);
            invitmsg.setVisibility(View.GONE);
            // Registered contacts show mtxt instead of the invite button. Unregistered ones keep
            // the button.
            if (listPhonebook.get(position).reg == true) {
                iv.setVisibility(View.GONE);
                mtxt.setVisibility(View.VISIBLE);
            } else {
                mtxt.setVisibility(View.GONE);
            }

            iv.setOnClickListener(new View.OnClickListener() {
                Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                @Override
                public void onClick(View v) {
                    vibe.vibrate(500);
                    // Argument order is number, then message. SendInviteSmsTask sends params[0] as To and
                    // params[1] as Body.
                    BaseActivity.executeAsyncTask(new SendInviteSmsTask() {
                        @Override
                        protected void onPostExecute(String result) {
                            // A null result means the invitation was not sent, so the button
                            // comes back.
                            if (result == null) {
                                iv.setVisibility(View.VISIBLE);
                                invitmsg.setVisibility(View.GONE);
                            }
                        }
                    },
                            new String[]{listPhonebook.get(position).getNumber(),
                            "Check out TelloTalk messenger for your smartphone, Download Now from: http://www.messenger-app.example/ "});
                    // The button is swapped for the sent notice right away, without waiting for
                    // the request to finish.
                    iv.setVisibility(View.GONE);
                    invitmsg.setVisibility(View.VISIBLE);
                }
            });
        }

        TextView tvContact = (TextView) row.findViewById(R.id.item11);
        if (!searchString.equals("")) {
            if (entry.getName().toLowerCase(Locale.getDefault())
                    .contains(searchString)) {
                // The index is taken from the lowercased name and mapped back to the original name.
                // For example, "Sam Lee" with search "le" gives start 4 and end 6, so "Le" is bolded.
                int startPos = entry.getName().toLowerCase(Locale.getDefault())
                        .indexOf(searchString);
                int endPos = GroupListAdapter.originalIndex(entry.getName(), startPos + searchString.length());
                startPos = GroupListAdapter.originalIndex(entry.getName(), startPos);
                Spannable spanText = Spannable.Factory.getInstance()
                        .newSpannable(entry.getName());

                // A single empty state set matches every state, so the green colour always
                // applies.
                int[][] states = new int[][] { new int[] {}, };

                int[] colors = new int[] { Color.rgb(59, 121, 10), };

                ColorStateList myColorStateList = new ColorStateList(states,
                        colors);

                // A size of -1 keeps the view's current text size.
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(
                        null, Typeface.BOLD, -1, myColorStateList, null);

                spanText.setSpan(highlightSpan, startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvContact.setText(spanText, TextView.BufferType.SPANNABLE);
            } else {
                tvContact.setText(entry.getName());
            }
        } else {
            tvContact.setText(entry.getName());
        }

        TextView tvPhone = (TextView) row.findViewById(R.id.item12);
        String default_status = context.getString(R.string.status_default);
        String current_status_phone = contact_stats_pr.getString(
                entry.getNumber(), default_status);

        if (!entry.reg) {
            tvPhone.setText(entry.getNumber());
        } else {
            // For a registered contact, the status comes from contact_stats keyed by phone number.
            // Null, empty or "active" falls back to the default status text.
            if (current_status_phone == null
                    || current_status_phone.equals("")
                    || current_status_phone.equals("active")) {
                tvPhone.setText(default_status);
            } else {
                tvPhone.setText(current_status_phone);
            }
        }

        byte[] thumbnailbyte = entry.getThumbnail();
        try {
            ImageView thumbnail = (ImageView) row.findViewById(R.id.icon);
            // The person placeholder is shown when there are no bytes or when they fail to decode
            // to a bitmap.
            if (thumbnailbyte != null) {
                Bitmap ThumbnailBitmap = BitmapFactory.decodeByteArray(
                        thumbnailbyte, 0, thumbnailbyte.length);
                if (ThumbnailBitmap != null) {
                    thumbnail.setImageBitmap(ThumbnailBitmap);
                } else {
                    thumbnail.setImageResource(R.drawable.person);
                }
            } else {
                thumbnail.setImageResource(R.drawable.person);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (logCofigured) {
                LogEncryption.logChecker(e, logCofigured, log);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (logCofigured) {
                LogEncryption.logCheckerOFM(e, logCofigured, log);
            }
        }

        return row;
    }

    private void showDialog(final Contact entry) {
    }

    /**
     * used to filter the phone book if any string is received from search bar
     * @param charText: the string entered into search bar
     */
    public void filter(String charText) {
        // Lowercased once so that the stored searchString and the match below use the same case.
        charText = charText.toLowerCase(Locale.getDefault());
        searchString = charText;
        listPhonebook.clear();

        if (charText.length() == 0) {
            listPhonebook.addAll(tempListContacts);
        } else {

            for (Contact entry : tempListContacts) {
                String name;
                int id = entry.getId();

                // A nonzero id takes the name from the database for matching, but the original
                // entry is what gets added. Id 0 uses the entry's own name.
                if (id != 0) {
                    Contact activecon = database.getContactFromId(id);
                    name = activecon.getName();
                } else {
                    name = entry.getName();
                }
                int startPos = name.toLowerCase(Locale.getDefault()).indexOf(
                        charText.toLowerCase(Locale.getDefault()));
                int endPos = startPos + charText.length();

                // Matches the text anywhere in the name, e.g. "an" matches "Dana".
                if (startPos != -1) {
                    listPhonebook.add(entry);
                }
            }
        }
        // Needed after the list changes in place so the list view redraws.
        notifyDataSetChanged();
    }

    /**
     * used to refill the phone book 
     * @param listOfcontacts: list of contacts stored in phone book
     */
    public void refill(List<Contact> listOfcontacts) {
        tempListContacts.clear();
        tempListContacts.addAll(listOfcontacts);
        listPhonebook.clear();
        listPhonebook.addAll(listOfcontacts);
        notifyDataSetChanged();
    }

    /**
     * class used to send an invitation SMS through Twilio
     */
    public class SendInviteSmsTask extends
            AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Post the invitation message (params[1]) to the number params[0]
         */
        @Override
        protected String doInBackground(String... params) {
            String accountSid = context.getResources().getString(
                    R.string.twilio_Account_SID);
            String authToken = context.getResources().getString(
                    R.string.twilio_Account_token);
            String fromNumber = context.getResources().getString(
                    R.string.twilio_acc_number);

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            // to send sms on twilio
            HttpPost httppost = new HttpPost(
                    "https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/SMS/Messages");
            // Create AuthCode by base64encoding account sid and auth token
            // with a : in between
            String authCode = accountSid + ":" + authToken;
            // Basic auth value is base64 of "sid:token". NO_WRAP keeps any line break out of the
            // header value.
            String getAuthCode = "Basic "
                    + Base64.encodeToString(authCode.getBytes(), Base64.NO_WRAP);
            httppost.setHeader("Authorization", getAuthCode);
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Sent as a URL-encoded form with the fields To, From and Body.
                nameValuePairs.add(new BasicNameValuePair("To", params[0]));
                nameValuePairs.add(new BasicNameValuePair("From", fromNumber));
                nameValuePairs.add(new BasicNameValuePair("Body", params[1]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                // The response body is not read. A 2xx status returns the status code; any other
                // status, protocol or IO error returns null so the screen can restore the button.
                HttpEntity entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode >= 200 && statusCode < 300) {
                    return String.valueOf(statusCode);
                }
            } catch (ClientProtocolException e) {
                if (logCofigured) {
                    LogEncryption.logChecker(e, logCofigured, log);
                }
            } catch (IOException e) {
                if (logCofigured) {
                    LogEncryption.logChecker(e, logCofigured, log);
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        };

        @Override
        protected void onPostExecute(String result) {

        }

    }

}
