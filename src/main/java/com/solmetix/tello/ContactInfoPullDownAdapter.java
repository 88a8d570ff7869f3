/*
 * Binds each phone-number string in the list to a contact_info_item row showing the number, the
 * title of its current notification ringtone, a mute switch, call and message buttons and an
 * account status label. Mute flags are stored in the "contact_rt" preferences under the number
 * plus "_Mute", and statuses in "contact_stats" keyed by the number; getView reads both on every
 * bind. Tapping the ringtone label opens the system picker with request code 1, and the hosting
 * Activity receives the result. GetStatus can fetch a status from DynamoDB in the background and
 * apply the same display filter to a given row.
 */
package com.solmetix.tello;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.helper.Contact;

import java.util.List;

public class ContactInfoPullDownAdapter extends ArrayAdapter<String> {

  /**
   * Must be an Activity, because the click handlers cast it to start the picker and the call and
   * to finish the screen.
   */
  Context context;

  /* private view holder class */
  private class ViewHolder {
    LinearLayout callButton;
    ImageView messageButton;
    TextView txtTitle, contactStatus, customRingtone;
    Switch sw;
  }

  /**
   * Replaced by every GetStatus run on its background thread.
   */
  private DynamoDBConfiguration db;

  public ContactInfoPullDownAdapter(Context context, int resourceId, List<String> items) {
    super(context, resourceId, items);
    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    final ViewHolder holder;
    final String rowItem = getItem(position);
    SharedPreferences sharedpref;
    sharedpref = context.getSharedPreferences("contact_stats", Context.MODE_PRIVATE);
    // On API levels above 9 the preferences are opened again with MODE_MULTI_PROCESS, replacing
    // the handle fetched just before.
    if (Build.VERSION.SDK_INT > 9) {
      sharedpref = context.getSharedPreferences("contact_stats", Context.MODE_MULTI_PROCESS);
    }

    LayoutInflater mInflater =
        (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    // Rows are recycled: a view is inflated only when none is offered, and its child views are
    // cached in a ViewHolder tag so later binds skip findViewById.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.contact_info_item, null);
      holder = new ViewHolder();
      holder.txtTitle = (TextView) convertView.findViewById(R.id.contactinfo_number);
      holder.callButton = (LinearLayout) convertView.findViewById(R.id.contactinfo_phone_call);
      holder.messageButton = (ImageView) convertView.findViewById(R.id.contactinfo_message_icon);
      holder.contactStatus = (TextView) convertView.findViewById(R.id.contactinfo_setupstatus);
      holder.customRingtone = (TextView) convertView.findViewById(R.id.contactinfo_ringtone);
      holder.sw = (Switch) convertView.findViewById(R.id.switch1);
      convertView.setTag(holder);
    } else
      holder = (ViewHolder) convertView.getTag();

    holder.txtTitle.setText(rowItem);

    Ringtone ringtone = RingtoneManager.getRingtone(context, new Contact().getCurrentRingtone(rowItem, context));
    // getRingtone can return null for the stored URI, and the label then reads "Ringtone ()".
    String title = ringtone != null ? ringtone.getTitle(context) : "";


    holder.customRingtone.setText("Ringtone (" + title + ")");
    final TextView tv = holder.customRingtone;
    final SharedPreferences sharedpref2;
    SharedPreferences ringtonePrefs =
        context.getSharedPreferences("contact_rt", Context.MODE_PRIVATE);
    if (Build.VERSION.SDK_INT > 9)
      ringtonePrefs = context.getSharedPreferences("contact_rt", Context.MODE_MULTI_PROCESS);
    sharedpref2 = ringtonePrefs;
    boolean mute = ringtonePrefs.getBoolean(rowItem + "_Mute", false);
    // The listener is removed before setChecked so that restoring a recycled row's state does not
    // fire the previous row's listener and write that number's mute flag.
    holder.sw.setOnCheckedChangeListener(null);
    holder.sw.setChecked(mute);
    if (mute)
      tv.setEnabled(false);
    // Each toggle writes the flag synchronously with commit and disables the ringtone label while
    // the contact is muted.
    holder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {

          tv.setEnabled(false);
          SharedPreferences.Editor e = sharedpref2.edit();
          e.putBoolean(rowItem + "_Mute", true);
          e.commit();
        } else {
          tv.setEnabled(true);
          SharedPreferences.Editor e = sharedpref2.edit();
          e.putBoolean(rowItem + "_Mute", false);
          e.commit();
        }
      }
    });
    // The picker lists only notification sounds, with no silent or default entries, and preselects
    // the contact's current ringtone.
    holder.customRingtone.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final int REQUEST_CODE = 1;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, new Contact().getCurrentRingtone(rowItem, context));

        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);

      }
    });
    holder.callButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // ACTION_CALL places the call to the number directly rather than opening the dialer.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + rowItem));
        ((Activity) context).startActivity(callIntent);
      }
    });
    // The message icon does nothing but finish the hosting Activity.
    holder.messageButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ((Activity) context).finish();

      }
    });

    // A missing status defaults to "", so the label changes only for a non-empty value other than
    // "active", for example "pending".
    String status = sharedpref.getString(rowItem, "");
    if (status != null && !status.equals("") && !status.equals("active"))
      holder.contactStatus.setText(status);
    // Return the completed view to render on screen
    return convertView;
  }

  /**
   * Expects the number as params[0]. Any failure is printed, and the task then returns "", which
   * onPostExecute ignores.
   */
  public class GetStatus extends AsyncTask<String, String, String> {

    ViewHolder holder;

    public GetStatus(final ViewHolder v) {
      holder = v;
    }

    @Override
    protected String doInBackground(String... params) {
      String status = "";

      try {
        db = new DynamoDBConfiguration(context);

        status = db.getUserAccountStatus(params[0]);

      } catch (Exception e) {
        e.printStackTrace();
      }
      return status;
    }

    @Override
    protected void onPostExecute(String resultStatus) {

      // Runs on the main thread with the same filter as getView, so an empty or "active" result
      // leaves the label as it was.
      if (resultStatus != null && !resultStatus.equals("") && !resultStatus.equals("active"))
        holder.contactStatus.setText(resultStatus);
    }

  }
}
