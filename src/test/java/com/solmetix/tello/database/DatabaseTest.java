package com.solmetix.tello.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Context context;
    private dbAdapter db;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        dbObject.d = null;
        db = dbObject.dbConnection(context);
    }

    private int contact(String name, String number) {
        Contact c = new Contact();
        c.setName(name);
        c.setNumber(number);
        c.setArn("arn:aws:sns:us-east-1:1:endpoint/GCM/Tello/" + name);
        db.saveContacts(Arrays.asList(c));
        return db.getIdFromNumber(number);
    }

    @Test
    public void contactsChatsAndMessagesReadBack() {
        int asha = contact("Asha", "+919800000001");
        int chat = db.newChat(asha);
        db.saveMessage(chat, "sent", "pending", "hello", asha, null, null, null, null, null, "1+91", null);
        db.saveMessage(chat, "sent", "pending", "again", asha, null, null, null, null, null, "2+91", null);

        assertEquals("Asha", db.getContactFromNumber("+919800000001").getName());
        assertEquals(chat, db.getChatId(asha));
        List<Message> messages = db.getAllMessages(chat);
        assertEquals(2, messages.size());
        assertEquals("hello", messages.get(0).getMessage());
        assertEquals("pending", messages.get(0).getStatus());
    }

    @Test
    public void getAllChatShowsHiddenChatsOnlyWhenOpen() {
        int active = db.newChat(contact("Asha", "+919800000001"));
        db.saveMessage(active, "sent", "pending", "hi", 1, null, null, null, null, null, "1+91", null);
        db.newChat(contact("Ravi", "+919800000002")); // no message: not listed
        int hidden = db.newHiddenChat(contact("Meera", "+919800000003"));
        int deleted = db.newChat(contact("Omar", "+919800000004"));
        db.saveMessage(deleted, "sent", "pending", "bye", 4, null, null, null, null, null, "2+91", null);
        db.updateChatStatus(deleted);

        assertEquals(Arrays.asList(active), ids(db.getAllChat("close")));
        List<Integer> open = ids(db.getAllChat("open"));
        assertEquals(2, open.size());
        assertTrue(open.contains(active) && open.contains(hidden));
    }

    @Test
    public void receivedMessageIsFoundByServerMessageId() {
        int asha = contact("Asha", "+919800000001");
        Message m = new Message();
        m.setChat_id(db.newChat(asha));
        m.setType("received");
        m.setStatus("unread");
        m.setMessage("ping");
        m.setContactId(asha);
        m.setServerMessageId("1400000000000+919800000001");
        db.saveReceivedMessage(m);

        Message found = db.getMessageFromId("1400000000000+919800000001");
        assertEquals("ping", found.getMessage());
        assertEquals("received", found.getType());
        assertEquals(0, db.getMessageFromId("1400000000001+919800000001").getId());
    }

    @Test
    public void upgradeFromAnOlderVersionLeavesAWorkingSchema() {
        MySQLiteHelper helper = new MySQLiteHelper(context);
        SQLiteDatabase old = helper.getWritableDatabase();
        old.execSQL("DROP TABLE IF EXISTS message");
        old.execSQL("CREATE TABLE message (_id integer primary key autoincrement, chat_id integer)");
        helper.onUpgrade(old, 5, MySQLiteHelper.DATABASE_VERSION);
        helper.close();

        dbObject.d = null;
        db = dbObject.dbConnection(context);
        int chat = db.newChat(contact("Asha", "+919800000001"));
        db.saveMessage(chat, "sent", "pending", "after upgrade", 1, null, null, null, null, null, "3+91", null);
        assertEquals("after upgrade", db.getMessageFromId("3+91").getMessage());
    }

    private static List<Integer> ids(List<Chat> chats) {
        Integer[] ids = new Integer[chats.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = chats.get(i).getId();
        }
        return Arrays.asList(ids);
    }
}
