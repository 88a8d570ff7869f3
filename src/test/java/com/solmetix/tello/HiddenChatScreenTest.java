/*
 * Robolectric tests cover the hidden chat with Bob. They check how it is opened from ContactList,
 * that the public key packet is sent only once, the h_msg send, the read report sent when a
 * covered message is tapped, and the timer that deletes read messages. setUp stores the own
 * profile with its key pair and Bob as a contact with an SNS endpoint. Tests act on
 * HiddenChatScreen, read Bob's pushes through peerPackets(), and check rows through the dbAdapter
 * d. Timer tests backdate read timestamps with secondsAgo() and advance the main looper clock, so
 * no real waiting is needed.
 */
package com.solmetix.tello;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.view.ContactList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hidden chat start and key packet, h_msg send, read report on tap, self-destruct timer. */
@RunWith(RobolectricTestRunner.class)
public class HiddenChatScreenTest {
    private static final String OWN = "+919800000001";
    private static final String PEER = "+919800000002";
    private String peerArn;
    private Context context;
    /**
     * Connection taken in setUp and used by every test.
     */
    private dbAdapter d;

    @Before
    public void setUp() throws Exception {
        Cloud.start();
        Cloud.reset();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString("fromNumber", OWN).putBoolean("register", true).commit();
        // dbObject.d is static, so it is cleared before the connection below is taken.
        dbObject.d = null;
        d = dbObject.dbConnection(context);
        UserProfile u = new UserProfile();
        u.setNumber(OWN);
        u.setRegId("reg");
        u.setCountryCode("91");
        u.setArn("arn:aws:sns:us-east-1:123456789012:endpoint/GCM/app/own");
        d.insertInUserProfile(u);
        // "PUBLICKEY" is the value expected in the first hidden packet's h_public.
        d.insertpPPKUserProfile(OWN, "PRIVATE", "PUBLICKEY");
        Contact c = new Contact();
        c.setName("Bob");
        c.setNumber(PEER);
        c.setStatus("known");
        // Only Bob's endpoint is created through SNS, and peerPackets() reads its pushes.
        peerArn = new AmazonSNSClientWrapper(context).getARNFromRegID(PEER, "reg" + PEER);
        c.setArn(peerArn);
        d.saveSingleContacts(c);
    }

    private ActivityController<HiddenChatScreen> open() {
        Intent i = new Intent(context, HiddenChatScreen.class).putExtra("Name", "Bob").putExtra("Number", PEER);
        return Robolectric.buildActivity(HiddenChatScreen.class, i).setup();
    }

    /** Packets SNS kept for the peer, as maps; waits (bounded) until there are at least n. */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> peerPackets(int n) throws Exception {
        List<String> pushes = Cloud.pushes(peerArn);
        // Polls up to 100 times 100 ms while fewer than n packets exist. It returns whatever is
        // there, so get(n - 1) on a short list fails the test.
        for (int i = 0; i < 100 && pushes.size() < n; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            pushes = Cloud.pushes(peerArn);
        }
        List<Map<String, String>> maps = new java.util.ArrayList<Map<String, String>>();
        for (String p : pushes) {
            // Gson turns each JSON packet into a Map. The cast to String values is unchecked.
            maps.add(new Gson().fromJson(p, Map.class));
        }
        return maps;
    }

    /** The status of the row once its background publish has had time to mark it sent. */
    private String sentStatus(String smi) throws Exception {
        // Waits up to 50 times 100 ms for "server" and returns the last status read, so a failure
        // shows where the status stayed.
        for (int i = 0; i < 50 && !"server".equals(d.getMessageFromId(smi).getStatus()); i++) {
            Thread.sleep(100);
        }
        return d.getMessageFromId(smi).getStatus();
    }

    private static String secondsAgo(int s) {
        // 1000L keeps the product in long. The format is local time to the second.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - s * 1000L));
    }

