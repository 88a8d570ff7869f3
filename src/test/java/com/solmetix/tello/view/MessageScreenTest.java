/*
 * Exercises the one-to-one MessageScreen and the screens it opens under Robolectric. setUp clears
 * what Cloud recorded, stores own as fromNumber, registers an endpoint for the peer and saves the
 * peer as a contact. The tests then drive the screen and check database rows, S3 objects and the
 * JSON packets recorded for the peer's ARN. packets waits for these by polling while idling the
 * main looper, and sent waits for a row to leave pending. Static fields on MessageScreen and
 * PTTMessageScreen outlive a single activity, so they are reset before each use.
 */
package com.solmetix.tello.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solmetix.tello.BaseActivity;
import com.solmetix.tello.Cloud;
import com.solmetix.tello.ContactInfoPullDownView;
import com.solmetix.tello.EditMessageScreen;
import com.solmetix.tello.MediaScreen;
import com.solmetix.tello.MsgStatus_Info_Screen;
import com.solmetix.tello.PTTMessageScreen;
import com.solmetix.tello.R;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.Paremeters;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.recorder.CustomRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-to-one chat against the SNS and S3 stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreenTest {
    /**
     * Fixed numbers; sent server message ids are checked to end with OWN's digits.
     */
    static final String OWN = "+15550001111", PEER = "+15550002222";
    /**
     * Static and reassigned in each setUp so that the static packet helpers can read it.
     */
    static String ARN;
    Context context;
    dbAdapter d;
    int contactId;

    @Before
    public void setUp() throws Exception {
        Cloud.start();
        // Clears what earlier tests left recorded, so packet counts start at zero.
        Cloud.reset();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString("fromNumber", OWN).commit();
        // Registers the peer's endpoint; packets to the peer are recorded under this ARN.
        ARN = new AmazonSNSClientWrapper(context).getARNFromRegID(PEER, "reg" + PEER);
        dbObject.d = null;
        d = dbObject.dbConnection(context);
        Contact c = new Contact();
        c.setName("Peer");
        c.setNumber(PEER);
        c.setArn(ARN);
        d.saveSingleContacts(c);
        // The contact's row id, used to find or create its chat.
        contactId = d.getContactFromNumber(PEER).getId();
        // This static list and screen reference survive between activities and tests, so they are
        // cleared.
        MessageScreen.pptMessageList.clear();
        MessageScreen.screen = null;
    }

    /**
     * Always sets Name and Number for the peer; Intent.putExtras copies only the extras, so the
     * data URI of extras is copied separately. Passing null opens a plain chat.
     */
    ActivityController<MessageScreen> open(Intent extras) {
        Intent i = new Intent(context, MessageScreen.class).putExtra("Name", "Peer").putExtra("Number", PEER);
        if (extras != null)
            i.putExtras(extras).setData(extras.getData());
        return Robolectric.buildActivity(MessageScreen.class, i).setup();
    }

    /** Waits (idling the main looper) until SNS kept n packets with key for the peer; returns them. */
    static List<Map<String, String>> packets(String key, int n) throws Exception {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (int t = 0; t < 600 && out.size() < n; t++) {
            shadowOf(Looper.getMainLooper()).idle();
            out.clear();
            for (String p : Cloud.pushes(ARN)) {
                Map<String, String> packet = new Gson().<Map<String, String>>fromJson(p, Map.class);
                if (packet.containsKey(key))
                    out.add(packet);
            }
            Thread.sleep(out.size() < n ? 50 : 300);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, out.size());
        return out;
    }

    /**
     * Exactly one packet with key, failing on zero or several.
     */
    static Map<String, String> packet(String key) throws Exception {
        return packets(key, 1).get(0);
    }

    Message last() {
        // The last row of the peer's chat in list order.
        List<Message> all = d.getAllMessages(d.getChatId(contactId));
        return all.get(all.size() - 1);
    }

    /** The last row once its background publish has had time to mark it sent. */
    Message sent() throws InterruptedException {
        // Waits up to 50 rounds of 100 ms for the last row to leave pending, then returns it
        // whatever its status.
        for (int i = 0; i < 50 && "pending".equals(last().getStatus()); i++) {
            Thread.sleep(100);
        }
        return last();
    }

    /** A received row of the chat with the peer. */
    Message received(String text, String smi) {
        Message m = new Message();
        // A chat id of 0 means the peer has no chat yet, so one is created first.
        m.setChat_id(d.getChatId(contactId) == 0 ? d.newChat(contactId) : d.getChatId(contactId));
        m.setContactId(contactId);
        m.setType("received");
        m.setStatus("unread");
        m.setMessage(text);
        m.setServerMessageId(smi);
        return m;
    }

    /**
     * Five bytes, 1 to 5, in the cache directory; the same name in another test overwrites the
     * file.
     */
    File file(String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{1, 2, 3, 4, 5});
        out.close();
        return f;
    }

    @Test
    public void textIsTypedAndSentToTheContactEndpointThenMarkedServer() throws Exception {
        MessageScreen screen = open(null).get();
        // Opening sets the static toNumber to the peer and the state to 3.
        assertEquals(PEER, MessageScreen.toNumber);
        assertEquals(3, StateMachine.getCurrentstate());
        ((EditText) screen.findViewById(R.id.message_input)).setText("hello");
        screen.findViewById(R.id.message_send).performClick();
        Map<String, String> msg = packet("msg");
        // Typing produces two typ packets, one true and one false, each carrying own's number as
        // cN.
        List<Map<String, String>> typing = packets("typ", 2);
        assertEquals(OWN, typing.get(0).get("cN"));
        assertTrue(typing.toString().contains("typ=true") && typing.toString().contains("typ=false"));
        // The msg packet holds only msg and smi.
        assertEquals(2, msg.size());
        assertEquals("hello", msg.get("msg"));
        // smi is 13 digits, a plus, then own's digits.
        assertTrue(msg.get("smi").matches("\\d{13}\\+15550001111"));
        assertEquals("server", sent().getStatus());
        assertEquals(msg.get("smi"), last().getServerMessageId());
        // Setting the peer's status to typing and refreshing the action bar shows "typing..." as
        // its subtitle.
        d.updateContactStatus(PEER, "typing");
        MessageScreen.actionBarIconRefresh(context, PEER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("typing...", screen.getSupportActionBar().getSubtitle());
        // Pausing a second instance clears toNumber and sets the state to 4.
        open(null).pause();
        assertEquals("", MessageScreen.toNumber);
        assertEquals(4, StateMachine.getCurrentstate());
    }

    @Test
    public void theTelloChannelsChatHasNoInputAndSendsNothing() throws Exception {
        // The peer is subscribed to the channel topic, so anything published there would also be
        // recorded under ARN.
        new AmazonSNSClientWrapper(context).subscribeToTopic(ARN, Paremeters.telloArn);
        d.saveDefaultContact(BaseActivity.defaultContact);
        Contact tello = d.getContactFromNumber(BaseActivity.defaultContact);
        d.saveMessage(d.newChat(tello.getId()), "received", "unread", "welcome", tello.getId(), "", "", "", "", "", "t1", "");
        MessageScreen screen = Robolectric.buildActivity(MessageScreen.class, new Intent(context, MessageScreen.class)
                .putExtra("Number", BaseActivity.defaultContact)).setup().get();
        EditText input = (EditText) screen.findViewById(R.id.message_input);
        // The input's parent row is hidden in the channel's chat.
        assertEquals(View.GONE, ((View) input.getParent()).getVisibility());
        input.setText("hi");
        // Typing is given a second to trigger any background work before checking.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the chat marks the welcome row read.
        assertEquals(0, d.getAllUnreadMessages(d.getChatId(tello.getId())).size());
        // Neither typing nor read packets go out.
        assertEquals(0, Cloud.pushes(ARN).size());
    }

    @Test
    public void sharedPictureIsUploadedToS3AndItsKeyPublished() throws Exception {
        File picture = file("shared.jpg");
        MessageScreen screen = open(new Intent().putExtra("attachment", true).putExtra("type", "IMAGE")
                .setData(Uri.fromFile(picture))).get();
        Map<String, String> msg = packet("msg");
        assertEquals("Image", msg.get("msg"));
        // The key published for the picture starts with OWN and "/".
        assertTrue(msg.get("image").startsWith(OWN + "/"));
        assertTrue(new AmazonS3ClientWrapper(context).exists(msg.get("image")));
        // The local row keeps the local file path, not the S3 key.
        assertEquals(picture.getAbsolutePath(), last().getImage());
        assertEquals("server", sent().getStatus());
        // with no location fix nothing is sent
        shadowOf(screen).clickMenuItem(MessageScreen.MENU_LOCATION);
        assertEquals("Location not available", ShadowToast.getTextOfLatestToast());
        assertEquals("Image", last().getMessage());
        // Exactly one recorded packet has a msg field: the picture.
        assertEquals(1, Cloud.pushes(ARN).stream().filter(p -> p.contains("\"msg\"")).count());
    }

    @Test
    public void recorderResultIsSentAsAudio() throws Exception {
        MessageScreen screen = open(null).get();
        screen.findViewById(R.id.message_record).performClick();
        // The record button starts CustomRecorder for a result.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CustomRecorder.class.getName(), started.getComponent().getClassName());
        File voice = file("voice.3gp");
        // Result code 3 with custom_audio_path makes the screen send that file as audio.
        shadowOf(screen).receiveResult(started, 3, new Intent().putExtra("custom_audio_path", voice.getAbsolutePath()));
        Map<String, String> msg = packet("msg");
        assertEquals("Audio", msg.get("msg"));
        // The key under audio exists in S3.
        assertTrue(new AmazonS3ClientWrapper(context).exists(msg.get("audio")));
        assertEquals(voice.getAbsolutePath(), last().getAudio());
    }

    @Test
    public void editedMessageIsResentAsRmsg() throws Exception {
        MessageScreen screen = open(null).get();
        screen.sendText("helo");
        String smi = packet("msg").get("smi");
        // Checks the last row in the static list so that the selection callback acts on it.
        MessageScreen.mCompleteListView.setItemChecked(screen.adapter.getCount() - 1, true);
        // Drives the edit action through the selection callback with a fake menu item.
        screen.selection.onActionItemClicked(null, new RoboMenuItem(MessageScreen.SEL_EDIT));
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(smi, edit.getStringExtra("smi"));
        Activity editor = Robolectric.buildActivity(EditMessageScreen.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_screen_edittext)).setText("hello");
        editor.findViewById(R.id.edit_okbtn).performClick();
        // The editor's result code and intent are handed back to the chat by hand.
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Map<String, String> rmsg = packet("rmsg");
        assertEquals("hello", rmsg.get("rmsg"));
        // rmsg carries the new text under the original smi.
        assertEquals(smi, rmsg.get("smi"));
        assertEquals("server", sent().getStatus());
        // The edited flag on the row becomes "true".
        assertEquals("true", last().getEdited());
    }

    @Test
    public void editorKeepsACombiningMarkOfTheMessage() throws Exception {
        MessageScreen screen = open(null).get();
        screen.sendText("cafe\u0301 au lait");
        String smi = packet("msg").get("smi");
        MessageScreen.mCompleteListView.setItemChecked(screen.adapter.getCount() - 1, true);
        screen.selection.onActionItemClicked(null, new RoboMenuItem(MessageScreen.SEL_EDIT));
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(EditMessageScreen.class, edit).setup().get();
        // OK is pressed without changes; the stored text must keep the e followed by the combining
        // acute U+0301 exactly.
        editor.findViewById(R.id.edit_okbtn).performClick();
        assertEquals("cafe\u0301 au lait", d.getMessageFromId(smi).getMessage());
    }

    @Test
    public void receivedPictureKeyIsDownloadedByItsRowAndVoiceNoteRowPlays() throws Exception {
        // The key begins with PEER and so with "+", which the wait loop uses to tell the key from
        // a downloaded local path.
        String key = PEER + "/1400000000002_pic.jpg";
        new AmazonS3ClientWrapper(context).putObjectOnS3(key, file("pic.jpg").getAbsolutePath());
        Message m = received("Image", "1400000000002+15550002222");
        m.setImage(key);
        d.saveReceivedMessage(m);
        // The same Message object is changed and saved again as a second row: an audio note with
        // its own smi.
        m.setMessage("Audio");
        m.setImage("");
        m.setAudio(file("note.3gp").getAbsolutePath());
        m.setServerMessageId("1400000000003+15550002222");
        d.saveReceivedMessage(m);
        // Registers a 1000 ms clip with no preparation delay so the shadow media player can play
        // the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getAudio()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MessageScreen screen = open(null).get();
        String image = null;
        // Waits up to 200 rounds of 50 ms while the image field is unset or still holds the key.
        for (int t = 0; t < 200 && (image == null || image.startsWith("+")); t++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            image = d.getMessageFromId("1400000000002+15550002222").getImage();
        }
        assertTrue(new File(image).exists());
        // The last row is the audio note; clicking play turns its button to Stop and shows the
        // visualizer.
        View row = screen.adapter.getView(screen.adapter.getCount() - 1, null, MessageScreen.mCompleteListView);
        row.findViewById(R.id.audio_play).performClick();
        assertEquals("Stop", ((Button) row.findViewById(R.id.audio_play)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.myvisualizerview).getVisibility());
    }

    @Test
    public void downloadedPictureIsHandedToTheMediaScanner() throws Exception {
        String key = PEER + "/1400000000004_pic.jpg";
        new AmazonS3ClientWrapper(context).putObjectOnS3(key, file("pic.jpg").getAbsolutePath());
        Message m = received("Image", "1400000000004+15550002222");
        m.setImage(key);
        d.saveReceivedMessage(m);
        open(null);
        Uri scanned = null;
        for (int t = 0; t < 200 && scanned == null; t++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Checks every broadcast the app has sent for the scan-file action, keeping the last
            // match.
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                    scanned = i.getData();
        }
        // The scanned URI is the file of the downloaded picture.
        assertEquals(Uri.fromFile(new File(d.getMessageFromId("1400000000004+15550002222").getImage())), scanned);
    }

    @Test
    public void shownUnreadMessagesAreReadAndReported() throws Exception {
        d.saveReceivedMessage(received("hi", "1400000000000+15550002222"));
        open(null);
        Map<String, String> report = packet("fromnumber");
        assertEquals(OWN, report.get("fromnumber"));
        assertEquals(PEER, report.get("tonumber"));
        // The read report has only fromnumber and tonumber.
        assertEquals(2, report.size());
        // Showing the unread row marks it read.
        assertEquals("read", last().getStatus());
    }

    @Test
    public void selectionAfterReturningFromAnotherChatActsOnThisChat() throws Exception {
        d.saveReceivedMessage(received("keep", "1400000000000+15550002222"));
        d.saveReceivedMessage(received("drop", "1400000000001+15550002222"));
        ActivityController<MessageScreen> first = open(null);
        // The first instance goes to the background, a second instance opens and is destroyed,
        // then the first returns; deleting the checked last row must remove only "drop" from this
        // chat.
        first.pause().stop();
        open(null).pause().stop().destroy();
        MessageScreen screen = first.restart().resume().get();
        ((ListView) screen.findViewById(R.id.message_list)).setItemChecked(screen.adapter.getCount() - 1, true);
        screen.onSelection(MessageScreen.SEL_DELETE);
        List<Message> left = d.getAllMessages(d.getChatId(contactId));
        assertEquals(1, left.size());
        assertEquals("keep", left.get(0).getMessage());
    }

    @Test
    public void screensOpenedFromTheChatGetTheirExtras() throws Exception {
        // Opening with a FILE attachment sends the pdf as the first msg, and sendText sends the
        // second.
        MessageScreen screen = open(new Intent().putExtra("attachment", true).putExtra("type", "FILE")
                .setData(Uri.fromFile(file("notes.pdf")))).get();
        screen.sendText("fwd me");
        packets("msg", 2);
        shadowOf(screen).clickMenuItem(MessageScreen.MENU_MEDIA);
        Intent media = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaScreen.class.getName(), media.getComponent().getClassName());
        // The media screen gets one stream entry.
        assertEquals(1, media.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        shadowOf(screen).clickMenuItem(MessageScreen.MENU_PTT);
        Intent ptt = shadowOf(screen).getNextStartedActivity();
        assertEquals(PTTMessageScreen.class.getName(), ptt.getComponent().getClassName());
        assertEquals(PEER, ptt.getStringExtra("Number"));
        shadowOf(screen).clickMenuItem(MessageScreen.MENU_CONTACT_INFO);
        Intent contactInfo = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactInfoPullDownView.class.getName(), contactInfo.getComponent().getClassName());
        assertEquals(PEER, contactInfo.getStringExtra("contactnumber"));

        MessageScreen.mCompleteListView.setItemChecked(screen.adapter.getCount() - 1, true);
        screen.onSelection(MessageScreen.SEL_INFO);
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(MsgStatus_Info_Screen.class.getName(), info.getComponent().getClassName());
        // The info screen gets the row's status and timestamp.
        assertEquals("server", info.getStringExtra("status"));
        assertEquals(last().getTimestamp(), info.getStringExtra("msgTime"));
        screen.onSelection(MessageScreen.SEL_FORWARD);
        Intent forward = shadowOf(screen).getNextStartedActivity();
        // The forward screen is checked by class name as a string.
        assertEquals("com.solmetix.tello.ForwardToContactScreen", forward.getComponent().getClassName());
        assertEquals("fwd me", forward.getStringExtra("messages"));

        // the forwarded text, opened in a chat, is sent there
        open(new Intent().putExtra("messages", forward.getStringExtra("messages")));
        assertEquals("fwd me", packets("msg", 3).get(2).get("msg"));
    }

    @Test
    public void queuedWalkieTalkieClipIsPlayedAndReported() throws Exception {
        Message clip = received("Audio", "1400000000001+15550002222");
        clip.setAudio(file("clip.3gp").getAbsolutePath());
        // Saved as a walkie-talkie row and queued by smi in the static list that playAudio plays
        // from.
        d.savePPTReceivedMessage(clip);
        MessageScreen.pptMessageList.add(clip.getServerMessageId());
        MessageScreen.playAudio(context);
        // Playing reports ppt_fromnumber as own and ppt_smi as the clip's smi.
        Map<String, String> report = packet("ppt_fromnumber");
        assertEquals(OWN, report.get("ppt_fromnumber"));
        assertEquals(clip.getServerMessageId(), report.get("ppt_smi"));
        // The walkie-talkie row is marked read.
        assertEquals("read", d.getPPTMessageFromId(clip.getServerMessageId()).getStatus());
    }

    /** The walkie-talkie screen with the peer's clip, nothing played yet. */
    PTTMessageScreen openPTT(String audio) throws Exception {
        Message clip = received("Audio", "1400000000004+15550002222");
        clip.setAudio(audio);
        d.savePPTReceivedMessage(clip);
        // Media info is registered only for a non-empty path; an empty path gives a clip with no
        // audio.
        if (!audio.equals(""))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Resets the static player and position so that state from earlier tests does not carry
        // over.
        PTTMessageScreen.pptPlayer = null;
        PTTMessageScreen.playerPosition = 0;
        return Robolectric.buildActivity(PTTMessageScreen.class,
                new Intent(context, PTTMessageScreen.class).putExtra("Number", PEER)).setup().get();
    }

    @Test
    public void walkieTalkiePlayButtonPlaysTheLastClip() throws Exception {
        PTTMessageScreen ptt = openPTT(file("talk.3gp").getAbsolutePath());
        ptt.findViewById(R.id.play).performClick();
        assertTrue(PTTMessageScreen.pptPlayer.isPlaying());
    }

    @Test
    public void tappingThePlayingWalkieTalkieClipStopsIt() throws Exception {
        PTTMessageScreen ptt = openPTT(file("talk.3gp").getAbsolutePath());
        ListView list = (ListView) ptt.findViewById(R.id.audio_list);
        // Clicks child 1 twice: the first click starts playback and the second stops it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(PTTMessageScreen.pptPlayer.isPlaying());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(PTTMessageScreen.pptPlayer.isPlaying());
    }

    @Test
    public void walkieTalkieScreenOpensWithAClipThatCameWithoutAudio() throws Exception {
        PTTMessageScreen ptt = openPTT("");
        // The list still shows two children when the clip has no audio path.
        assertEquals(2, ((ListView) ptt.findViewById(R.id.audio_list)).getChildCount());
    }
}
