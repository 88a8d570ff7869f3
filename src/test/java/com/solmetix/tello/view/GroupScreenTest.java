package com.solmetix.tello.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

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
import com.solmetix.tello.helper.GroupContactMap;
import com.solmetix.tello.helper.GroupDeliveryReport;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.ReportCountObject;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.helper.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 36-40: create a group, group chat, members, delivery screen, group picture. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreenTest {

    interface Check { boolean ok() throws Exception; }

    private final String own = "+1555" + (System.nanoTime() % 10000000);
    private final String numB = own + "2", numC = own + "3", numD = own + "4";
    private String arnOwn, arnB, arnC, arnD;
    private Context ctx;
    private dbAdapter d;
    private AmazonSNSClientWrapper sns;

    @Before
    public void setUp() throws Exception {
        Cloud.start();
        ctx = ApplicationProvider.getApplicationContext();
        dbObject.d = null;
        d = dbObject.dbConnection(ctx);
        ctx.getSharedPreferences(ctx.getString(R.string.preferences), 0).edit()
                .putBoolean("register", true).putString("fromNumber", own).commit();
        sns = new AmazonSNSClientWrapper(ctx);
        arnOwn = sns.getARNFromRegID(own, "reg" + own);
        arnB = sns.getARNFromRegID(numB, "reg" + numB);
        arnC = sns.getARNFromRegID(numC, "reg" + numC);
        arnD = sns.getARNFromRegID(numD, "reg" + numD);
        UserProfile me = new UserProfile();
        me.setNumber(own);
        me.setRegId("reg" + own);
        me.setArn(arnOwn);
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

    private static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    private static void tick(ListView list, int... positions) {
        for (int p : positions) {
            list.getAdapter().getView(p, null, list).performClick();
        }
    }

    private static Map<?, ?> lastPacket(String arn, String key) throws Exception {
        Map<?, ?> found = null;
        for (String p : Cloud.pushes(arn)) {
            Map<?, ?> m = new Gson().fromJson(p, Map.class);
            if (m.containsKey(key)) found = m;
        }
        return found;
    }

    /** A group "Team" of own, Bob and Cat as created by AddParticipants (job 36), by its own screens. */
    private Group createTeam() throws Exception {
        Activity newGroup = Robolectric.buildActivity(NewGroup.class).setup().get();
        ((EditText) newGroup.findViewById(R.id.newgroup_name)).setText("Team");
        shadowOf(newGroup).clickMenuItem(4);
        ShadowActivity.IntentForResult next = shadowOf(newGroup).getNextStartedActivityForResult();
        assertEquals("Team", next.intent.getStringExtra("groupName"));
        final AddParticipants add = Robolectric.buildActivity(AddParticipants.class, next.intent).setup().get();
        tick((ListView) add.findViewById(R.id.participationlist), 0, 1);
        shadowOf(add).clickMenuItem(R.id.add_participants);
        await(new Check() { public boolean ok() { return add.isFinishing(); } });
        shadowOf(newGroup).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(newGroup.isFinishing());
        return d.getAllGroups().get(0);
    }

    private GroupScreen open(Group g) {
        Intent i = new Intent(ctx, GroupScreen.class).putExtra("groupname", g.getCanonicalName());
        return Robolectric.buildActivity(GroupScreen.class, i).setup().get();
    }

    @Test
    public void job36_createGroupMakesTopicMembersRowsAndPacket() throws Exception {
        Group g = createTeam();
        assertTrue(g.getCanonicalName(), g.getCanonicalName().matches("\\d{4}(_\\d{2}){5}_\\d{3}_" + own.substring(1)));
        assertEquals(3, g.getNo_of_members());
        assertEquals(3, d.getMemberIds(g.getId()).size());
        assertTrue(g.getGroupArn().endsWith(":" + g.getCanonicalName()));
        Map<?, ?> packet = lastPacket(arnB, "topicname");
        assertEquals("Team", packet.get("actualname"));
        assertEquals(g.getCanonicalName(), packet.get("topicname"));
        assertEquals(own, packet.get("creatornumber"));
        assertNotNull(lastPacket(arnC, "topicname"));
        assertNotNull(lastPacket(arnOwn, "topicname"));
        assertTrue(lastPacket(arnD, "topicname") == null);
        List<Message> rows = d.getAllMessages(d.getChatIdFromGroup(g.getId()));
        assertEquals("You created group 'Team'", rows.get(0).getUploadingStatus());
        assertEquals(2, d.getGroupReport((String) packet.get("smi")).size());
    }

    @Test
    public void job37_sendTextToTopicWithPendingReportsAndState() throws Exception {
        final Group g = createTeam();
        GroupScreen screen = open(g);
        assertEquals(5, StateMachine.getCurrentstate());
        assertEquals(g.getCanonicalName(), GroupScreen.toNumber);
        ((EditText) screen.findViewById(R.id.group_screen_input)).setText("Hello team");
        screen.findViewById(R.id.group_screen_send).performClick();
        await(new Check() { public boolean ok() throws Exception { return lastPacket(arnB, "message") != null; } });
        Map<?, ?> packet = lastPacket(arnC, "message");
        assertEquals("Hello team", packet.get("message"));
        assertEquals(g.getCanonicalName(), packet.get("groupname"));
        final String smi = (String) packet.get("servermessageid");
        assertTrue(smi.endsWith("+" + own.substring(1)));
        await(new Check() { public boolean ok() { return d.getMessageFromId(smi).getStatus().equals("server"); } });
        List<GroupDeliveryReport> reports = d.getGroupReport(smi);
        assertEquals(2, reports.size());
        assertEquals("pending", reports.get(0).getReport());
        screen.onPause();
        assertEquals(6, StateMachine.getCurrentstate());
    }

    @Test
    public void job37_receivedRowsShowAreReadAndMediaIsDownloaded() throws Exception {
        final Group g = createTeam();
        File pic = File.createTempFile("pic", ".jpg");
        new FileOutputStream(pic).write(new byte[] {1, 2, 3, 4});
        String key = numB + "/" + pic.getName();
        assertEquals(key, new AmazonS3ClientWrapper(ctx).putObjectOnS3(key, pic.getAbsolutePath()));
        GroupScreen screen = open(g);
        int chatId = d.getChatIdFromGroup(g.getId());
        Message m = new Message();
        m.setChat_id(chatId);
        m.setType("received");
        m.setStatus("unread");
        m.setMessage("Image");
        m.setImage(key);
        m.setContactId(d.getIdFromNumber(numB));
        m.setServerMessageId("1+" + numB.substring(1));
        final int id = d.saveReceivedMessage(m);
        GroupScreen.refreshWithoutPositionChange(ctx);
        ListView list = (ListView) screen.findViewById(R.id.group_screen_list);
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.group_row_sender)).getText().toString());
        await(new Check() { public boolean ok() { return !d.getMessageFromId("1+" + numB.substring(1)).getImage().startsWith("+"); } });
        assertTrue(new File(d.getMessageFromId("1+" + numB.substring(1)).getImage()).exists());
        assertEquals("read", d.getMessageFromId("1+" + numB.substring(1)).getStatus());
        await(new Check() { public boolean ok() throws Exception { return lastPacket(arnB, "fromnumber") != null; } });
        assertEquals(g.getCanonicalName(), lastPacket(arnB, "fromnumber").get("groupname"));
        assertEquals(own, lastPacket(arnB, "fromnumber").get("fromnumber"));
    }

    @Test
    public void job37_sharedImageIsUploadedAndItsKeyPublished() throws Exception {
        Group g = createTeam();
        File pic = File.createTempFile("share", ".jpg");
        new FileOutputStream(pic).write(new byte[] {9, 8, 7});
        Intent i = new Intent(ctx, GroupScreen.class).putExtra("groupname", g.getCanonicalName())
                .putExtra("attachment", true).putExtra("type", "IMAGE").setData(Uri.fromFile(pic));
        Robolectric.buildActivity(GroupScreen.class, i).setup();
        await(new Check() { public boolean ok() throws Exception { return lastPacket(arnB, "image") != null; } });
        Map<?, ?> packet = lastPacket(arnB, "image");
        assertEquals("Image", packet.get("message"));
        String key = (String) packet.get("image");
        assertTrue(key, key.startsWith(own + "/") && key.endsWith(pic.getName()));
        java.io.InputStream in = new AmazonS3ClientWrapper(ctx).getImageS3(key);
        assertEquals(9, in.read());
        in.close();
    }

    @Test
    public void job38_addMembersFromMenuAndListWithAdmin() throws Exception {
        final Group g = createTeam();
        GroupScreen screen = open(g);
        shadowOf(screen).clickMenuItem(R.id.group_add_members);
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(g.getCanonicalName(), i.getStringExtra("groupName"));
        final AddMoreMembers more = Robolectric.buildActivity(AddMoreMembers.class, i).setup().get();
        ListView list = (ListView) more.findViewById(R.id.participationlist);
        assertEquals(1, list.getAdapter().getCount());
        tick(list, 0);
        shadowOf(more).clickMenuItem(R.id.add_participants);
        await(new Check() { public boolean ok() { return more.isFinishing(); } });
        assertTrue(((String) lastPacket(arnB, "newmembers").get("newmembers")).contains(numD));
        assertEquals(4, ((List<?>) new Gson().fromJson((String) lastPacket(arnD, "members").get("members"), List.class)).size());
        assertEquals(4, d.getMemberIds(g.getId()).size());
        List<Contact> members = d.getContactsForGroup(g.getId());
        GroupContacts adapter = new GroupContacts(screen, members, g);
        int admins = 0;
        for (int p = 0; p < members.size(); p++) {
            View row = adapter.getView(p, null, list);
            boolean admin = row.findViewById(R.id.group_contact_admin).getVisibility() == View.VISIBLE;
            assertEquals(members.get(p).getNumber().equals(own), admin);
            admins += admin ? 1 : 0;
        }
        assertEquals(1, admins);
    }

    @Test
    public void job39_deliveryScreenListsMembersByReportAndRefreshes() throws Exception {
        Group g = createTeam();
        GroupScreen screen = open(g);
        ((EditText) screen.findViewById(R.id.group_screen_input)).setText("Who read it?");
        screen.findViewById(R.id.group_screen_send).performClick();
        ListView list = (ListView) screen.findViewById(R.id.group_screen_list);
        int last = list.getAdapter().getCount() - 1;
        String smi = ((Message) list.getAdapter().getItem(last)).getServerMessageId();
        list.getOnItemLongClickListener().onItemLongClick(list, null, last, 0);
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(smi, i.getStringExtra("message"));
        Robolectric.buildActivity(GroupDeliveryScreen.class, i).setup();
        assertEquals(Arrays.asList(2, 0, 0), counts());
        GroupDeliveryReport r = new GroupDeliveryReport();
        r.setServerMessageId(smi);
        r.setContactId(d.getIdFromNumber(numB));
        r.setReport("delivered");
        d.addGroupDeliveryReport(r);
        r.setContactId(d.getIdFromNumber(numC));
        r.setReport("read");
        d.addGroupDeliveryReport(r);
        GroupDeliveryScreen.refreshScreen(ctx);
        assertEquals(Arrays.asList(0, 1, 1), counts());
        View delivered = GroupDeliveryScreen.completeList.getAdapter().getView(2, null, GroupDeliveryScreen.completeList);
        assertEquals("Bob", ((TextView) delivered.findViewById(R.id.item111)).getText().toString());
    }

    private static List<Integer> counts() {
        HeaderViewListAdapter wrapped = (HeaderViewListAdapter) GroupDeliveryScreen.completeList.getAdapter();
        GroupDeliveryScreenAdapter a = (GroupDeliveryScreenAdapter) wrapped.getWrappedAdapter();
        List<Integer> n = new ArrayList<Integer>();
        for (int p = 0; p < a.getCount(); p++) n.add(((ReportCountObject) a.getItem(p)).getContactIds().size());
        return n;
    }

    @Test
    public void job40_groupPicturePacketStoresThePicture() throws Exception {
        File pic = File.createTempFile("grp", ".png");
        new FileOutputStream(pic).write(new byte[] {5, 6});
        String key = numB + "/" + pic.getName();
        new AmazonS3ClientWrapper(ctx).putObjectOnS3(key, pic.getAbsolutePath());
        final String group = "2026_01_01_00_00_00_001_" + numB.substring(1);
        Cloud.push(ctx, "{\"groupname\":\"" + group + "\",\"groupImage\":\"true\",\"servermessageid\":\"5+"
                + numB.substring(1) + "\",\"image\":\"" + key + "\"}");
        final android.content.SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), 0);
        await(new Check() { public boolean ok() { return prefs.getString(group, null) != null; } });
        assertTrue(new File(prefs.getString(group, "")).length() == 2);
    }
}