    @Test
    public void openingStartsHiddenChatAndSendsPublicKeyOnce() throws Exception {
        // Menu "hiddenchat" opens ContactList with extra hidden; picking Bob opens the hidden chat.
        ContactList list = Robolectric.buildActivity(ContactList.class,
                new Intent(context, ContactList.class).putExtra("hidden", true)).setup().get();
        ListView contacts = (ListView) list.findViewById(R.id.completeList);
        // Bob is the only saved contact, so row 0 is him.
        contacts.performItemClick(null, 0, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(HiddenChatScreen.class.getName(), started.getComponent().getClassName());
        assertEquals(PEER, started.getStringExtra("Number"));
        ActivityController<HiddenChatScreen> screen = Robolectric.buildActivity(HiddenChatScreen.class, started).setup();
        int contactId = d.getIdFromNumber(PEER);
        // Once the screen is set up, Bob has a hidden chat id other than 0.
        int chatId = d.getHiddenChatId(contactId);
        assertNotEquals(0, chatId);
        // StateMachine reads 7 while the screen is open and 8 after pause.
        assertEquals(7, StateMachine.getCurrentstate());
        Map<String, String> key = peerPackets(1).get(0);
        assertEquals("PUBLICKEY", key.get("h_public"));
        // An smi is a number, "+" and the sender's number, like the received smi in the next test.
        assertTrue(key.get("h_smi").endsWith("+919800000001"));
        // The key packet's smi is stored as the chat's extra message.
        assertEquals(key.get("h_smi"), d.getHiddenExtraMessage(chatId));
        assertEquals("server", sentStatus(key.get("h_smi")));
        // The hidden chat is listed while chats are open and left out once Security hides them.
        assertEquals(1, d.getAllChat("open").size());
        assertEquals(0, d.getAllChat("close").size());

        screen.pause();
        assertEquals(8, StateMachine.getCurrentstate());
        screen.stop().destroy();
        open();
        // After reopening and 500 ms, Bob still has one packet: the key is not sent again.
        Thread.sleep(500);
        assertEquals(1, peerPackets(1).size());
    }

    @Test
    public void sendButtonPublishesHMsg() throws Exception {
        HiddenChatScreen screen = open().get();
        // Waits for the key packet first, so the sent message is at index 1.
        peerPackets(1);
        ((EditText) screen.findViewById(R.id.hidden_message)).setText("secret");
        screen.findViewById(R.id.hidden_send).performClick();
        Map<String, String> msg = peerPackets(2).get(1);
        // The message packet has exactly the two keys h_msg and h_smi.
        assertEquals(2, msg.size());
        assertEquals("secret", msg.get("h_msg"));
        assertEquals("server", sentStatus(msg.get("h_smi")));
    }

    @Test
    public void receivedMessageStaysCoveredUntilTappedThenReadReportGoesBack() throws Exception {
        int contactId = d.getIdFromNumber(PEER);
        // The chat and keys exist before opening, so the first packet Bob gets carries the
        // received smi rather than a public key.
        d.insertHiddenKeys(d.newHiddenChat(contactId), contactId, "k");
        open();
        String smi = "1400000000000+919800000002";
        // Cloud.push hands this JSON to the app as an incoming push.
        Cloud.push(context, "{\"h_msg\":\"psst\",\"h_smi\":\"" + smi + "\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(smi, peerPackets(1).get(0).get("h_smi"));
        View cover = HiddenChatScreen.mCompleteListView.getChildAt(0).findViewById(R.id.message_hidden);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The tap sends the report with the own number and the smi, and marks the row "read".
        cover.performClick();
        Map<String, String> report = peerPackets(2).get(1);
        assertEquals(OWN, report.get("h_fromnumber"));
        assertEquals(smi, report.get("h_smi"));
        assertEquals("read", d.getMessageFromId(smi).getStatus());
    }

    @Test
    public void timerCodesOneToFiveDeleteReadMessagesAfter2To60Seconds() throws Exception {
        int contactId = d.getIdFromNumber(PEER);
        int chatId = d.newHiddenChat(contactId);
        d.insertHiddenKeys(chatId, contactId, "k");
        HiddenChatScreen screen = open().get();
        // seconds[code] is the delay for timer code; code 0 is off.
        int[] seconds = {0, 2, 5, 10, 30, 60};
        for (int code = 0; code <= 5; code++) {
            shadowOf(screen).clickMenuItem(R.id.hidden_timer);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            shadowOf(dialog).clickOnItem(code);
            // Code 0 is stored as "off", any other as its digit.
            assertEquals(code == 0 ? "off" : "" + code, d.getChatTimmer(chatId));
            // Read as long ago as the next shorter setting: kept. Read as long ago as this one: deleted.
            int kept = d.saveMessage(chatId, "received", "read", "k" + code, contactId, "", "", "", "", "false", "k" + code + "+1", "");
            // Worked example: at code 3, kept was read 5 s ago and gone 10 s ago, so only gone
            // hits the 10 s timer. At code 0, kept is 100 s old and gone 0 s old, and both stay.
            d.saveReadTimeStamp(kept, secondsAgo(code == 0 ? 100 : seconds[code - 1]));
            int gone = d.saveMessage(chatId, "received", "read", "g" + code, contactId, "", "", "", "", "false", "g" + code + "+1", "");
            d.saveReadTimeStamp(gone, secondsAgo(seconds[code]));
            // The refresh plus 1100 ms of looper time gives the deletion pass time to run.
            HiddenChatScreen.refreshWithOutPositionChange(context);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals("k" + code, d.getMessageFromId(kept).getMessage());
            // A deleted message is returned with id 0.
            assertEquals(code == 0, d.getMessageFromId(gone).getId() != 0);
            // Both rows are removed, so the next round's list holds only its own two messages.
            d.deleteMessage(kept);
            d.deleteMessage(gone);
        }
        // Changing the timer never closes the screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void readLocationIsDeletedWhenItsTimerRunsOut() throws Exception {
        int contactId = d.getIdFromNumber(PEER);
        int chatId = d.newHiddenChat(contactId);
        d.insertHiddenKeys(chatId, contactId, "k");
        HiddenChatScreen screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.hidden_timer);
        // Item 1 sets the 2 s timer.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // A read message with its location field set. It must be deleted by the timer like any
        // text.
        int gone = d.saveMessage(chatId, "received", "read", "location", contactId, "", "", "", "Home@12.97@77.59", "false", "loc+1", "");
        d.saveReadTimeStamp(gone, secondsAgo(2));
        HiddenChatScreen.refreshWithOutPositionChange(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Looked up by its smi "loc+1". Id 0 means the row was deleted.
        assertEquals(0, d.getMessageFromId("loc+1").getId());
    }
}
