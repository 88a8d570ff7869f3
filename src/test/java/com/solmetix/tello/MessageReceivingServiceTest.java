/*
 * Robolectric tests feed JSON push packets into the app through Cloud.push and check three things:
 * what ends up stored through dbAdapter, what the app pushes back to senders' SNS endpoints, and
 * which notification it raises. setUp resets Cloud, writes the preferences for a registered user
 * ME with country code 91, stores the profile with its endpoint, registers PEER's endpoint, and
 * sets StateMachine to state 4 with no number in MessageScreen.toNumber. Tests then add contacts
 * and rows and push packets built from key–value pairs. Message ids come from smi, and received
 * searches the packets pushed to an endpoint for given pairs. Background downloads and syncs are
 * waited on with await.
 */
package com.solmetix.tello;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.Gson;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.database.user;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.GroupContactMap;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.networkoperations.UpdateContactProfileImageinDB;
import com.solmetix.tello.view.MessageScreen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push packets delivered as GCM delivers them, through GCMService to MessageReceivingService. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceivingServiceTest {

    /**
     * The user, a saved peer and a third party, all with +91 numbers.
     */
    private static final String ME = "+919800000000", PEER = "+919811111111", OTHER = "+919822222222";
    /**
     * Counter seeded from the clock; smi takes and increments it, so ids made in one run differ.
     */
    private static long clock = System.currentTimeMillis();
    private Context ctx;
    private dbAdapter d;
    private AmazonSNSClientWrapper sns;
    /**
     * PEER's endpoint; received and Cloud.pushes read what the app sent to it.
     */
    private String peerArn;

    @BeforeClass
    public static void cloud() throws Exception {
        // Started once per class; setUp resets it before each test.
        Cloud.start();
    }

    @Before
    public void setUp() throws Exception {
        Cloud.reset();
        ctx = RuntimeEnvironment.getApplication();
        dbObject.d = null;
        d = dbObject.dbConnection(ctx);
        // Marks the user as registered, with number ME and country code 91.
        ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putBoolean("register", true).putString("fromNumber", ME).putString("countrycode", "91").commit();
        sns = new AmazonSNSClientWrapper(ctx);
        UserProfile me = new UserProfile();
        me.setNumber(ME);
        me.setRegId("reg" + ME);
        me.setCountryCode("91");
        me.setArn(sns.getARNFromRegID(ME, "reg" + ME));
        d.insertInUserProfile(me);
        peerArn = sns.getARNFromRegID(PEER, "reg" + PEER);
        // State 4 with an empty toNumber is the baseline. The open-chat test changes them to 3 and
        // PEER.
        StateMachine.setCurrentstate(4);
        MessageScreen.toNumber = "";
    }

    private int contact(String name, String number, String arn) {
        Contact c = new Contact();
        c.setName(name);
        c.setNumber(number);
        c.setArn(arn);
        d.saveContacts(Arrays.asList(c));
        // Returns the stored database id, which chat and group helpers take.
        return d.getIdFromNumber(number);
    }

    private static String smi(String number) {
        // The counter, "+", and the number's digits. With counter 1000 and +919811111111 the id is
        // "1000+919811111111"; the hidden-chat test checks this "+digits" suffix.
        return (clock++) + "+" + number.replaceAll("[^\\d]", "");
    }

    private static Map<String, String> packet(String... keysAndValues) {
        // Arguments alternate key and value; a repeated key keeps its last value.
        Map<String, String> packet = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            packet.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return packet;
    }

    private void push(String... keysAndValues) {
        Cloud.push(ctx, new Gson().toJson(packet(keysAndValues)));
    }

    /** Whether SNS delivered to arn a packet holding all these keys and values. */
    @SuppressWarnings("unchecked")
    private static boolean received(String arn, String... keysAndValues) throws Exception {
        for (String json : Cloud.pushes(arn)) {
            // Each packet is parsed into a map and must contain every given pair; extra keys in
            // the packet do not matter.
            if (new Gson().fromJson(json, HashMap.class).entrySet().containsAll(packet(keysAndValues).entrySet())) {
                return true;
            }
        }
        return false;
    }

    /** The intent notification 1337 opens, or null without one. */
    private Intent notified() {
        // Looks up the notification with id 1337 and returns the intent held in its content
        // PendingIntent.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    private String upload(String key, byte... bytes) throws Exception {
        // Writes the bytes to a temp file and uploads it under key. The tests use what
        // putObjectOnS3 returns as the media location in packets.
        return new AmazonS3ClientWrapper(ctx).putObjectOnS3(key, Files.write(Files.createTempFile("media", ".bin"), bytes).toString());
    }

    /** A registered user: endpoint at SNS, item in DynamoDB; returns the endpoint. */
    private String registered(String number) {
        user u = new user();
        u.setNumber(number);
        u.setArn(sns.getARNFromRegID(number, "reg" + number));
        // The DynamoDB item holds the number and endpoint ARN, where the app can look up a sender
        // that is not a saved contact.
        new DynamoDBConfiguration(ctx).insertUser(u);
        return u.getArn();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times at 100 ms (about ten seconds), idling the main looper each round,
        // and fails if the condition never held.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    @Test
    public void messageIsStoredOnceReportedToSenderAndNotified() throws Exception {
        int peer = contact("Asha", PEER, peerArn);
        String smi = smi(PEER);
        // Pushing the same packet twice stores one message but answers both times, so PEER's
        // endpoint gets two pushes.
        push("msg", "hello", "smi", smi);
        push("msg", "hello", "smi", smi);
        Message m = d.getMessageFromId(smi);
        assertEquals("received", m.getType());
        assertEquals("unread", m.getStatus());
        assertEquals(d.getChatId(peer), m.getChat_id());
        assertEquals(1, d.getAllMessages(m.getChat_id()).size());
        assertEquals(2, Cloud.pushes(peerArn).size());
        assertTrue(received(peerArn, "smi", smi));
        // The notification opens the chat with Asha, passing both her number and name.
        assertEquals(PEER, notified().getStringExtra("Number"));
        assertEquals("Asha", notified().getStringExtra("Name"));
        // OTHER has a DynamoDB item but no contact. The image message creates a contact with
        // status unknown, the item's endpoint and the image key.
        String arn = registered(OTHER), media = smi(OTHER); // a sender not in the contacts
        push("msg", "Image", "smi", media, "image", "+919822222222/pic.jpg");
        assertEquals("unknown", d.getContactFromNumber(OTHER).getStatus());
        assertEquals(arn, d.getContactFromNumber(OTHER).getArn());
        assertEquals("+919822222222/pic.jpg", d.getMessageFromId(media).getImage());
        assertTrue(received(arn, "smi", media));
    }

    @Test
    public void openChatGetsTheMessageWithoutNotification() throws Exception {
        contact("Asha", PEER, peerArn);
        // State 3 with toNumber PEER means PEER's chat is open: the message is stored but no
        // notification is raised.
        StateMachine.setCurrentstate(3);
        MessageScreen.toNumber = PEER;
        String live = smi(PEER);
        push("msg", "live", "smi", live);
        assertEquals("live", d.getMessageFromId(live).getMessage());
        assertNull(notified());
    }

    @Test
    public void deliveryAndReadReportsMoveTheTicks() throws Exception {
        int peer = contact("Asha", PEER, peerArn);
        int chat = d.newChat(peer);
        String text = smi(ME), clip = smi(ME), hidden = smi(ME);
        // Three sent messages in status server: a text, a walkie-talkie clip in the PPT table, and
        // a message in a hidden chat.
        d.saveMessage(chat, "sent", "server", "hi", peer, "", "", "", "", "", text, "");
        d.savePPTMessage(chat, "sent", "server", "Audio", peer, "", "", "", "", "", clip, "");
        d.saveMessage(d.newHiddenChat(peer), "sent", "server", "psst", peer, "", "", "", "", "", hidden, "");
        // A packet holding only an id (smi, ppt_smi or h_smi) is a delivery report and moves that
        // message to delivered.
        push("smi", text);
        push("ppt_smi", clip);
        push("h_smi", hidden);
        assertEquals("delivered", d.getMessageFromId(text).getStatus());
        assertEquals("delivered", d.getPPTMessageFromId(clip).getStatus());
        assertEquals("delivered", d.getMessageFromId(hidden).getStatus());
        // Read reports use fromnumber with tonumber for chats, ppt_fromnumber for clips, and
        // h_fromnumber with the id for hidden chats.
        push("fromnumber", PEER, "tonumber", ME);
        push("ppt_fromnumber", PEER);
        push("h_fromnumber", PEER, "h_smi", hidden);
        assertEquals("read", d.getMessageFromId(text).getStatus());
        assertEquals("read", d.getPPTMessageFromId(clip).getStatus());
        assertEquals("read", d.getMessageFromId(hidden).getStatus());
    }

    @Test
    public void statusLastSeenTypingAndPictureUpdateTheContact() throws Exception {
        contact("Asha", PEER, peerArn);
        // contactNumber with status sets online, cN with typ "true" sets typing, and lastseen sets
        // offline and stores the given text.
        push("contactNumber", PEER, "status", "online");
        assertEquals("online", d.getContactFromNumber(PEER).getLoginStatus());
        push("cN", PEER, "typ", "true");
        assertEquals("typing", d.getContactFromNumber(PEER).getLoginStatus());
        push("contactNumber", PEER, "lastseen", "2026-12-17 10:00:00");
        assertEquals("offline", d.getContactFromNumber(PEER).getLoginStatus());
        assertEquals("2026-12-17 10:00:00", d.getContactFromNumber(PEER).getLastSeen());
        // The thumbnail is downloaded from its uploaded key in the background; three bytes go up
        // and three bytes are stored.
        push("thumbnailURL", upload(PEER + "/thumb.png", (byte) 9, (byte) 8, (byte) 7), "profileURL", PEER + "/full.png", "fromNumber", PEER);
        await(() -> d.getContactFromNumber(PEER).getThumbnail() != null);
        assertEquals(3, d.getContactFromNumber(PEER).getThumbnail().length);
    }

    @Test
    public void picturesOfTwoContactsAreStoredUnderTheirOwnNumbers() throws Exception {
        contact("Asha", PEER, peerArn);
        contact("Ravi", OTHER, registered(OTHER));
        // Two instances are created but only the first, for PEER, runs. OTHER's thumbnail must
        // stay null, so the image is stored under the executing instance's own number.
        UpdateContactProfileImageinDB first = new UpdateContactProfileImageinDB(ctx, PEER);
        new UpdateContactProfileImageinDB(ctx, OTHER);
        first.execute(upload(PEER + "/thumb.png", (byte) 9, (byte) 8, (byte) 7), PEER + "/full.png");
        await(() -> d.getContactFromNumber(PEER).getThumbnail() != null);
        assertNull(d.getContactFromNumber(OTHER).getThumbnail());
    }

    @Test
    public void groupCreatedMessagedAndMembersRemovedAndAdded() throws Exception {
        contact("Asha", PEER, peerArn);
        String topic = "2026_12_17_919811111111";
        // Creates the topic and subscribes PEER's endpoint to it, so packets sent to the group
        // also reach PEER.
        String topicArn = sns.createTopic(topic);
        sns.subscribeToTopic(peerArn, topicArn);
        String create = smi(PEER);
        // The creation packet lists three members including ME. The group is stored with them, an
        // "extra" message is stored under the packet's id, and a delivered report from ME goes
        // back.
        push("actualname", "Trip", "creatornumber", PEER, "topicname", topic, "topicarn", topicArn, "smi", create,
                "members", members(PEER, ME, OTHER));
        Group g = d.getGroupFromCanonicalName(topic);
        assertEquals("Trip", g.getName());
        assertEquals(3, d.getGroupMemberCount(g.getId()));
        assertEquals("extra", d.getMessageFromId(create).getType());
        assertTrue(received(peerArn, "groupname", topic, "smi", create, "report", "delivered", "reporter", ME));
        String text = smi(PEER);
        // A group text uses the message and servermessageid keys and is answered with a report
        // carrying smi and reporter.
        push("groupname", topic, "message", "hello all", "servermessageid", text);
        assertEquals(d.getChatIdFromGroup(g.getId()), d.getMessageFromId(text).getChat_id());
        assertEquals(topic, notified().getStringExtra("groupname"));
        assertTrue(received(peerArn, "smi", text, "reporter", ME));
        // deletemember drops OTHER (3 to 2 members), and newmembers adds one (2 to 3).
        push("groupname", topic, "deletemember", OTHER, "smi", smi(PEER));
        assertEquals(2, d.getGroupMemberCount(g.getId()));
        push("topicname", topic, "newmembers", members("+919833333333"), "creatornumber", PEER, "smi", smi(PEER));
        assertEquals(3, d.getGroupMemberCount(g.getId()));
    }

    /** The members list as AddParticipants sends it (JSON of GroupMember). */
    private static String members(String... numbers) {
        // members(PEER) gives [{"Number":"+919811111111"}].
        return "[" + Arrays.stream(numbers).map(n -> "{\"Number\":\"" + n + "\"}").collect(Collectors.joining(",")) + "]";
    }

    @Test
    public void ownGroupMessageIsDeliveredAndReadOnceEveryMemberReported() {
        // ME is saved as a contact too, so the creator is one of the three mapped members.
        int me = contact("You", ME, ""), a = contact("Asha", PEER, peerArn), b = contact("Ravi", OTHER, "");
        int group = d.createGroup("Own", 3, "own_topic", "created", ME, "arn:topic");
        GroupContactMap[] maps = new GroupContactMap[3];
        for (int i = 0; i < 3; i++) {
            maps[i] = new GroupContactMap();
            maps[i].setContact(d.getContactFromId(new int[] {me, a, b}[i]));
        }
        d.addGroupContactByCreator(group, Arrays.asList(maps));
        int chat = d.newGroupChat(group);
        String smi = smi(ME);
        d.saveMessage(chat, "sent", "server", "hi", group, "", "", "", "", "", smi, "");
        // Pending reports exist for Asha and Ravi only. The status becomes delivered only after
        // both deliver, and read only after both read.
        d.insertGroupReport(Arrays.asList(a, b), chat, smi, group);
        push("groupname", "own_topic", "smi", smi, "report", "delivered", "reporter", PEER);
        assertEquals("server", d.getMessageFromId(smi).getStatus());
        push("groupname", "own_topic", "smi", smi, "report", "delivered", "reporter", OTHER);
        assertEquals("delivered", d.getMessageFromId(smi).getStatus());
        // A group read report is fromnumber together with the group name.
        push("fromnumber", PEER, "groupname", "own_topic");
        assertEquals("delivered", d.getMessageFromId(smi).getStatus());
        push("fromnumber", OTHER, "groupname", "own_topic");
        assertEquals("read", d.getMessageFromId(smi).getStatus());
    }

    @Test
    public void walkieTalkieClipIsStoredReportedAndDownloaded() throws Exception {
        contact("Asha", PEER, peerArn);
        String smi = smi(PEER);
        push("ppt_msg", "Audio", "ppt_smi", smi, "audio", upload(PEER + "/clip1.3gp", (byte) 1, (byte) 2, (byte) 3, (byte) 4));
        assertEquals("received", d.getPPTMessageFromId(smi).getType());
        assertTrue(received(peerArn, "ppt_smi", smi));
        // The clip is downloaded into a "Tello Audio" directory under its key's file name and
        // holds the 4 uploaded bytes.
        await(() -> d.getAudioPath(smi).endsWith("Tello Audio/clip1.3gp"));
        assertEquals(4, new File(d.getAudioPath(smi)).length());
    }

    @Test
    public void hiddenMessageAndKeyExchange() throws Exception {
        int peer = contact("Asha", PEER, peerArn);
        String smi = smi(PEER);
        // A first hidden message creates the hidden chat, is answered with h_smi, and notifies
        // with hidden set to true.
        push("h_msg", "secret", "h_smi", smi);
        int chat = d.getHiddenChatId(peer);
        assertNotEquals(0, chat);
        assertEquals(chat, d.getMessageFromId(smi).getChat_id());
        assertTrue(received(peerArn, "h_smi", smi));
        assertTrue(notified().getBooleanExtra("hidden", false));
        // A peer RSA key pair. Pushing its public key makes the app answer with its own session
        // key, encrypted for that key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair peerKeys = generator.generateKeyPair();
        String open = smi(PEER);
        push("h_public", Base64.encodeToString(peerKeys.getPublic().getEncoded(), 0), "h_smi", open);
        // Index 1 is used because index 0 is the report for the first hidden message.
        HashMap<?, ?> answer = new Gson().fromJson(Cloud.pushes(peerArn).get(1), HashMap.class);
        assertTrue(answer.get("h_smi").toString().endsWith("+" + ME.substring(1))); // the peer reads us as its sender
        String reply = answer.get("h_session").toString();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, peerKeys.getPrivate());
        // Decrypting h_session with the peer's private key must give the owner session key stored
        // for the chat.
        assertEquals(d.getHiddenChatKeys(chat).getOwnerSessionKey(),
                Base64.encodeToString(rsa.doFinal(Base64.decode(reply, 0)), Base64.NO_WRAP));
        KeyPair myKeys = generator.generateKeyPair(); // the answer to our own public key
        // Stores our private key in the profile, so the app can decrypt the session key the peer
        // sends next.
        d.insertpPPKUserProfile(ME, Base64.encodeToString(myKeys.getPrivate().getEncoded(), 0), "");
        rsa.init(Cipher.ENCRYPT_MODE, myKeys.getPublic());
        // Three bytes encrypted for our public key must end up, decrypted and Base64-encoded, as
        // the contact session key.
        push("h_session", Base64.encodeToString(rsa.doFinal(new byte[] {7, 7, 7}), 0), "h_smi", open);
        assertEquals("BwcH", d.getHiddenChatKeys(chat).getContactSessionKey());
    }

    @Test
    public void promoMessageGoesToTheTelloChat() {
        String smi = smi("+15550001");
        // With tello_promo the message goes to the chat of the contact stored as "Tello", whatever
        // number the id carries.
        push("tello_promo", "true", "msg", "New stickers", "smi", smi);
        Contact tello = d.getContactFromNumber("Tello");
        assertEquals(d.getChatId(tello.getId()), d.getMessageFromId(smi).getChat_id());
        assertEquals("Tello", notified().getStringExtra("Number"));
    }

    @Test
    public void joinedContactIsNamedFromThePhoneBook() throws Exception {
        // the phone book shared by both phones: entries with national numbers
        MainScreenTest.Phonebook.rows.clear();
        MainScreenTest.Phonebook.rows.add(new String[] {"Asha", "098111 11111"});
        MainScreenTest.Phonebook.rows.add(new String[] {"Me", "098000 00000"});
        Robolectric.setupContentProvider(MainScreenTest.Phonebook.class, ContactsContract.AUTHORITY);
        // ME gets a DynamoDB item and endpoint, so the other phone's join push is sent there.
        String myArn = registered(ME);
        android.content.SharedPreferences.Editor prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE).edit();
        prefs.putString("fromNumber", PEER).remove("register").commit(); // the other phone registers; its phone book lists us
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Runs as PEER. Its phone-book entry "098000 00000" becomes +919800000000 (ME) with code
        // 91, so one push reaches ME's endpoint.
        Robolectric.buildActivity(InitializationScreen.class).setup();
        await(() -> Cloud.pushes(myArn).size() == 1);
        // Switches back to ME and delivers that first push. PEER's contact gets PEER's endpoint,
        // then the name Asha from "098111 11111" and status known.
        prefs.putString("fromNumber", ME).putBoolean("register", true).commit();
        Cloud.deliverPushes(ctx, myArn, 0);
        assertEquals(new DynamoDBConfiguration(ctx).getUserByNumber(PEER).getArn(), d.getContactFromNumber(PEER).getArn());
        await(() -> "Asha".equals(d.getContactFromNumber(PEER).getName()));
        assertEquals("known", d.getContactFromNumber(PEER).getStatus());
    }

    @Test
    public void unconfirmedMessagesAreCheckedAndResentAndEditsApplied() throws Exception {
        int peer = contact("Asha", PEER, peerArn);
        int chat = d.newChat(peer);
        String mine = smi(ME);
        d.saveMessage(chat, "sent", "pending", "are you there", peer, "", "", "", "", "", mine, "");
        // A connectivity broadcast makes the app send the ids of its pending messages to PEER
        // under the key unsent.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> received(peerArn, "unsent", new Gson().toJson(Arrays.asList(mine))));
        // PEER's nR/r answer lists the ids it lacks, and the app resends that message with rmsg.
        push("nR", PEER, "r", new Gson().toJson(Arrays.asList(mine)));
        assertTrue(received(peerArn, "rmsg", "are you there", "smi", mine));
        String known = smi(PEER), missing = smi(PEER);
        push("msg", "first", "smi", known);
        // An unsent list with one stored id and one unknown id makes the app ask back for the
        // unknown one only.
        push("unsent", new Gson().toJson(Arrays.asList(known, missing)));
        assertTrue(received(peerArn, "nR", ME, "r", new Gson().toJson(Arrays.asList(missing))));
        // rmsg for a stored id replaces its text and marks it edited. For an unknown id it stores
        // the message and reports it back.
        push("rmsg", "first, edited", "smi", known);
        assertEquals("first, edited", d.getMessageFromId(known).getMessage());
        assertEquals("true", d.getMessageFromId(known).getEdited());
        push("rmsg", "second", "smi", missing);
        assertEquals("second", d.getMessageFromId(missing).getMessage());
        assertTrue(received(peerArn, "smi", missing));
    }
}
