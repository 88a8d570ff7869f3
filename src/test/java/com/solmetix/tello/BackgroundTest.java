/*
 * Robolectric tests for the app's background parts: the daily backup alarm and its zip upload, the
 * copy into a backup table, the chat head overlay service, the showcase screen and the encrypted
 * error log. Each test builds services or activities through Robolectric and checks shadows such
 * as the alarm manager, toasts, the window manager and started activities. The database adapters
 * are held in static fields, so they are cleared before every test. The backup test also needs the
 * local cloud process and a registered profile whose number is stored in preferences.
 */
package com.solmetix.tello;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.solmetix.tello.backup.AlarmService;
import com.solmetix.tello.backup.BackupDbAdapter;
import com.solmetix.tello.backup.BackupDbObject;
import com.solmetix.tello.backup.DoDaily;
import com.solmetix.tello.chatHead.ChatHeadNotification;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.showcase.ShowCaeActivity;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Periodic backup, chat head overlay, showcase of one view, encrypted error log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The test's application, used as the context for services, preferences and databases.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app keeps its database adapters in statics; each test starts on its own fresh files. */
    @Before
    public void freshDatabases() {
        // Nulling both statics makes dbConnection on either adapter open a new database in this
        // test's storage instead of reusing the previous test's handle.
        dbObject.d = null;
        ReflectionHelpers.setStaticField(BackupDbObject.class, "sharedAdapter", null);
    }

    private static File ext(String path) {
        // Backups and logs are written under the emulated external storage, so paths are resolved
        // against it.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private UserProfile registerUser(String number) {
        // Inserts a profile into the main database, since the backup step does nothing while no
        // profile exists.
        UserProfile u = new UserProfile();
        u.setNumber(number);
        u.setRegId("reg-" + number);
        u.setArn("arn:aws:sns:us-east-1:1:endpoint/GCM/tello/" + number);
        u.setCountryCode("+1");
        dbObject.dbConnection(app).insertInUserProfile(u);
        return u;
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly one alarm must be scheduled, and it must be the DoDaily pending intent with
        // request code 131313. After a re-arm the count is still one, so re-arming replaces the
        // alarm rather than adding one.
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(131313, shadowOf(alarm.operation).getRequestCode());
        assertEquals(DoDaily.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /** AlarmService arms DoDaily for 13:29; DoDaily re-arms the same slot 5 h on, and zips the db and uploads it to S3 once a user is registered. */
    @Test
    public void dailyBackupRearmsAndZipsDatabaseForRestore() throws Exception {
        // Creating AlarmService is enough to schedule the first run.
        Robolectric.buildService(AlarmService.class).create();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(onlyAlarm().triggerAtTime);
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(29, at.get(Calendar.MINUTE));

        File zip = ext("Tello/.Backup/zip_backup_db.zip");
        // Taken before DoDaily runs so that the re-armed trigger time can be measured from it.
        long now = Calendar.getInstance().getTimeInMillis();
        DoDaily first = Robolectric.buildService(DoDaily.class).create().get();
        assertFalse("no profile yet: nothing to back up", zip.exists());
        assertTrue(shadowOf(first).isStoppedBySelf());
        long in5h = onlyAlarm().triggerAtTime - now;
        // The next run must come within one minute after five hours from now; 5 h 0 min 3 s
        // passes, while 5 h 1 min fails.
        assertTrue(in5h >= TimeUnit.HOURS.toMillis(5) && in5h < TimeUnit.HOURS.toMillis(5) + 60000);

        // The upload goes to the local cloud process, which has to be running before DoDaily backs
        // up.
        Cloud.start();
        registerUser("+15550000042");
        // The S3 key checked below starts with this same number.
        app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE)
                .edit().putString("fromNumber", "+15550000042").commit();
        Robolectric.buildService(DoDaily.class).create();
        onlyAlarm();
        // Polling is needed because the result appears as a toast while the main looper is pumped.
        awaitBackupCreated(); // the upload that follows the zip has ended
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("chatappdatabase.db"));
        }
        assertTrue(new AmazonS3ClientWrapper(app).exists("+15550000042/Backup/zip_backup_db.zip"));
        // The restore target folder, named without the leading dot, does not exist here, so the
        // download below has to throw.
        assertFalse(ext("Tello/Backup").exists());
        try {
            new AmazonS3ClientWrapper(app).downloadBackupS3("+15550000042");
            fail("the copy had no folder to go to");
        } catch (AmazonClientException expected) {
        }
    }

    /** A copy into a backup table that fails partway leaves the table's earlier copy whole. */
    @Test
    public void backupTableKeepsItsEarlierCopyWhenACopyFailsPartway() {
        BackupDbAdapter backup = BackupDbObject.dbConnection(app);
        MatrixCursor chats = new MatrixCursor(new String[]{"_id", "status", "contact_id", "group_id",
                "insertion_timestamp", "last_message_timestamp", "version_no"});
        // These two rows make the table's earlier copy.
        chats.addRow(new Object[]{1, "active", 1, null, "2026-12-01 10:00:00", null, 1.0});
        chats.addRow(new Object[]{2, "active", 2, null, "2026-12-01 11:00:00", null, 1.0});
        chats.moveToFirst();
        backup.insertIntoChat(chats);
        // Rewound so the second copy starts from the first row again.
        chats.moveToFirst();
        try {
            // The wrapper's moveToNext fails right after the first row, so a count of 2 shows that
            // the failed copy was undone rather than half applied.
            backup.insertIntoChat(new CursorWrapper(chats) {
                @Override
                public boolean moveToNext() {
                    throw new SQLiteException("disk I/O error");
                }
            });
            fail();
        } catch (SQLiteException expected) {
        }
        // The adapter's database handle is a private static and is read by reflection.
        SQLiteDatabase db = ReflectionHelpers.getStaticField(BackupDbAdapter.class, "db");
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "chat"));
    }

    private static void awaitBackupCreated() throws InterruptedException {
        // Pumps the main looper for up to ten seconds until the latest toast reads Backup Created.
        // The final assert then fails with the last toast text if the wait timed out.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
             !"Backup Created".equals(ShadowToast.getTextOfLatestToast()) && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("Backup Created", ShadowToast.getTextOfLatestToast());
    }

    /** The overlay shows the count, follows a drag, and a tap opens BaseActivity and stops the service. */
    @Test
    public void chatHeadShowsCountDragsAndOpensBaseActivityOnTap() {
        // MsgCounter is the unread count that appears in the overlay's second child.
        Intent start = new Intent(app, ChatHeadNotification.class).putExtra("MsgCounter", 3);
        ServiceController<ChatHeadNotification> sc =
                Robolectric.buildService(ChatHeadNotification.class, start).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) sc.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        ViewGroup overlay = (ViewGroup) views.get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay must be a window of type TYPE_PHONE, drawn over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, lp.type);
        assertEquals("3", ((TextView) overlay.getChildAt(1)).getText().toString());

        View head = overlay.getChildAt(0);
        touch(head, MotionEvent.ACTION_DOWN, 300, 300);
        // Dragging from 300,300 to 340,360 moves the head 40 across and 60 down, and the window
        // parameters must end at 140,160.
        touch(head, MotionEvent.ACTION_MOVE, 340, 360);
        touch(head, MotionEvent.ACTION_UP, 340, 360);
        assertEquals(140, lp.x);
        assertEquals(160, lp.y);
        assertNull("a drag opens nothing", shadowOf(app).getNextStartedActivity());

        touch(head, MotionEvent.ACTION_DOWN, 340, 360);
        // A press and release one pixel apart counts as a tap. It opens BaseActivity in a new task
        // and stops the service.
        touch(head, MotionEvent.ACTION_UP, 341, 361);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both zero, and each event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The showcase points at the view named by the int extra "Views". */
    @Test
    public void showcaseTargetsTheNamedView() {
        // The content view is passed as the target so its centre can be computed in the test.
        Intent start = new Intent(app, ShowCaeActivity.class).putExtra("Views", android.R.id.content);
        ShowCaeActivity activity = Robolectric.buildActivity(ShowCaeActivity.class, start).setup().get();
        // Advances the clock one second so that delayed work on the main looper runs before the
        // showcase is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ShowcaseView is found as the last child added to the content view.
        ShowcaseView sv = (ShowcaseView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(sv.isShowing());
        int[] at = new int[2];
        content.getLocationInWindow(at);
        // The showcase point must sit at the centre of the target in window coordinates.
        assertEquals(at[0] + content.getWidth() / 2, sv.getShowcaseX());
        assertEquals(at[1] + content.getHeight() / 2, sv.getShowcaseY());
        assertEquals("next", ((Button) sv.findViewById(R.id.showcase_button)).getText().toString());
    }

    /** The log goes to Tello/logs/TelloLog.txt; logChecker appends the error and leaves the file encrypted. */
    @Test
    public void errorAppendedToLogThatStaysEncrypted() throws Exception {
        // log4j is set up once per process; this test's storage is new, so set it up here again
        ReflectionHelpers.setStaticField(Log4jConfiguration.class, "logConfigurator", null);
        Logger log = Log4jConfiguration.configureLog4j(BackgroundTest.class);
        File file = ext("Tello/logs/TelloLog.txt");
        log.info("plain start line");
        // The length is measured after a plain info line, so any growth below comes only from
        // logChecker.
        long before = file.length();
        assertTrue(before > 0);

        LogEncryption.logChecker(new IllegalStateException("sample failure"), true, log);
        assertTrue(file.length() > before);
        // ISO-8859-1 maps each byte to one char, so the plain-text search matches byte for byte.
        String bytes = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // The earlier plain line is gone too, so logChecker encrypts the whole file and not just
        // the appended entry.
        assertFalse(bytes.contains("plain start line"));
        assertFalse(bytes.contains("sample failure"));

        // a new process makes a new random key; what the earlier one wrote stays readable
        LogEncryption.randomkey = "fedcba9876543210";
        LogEncryption.logChecker(new IllegalStateException("later failure"), true, log);
        // One decrypt call rewrites the file as plain text and must recover entries written under
        // both keys.
        LogEncryption.decrypt(file);
        String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertTrue(text.contains("sample failure") && text.contains("later failure"));
    }
}
