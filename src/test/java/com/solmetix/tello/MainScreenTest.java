/*
 * Robolectric tests drive the main tabbed screen (BaseActivity), its chat and contact list
 * fragments, the new-chat picker, the options menu and the older ChatScreen, using the app's SNS,
 * S3 and DynamoDB wrappers against Cloud, whose recorded topics, Lambda invocations and SMS the
 * tests read back. Every test starts from registerMe. It resets Cloud, writes the preferences,
 * registers an endpoint and profile row, empties the Phonebook provider and resets BaseActivity's
 * static start flag and tab. Tests then seed data with contact, chats or phonebookWithAlice before
 * main builds the activity. The screens expose their list views and dialogs through static fields,
 * so assertions read those fields, and waitFor polls the main looper while background work
 * finishes.
 */
package com.solmetix.tello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.database.user;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.view.ChatScreen;
import com.solmetix.tello.view.ContactList;
import com.solmetix.tello.view.GroupScreen;
import com.solmetix.tello.view.MessageScreen;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen with its chat and contact tabs, and the older chat list. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The registered user's number. The phone-book entry "020 7946 00000" normalises to it with
     * country code 44 (leading 0 dropped, +44 prefixed), and the sync test expects that entry to
     * be left out of the contacts.
     */
    static final String ME = "+4420794600000";
    /**
     * Static because the static helpers need it; registerMe assigns it again before every test.
     */
    static Context ctx;
    static dbAdapter d;
    /**
     * Endpoint ARN that registerMe obtains for ME; the walkthrough test expects the topic listing
     * to contain it.
     */
    static String myArn;

    /** The host's phone book: rows of name, number. */
    public static class Phonebook extends ContentProvider {
        /**
         * Static so tests can fill it before the activity queries the provider. Each entry is
         * {display name, number}, and registerMe empties it.
         */
        static final List<String[]> rows = new ArrayList<String[]>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            // Builds one row per entry in the requested projection. Selection, arguments and sort
            // order are ignored, so rows come back in insertion order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // _id gets the index and display_name the name; every other column gets the
                    // raw number. For entry {Alice, 020 7946 0001} at index 0 and projection {_id,
                    // display_name, third column}, the row is {0, Alice, 020 7946 0001}.
                    row[c] = projection[c].equals("_id") ? (Object) i
                            : projection[c].equals("display_name") ? rows.get(i)[0] : rows.get(i)[1];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider supports reads only: type lookup returns null, and insert, delete and
         * update change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A registered user (own endpoint in SNS, profile row, prefs) with an empty phone book. */
    static void registerMe() throws Exception {
        // Lowers SDK logging to errors before any AWS client is built.
        com.amazonaws.logging.LogFactory.setLevel(com.amazonaws.logging.LogFactory.Level.ERROR);
        // Start and then reset, so the tests read back only what the current test recorded.
        Cloud.start();
        Cloud.reset();
        ctx = RuntimeEnvironment.getApplication();
        // Writes the own number and country code under fromNumber and countrycode; commit writes
        // them synchronously, before the activity starts.
        ctx.getSharedPreferences("PreferencesFile", 0).edit().putString("fromNumber", ME)
                .putString("countrycode", "44").commit();
        // Registers ME's endpoint with registration id reg-me; the resulting ARN goes into the
        // profile row below.
        myArn = new AmazonSNSClientWrapper(ctx).getARNFromRegID(ME, "reg-me");
        UserProfile u = new UserProfile();
        u.setNumber(ME);
        u.setRegId("reg-me");
        u.setArn(myArn);
        u.setCountryCode("44");
        dbObject.d = null;
        d = dbObject.dbConnection(ctx);
        d.insertInUserProfile(u);
        // Creates a Tello directory under external storage before any screen starts.
        new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Tello").mkdirs();
        Phonebook.rows.clear();
        // Registers Phonebook under the contacts authority, so the app's ContactsContract queries
        // return Phonebook.rows.
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        // BaseActivity's static start flag and private static frag_position can keep values from
        // an earlier test. They are cleared here, frag_position through reflection, so each
        // activity opens on tab 0.
        BaseActivity.start = false;
        java.lang.reflect.Field tab = BaseActivity.class.getDeclaredField("frag_position");
        tab.setAccessible(true);
        tab.setInt(null, 0);
    }

    /** A contact known to the app, with its own SNS endpoint. */
    static Contact contact(String name, String number) {
        Contact c = new Contact();
        c.setName(name);
        c.setNumber(number);
        // Registers an endpoint under registration id "reg" plus the number. The method returns
        // the stored copy rather than c, because callers need its database id.
        c.setArn(new AmazonSNSClientWrapper(ctx).getARNFromRegID(number, "reg" + number));
        d.saveContacts(Arrays.asList(c));
        return d.getContactFromNumber(number);
    }

    /**
     * Polls up to 200 times with 50 ms sleeps (about ten seconds), idling the main looper each
     * round so callbacks posted by background tasks run. A last idle and check then fail the test
     * with "timed out" if the condition never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.call());
    }

    static Intent next() {
        // Takes the next intent the application was asked to start, or null if none is left, so
        // successive calls see successive launches.
        return shadowOf((Application) ctx).getNextStartedActivity();
    }

    /** Selects an item of the options menu the activity builds. */
    static void menu(Activity a, int id) {
        // A PopupMenu supplies a real Menu for the activity to fill, because the test calls the
        // menu callbacks directly instead of going through an action bar.
        android.view.Menu menu = new android.widget.PopupMenu(a, null).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
    }

    BaseActivity main() {
        // setup runs create, start, resume and visible. Draining the looper afterwards lets the
        // fragments attach and set their static list views before the tests read them.
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Before
    public void setUp() throws Exception {
        registerMe();
    }

    @Test
    public void tabsWalkthroughDefaultContactOnline() throws Exception {
        BaseActivity a = main();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertTrue(pager.getAdapter() instanceof BaseActivityAdapter);
        assertTrue(((BaseActivityAdapter) pager.getAdapter()).getItem(0) instanceof ChatActivityFragment);
        // Two tabs: chats at index 0 and contacts at index 1.
        assertEquals(2, a.getActionBar().getTabCount());
        // Starting the activity leaves a contact stored under the number "Tello".
        assertNotNull(d.getContactFromNumber("Tello"));
        // The topic subscription happens in the background, so the test polls for ME's
        // subscription ARN before checking that the topic listing names the own endpoint.
        waitFor(() -> d.getSubscriptionArn(ME) != null);
        assertTrue(Cloud.items("/sns/topics").toString().contains(myArn));
        // A single start must produce exactly one DynamoDBEntry invocation, and it must carry an
        // online status.
        waitFor(() -> Cloud.items("/lambda/invocations?name=DynamoDBEntry").size() == 1);
        assertTrue(Cloud.items("/lambda/invocations?name=DynamoDBEntry").toString().contains("online"));
        // walkthrough: three "next" clicks, then a left swipe selects the contacts tab
        assertTrue(BaseActivity.showCaseView.isShowing());
        for (int i = 0; i < 3; i++) {
            BaseActivity.showCaseView.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        }
        long t = android.os.SystemClock.uptimeMillis();
        // A leftward swipe from x 600 to 150 at y 500, with points 10 ms apart. Action 0 (down) is
        // used for the first point, 1 (up) for the last and 2 (move) for the two between.
        float[] xs = {600, 450, 300, 150};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? 0 : i == xs.length - 1 ? 1 : 2;
            BaseActivity.showCaseView.dispatchTouchEvent(
                    android.view.MotionEvent.obtain(t, t + i * 10, action, xs[i], 500, 0));
        }
        // (no idling from here: the hand animation restarts itself at each end, which Robolectric runs at once)
        assertEquals(1, a.getActionBar().getSelectedNavigationIndex());
        // The chat fragment's static help view must end fully opaque.
        assertEquals(1.0f, ChatActivityFragment.help.getAlpha(), 0);
    }

    /** A chat with a contact holding one unread message, a group chat and a hidden chat. */
    static int[] chats() {
        Contact bob = contact("Bob", "+4420794600002");
        Contact eve = contact("Eve", "+4420794600005");
        // Bob's chat holds one received, unread message, so his row shows "hi there" with unread
        // count 1.
        int chat = d.newChat(bob.getId());
        d.saveMessage(chat, "received", "unread", "hi there", bob.getId(), "", "", "", "", "", "s1", "");
        // The group is stored with display name Friends and canonical name friends_1. The row
        // shows the first, and GroupScreen receives the second as groupname.
        int group = d.createGroup("Friends", 2, "friends_1", "active", ME, "arn:aws:sns:us-east-1:1:friends_1");
        d.newGroupChat(group);
        // Eve has only a hidden chat, so her row opens HiddenChatScreen with her name.
        d.newHiddenChat(eve.getId());
        // Returns {Bob's chat id, group id}.
        return new int[] {chat, group};
    }

    /**
     * Renders each row and compares its chat_name text. Returns -1 when no row matches, which
     * tests use to check that a row is gone.
     */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.chat_name)).getText().toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static Intent click(ListView list, int pos) {
        // Clicks with the rendered row view, idles so the click listener runs, and returns the
        // intent that was started (null if none).
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return next();
    }

    @Test
    public void chatListRowsOpenTheirScreens() throws Exception {
        chats();
        main();
        ListView list = ChatActivityFragment.mCompleteListView;
        // One row each for Bob's chat, the Friends group and Eve's hidden chat.
        assertEquals(3, list.getAdapter().getCount());
        View bob = list.getAdapter().getView(row(list, "Bob"), null, list);
        assertEquals("hi there", ((TextView) bob.findViewById(R.id.chat_last_message)).getText().toString());
        assertEquals("1", ((TextView) bob.findViewById(R.id.chat_unread)).getText().toString());
        Intent i = click(list, row(list, "Bob"));
        assertEquals(MessageScreen.class.getName(), i.getComponent().getClassName());
        assertEquals("+4420794600002", i.getStringExtra("Number"));
        i = click(list, row(list, "Friends"));
        assertEquals(GroupScreen.class.getName(), i.getComponent().getClassName());
        assertEquals("friends_1", i.getStringExtra("groupname"));
        i = click(list, row(list, "Eve"));
        assertEquals(HiddenChatScreen.class.getName(), i.getComponent().getClassName());
        assertEquals("Eve", i.getStringExtra("Name"));
    }

    @Test
    public void longPressDeletesConversation() throws Exception {
        int chat = chats()[0];
        main();
        final ListView list = ChatActivityFragment.mCompleteListView;
        final int pos = row(list, "Bob");
        final View v = list.getAdapter().getView(pos, null, list);
        // Long-clicks Bob's row through the list's own listener, then chooses item 0 directly on
        // the fragment. The RoboMenuItem's menu info points at that row.
        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, pos);
        // chatScreenContext is cast to the hosting BaseActivity; its first fragment is taken to be
        // the chat fragment.
        ChatActivityFragment f = (ChatActivityFragment) ((BaseActivity) ChatActivityFragment.chatScreenContext)
                .getSupportFragmentManager().getFragments().get(0);
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(v, pos, pos);
            }
        });
        // -1 is the dialog's positive button, which confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two of the three open chats remain, and the reloaded adapter shows the same two.
        assertEquals(2, d.getAllChat("open").size());
        assertEquals(2, ChatActivityFragment.mCompleteListView.getAdapter().getCount());
        assertEquals(-1, row(ChatActivityFragment.mCompleteListView, "Bob"));
    }

    @Test
    public void longPressDeletesConversationOfAMissingContact() throws Exception {
        chats();
        // Deleting Bob's contact leaves his chat in place with an empty name, which is how
        // row(list, "") finds it.
        d.deleteContact("+4420794600002");
        main();
        final ListView list = ChatActivityFragment.mCompleteListView;
        final int pos = row(list, "");
        final View v = list.getAdapter().getView(pos, null, list);
        ChatActivityFragment f = (ChatActivityFragment) ((BaseActivity) ChatActivityFragment.chatScreenContext)
                .getSupportFragmentManager().getFragments().get(0);
        // No long-click precedes this call, so the context-item path must handle a row whose
        // contact is gone.
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(v, pos, pos);
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, d.getAllChat("open").size());
        assertEquals(-1, row(ChatActivityFragment.mCompleteListView, ""));
    }

    @Test
    public void searchFiltersBothTabs() throws Exception {
        chats();
        phonebookWithAlice();
        BaseActivity a = main();
        // Opens the search field from the menu. Text typed there filters the current tab
        // immediately, so no idling is needed before counting.
        shadowOf(a).clickMenuItem(R.id.search);
        EditText search = (EditText) a.findViewById(R.id.search_edittext);
        // "fri" leaves only the Friends row.
        search.setText("fri");
        assertEquals(1, ChatActivityFragment.mCompleteListView.getAdapter().getCount());
        a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
        // Switching to the contacts tab brings back all three chat rows.
        assertEquals(3, ChatActivityFragment.mCompleteListView.getAdapter().getCount());
        // the synced phone book replaces the stored contacts, and the search runs over it
        android.widget.ListAdapter contacts = ContactListFragment.mCompleteListView.getAdapter();
        // Waits for the sync: three contacts, with Alice, the registered one, first.
        waitFor(() -> contacts.getCount() == 3 && ((Contact) contacts.getItem(0)).getName().equals("Alice"));
        shadowOf(a).clickMenuItem(R.id.search);
        search = (EditText) a.findViewById(R.id.search_edittext);
        // "car" matches only Carol, and clearing the text brings back all three contacts.
        search.setText("car");
        assertEquals(1, contacts.getCount());
        assertEquals("Carol", ((Contact) contacts.getItem(0)).getName());
        search.setText("");
        assertEquals(3, contacts.getCount());
    }

    /** Alice uses the app (with a picture in S3); Carol and Dan do not; "123" and my own number drop out. */
    static void phonebookWithAlice() throws Exception {
        // Numbers in local, 00-international and spaced forms. With country code 44 the sync test
        // expects +442079460001, +442079460003 and +1555010022, and expects the own-number and
        // three-digit entries to be dropped.
        Phonebook.rows.add(new String[] {"Alice", "020 7946 0001"});
        Phonebook.rows.add(new String[] {"Carol", "0044 (20) 7946-0003"});
        Phonebook.rows.add(new String[] {"Dan", "+1 555 0100 22"});
        Phonebook.rows.add(new String[] {"Me", "020 7946 00000"});
        Phonebook.rows.add(new String[] {"Short", "123"});
        user alice = new user();
        alice.setNumber("+442079460001");
        alice.setArn(new AmazonSNSClientWrapper(ctx).getARNFromRegID("+442079460001", "reg-alice"));
        // Uploads a 20×20 bitmap as Alice's thumbnail, so her synced contact carries thumbnail
        // bytes.
        alice.setThumbnail(new AmazonS3ClientWrapper(ctx).putBitmapObjectOnS3("+442079460001", "ThumbnailImage.jpg",
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        alice.setAccountStatus("Busy");
        // Only Alice gets a DynamoDB user item, with account status Busy. Carol and Dan have none
        // and stay unregistered.
        assertTrue(new DynamoDBConfiguration(ctx).insertUser(alice));
    }

    @Test
    public void contactsSyncedAndInviteSent() throws Exception {
        phonebookWithAlice();
        main();
        waitFor(() -> d.getContactFromNumber("+442079460001") != null);
        assertNotNull(d.getContactFromNumber("+442079460001").getThumbnail());
        // The sync triggers a StatusOnlineFunction invocation whose payload names Alice's number.
        waitFor(() -> Cloud.items("/lambda/invocations?name=StatusOnlineFunction").size() > 0);
        assertTrue(Cloud.items("/lambda/invocations?name=StatusOnlineFunction").toString().contains("+442079460001"));
        ListView list = ContactListFragment.mCompleteListView;
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(((Contact) list.getAdapter().getItem(i)).getNumber());
        }
        // registered first, then the rest in phone-book order, numbers normalised
        assertEquals(Arrays.asList("+442079460001", "+442079460003", "+1555010022"), numbers);
        View alice = list.getAdapter().getView(0, null, list);
        // item12 shows the registered contact's account status.
        assertEquals("Busy", ((TextView) alice.findViewById(R.id.item12)).getText().toString());
        // an unregistered contact's tap asks for an invitation; its invite button sends the SMS
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(null, next());
        assertEquals("Please invite the contact first!", ShadowToast.getTextOfLatestToast());
        // Img_view is the row's invite button; the SMS goes out in the background, hence the wait.
        list.getAdapter().getView(1, null, list).findViewById(R.id.Img_view).performClick();
        waitFor(() -> Cloud.sms("+442079460003").size() == 1);
        assertTrue(Cloud.sms("+442079460003").get(0).startsWith("Check out TelloTalk"));
    }

    @Test
    public void inviteSentThroughTheConfiguredAccount() throws Exception {
        phonebookWithAlice();
        main();
        ListView list = ContactListFragment.mCompleteListView;
        // Waits until Carol is at position 1 before clicking her invite button.
        waitFor(() -> list.getAdapter().getCount() == 3
                && ((Contact) list.getAdapter().getItem(1)).getNumber().equals("+442079460003"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.Img_view).performClick();
        waitFor(() -> Cloud.sms("+442079460003").size() == 1);
        // The recorded message must carry the account SID from the app's resources.
        assertEquals(ctx.getString(R.string.twilio_Account_SID),
                Cloud.items("/twilio/messages").get(0).getAsJsonObject().get("account_sid").getAsString());
    }

    @Test
    public void contactsObserverThrottled() throws Exception {
        BaseActivity a = main();
        // Dismisses the startup refresh dialog and counts how often it has been shown, so the
        // assertions below measure only later refreshes.
        BaseActivity.progressdialog.dismiss();
        int shown = Collections.frequency(ShadowDialog.getShownDialogs(), BaseActivity.progressdialog);
        // A contacts change 5 s after the last update falls inside the throttle: lastTimeofUpdate
        // stays put and no dialog appears.
        long recent = a.getTime() - 5000;
        BaseActivity.lastTimeofUpdate = recent;
        ctx.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(recent, BaseActivity.lastTimeofUpdate);
        assertTrue(!BaseActivity.progressdialog.isShowing());
        // With the last update 25 s back, the next change refreshes and stores a newer time.
        BaseActivity.lastTimeofUpdate = recent - 20000;
        ctx.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseActivity.lastTimeofUpdate > recent);
        // the refresh showed its dialog and closed it when it ended, whatever it found
        waitFor(() -> !BaseActivity.progressdialog.isShowing());
        // The refresh showed the dialog exactly once more.
        assertEquals(shown + 1, Collections.frequency(ShadowDialog.getShownDialogs(), BaseActivity.progressdialog));
    }

    @Test
    public void newChatOpensTheChosenContactsChat() throws Exception {
        contact("Bob", "+4420794600002");
        BaseActivity a = main();
        // The new-chat menu item launches ContactList, which is then built from that intent.
        shadowOf(a).clickMenuItem(R.id.newchat);
        Intent open = next();
        assertEquals(ContactList.class.getName(), open.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(ContactList.class, open).setup().get();
        ListView contacts = (ListView) list.findViewById(R.id.completeList);
        // Bob's position is taken from the first item's name, so he can be at index 0 or 1.
        int bob = ((Contact) contacts.getAdapter().getItem(0)).getName().equals("Bob") ? 0 : 1;
        Intent chat = click(contacts, bob);
        assertEquals(MessageScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals("+4420794600002", chat.getStringExtra("Number"));
    }

    @Test
    public void limitedBandwidthModeToggles() throws Exception {
        BaseActivity a = main();
        // Each selection flips slow_net_mode in the profile row, which stores it as the string
        // "true" or "false".
        menu(a, R.id.slow_network_mode);
        assertEquals("true", d.getUserProfile(ME).getSlow_net_mode());
        menu(a, R.id.slow_network_mode);
        assertEquals("false", d.getUserProfile(ME).getSlow_net_mode());
    }

    @Test
    public void olderChatScreenListsAndOpensChats() throws Exception {
        chats();
        // ChatScreen is built on its own, without BaseActivity, and lists the same three chats.
        Activity a = Robolectric.buildActivity(ChatScreen.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.chat_completeList);
        assertEquals(3, list.getAdapter().getCount());
        Intent i = click(list, row(list, "Bob"));
        assertEquals(MessageScreen.class.getName(), i.getComponent().getClassName());
    }
}
