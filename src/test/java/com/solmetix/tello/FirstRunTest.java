/*
 * Robolectric tests drive the app's first-run path: StartScreen routing, the old-database backup
 * and restore, number entry, SMS code checks, registration in InitializationScreen, ProfileInfo,
 * and re-registration when the package is replaced. Each test sets up state through shared
 * preferences, the local database reached via dbObject, files under external storage, and records
 * in Cloud. It then checks results in those same places, plus SNS endpoints read through token()
 * and DynamoDB records read through mapper(). App work runs off the main thread, so checks go
 * through waitFor, which idles the main looper and polls until a condition holds or about 10 s
 * pass. nextActivity() and services() consume Robolectric's queues of started intents, so each
 * call sees only what started since the last call.
 */
package com.solmetix.tello;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.*;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.solmetix.tello.backup.DoDaily;
import com.solmetix.tello.backup.ZipManager;
import com.solmetix.tello.database.*;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.view.EnterNumberScreen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher StartScreen through number entry, SMS check, registration and profile. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * NUMBER is the account under test. FRIEND is a second registered user who appears in the
     * phone book. Both carry country code 1, which is why account() and the registration tests
     * store "1".
     */
    private static final String NUMBER = "+15551234567", FRIEND = "+15557654321";
    private Application app;
    private SharedPreferences prefs;
    /**
     * External storage root. The log, the old database file and the backup zip all live under its
     * Tello folder in these tests.
     */
    private File ext;

    /**
     * Poll condition for waitFor. It may throw, so a check can call the database or Cloud
     * directly.
     */
    interface Check { boolean ok() throws Exception; }

    /**
     * Cloud is started once for the whole class and reset before each test.
     */
    @BeforeClass public static void cloud() throws Exception { Cloud.start(); }

    @Before
    public void setUp() throws Exception {
        // Tests count SMS, pushes and invocations from zero, for example Cloud.sms(NUMBER).size()
        // == 1, and rely on this reset for that.
        Cloud.reset();
        // dbObject.d is static and would carry over from the previous test, so it is cleared
        // before any dbObject.dbConnection call.
        dbObject.d = null;
        app = RuntimeEnvironment.getApplication();
        // The app's named preferences file. The FirstRun flag checked after registration lives in
        // the default preferences instead.
        prefs = app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE);
        ext = Environment.getExternalStorageDirectory();
    }

    @Test public void firstRunOpensNumberEntryAndTruncatesTheLogOnce() throws Exception {
        // "old" is 3 bytes. write() creates Tello/logs first.
        File log = write(new File(ext, "Tello/logs/TelloLog.txt"), "old");
        launch(StartScreen.class);
        assertEquals(EnterNumberScreen.class.getName(), nextActivity());
        assertEquals(0, log.length());
        write(log, "new");
        launch(StartScreen.class);
        assertEquals(EnterNumberScreen.class.getName(), nextActivity());
        // Length 3 is the "new" written between the launches, so the second launch did not
        // truncate the log again.
        assertEquals(3, log.length());
    }

    @Test public void registeredUserGoesToProfileThenToMainScreen() throws Exception {
        // what InitializationScreen.getArn leaves when the app is closed before Continue
        prefs.edit().putBoolean("register", true).putBoolean("profileSet", false).putBoolean("FirstRun", true).commit();
        launch(StartScreen.class);
        assertEquals(ProfileInfo.class.getName(), nextActivity());
        // services() drains the queue of started services, so the check after the second launch
        // sees only services that launch started.
        assertTrue(services().contains(MessageReceivingService.class.getName()));
        prefs.edit().putBoolean("profileSet", true).commit();
        launch(StartScreen.class);
        assertEquals(BaseActivity.class.getName(), nextActivity());
        assertTrue(services().contains(MessageReceivingService.class.getName()));
    }

    @Test public void oldDatabaseIsZippedAndOfferedForRestore() throws Exception {
        // A database file with a numeric suffix directly under Tello. After the launch it must be
        // gone and its content zipped into Tello/.Backup.
        File old = write(new File(ext, "Tello/.chatappdatabase.db.37"), "old database");
        launch(StartScreen.class);
        // dialog() polls, because the dialog may appear only after launch() has returned.
        AlertDialog dialog = dialog();
        assertFalse(old.exists());
        assertTrue(new File(ext, "Tello/.Backup/zip_backup_db.zip").length() > 0);
        assertEquals("Backup Found", shadowOf(dialog).getTitle().toString());
        // Declining the restore leads to number entry, as on a fresh install.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(EnterNumberScreen.class.getName(), nextActivity());
    }

    @Test public void restoreReadsTheProfileAndRegistersAgain() throws Exception {
        // account() stores the local profile with regid "old-token", the same regid backup()
        // writes into the zipped profile.
        String arn = account("old-token");
        backup(arn);
        launch(StartScreen.class);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BaseActivity.class.getName(), nextActivity());
        assertEquals("Backup Restored", ShadowToast.getTextOfLatestToast());
        // The three preferences are joined with spaces so one assertion reports all of them. Each
        // comes from the restored user_profile row.
        assertEquals(NUMBER + " " + arn + " 1", prefs.getString("fromNumber", null) + " " + prefs.getString("arn", null) + " " + prefs.getString("countrycode", null));
        assertTrue(prefs.getBoolean("register", false) && prefs.getBoolean("FirstRun", false));
        assertTrue(services().contains(DoDaily.class.getName()));
        // The app is expected to re-register with this id in place of old-token.
        final String reg = gcmId();
        // Re-registration finishes in the background, so the test polls until the local profile
        // holds the new id.
        waitFor(() -> reg.equals(dbObject.dbConnection(app).getUserProfile(NUMBER).getRegId()));
        // token() reads the Token of the endpoint that has this same arn, so the existing endpoint
        // must have been updated in place.
        assertEquals(reg, token(arn));
        assertEquals(reg, mapper().load(user.class, NUMBER).getRegId());
    }

    @Test public void restoreWhoseEndpointIsGoneStoresTheNewArnOnTheServer() throws Exception {
        String gone = "arn:aws:sns:us-east-1:123456789012:endpoint/GCM/Tello/gone"; // SNS dropped the old endpoint
        account("old-token", gone);
        backup(gone);
        launch(StartScreen.class);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BaseActivity.class.getName(), nextActivity());
        final String reg = gcmId();
        waitFor(() -> reg.equals(dbObject.dbConnection(app).getUserProfile(NUMBER).getRegId()));
        // The arn is read back from the local profile because re-registration replaced the gone
        // one with an arn the test cannot know beforehand.
        String arn = dbObject.dbConnection(app).getUserProfile(NUMBER).getArn();
        assertEquals(reg, token(arn));
        assertEquals(arn, mapper().load(user.class, NUMBER).getArn());
    }

    @Test public void restoreOfANumberLastRegisteredOnAnIPhoneKeepsItsServerRecord() throws Exception {
        // An APNS endpoint arn, unlike the GCM arns used elsewhere.
        String ios = "arn:aws:sns:us-east-1:123456789012:endpoint/APNS/Tello/iphone";
        account("old-token", ios);
        backup(ios);
        launch(StartScreen.class);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BaseActivity.class.getName(), nextActivity());
        // Here the app asks the user to register again instead of re-registering, and the server
        // record must keep the iPhone arn.
        waitFor(() -> "Register again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ios, mapper().load(user.class, NUMBER).getArn());
    }

    @Test public void backupWithoutProfileIsNotRestored() throws Exception {
        // backup(null) zips a database with no user_profile row.
        backup(null);
        launch(StartScreen.class);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(EnterNumberScreen.class.getName(), nextActivity());
        assertEquals("Unable To restore", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("register", false));
    }

    @Test public void numberIsNormalisedConfirmedAndSaved() throws Exception {
        // The SIM country decides which country number entry preselects.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        EnterNumberScreen a = launch(EnterNumberScreen.class);
        // Runs the posted work that selects the country before the spinner is read.
        idle();
        // countries_name_code and countries_code_list are parallel arrays: the position of "GB" in
        // the first gives its dialing code in the second.
        int gb = Arrays.asList(app.getResources().getStringArray(R.array.countries_name_code)).indexOf("GB");
        String code = app.getResources().getStringArray(R.array.countries_code_list)[gb];
        assertEquals(gb, ((Spinner) a.findViewById(R.id.countryListSpinner)).getSelectedItemPosition());
        assertEquals(code, ((EditText) a.findViewById(R.id.countrycode)).getText().toString());
        a.findViewById(R.id.number_ok).performClick();
        // OK with an empty field only shows a toast, and no dialog is opened.
        assertEquals("Enter Number First!", ShadowToast.getTextOfLatestToast());
        // Worked example: "07911 123-456" loses its space, dash and leading 0, giving 7911123456.
        // The app then prefixes "+" and the GB code.
        type(a, R.id.number, "07911 123-456");
        a.findViewById(R.id.number_ok).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("+" + code + "7911123456"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Number and country code are saved only after the confirm dialog's positive button.
        assertEquals("+" + code + "7911123456", prefs.getString("fromNumber", null));
        assertEquals(code, prefs.getString("countrycode", null));
        assertEquals(SMSVerification.class.getName(), nextActivity());
    }

    @Test public void numberIsNotSavedWithoutNetwork() throws Exception {
        // offline() removes the active network.
        offline();
        EnterNumberScreen a = launch(EnterNumberScreen.class);
        type(a, R.id.number, "5551234567");
        a.findViewById(R.id.number_ok).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("No Internet Connectivity , Try Again Later", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("fromNumber"));
        // No activity was started, so the flow stays on number entry.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void smsCodeSentByTwilioIsReceivedAndVerifies() throws Exception {
        prefs.edit().putString("fromNumber", NUMBER).commit();
        // Launching sends the code by SMS and stores it in preferences under "code".
        launch(SMSVerification.class);
        waitFor(() -> Cloud.sms(NUMBER).size() == 1);
        String body = Cloud.sms(NUMBER).get(0);
        // The body is the sms_verification string followed by the stored code.
        assertEquals(app.getString(R.string.sms_verification) + prefs.getString("code", "?"), body);
        // Delivers that same body as an incoming SMS from the number in the twilio_acc_number
        // resource.
        Cloud.receiveSms(app, app.getString(R.string.twilio_acc_number), body);
        assertEquals(InitializationScreen.class.getName(), nextActivity());
    }

    @Test public void typedCodeAfterTimeoutWrongCodeAndRetry() throws Exception {
        prefs.edit().putString("fromNumber", NUMBER).commit();
        SMSVerification a = launch(SMSVerification.class);
        waitFor(() -> Cloud.sms(NUMBER).size() == 1);
        // Moves the main looper clock 61 s forward without real waiting. That passes the timeout,
        // after which the manual entry view must show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(a.findViewById(R.id.verification_manual_code).isShown());
        type(a, R.id.code, "0000");
        a.findViewById(R.id.verification_verify).performClick();
        // "0000" is rejected here, and assertNull shows that no screen was started.
        assertEquals("Incorrect Verification Code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Retry sends a second SMS ending with the code now in preferences, and typing that code
        // verifies.
        a.findViewById(R.id.verification_retry).performClick();
        waitFor(() -> Cloud.sms(NUMBER).size() == 2);
        assertTrue(Cloud.sms(NUMBER).get(1).endsWith(prefs.getString("code", "?")));
        type(a, R.id.code, prefs.getString("code", "?"));
        a.findViewById(R.id.verification_verify).performClick();
        assertEquals(InitializationScreen.class.getName(), nextActivity());
    }

    @Test public void noSmsWithoutNetwork() throws Exception {
        offline();
        prefs.edit().putString("fromNumber", NUMBER).commit();
        SMSVerification a = launch(SMSVerification.class);
        // Offline, no SMS goes out and the manual entry view is shown at once.
        assertEquals("No Stable Network Available , Try Again Later", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.verification_manual_code).isShown());
        assertTrue(Cloud.sms(NUMBER).isEmpty());
    }

    @Test public void registrationWritesServerAndLocalRecordsAndReadsContacts() throws Exception {
        // The country code is in preferences before registration, as number entry leaves it.
        prefs.edit().putString("fromNumber", NUMBER).putString("countrycode", "1").commit();
        user friend = new user();
        // FRIEND gets an SNS endpoint and a server user record, so he counts as an app user when
        // contacts are read.
        friend.setNumber(FRIEND); friend.setArn(new AmazonSNSClientWrapper(app).getARNFromRegID(FRIEND, "friend-token"));
        new DynamoDBConfiguration(app).insertUser(friend);
        // the phone book: one contact who uses the app (national format), one who does not
        MainScreenTest.Phonebook.rows.clear();
        // bob's "0555 765-4321" matches FRIEND "+15557654321" once the leading 0 is dropped and
        // code 1 is put in front. carol has no server record.
        MainScreenTest.Phonebook.rows.add(new String[] {"bob", "0555 765-4321"});
        MainScreenTest.Phonebook.rows.add(new String[] {"carol", "+44 20 7946 0000"});
        // Registers the Phonebook provider under the contacts authority, so the app's contact
        // queries read these rows.
        Robolectric.setupContentProvider(MainScreenTest.Phonebook.class, ContactsContract.AUTHORITY);
        locationOn();
        final InitializationScreen a = launch(InitializationScreen.class);
        assertTrue(services().contains(DoDaily.class.getName()));
        // Continue is shown once background registration is done, so the checks below can read its
        // results.
        waitFor(() -> a.findViewById(R.id.initializationContinue).isShown());
        String arn = prefs.getString("arn", null), reg = gcmId();
        assertEquals(reg, token(arn));
        assertEquals(arn, new DynamoDBConfiguration(app).getUserByNumber(NUMBER).getArn());
        user_device_map device = mapper().load(user_device_map.class, NUMBER);
        // Concatenation compares arn and regId in a single assertion.
        assertEquals(arn + reg, device.getArn() + device.getRegId());
        List<String> codes = Arrays.asList(app.getResources().getStringArray(R.array.countries_code_list));
        // countries_code_list and countries_list are parallel, so the index of "1" gives the
        // country name stored as location.
        String country = app.getResources().getStringArray(R.array.countries_list)[codes.indexOf("1")];
        assertEquals(country, mapper().load(user.class, NUMBER).getLocation()); // no SIM, no Play services
        assertEquals(arn, dbObject.dbConnection(app).getUserProfile(NUMBER).getArn());
        // Exactly one StatusOnlineFunction invocation is awaited before the contact check.
        waitFor(() -> Cloud.items("/lambda/invocations?name=StatusOnlineFunction").size() == 1);
        // The friend's contact row carries his server arn, which shows that the phone book number
        // was matched.
        assertEquals(friend.getArn(), dbObject.dbConnection(app).getContactFromNumber(FRIEND).getArn());
        a.findViewById(R.id.initializationContinue).performClick();
        assertEquals(ProfileInfo.class.getName(), nextActivity());
        // Read from the default preferences, not the named file used elsewhere.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FirstRun", false));
    }

    @Test public void registrationWithoutNetworkGoesBackToNumberEntry() throws Exception {
        offline();
        prefs.edit().putString("fromNumber", NUMBER).putString("countrycode", "1").commit();
        locationOn();
        launch(InitializationScreen.class);
        // Without network, registration returns to number entry and leaves "register" unset.
        assertEquals(EnterNumberScreen.class.getName(), nextActivity());
        assertFalse(prefs.getBoolean("register", false));
    }

    @Test public void profilePhotoIsCroppedAndUploadedAndNameSaved() throws Exception {
        // The server and local records must exist before ProfileInfo uploads the photo.
        account("token");
        new File(ext, "Tello").mkdirs(); // made by the app's log file on a device
        prefs.edit().putString("fromNumber", NUMBER).commit();
        ProfileInfo a = launch(ProfileInfo.class);
        // Menu item 4 saves the profile. With no name it only shows a toast.
        shadowOf(a).clickMenuItem(4);
        assertEquals("Please provide a profile name", ShadowToast.getTextOfLatestToast());
        ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        // A crop activity with a CROP intent filter lets the app's crop intent resolve in
        // Robolectric's package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(crop, IntentFilter.create("com.android.camera.action.CROP", "image/*"));
        a.findViewById(R.id.icon).performClick();
        // The icon click starts an image pick for result, answered with a blank 300x240 PNG.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(new File(ext, "DCIM/me.png"), "png"))));
        IntentForResult cropping = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(crop, cropping.intent.getComponent());
        // The test plays the cropper: it writes a JPEG to the crop intent's EXTRA_OUTPUT path
        // before returning RESULT_OK.
        image(new File(((Uri) cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "jpg");
        shadowOf(a).receiveResult(cropping.intent, Activity.RESULT_OK, new Intent());
        // The upload ends in exactly one updateProfileImage invocation.
        waitFor(() -> Cloud.items("/lambda/invocations?name=updateProfileImage").size() == 1);
        user server = new DynamoDBConfiguration(app).getUserByNumber(NUMBER);
        // The full image key starts with NUMBER + "/PI". The thumbnail has a fixed key under the
        // number.
        assertTrue(server.getProfileImage().startsWith(NUMBER + "/PI"));
        assertEquals(NUMBER + "/ThumbnailImage.jpg", server.getThumbnail());
        assertNotNull(dbObject.dbConnection(app).getUserProfile(NUMBER).getThumbnail());
        type(a, R.id.profileinfo_name, "Alice");
        // The counter reads 15 after the five-letter name is typed.
        assertEquals("15", ((TextView) a.findViewById(R.id.profileinfo_counter)).getText().toString());
        shadowOf(a).clickMenuItem(4);
        // With a name set, the same item saves and opens BaseActivity. The server name is written
        // in the background, hence the waitFor.
        assertEquals(BaseActivity.class.getName(), nextActivity());
        assertTrue(prefs.getBoolean("profileSet", false));
        assertEquals("Alice", dbObject.dbConnection(app).getUserProfile(NUMBER).getName());
        waitFor(() -> "Alice".equals(mapper().load(user.class, NUMBER).getName()));
    }

    @Test public void packageReplacedRegistersAgain() throws Exception {
        String arn = account("old-token");
        // Preferences hold only "register" and fromNumber, with no countrycode. The local profile
        // comes from account().
        prefs.edit().putBoolean("register", true).putString("fromNumber", NUMBER).commit();
        // setPackage limits the broadcast to the app itself, as the platform sends
        // MY_PACKAGE_REPLACED only to the replaced app.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        final String reg = gcmId();
        waitFor(() -> reg.equals(dbObject.dbConnection(app).getUserProfile(NUMBER).getRegId()));
        assertEquals(reg, token(arn));
        assertEquals(reg, mapper().load(user.class, NUMBER).getRegId());
        // The arn is unchanged because its endpoint still exists. countrycode "1" comes from the
        // local profile written by account().
        assertEquals(arn, prefs.getString("arn", null));
        assertEquals("1", prefs.getString("countrycode", null));
    }

    @Test public void packageReplacedWhenTheEndpointIsGoneStoresTheNewArnOnTheServer() throws Exception {
        account("old-token", "arn:aws:sns:us-east-1:123456789012:endpoint/GCM/Tello/gone"); // SNS dropped the old endpoint
        prefs.edit().putBoolean("register", true).putString("fromNumber", NUMBER).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        final String reg = gcmId();
        waitFor(() -> reg.equals(dbObject.dbConnection(app).getUserProfile(NUMBER).getRegId()));
        // After re-registration, preferences hold the new arn, not the gone one.
        String arn = prefs.getString("arn", null);
        assertEquals(reg, token(arn));
        assertEquals(arn, mapper().load(user.class, NUMBER).getArn());
    }

    /** An account registered earlier: SNS endpoint, DynamoDB user, local profile. */
    private String account(String token) throws Exception { return account(token, new AmazonSNSClientWrapper(app).getARNFromRegID(NUMBER, token)); }

    /**
     * Stores the given arn without creating an endpoint, so a test can use an arn SNS no longer
     * has, or an APNS arn. Returns that arn.
     */
    private String account(String token, String arn) throws Exception {
        user u = new user();
        u.setNumber(NUMBER); u.setArn(arn); u.setCountryCode("1");
        // insertUser returns a boolean, and the test stops here if it reports failure.
        assertTrue(new DynamoDBConfiguration(app).insertUser(u));
        UserProfile p = new UserProfile();
        p.setNumber(NUMBER); p.setArn(arn); p.setRegId(token); p.setCountryCode("1");
        dbObject.dbConnection(app).insertInUserProfile(p);
        return arn;
    }

    /** A zipped database of an earlier install in Tello/.Backup, with a profile when arn is given. */
    private void backup(String arn) throws Exception {
        // Built under the cache dir, apart from the app's own database, which is deleted at the
        // end.
        File file = new File(app.getCacheDir(), "earlier/chatappdatabase.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Schema from MySQLiteHelper.onCreate and version from DATABASE_VERSION, so the backup has
        // the current layout.
        new MySQLiteHelper(app).onCreate(db);
        db.setVersion(MySQLiteHelper.DATABASE_VERSION);
        if (arn != null) {
            ContentValues v = new ContentValues();
            v.put("number", NUMBER); v.put("arn", arn); v.put("regid", "old-token"); v.put("countrycode", "1");
            db.insert("user_profile", null, v);
        }
        db.close();
        // Zips the one file to the path where the launch finds the backup.
        new ZipManager(new String[] {file.getPath()}, new File(ext, "Tello/.Backup/zip_backup_db.zip").getPath()).zip();
        // Removes the app's chatappdatabase.db, so the launch starts without a current database.
        app.deleteDatabase("chatappdatabase.db");
    }

    /**
     * Registration id from GoogleCloudMessaging for the GCMRegKey sender, compared with what the
     * app stored.
     */
    private String gcmId() throws Exception { return GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.GCMRegKey)); }
    /**
     * DynamoDB mapper with fixed credentials, used to read server records directly.
     */
    private static DynamoDBMapper mapper() { return new DynamoDBMapper(new AmazonDynamoDBClient(new BasicAWSCredentials("S3RVER", "S3RVER"))); }

    /**
     * Scans Cloud's SNS endpoint list for the arn and returns its Token. It returns null when
     * nothing matches, which fails the caller's assertEquals.
     */
    private static String token(String arn) throws Exception {
        for (JsonElement e : Cloud.items("/sns/endpoints"))
            if (e.getAsJsonObject().get("arn").getAsString().equals(arn)) return e.getAsJsonObject().getAsJsonObject("attributes").get("Token").getAsString();
        return null;
    }

    /**
     * A null active network makes the app see no connection.
     */
    private void offline() { shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); }
    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    private static <T extends Activity> T launch(Class<T> type) { return Robolectric.buildActivity(type).setup().get(); }
    /**
     * Idles after the click so work posted by the click handler runs before the test checks.
     */
    private static void press(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); idle(); }
    /**
     * Location counts as on through the secure LOCATION_MODE setting at high accuracy.
     */
    private void locationOn() { Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY); }

    private static void type(Activity a, int id, String text) {
        EditText e = (EditText) a.findViewById(id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e); // Robolectric's getCurrentFocus reads only this
        e.setText(text);
    }

    /**
     * Creates parent folders, overwrites any content and returns the file.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
        return f;
    }

    /**
     * Writes a blank 300x240 RGB image in the given ImageIO format, "png" or "jpg".
     */
    private static File image(File f, String format) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(300, 240, BufferedImage.TYPE_INT_RGB), format, f);
        return f;
    }

    /**
     * Runs everything queued on the main looper up to now.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void waitFor(Check check) throws Exception {
        // Up to 200 checks with a 50 ms sleep after each failed one, about 10 s before failing.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            // Idles each round so main-thread callbacks posted by background work run before the
            // check.
            idle();
            if (check.ok()) return;
        }
        fail("timed out");
    }

    /**
     * The latest AlertDialog, once one exists.
     */
    private static AlertDialog dialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String nextActivity() throws Exception {
        // One-element array so the lambda can keep the intent it polled.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so successive calls return
        // successive starts.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    private List<String> services() {
        List<String> names = new ArrayList<String>();
        // Drains the started-service queue into class names, so a second call returns only
        // services started in between.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }
}
