/*
 * Robolectric tests forward a text or a shared image to a contact or a group. setUp builds the own
 * profile, the contact Bob with an SNS endpoint, a group topic Bob subscribes to, and a group
 * holding the owner and Bob. pick() drives ForwardToContactScreen to the started intent.
 * throughBaseActivity() hands that intent to BaseActivity and returns the chat screen it starts.
 * The chat screen is then built, and peerPacket() reads what SNS delivered to Bob's endpoint.
 */
package com.solmetix.tello;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.UserProfile;
import com.solmetix.tello.view.GroupScreen;
import com.solmetix.tello.view.MessageScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forward messages or shared content through the Contacts / Groups pages into the chat. */
@RunWith(RobolectricTestRunner.class)
public class ForwardToContactScreenTest {
    /**
     * GROUP serves as the group key, the SNS topic name and the expected groupname extra.
     */
    private static final String OWN = "+919800000001", PEER = "+919800000002", GROUP = "friends_1400000000000";
    private Context context;
    private String peerArn;

    @Before
    public void setUp() throws Exception {
        // Cloud is started and reset before every test.
        Cloud.start();
        Cloud.reset();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString("fromNumber", OWN).putBoolean("register", true).commit();
        // dbObject.d is static, so it is cleared before the connection below is taken.
        dbObject.d = null;
        dbAdapter d = dbObject.dbConnection(context);
        AmazonSNSClientWrapper sns = new AmazonSNSClientWrapper(context);
        // Bob's endpoint. peerPacket() reads what it received.
        peerArn = sns.getARNFromRegID(PEER, "reg-forward-peer");
        String topic = sns.createTopic(GROUP);
        // With Bob's endpoint on the group topic, a group send shows up in his pushes.
        sns.subscribeToTopic(peerArn, topic);
        UserProfile u = new UserProfile();
        u.setNumber(OWN);
        u.setRegId("reg");
        u.setArn(sns.getARNFromRegID(OWN, "reg-forward-own"));
        u.setCountryCode("91");
        d.insertInUserProfile(u);
        Contact c = new Contact();
        c.setName("Bob");
        c.setNumber(PEER);
        c.setStatus("known");
        c.setArn(peerArn);
        d.saveSingleContacts(c);
        Contact you = new Contact();
        you.setName("You");
        you.setNumber(OWN);
        you.setStatus("active");
        d.saveOwnerNumber(you);
        // Ids are read back after saving because these Contact objects were built without them and
        // are then passed to addGroupContact.
        you.setId(d.getIdFromNumber(OWN));
        c.setId(d.getIdFromNumber(PEER));
        d.addGroupContact(d.createGroup("Friends", 2, GROUP, "created", OWN, topic), Arrays.asList(you, c));
    }

    /** Opens the screen with the intent, picks Bob or the group in the list, confirms; returns the started intent. */
    private Intent pick(Intent intent, int listId) {
        ForwardToContactScreen screen = Robolectric.buildActivity(ForwardToContactScreen.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // ScreenState must name the forward screen as current once it is set up.
        assertEquals(ScreenState.FORWARD_TO_CONTACT_SCREEN, ScreenState.getCurrentstate());
        ListView list = (ListView) screen.findViewById(listId);
        int row = 0;
        // Walks rows while each is a Contact other than Bob. It stops at Bob, or at row 0 when
        // that row is not a Contact, which is how the group made in setUp gets picked.
        while (list.getAdapter().getItem(row) instanceof Contact && !PEER.equals(((Contact) list.getAdapter().getItem(row)).getNumber())) {
            row++;
        }
        list.performItemClick(null, row, row);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirm handler's finish and start run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    /** BaseActivity (already running) gets the intent and starts the chat screen; returns that intent. */
    private Intent throughBaseActivity(Intent forwarded, Class<?> chat) {
        assertEquals(BaseActivity.class.getName(), forwarded.getComponent().getClassName());
        // newIntent delivers the forwarded intent as it would to a BaseActivity already running.
        ActivityController<BaseActivity> base = Robolectric.buildActivity(BaseActivity.class).setup();
        base.newIntent(forwarded);
        Intent next;
        // BaseActivity may start other activities first, so starts are skipped until the chat
        // class appears.
        do {
            next = shadowOf(base.get()).getNextStartedActivity();
        } while (!chat.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** The first packet SNS delivered to the peer that has key (waits up to 15 s). */
    private Map<?, ?> peerPacket(String key) throws Exception {
        // 150 rounds of 100 ms, about 15 s. All pushes are rescanned each round.
        for (int i = 0; i < 150; i++) {
            for (String p : Cloud.pushes(peerArn)) {
                // Each push is JSON. Contact packets carry "msg" and group packets carry
                // "message".
                Map<?, ?> m = new Gson().fromJson(p, Map.class);
                if (m.containsKey(key)) return m;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("no packet with " + key);
    }

    @Test
    public void forwardedTextReachesTheContact() throws Exception {
        Intent started = pick(new Intent(context, ForwardToContactScreen.class).putExtra("messages", "hello"), R.id.contacts_list);
        assertEquals("Bob", started.getStringExtra("Name"));
        assertEquals(PEER, started.getStringExtra("Number"));
        assertEquals("hello", started.getStringExtra("messages"));
        // The chat screen built from BaseActivity's intent is what sends the text.
        Robolectric.buildActivity(MessageScreen.class, throughBaseActivity(started, MessageScreen.class)).setup();
        assertEquals("hello", peerPacket("msg").get("msg"));
    }

    @Test
    public void forwardedTextReachesTheGroup() throws Exception {
        Intent started = pick(new Intent(context, ForwardToContactScreen.class).putExtra("messages", "hello all"), R.id.groups_list);
        assertEquals(GROUP, started.getStringExtra("groupname"));
        assertEquals("hello all", started.getStringExtra("messages"));
        Robolectric.buildActivity(GroupScreen.class, throughBaseActivity(started, GroupScreen.class)).setup();
        Map<?, ?> packet = peerPacket("message");
        assertEquals(GROUP, packet.get("groupname"));
        assertEquals("hello all", packet.get("message"));
    }

    @Test
    public void sharedImageIsSentInTheContactsChat() throws Exception {
        File picture = File.createTempFile("shared", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A small .jpg temp file. Only its URI is passed along.
        out.write(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        out.close();
        Uri image = Uri.fromFile(picture);
        Intent share = new Intent(Intent.ACTION_SEND).setClass(context, ForwardToContactScreen.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
        // The URI is given both as EXTRA_STREAM and as ClipData.
        share.setClipData(ClipData.newRawUri("image", image));
        Intent started = pick(share, R.id.contacts_list);
        // A shared image goes straight to MessageScreen, not through BaseActivity.
        assertEquals(MessageScreen.class.getName(), started.getComponent().getClassName());
        assertEquals(PEER, started.getStringExtra("Number"));
        assertTrue(started.getBooleanExtra("attachment", false));
        assertEquals("IMAGE", started.getStringExtra("type"));
        assertEquals(image, started.getData());
        assertEquals(image, started.getClipData().getItemAt(0).getUri());
        Robolectric.buildActivity(MessageScreen.class, started).setup();
        // For an image, the peer's packet carries "Image" as msg.
        assertEquals("Image", peerPacket("msg").get("msg"));
    }
}
