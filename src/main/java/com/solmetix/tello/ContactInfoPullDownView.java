/*
 * Shows one contact's details: a header with name, login status and thumbnail sits above a
 * parallax list whose single row, built by ContactInfoPullDownAdapter, is the contact's number.
 * onCreate reads the number from the launching intent, loads the contact from the local database
 * and fills the header. The views, database and contact are held in static fields so that the
 * static refresh can later re-read the contact and update the header; refresh depends on onCreate
 * having assigned them. onActivityResult takes the ringtone picked from a row, stores it on the
 * contact and rebuilds the adapter. logChecker sends exceptions to log4j after emptying an
 * oversized log file.
 */
package com.solmetix.tello;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.ActionBarColor;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ContactInfoPullDownView extends ActionBarActivity {
  private static TextView name;

  private static dbAdapter database;

  /**
   * Set by onCreate. Every error path checks it before using log, which stays null when
   * configuration fails.
   */
  public static boolean logCofigured = false;

  public static Logger log;
  /**
   * Holds only the contact number; the adapter renders one row per entry.
   */
  public static List<String> contactInfo = new ArrayList<String>();


  /**
   * Static, so if the launching intent has no extras, the number from an earlier launch is reused.
   */
  private static String contactNumber;

  private static String contactLoginStatus;

  private static ImageView profileImage;

  private static TextView loginStatus;

  private static Contact contact;

  public static ParallaxScollListView mCompleteListView;

  /*
   * (non-Javadoc)
   * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_info_screen);
    // Configuring Log Properties
    try {
      // If configuration throws, logCofigured stays false and error paths below only print stack
      // traces.
      log = Log4jConfiguration.configureLog4j(ContactInfoPullDownView.class);
      logCofigured = true;
    } catch (Exception e) {
      logCofigured = false;
    }

    LayoutInflater mInflater =
        (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View headerView =
        mInflater.inflate(R.layout.contact_info_header, null, false);

    // Setting up UI components
    profileImage = (ImageView) headerView.findViewById(R.id.layout_header_image);
    name = (TextView) headerView.findViewById(R.id.user_name);
    loginStatus = (TextView) headerView.findViewById(R.id.user_status);
    mCompleteListView = (ParallaxScollListView) findViewById(R.id.layout_listview);

    // The header is added as a non-selectable list item, and its image becomes the list's parallax
    // image.
    mCompleteListView.addHeaderView(headerView, null, false);
    mCompleteListView.setParallaxImageView(profileImage);

    contact = new Contact();
	database = dbObject.dbConnection(getApplicationContext());
	
    final Intent i = getIntent();

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    BitmapDrawable background =
        new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar));
    background.setTileModeX(Shader.TileMode.REPEAT);
    actionBar.setBackgroundDrawable(ActionBarColor.colorDrawable(getApplicationContext()));
    actionBar.setIcon(R.drawable.notify_logo);

    // Extracting extras from intent
    if (i.getExtras() != null) {
      // Defaults to "" when the extra is absent.
      contactNumber = i.getExtras().getString("contactnumber", "");

    }

    // If the lookup throws, contact keeps the new Contact created above, so the block below still
    // runs on that object.
    try {
      contact = database.getContactFromNumber(contactNumber);
    } catch (SQLiteException e) {
      e.printStackTrace();
      if (logCofigured)
        logChecker(e);
    }

    if (contact != null) {
      contactInfo = new ArrayList<String>();
      contactInfo.add(contactNumber);
      ContactInfoPullDownAdapter adapter =
          new ContactInfoPullDownAdapter(this, R.layout.contact_info_item, contactInfo);
      mCompleteListView.setAdapter(adapter);

      name.setText(contact.getName()); // setting username

      if (contact.getLoginStatus() != null) {
        contactLoginStatus = contact.getLoginStatus();
        if (contactLoginStatus.equals("online")) { // setting login status for online
                                                   // user
          loginStatus.setText(contactLoginStatus);
        }

        else if (contact.getLastSeen() != null) { // setting login status for offline
                                                  // user
          Calendar c = Calendar.getInstance();
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String strDate = sdf.format(c.getTime()); // current date

          strDate.split("\\s"); // spliting date and time from
                                // current date
          String date[] = contact.getLastSeen().split("\\s"); // spliting date and time
                                                              // from last seen date

          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          Date parsedDate = null;
          try {
            // The last-seen text must match yyyy-MM-dd HH:mm:ss; if parsing fails, the status
            // label is left unchanged.
            parsedDate = dateFormat.parse(contact.getLastSeen());
          } catch (ParseException e) {
            e.printStackTrace();
            if (logCofigured)
              ContactInfoPullDownView.logChecker(e);
          }

          if (parsedDate != null) {
          // "d MMM" gives datetime[0] as the day and datetime[1] as the month abbreviation, in
          // the same local time zone as the clock time below.
          String datetime[] = new SimpleDateFormat("d MMM", Locale.US).format(parsedDate).split("\\s"); // lastdate




          // Converting the time to specific format
          SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
          SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
          Date dth;
          String timedisplay = null;
          try {
            dth = sdf1.parse(date[1]);
            timedisplay = "" + sdfs.format(dth);

          } catch (ParseException e) {
            e.printStackTrace();
            if (logCofigured)
              logChecker(e);
          }

          loginStatus.setText("last seen " + datetime[0] + " " + datetime[1] + " " + " at "
              + timedisplay);
          }
        } else if (contactLoginStatus.equals("offline")) {
          loginStatus.setText("");
        }
      }

      final byte[] thumbnailByte = contact.getThumbnail();
      try {

        // Setting up thumbnail
        if (thumbnailByte != null) {
          final Bitmap bitmap =
              BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
          if (bitmap != null) {

            // The name and image open ContactProfileImage only when the thumbnail decodes into a
            // bitmap.
            name.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                final Intent i = new Intent(ContactInfoPullDownView.this, ContactProfileImage.class);
                // Reads the static contact when clicked, so a later refresh changes which number
                // is passed; if contact is null, "" is passed.
                if (ContactInfoPullDownView.contact != null)
                  i.putExtra("contactnumber", ContactInfoPullDownView.contact.getNumber());
                else
                  i.putExtra("contactnumber", "");
                startActivity(i);
              }
            });


            profileImage.setImageBitmap(bitmap);

            profileImage.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {

                final Intent i = new Intent(ContactInfoPullDownView.this, ContactProfileImage.class);
                if (ContactInfoPullDownView.contact != null)
                  i.putExtra("contactnumber", ContactInfoPullDownView.contact.getNumber());
                else
                  i.putExtra("contactnumber", "");
                startActivity(i);
              }
            });
          } else {
            // default image
            profileImage.setBackgroundResource(R.drawable.person);

          }
        } else {
          // default image
          profileImage.setBackgroundResource(R.drawable.person);
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (logCofigured)
          logChecker(e);
      }// Catching out-of-memory errors //
      catch (OutOfMemoryError er) {
        er.printStackTrace();
        if (logCofigured)
          log.error(er, er);
      }

    }
  }

  /**
   * Simulates a successful picker result with an empty intent. The URI is then null, so
   * setRingtone receives null and the rows are rebuilt.
   */
  public void adapterHelper() {
    onActivityResult(1, -1, new Intent());
  }

  @Override
  protected void onActivityResult(final int requestcode, final int result_code, final Intent data) {
    // a cancelled picker may deliver no data
    Uri uri = data != null ? (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
    // -1 equals RESULT_OK. The request code is not checked, so any successful result is treated as
    // a ringtone pick.
    if (result_code == -1) {
      contact.setRingtone(uri, this);

      // A new adapter makes every row bind again, so the ringtone title is re-read from the
      // updated contact.
      ContactInfoPullDownAdapter adapter =
          new ContactInfoPullDownAdapter(this, R.layout.contact_info_item, contactInfo);
      mCompleteListView.setAdapter(adapter);
    }
    super.onActivityResult(requestcode, result_code, data);
  }

  /**
   * Repeats onCreate's header logic for the current contactNumber but adds no click listeners. It
   * uses the static views and database, so it requires that onCreate has already run; on
   * SQLiteException the previous contact stays in place.
   */
  public static void refresh(final Context context) {
    try {
      contact = database.getContactFromNumber(contactNumber);
    } catch (SQLiteException e) {
      e.printStackTrace();
      if (logCofigured)
        logChecker(e);
    }

    if (contact != null) {
      name.setText(contact.getName());
      if (contact.getLoginStatus() != null) {
        contactLoginStatus = contact.getLoginStatus();
        if (contactLoginStatus.equals("online")) {
          loginStatus.setText(contactLoginStatus);
        } else if (contact.getLastSeen() != null) {

          Calendar c = Calendar.getInstance();
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String strDate = sdf.format(c.getTime()); // current date

          strDate.split("\\s"); // spliting date and time from
                                // current date
          String date[] = contact.getLastSeen().split("\\s"); // spliting date and time
                                                              // from last seen date

          // Converting the time to specific format
          SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
          SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
          Date dth;


          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          Date parsedDate = null;
          try {
            parsedDate = dateFormat.parse(contact.getLastSeen());
          } catch (ParseException e) {
            e.printStackTrace();
            if (logCofigured)
              logChecker(e);
          }

          if (parsedDate != null) {
          String datetime[] = new SimpleDateFormat("d MMM", Locale.US).format(parsedDate).split("\\s"); // lastdate



          String timedisplay = null;
          try {
            dth = sdf1.parse(date[1]);
            timedisplay = "" + sdfs.format(dth);

          } catch (ParseException e) {
            e.printStackTrace();
            if (logCofigured)
              logChecker(e);
          }

          loginStatus.setText("last seen " + datetime[0] + " " + datetime[1] + " " + " at "
              + timedisplay);
          }

        } else if (contactLoginStatus.equals("offline")) {
          loginStatus.setText("");
        }
      }

      final byte[] thumbnailByte = contact.getThumbnail();
      try {

        // Setting up thumbnail
        if (thumbnailByte != null) {
          final Bitmap bitmap =
              BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
          if (bitmap != null) {
            profileImage.setImageBitmap(bitmap);
          } else {
            // default image
            profileImage.setImageDrawable(null);
            profileImage.setBackgroundResource(R.drawable.person);

          }
        } else {
          // default image
          profileImage.setImageDrawable(null);
          profileImage.setBackgroundResource(R.drawable.person);
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (logCofigured)
          logChecker(e);
      }// Catching out-of-memory errors //
      catch (OutOfMemoryError er) {
        er.printStackTrace();
        if (logCofigured)
          log.error(er, er);
      }

    }

  }

  /**
   * Logs the exception; above 10,000,000 bytes the file is emptied first. It uses the
   * static log, so callers check logCofigured first.
   */
  public static void logChecker(final Exception exception) {

    try {
      // Log file path
      final String FILE_PATH =
          Environment.getExternalStorageDirectory() + File.separator + "Tello" + File.separator
              + "logs" + File.separator + "TelloLog.txt";
      File file = new File(FILE_PATH);
      long filesize;
      if (file.exists()) {
        filesize = file.length();
        // For example, a file of 10,000,001 bytes is truncated to zero by opening it with a
        // PrintWriter and writing nothing, and the exception is logged afterwards.
        if (filesize > 10000000) // if file exceeds 10mb, it is emptied
        {
          final PrintWriter writer = new PrintWriter(file);
          writer.print("");
          writer.close();
        }
      }
      log.error(exception, exception);
    } catch (Exception e) {
      e.printStackTrace();
      // Guarded here as well, because log is null when configuration failed.
      if (logCofigured)
        log.error(e, e);
    }

  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Each time the window gains focus, the list's view bounds are set again with 1.0; losing
    // focus does nothing.
    if (hasFocus) {
      ContactInfoPullDownView.mCompleteListView.setViewsBounds(1.0d);
    }
  }

  @Override
  protected void onStart() {
    // The screen state is recorded before super.onStart.
    ScreenState.setCurrentstate(ScreenState.CONTACT_INFO_PULLDOWNVIEW_SCREEN);
    super.onStart();
  }

}
