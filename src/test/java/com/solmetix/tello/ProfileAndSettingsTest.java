/*
 * Drives the profile, status, security, settings and contact-info activities under Robolectric.
 * Each activity is made with start(), which brings it up and then drains the main looper so work
 * posted during start-up has run before any assertion. Results between activities are never
 * delivered on their own: a test takes the intent an activity started for a result, builds the
 * target activity from it, then hands a result back with receiveResult. State passes between steps
 * through the database behind d, SharedPreferences files and what Cloud records; Cloud records are
 * polled with waitFor rather than asserted at once. setUp runs before each test so a user record
 * for ME exists.
 */
package com.solmetix.tello;

import static com.solmetix.tello.MainScreenTest.ME;
import static com.solmetix.tello.MainScreenTest.contact;
import static com.solmetix.tello.MainScreenTest.ctx;
import static com.solmetix.tello.MainScreenTest.d;
import static com.solmetix.tello.MainScreenTest.next;
import static com.solmetix.tello.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.user;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile, status, security, settings and a contact's info screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsTest {

    /**
     * Registers the local user, then stores a user record with the same number and ARN through
     * DynamoDBConfiguration, so later lookups by ME such as getUserByNumber and
     * getUserAccountStatus find a row.
     */
    @Before
    public void setUp() throws Exception {
        MainScreenTest.registerMe();
        user me = new user();
        me.setNumber(ME);
        me.setArn(MainScreenTest.myArn);
        new DynamoDBConfiguration(ctx).insertUser(me);
    }

    /**
     * setup() takes the activity through create, start and resume before the looper is idled, so
     * the returned activity has already laid out its views.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Writes a blank 300 by 300 bitmap as a JPEG at quality 90, so the file exists and decodes as
     * an image when the activity reads it.
     */
    static void jpeg(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * Each call reads the latest dialog again, so after a click that shows a new dialog the next
     * call returns the new one.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void profileNamePhotoAndEntries() throws Exception {
        // The name is stored before the activity starts, so the header shows it from creation.
        d.updateUserProfileName(ME, "Sam");
        PulldownViewActivity p = start(PulldownViewActivity.class, null);
        TextView name = (TextView) p.findViewById(R.id.user_name);
        assertEquals("Sam", name.getText().toString());
        // name through EnterYourName
        name.performClick();
        // The click only records the started intent. That same intent is used to build
        // EnterYourName and again as the request key for receiveResult.
        Intent edit = shadowOf(p).getNextStartedActivityForResult().intent;
        EnterYourName e = start(EnterYourName.class, edit);
        ((EditText) e.findViewById(R.id.editprofile_name)).setText("Samira");
        e.findViewById(R.id.name_okbtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The result intent is empty, so the new name that appears is not taken from result
        // extras.
        shadowOf(p).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertEquals("Samira", name.getText().toString());
        // photo: picked, cropped by the app chosen in the dialog, stored, uploaded
        p.findViewById(R.id.edit_user_name).performClick();
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        jpeg(picked);
        // Registers two activities for the crop action on images, so the app shows a chooser. The
        // check below relies on CropB sitting at position 1.
        for (String app : new String[] {"CropA", "CropB"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example." + app;
            info.activityInfo.name = "org.example." + app + ".Crop";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
            // nonLocalizedLabel is the text the chooser row shows, since no label resource exists
            // for these entries.
            info.activityInfo.applicationInfo.nonLocalizedLabel = app;
            shadowOf(p.getPackageManager()).addResolveInfoForIntent(
                    new Intent("com.android.camera.action.CROP").setType("image/*"), info);
        }
        // Returning the picked file's URI is what leads to the crop lookup and the chooser dialog
        // read next.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ListView apps = dialog().getListView();
        assertEquals("CropB", ((TextView) apps.getAdapter().getView(1, null, apps).findViewById(R.id.crop_title)).getText().toString());
        // Clicking row 1 starts the crop for a result with that entry's component, as the
        // class-name check confirms.
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 1);
        Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals("org.example.CropB.Crop", crop.getComponent().getClassName());
        // The crop result carries no data, so the cropped image has to be present in
        // temporary_holder.jpg before the result is delivered.
        jpeg(new File(Environment.getExternalStorageDirectory(), "temporary_holder.jpg"));
        shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(d.getUserProfile(ME).getProfileImage() != null);
        // Exactly one updateProfileImage invocation must be recorded. After it, the stored
        // thumbnail name ends with ThumbnailImage.jpg.
        waitFor(() -> Cloud.items("/lambda/invocations?name=updateProfileImage").size() == 1);
        assertTrue(new DynamoDBConfiguration(ctx).getUserByNumber(ME).getThumbnail().endsWith("ThumbnailImage.jpg"));
        // the Status and Security entries (position 0 is the header)
        ListView entries = (ListView) p.findViewById(R.id.layout_listview);
        // Row 0 is the header, so row 1 leads to Security and row 2 to StatusSettings; next()
        // returns the next started intent.
        entries.performItemClick(null, 1, 1);
        assertEquals(Security.class.getName(), next().getComponent().getClassName());
        entries.performItemClick(null, 2, 2);
        assertEquals(StatusSettings.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void statusChosenOrWrittenIsBroadcast() throws Exception {
        // Bob is a saved contact with an endpoint, so each status change is counted as a push to
        // his ARN.
        Contact bob = contact("Bob", "+4420794600002");
        StatusSettings s = start(StatusSettings.class, null);
        waitFor(() -> Cloud.pushes(bob.getArn()).size() == 1); // the default status, set on first open
        ListView list = (ListView) s.findViewById(R.id.listView1);
        // Row 1 of the preset list is Busy. Choosing it updates the label, stores the status for
        // ME and sends a second push whose JSON carries account_status.
        list.performItemClick(null, 1, 1);
        assertEquals("Busy", ((TextView) s.findViewById(R.id.contactinfo_setupstatus)).getText().toString());
        waitFor(() -> Cloud.pushes(bob.getArn()).size() == 2);
        assertEquals("Busy", new DynamoDBConfiguration(ctx).getUserAccountStatus(ME));
        assertTrue(Cloud.pushes(bob.getArn()).get(1).contains("\"account_status\":\"Busy\""));
        // The broadcast goes through an SNS topic whose name contains BroadCast.
        assertTrue(Cloud.items("/sns/topics").toString().contains("BroadCast"));
        // a status of one's own through EnterYourStatus
        s.findViewById(R.id.edit_status).performClick();
        Intent write = shadowOf(s).getNextStartedActivityForResult().intent;
        EnterYourStatus e = start(EnterYourStatus.class, write);
        ((EditText) e.findViewById(R.id.editprofile_status)).setText("Gone fishing");
        e.findViewById(R.id.name_okbtn).performClick();
        // The result code from EnterYourStatus is passed through unchanged with empty data, yet
        // the typed text still reaches the third push.
        shadowOf(s).receiveResult(write, shadowOf(e).getResultCode(), new Intent());
        waitFor(() -> Cloud.pushes(bob.getArn()).size() == 3);
        assertTrue(Cloud.pushes(bob.getArn()).get(2).contains("Gone fishing"));
    }

    /**
     * Fills the open PIN dialog and presses its positive button. Pass null for confirm when the
     * dialog is the entry prompt, which has no confirmation field.
     */
    static void pin(String pin, String confirm) {
        ((EditText) dialog().findViewById(R.id.pincode_edit)).setText(pin);
        if (confirm != null) {
            ((EditText) dialog().findViewById(R.id.confirm_pincode_edit)).setText(confirm);
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pinHidesOpensAndResets() throws Exception {
        // A hidden chat gives the hide and open steps one chat to move between the close and open
        // lists.
        d.newHiddenChat(contact("Eve", "+4420794600005").getId());
        Security s = start(Security.class, null);
        Preference code = s.findPreference("prefPincode");
        // Calls the listener directly instead of clicking; this opens the set-PIN dialog with both
        // fields.
        code.getOnPreferenceClickListener().onPreferenceClick(code);
        pin("1234", "1243");
        // A mismatch sets an error on the confirm field and stores no PIN, which is why the read
        // below is still null.
        assertEquals("Pin Code doesn't match", ((EditText) dialog().findViewById(R.id.confirm_pincode_edit)).getError());
        assertEquals(null, d.getPinCode(ME));
        pin("1234", "1234");
        // What is stored is the hash shown, not the digits entered.
        assertEquals("81dc9bdb52d04dc2036dbd8313ed055", d.getPinCode(ME)); // MD5, bytes unpadded
        CheckBoxPreference hide = (CheckBoxPreference) s.findPreference("prefhidechat");
        // Turning hide on asks for the PIN. The correct PIN sets the chat status to close, and no
        // chats are then listed under close.
        hide.getOnPreferenceChangeListener().onPreferenceChange(hide, true);
        pin("1234", null);
        assertEquals("close", d.getChatStatus(ME));
        assertEquals(0, d.getAllChat("close").size());
        CheckBoxPreference open = (CheckBoxPreference) s.findPreference("prefopenchat");
        open.getOnPreferenceChangeListener().onPreferenceChange(open, true);
        // A wrong PIN leaves the status at close. The right one switches it to open and lists the
        // one hidden chat.
        pin("9999", null);
        assertEquals("close", d.getChatStatus(ME));
        pin("1234", null);
        assertEquals("open", d.getChatStatus(ME));
        assertEquals(1, d.getAllChat("open").size());
        // Opening the PIN preference again and confirming with empty fields stores an empty string
        // as the PIN and leaves no chats under open.
        code.getOnPreferenceClickListener().onPreferenceClick(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", d.getPinCode(ME));
        assertEquals(0, d.getAllChat("open").size());
    }

    @Test
    public void settingsListOpensSecurityAndProfile() throws Exception {
        SettingActivity s = start(SettingActivity.class, null);
        ListView list = (ListView) s.findViewById(R.id.settings_completeList);
        // Two rows: position 0 leads to Security and position 1 to ProfileSettings.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(Security.class.getName(), next().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        Intent profileEntry = next();
        assertEquals(ProfileSettings.class.getName(), profileEntry.getComponent().getClassName());
        // Once started, ProfileSettings starts PulldownViewActivity and finishes itself.
        ProfileSettings profile = start(ProfileSettings.class, profileEntry);
        assertEquals(PulldownViewActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void contactInfoCallRingtoneMuteStatusLastSeen() throws Exception {
        contact("Bob", "+4420794600002");
        // Last-seen text stored in yyyy-MM-dd HH:mm:ss form is shown as day, short month and
        // 12-hour time, as asserted below.
        d.updateContactLastSeen("+4420794600002", "2026-12-16 17:45:09");
        // The contact_stats preference file, keyed by number, holds the status that row 1 shows.
        ctx.getSharedPreferences("contact_stats", 0).edit().putString("+4420794600002", "At work").commit();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers a 1000 ms duration with ShadowMediaPlayer for both the default notification
        // sound and the chosen tone, so a player given either source can be prepared.
        for (Uri sound : new Uri[] {RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), tone}) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(ctx, sound),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Intent info = new Intent().putExtra("contactnumber", "+4420794600002");
        ContactInfoPullDownView v = start(ContactInfoPullDownView.class, info);
        assertEquals("Bob", ((TextView) v.findViewById(R.id.user_name)).getText().toString());
        assertEquals("last seen 16 Dec  at 05:45 PM", ((TextView) v.findViewById(R.id.user_status)).getText().toString());
        ListView list = (ListView) v.findViewById(R.id.layout_listview);
        // Row 1 holds the status, call, ringtone and mute controls. getView builds a fresh row,
        // which is why it is fetched again after the ringtone result.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("At work", ((TextView) row.findViewById(R.id.contactinfo_setupstatus)).getText().toString());
        row.findViewById(R.id.contactinfo_phone_call).performClick();
        Intent call = next();
        // The call is ACTION_CALL with a tel: URI of the number as stored.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4420794600002", call.getDataString());
        row.findViewById(R.id.contactinfo_ringtone).performClick();
        Intent picker = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked URI is saved in contact_rt under the contact's number.
        shadowOf(v).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ctx.getSharedPreferences("contact_rt", 0).getString("+4420794600002", null));
        row = list.getAdapter().getView(1, null, list);
        ((android.widget.Switch) row.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(ctx.getSharedPreferences("contact_rt", 0).getBoolean("+4420794600002_Mute", false));
        // the single-page form of the same screen
        d.updateContactStatus("+4420794600002", "online");
        ContactInfoScreen s = start(ContactInfoScreen.class, info);
        assertEquals("online", ((TextView) s.findViewById(R.id.contactinfo_login_status)).getText().toString());
        s.findViewById(R.id.contactinfo_phone_call).performClick();
        assertEquals("tel:+4420794600002", next().getDataString());
    }

    /**
     * Both info screens must still open and show the name when last seen uses a T separator
     * instead of the space form used above.
     */
    @Test
    public void contactInfoOpensWhenLastSeenIsInAnotherFormat() throws Exception {
        contact("Bob", "+4420794600002");
        d.updateContactLastSeen("+4420794600002", "2026-12-16T17:45:09");
        Intent info = new Intent().putExtra("contactnumber", "+4420794600002");
        ContactInfoPullDownView v = start(ContactInfoPullDownView.class, info);
        assertEquals("Bob", ((TextView) v.findViewById(R.id.user_name)).getText().toString());
        ContactInfoScreen s = start(ContactInfoScreen.class, info);
        assertEquals("Bob", ((TextView) s.findViewById(R.id.contactinfo_name)).getText().toString());
    }

    @Test
    public void fullProfilePictureFromS3() throws Exception {
        Contact bob = new Contact();
        bob.setName("Bob");
        bob.setNumber("+4420794600002");
        // The contact's profile image is whatever putBitmapObjectOnS3 returns for key PI1.jpg
        // under the contact's number.
        bob.setProfileImage(new AmazonS3ClientWrapper(ctx).putBitmapObjectOnS3("+4420794600002", "PI1.jpg",
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        d.saveContacts(Arrays.asList(bob));
        ContactProfileImage p = start(ContactProfileImage.class, new Intent().putExtra("contactnumber", "+4420794600002"));
        // The saved name is the number without its leading plus sign, under Tello/Profile
        // Pictures; waitFor passes once that file has bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "Tello/Profile Pictures/4420794600002.jpg");
        // (showing the file is left out: Robolectric's ImageDecoder cannot decode it)
        waitFor(() -> saved.length() > 0);
    }
}
