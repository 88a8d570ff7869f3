/*
 * Drives the group chat screens end to end under Robolectric. setUp registers the own number and
 * three contacts with endpoint ARNs, and createTeam walks the menu through NewGroup and
 * AddParticipants to make a group with Bob and Cat. Each test then opens GroupScreen or a related
 * screen and checks database rows and the JSON packets that Cloud recorded for each ARN.
 * Background work is awaited by polling with await, which idles the main looper between checks so
 * that posted callbacks run. Dan is kept out of the group, so tests can check that a non-member
 * receives nothing and is the only contact offered later.
 */
package com.solmetix.tello.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solmetix.tello.Cloud;
import com.solmetix.tello.GroupDeliveryScreen;
import com.solmetix.tello.GroupDeliveryScreenAdapter;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.GroupDeliveryReport;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.ReportCountObject;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.networkoperations.GetGroupImageoperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Create a group, group chat, members, delivery screen, group picture. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreenTest {

    /**
     * Condition polled by await; it may throw, so checks can call database or JSON code directly.
     */
    interface Check { boolean ok() throws Exception; }

    /**
     * The own number varies between runs through nanoTime modulo 10000000; a remainder of 1234567
     * gives "+15551234567", and each contact appends one digit, so numB becomes "+155512345672".
     */
    private final String own = "+1555" + (System.nanoTime() % 10000000);
    private final String numB = own + "2", numC = own + "3", numD = own + "4";
    /**
     * Endpoint ARNs returned for each number's registration id in setUp; packets are looked up by
     * these.
     */
    private String arnOwn, arnB, arnC, arnD;
    private Context ctx;
    private dbAdapter d;

    /**
     * Runs before every test: marks the app registered with own as fromNumber, registers an
     * endpoint per number, stores the own user profile and saves Bob, Cat and Dan as contacts with
     * their ARNs; createTeam ticks rows 0 and 1 and the tests expect those to be Bob and Cat.
     */
    @Before
    public void setUp() throws Exception {
        Cloud.start();
        ctx = RuntimeEnvironment.getApplication();
        dbObject.d = null;
        d = dbObject.dbConnection(ctx);
        ctx.getSharedPreferences(ctx.getString(R.string.preferences), 0).edit()
                .putBoolean("register", true).putString("fromNumber", own).commit();
        AmazonSNSClientWrapper sns = new AmazonSNSClientWrapper(ctx);
        arnOwn = sns.getARNFromRegID(own, "reg" + own);
        arnB = sns.getARNFromRegID(numB, "reg" + numB);
        arnC = sns.getARNFromRegID(numC, "reg" + numC);
        arnD = sns.getARNFromRegID(numD, "reg" + numD);
        UserProfile me = new UserProfile();
        me.setNumber(own);
        me.setRegId("reg" + own);
        me.setArn(arnOwn);
        me.setCountryCode("1");
        d.insertInUserProfile(me);
        d.saveContacts(Arrays.asList(contact("Bob", numB, arnB), contact("Cat", numC, arnC), contact("Dan", numD, arnD)));
    }

    private static Contact contact(String name, String number, String arn) {
        Contact c = new Contact();
        c.setName(name);
        c.setNumber(number);
        c.setArn(arn);
        return c;
    }

    /**
     * Polls check for up to 15 seconds: each failed round idles the main looper so posted work
     * runs, fails the test once the deadline has passed, then sleeps 50 ms before checking again.
     */
    private static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Builds a fresh row view for each given position and clicks the row view itself, so only
     * click handlers set on that view fire, not the ListView's item-click listener.
     */
    private static void tick(ListView list, int... rows) {
        for (int p : rows) list.getAdapter().getView(p, null, list).performClick();
    }

    /** The last packet SNS delivered to arn that has key, or null. */
    private static Map<?, ?> packet(String arn, String key) throws Exception {
        // A later match overwrites an earlier one, so the latest packet containing key wins; an
        // ARN with no matching pushes yields null.
        Map<?, ?> found = null;
        for (String p : Cloud.pushes(arn)) {
            Map<?, ?> m = new Gson().fromJson(p, Map.class);
            if (m.containsKey(key)) found = m;
        }
        return found;
    }

    /**
     * Writes the given bytes to a new temp .jpg so tests can compare downloaded lengths with the
     * byte count: two bytes in gives length 2.
     */
    private static File file(String prefix, byte... bytes) throws Exception {
        File f = File.createTempFile(prefix, ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
        return f;
    }

    /** Menu newgroup → NewGroup "Team" → AddParticipants with Bob and Cat → Done; both close. */
    private Group createTeam() throws Exception {
        // Starts from BaseActivity and follows the intents it launches, so the menu wiring is
        // checked as well as the screens.
        Activity base = Robolectric.buildActivity(com.solmetix.tello.BaseActivity.class).setup().get();
        shadowOf(base).clickMenuItem(R.id.newgroup);
        Intent start = shadowOf(base).getNextStartedActivity();
        assertEquals(NewGroup.class.getName(), start.getComponent().getClassName());
        Activity newGroup = Robolectric.buildActivity(NewGroup.class, start).setup().get();
        ((EditText) newGroup.findViewById(R.id.newgroup_name)).setText("Team");
        shadowOf(newGroup).clickMenuItem(4);
        ShadowActivity.IntentForResult next = shadowOf(newGroup).getNextStartedActivityForResult();
        AddParticipants add = Robolectric.buildActivity(AddParticipants.class, next.intent).setup().get();
        // Rows 0 and 1 are expected to be Bob and Cat; Dan stays out of the group.
        tick((ListView) add.findViewById(R.id.participationlist), 0, 1);
        shadowOf(add).clickMenuItem(R.id.add_participants);
        // The result is handed back to NewGroup only after AddParticipants has finished its work.
        await(add::isFinishing);
        // Robolectric does not deliver activity results by itself, so the result is fed to
        // NewGroup, which must then finish.
        shadowOf(newGroup).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(newGroup.isFinishing());
        // Takes the first group listed and reloads it by id, so this assumes the new team is
        // listed first.
        return d.getGroupFromId(d.getAllGroups().get(0).getId());
    }

    /**
     * setup runs the create, start and resume lifecycle for a GroupScreen keyed by the group's
     * canonical name.
     */
    private ActivityController<GroupScreen> open(Group g) {
        return Robolectric.buildActivity(GroupScreen.class,
                new Intent(ctx, GroupScreen.class).putExtra("groupname", g.getCanonicalName())).setup();
    }

    /**
     * The server message id is read from the last adapter row immediately after the click, so it
     * belongs to the row this send added, before any background publish completes.
     */
    private static String send(GroupScreen screen, String text) {
        ((EditText) screen.findViewById(R.id.group_screen_input)).setText(text);
        screen.findViewById(R.id.group_screen_send).performClick();
        ListView list = (ListView) screen.findViewById(R.id.group_screen_list);
        return ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getServerMessageId();
    }

    @Test
    public void createGroupMakesTopicMembersRowsAndPacket() throws Exception {
        Group g = createTeam();
        // The canonical name is four digits, five groups of "_" plus two digits, "_" plus three
        // digits, then "_" and own without its leading plus.
        assertTrue(g.getCanonicalName(), g.getCanonicalName().matches("\\d{4}(_\\d{2}){5}_\\d{3}_" + own.substring(1)));
        // Three members: own plus Bob and Cat.
        assertEquals(3, g.getNo_of_members());
        assertEquals(3, d.getMemberIds(g.getId()).size());
        assertTrue(g.getGroupArn().endsWith(":" + g.getCanonicalName()));
        Map<?, ?> created = packet(arnB, "topicname");
        assertEquals("Team", created.get("actualname"));
        assertEquals(g.getCanonicalName(), created.get("topicname"));
        assertEquals(own, created.get("creatornumber"));
        assertNotNull(packet(arnC, "topicname"));
        assertNotNull(packet(arnOwn, "topicname"));
        // Dan was not ticked, so his endpoint gets no creation packet.
        assertNull(packet(arnD, "topicname"));
        Message extra = d.getAllMessages(d.getChatIdFromGroup(g.getId())).get(0);
        // The first row of the new group chat holds the creation notice in its uploading-status
        // field.
        assertEquals("You created group 'Team'", extra.getUploadingStatus());
        // Two delivery report rows for the creation packet, one per member other than own.
        assertEquals(2, d.getGroupReport((String) created.get("smi")).size());
    }

    @Test
    public void sendTextToTopicWithPendingReportsAndState() throws Exception {
        Group g = createTeam();
        ActivityController<GroupScreen> screen = open(g);
        // While GroupScreen is open the state reads 5 and the static toNumber holds the group's
        // canonical name.
        assertEquals(5, StateMachine.getCurrentstate());
        assertEquals(g.getCanonicalName(), GroupScreen.toNumber);
        String smi = send(screen.get(), "Hello team");
        // The server message id ends with "+" and own's digits.
        assertTrue(smi.endsWith("+" + own.substring(1)));
        // The row is pending right after send and turns to "server" only once the background
        // publish finishes, which is awaited below.
        assertEquals("pending", d.getMessageFromId(smi).getStatus());
        await(() -> packet(arnC, "message") != null);
        assertEquals("Hello team", packet(arnB, "message").get("message"));
        assertEquals(g.getCanonicalName(), packet(arnB, "message").get("groupname"));
        assertEquals(smi, packet(arnB, "message").get("servermessageid"));
        await(() -> d.getMessageFromId(smi).getStatus().equals("server"));
        List<GroupDeliveryReport> reports = d.getGroupReport(smi);
        assertEquals(2, reports.size());
        // The second report row is still pending because no member has reported.
        assertEquals("pending", reports.get(1).getReport());
        screen.pause();
        // Pausing the screen moves the state to 6.
        assertEquals(6, StateMachine.getCurrentstate());
        // Calling refresh while the screen is paused must not throw; no assertion follows it.
        GroupScreen.refreshWithoutPositionChange(ctx);
    }

    @Test
    public void receivedRowsShowAreReadAndMediaIsDownloaded() throws Exception {
        Group g = createTeam();
        File pic = file("pic", (byte) 1, (byte) 2);
        // The key begins with numB and so with "+"; the row's image field keeps this key until the
        // download replaces it with a local path, which the await below detects.
        String key = numB + "/" + pic.getName(), smi = "1+" + numB.substring(1);
        assertEquals(key, new AmazonS3ClientWrapper(ctx).putObjectOnS3(key, pic.getPath()));
        GroupScreen screen = open(g).get();
        Message m = new Message();
        m.setChat_id(d.getChatIdFromGroup(g.getId()));
        m.setType("received");
        m.setStatus("unread");
        m.setMessage("Image");
        m.setImage(key);
        m.setContactId(d.getIdFromNumber(numB));
        m.setServerMessageId(smi);
        d.saveReceivedMessage(m);
        // The row was saved straight to the database, so the list must be refreshed to show it.
        GroupScreen.refreshWithoutPositionChange(ctx);
        ListView list = (ListView) screen.findViewById(R.id.group_screen_list);
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // The sender label shows the contact's saved name, not the number.
        assertEquals("Bob", ((TextView) row.findViewById(R.id.group_row_sender)).getText().toString());
        await(() -> !d.getMessageFromId(smi).getImage().startsWith("+"));
        assertEquals(2, new File(d.getMessageFromId(smi).getImage()).length());
        // Showing the row marks it read and sends Bob a read packet carrying fromnumber and the
        // group name.
        assertEquals("read", d.getMessageFromId(smi).getStatus());
        await(() -> packet(arnB, "fromnumber") != null);
        assertEquals(g.getCanonicalName(), packet(arnB, "fromnumber").get("groupname"));
        assertEquals(own, packet(arnB, "fromnumber").get("fromnumber"));
    }

    @Test
    public void sharedImageIsUploadedAndItsKeyPublished() throws Exception {
        Group g = createTeam();
        File pic = file("share", (byte) 9, (byte) 8);
        // Opening with the attachment extra, type IMAGE and a file URI makes the screen send that
        // file with no typing.
        Robolectric.buildActivity(GroupScreen.class, new Intent(ctx, GroupScreen.class)
                .putExtra("groupname", g.getCanonicalName()).putExtra("attachment", true)
                .putExtra("type", "IMAGE").setData(Uri.fromFile(pic))).setup();
        await(() -> packet(arnB, "image") != null);
        assertEquals("Image", packet(arnB, "image").get("message"));
        String key = (String) packet(arnB, "image").get("image");
        // The uploaded key is own, "/", then a name ending in the file's name.
        assertTrue(key, key.startsWith(own + "/") && key.endsWith(pic.getName()));
        // Reading the first byte back from S3 gives 9, the first byte written.
        try (InputStream in = new AmazonS3ClientWrapper(ctx).getImageS3(key)) { assertEquals(9, in.read()); }
    }

    @Test
    public void addMembersFromMenuAndListWithAdmin() throws Exception {
        Group g = createTeam();
        GroupScreen screen = open(g).get();
        shadowOf(screen).clickMenuItem(R.id.group_add_members);
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(g.getCanonicalName(), i.getStringExtra("groupName"));
        AddMoreMembers more = Robolectric.buildActivity(AddMoreMembers.class, i).setup().get();
        ListView list = (ListView) more.findViewById(R.id.participationlist);
        // Only Dan is offered, since own, Bob and Cat are already members.
        assertEquals(1, list.getAdapter().getCount());
        tick(list, 0);
        shadowOf(more).clickMenuItem(R.id.add_participants);
        await(more::isFinishing);
        // Existing members get a newmembers packet naming Dan; Dan gets a members packet whose
        // value is a JSON string listing all four, parsed again here.
        assertTrue(((String) packet(arnB, "newmembers").get("newmembers")).contains(numD));
        assertEquals(4, new Gson().fromJson((String) packet(arnD, "members").get("members"), List.class).size());
        assertEquals(4, d.getMemberIds(g.getId()).size());
        List<Contact> members = d.getContactsForGroup(g.getId());
        // Builds the member adapter directly to inspect each row's admin marker; only the row for
        // own, the creator, may show it.
        GroupContacts adapter = new GroupContacts(screen, members, g);
        int admins = 0;
        for (int p = 0; p < members.size(); p++) {
            boolean admin = adapter.getView(p, null, list).findViewById(R.id.group_contact_admin).getVisibility() == View.VISIBLE;
            assertEquals(members.get(p).getNumber().equals(own), admin);
            admins += admin ? 1 : 0;
        }
        assertEquals(1, admins);
    }

    @Test
    public void deliveryScreenListsMembersByReportAndRefreshes() throws Exception {
        GroupScreen screen = open(createTeam()).get();
        String smi = send(screen, "Who read it?");
        ListView list = (ListView) screen.findViewById(R.id.group_screen_list);
        // A long press on the last row, the message just sent, opens the delivery screen with that
        // message's server id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getAdapter().getCount() - 1, 0);
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(smi, i.getStringExtra("message"));
        Robolectric.buildActivity(GroupDeliveryScreen.class, i).setup();
        // counts gives the number of contacts in each bucket of the delivery adapter; before any
        // report both members sit in the first bucket.
        assertEquals(Arrays.asList(2, 0, 0), counts());
        ListView shown = GroupDeliveryScreen.completeList;
        // Kept and passed back as convertView below, checking that a reused row drops the contacts
        // it showed before.
        View pendingRow = shown.getAdapter().getView(1, null, shown);
        report(smi, numB, "delivered");
        report(smi, numC, "read");
        // The reports were written straight to the database, so the screen is refreshed by hand.
        GroupDeliveryScreen.refreshScreen(ctx);
        // After one delivered and one read report the first bucket is empty and the other two hold
        // one contact each.
        assertEquals(Arrays.asList(0, 1, 1), counts());
        // Position 2 of the wrapped list shows Bob, who reported delivered.
        View delivered = shown.getAdapter().getView(2, null, shown);
        assertEquals("Bob", ((TextView) delivered.findViewById(R.id.item111)).getText().toString());
        pendingRow = shown.getAdapter().getView(1, pendingRow, shown);
        // Refilling the old pending row for the now empty bucket leaves its container with no
        // child views.
        assertEquals(0, ((ViewGroup) pendingRow.findViewById(R.id.delivery_report_adapter_mainl)).getChildCount());
    }

    /**
     * Writes one member's report for the message straight to the database, without any packet.
     */
    private void report(String smi, String number, String value) {
        GroupDeliveryReport r = new GroupDeliveryReport();
        r.setServerMessageId(smi);
        r.setContactId(d.getIdFromNumber(number));
        r.setReport(value);
        d.addGroupDeliveryReport(r);
    }

    private static List<Integer> counts() {
        // The delivery list wraps its adapter in a HeaderViewListAdapter, so it is unwrapped
        // before the buckets are read.
        HeaderViewListAdapter wrapped = (HeaderViewListAdapter) GroupDeliveryScreen.completeList.getAdapter();
        GroupDeliveryScreenAdapter a = (GroupDeliveryScreenAdapter) wrapped.getWrappedAdapter();
        List<Integer> n = new ArrayList<Integer>();
        for (int p = 0; p < a.getCount(); p++) n.add(((ReportCountObject) a.getItem(p)).getContactIds().size());
        return n;
    }

    @Test
    public void groupPicturePacketStoresThePicture() throws Exception {
        File pic = file("grp", (byte) 5, (byte) 6);
        String key = numB + "/" + pic.getName();
        new AmazonS3ClientWrapper(ctx).putObjectOnS3(key, pic.getPath());
        // The group name has the canonical pattern checked above; no group with this name is
        // created locally.
        String group = "2026_01_01_00_00_00_001_" + numB.substring(1);
        // Pushes a group-picture packet as if sent by Bob, pointing at the key just uploaded.
        Cloud.push(ctx, "{\"groupname\":\"" + group + "\",\"groupImage\":\"true\",\"servermessageid\":\"5+"
                + numB.substring(1) + "\",\"image\":\"" + key + "\"}");
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), 0);
        // The preference stored under the group name is the local path of the downloaded picture.
        await(() -> prefs.getString(group, null) != null);
        assertEquals(2, new File(prefs.getString(group, "")).length());
    }

    @Test
    public void failedReDownloadKeepsTheGroupPicture() throws Exception {
        File pic = file("grp", (byte) 5, (byte) 6);
        String key = numB + "/" + pic.getName(), group = "2026_01_01_00_00_00_002_" + numB.substring(1);
        new AmazonS3ClientWrapper(ctx).putObjectOnS3(key, pic.getPath());
        // The direct executor runs the background part on the test thread, so the first download
        // has completed before the reset.
        new GetGroupImageoperation(ctx).executeOnExecutor(Runnable::run, key, group);
        Cloud.reset(); // the picture is gone from S3, so downloading it again fails
        new GetGroupImageoperation(ctx).executeOnExecutor(Runnable::run, key, group);
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), 0);
        // The path stored by the first download still points at the two-byte picture.
        assertEquals(2, new File(prefs.getString(group, "")).length());
    }
}
