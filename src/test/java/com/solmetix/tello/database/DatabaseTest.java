/*
 * Checks that MySQLiteHelper.onUpgrade turns older schemas into ones the data layer can use. Each
 * test opens the current database, replaces a table with an older shape, then calls onUpgrade from
 * the old version to DATABASE_VERSION. It closes the helper and clears dbObject.d before getting a
 * dbAdapter from dbObject.dbConnection on the upgraded file.
 */
package com.solmetix.tello.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solmetix.tello.helper.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void upgradeFromAnOlderVersionLeavesAWorkingSchema() {
        Context context = RuntimeEnvironment.getApplication();
        MySQLiteHelper helper = new MySQLiteHelper(context);
        SQLiteDatabase old = helper.getWritableDatabase();
        old.execSQL("DROP TABLE IF EXISTS message");
        old.execSQL("CREATE TABLE message (_id integer primary key autoincrement, chat_id integer)");
        // The message table here has only two columns. Saving a message and reading it back by id
        // shows the upgraded table accepts every value saveMessage writes.
        helper.onUpgrade(old, 5, MySQLiteHelper.DATABASE_VERSION);
        helper.close();

        // Clears the adapter dbObject holds, so the connection below is made after the upgrade.
        dbObject.d = null;
        dbAdapter db = dbObject.dbConnection(context);
        Contact c = new Contact();
        c.setName("Asha");
        c.setNumber("+919800000001");
        c.setArn("arn:aws:sns:us-east-1:1:endpoint/GCM/Tello/Asha");
        db.saveContacts(Arrays.asList(c));
        // The chat needs the contact's local id, found by number; the message is then read back by
        // its id string.
        int chat = db.newChat(db.getIdFromNumber("+919800000001"));
        db.saveMessage(chat, "sent", "pending", "after upgrade", 1, null, null, null, null, null, "3+91", null);
        assertEquals("after upgrade", db.getMessageFromId("3+91").getMessage());
    }

    @Test
    public void upgradeFromVersion12KeepsTheStoredContacts() {
        Context context = RuntimeEnvironment.getApplication();
        MySQLiteHelper helper = new MySQLiteHelper(context);
        SQLiteDatabase old = helper.getWritableDatabase();
        old.execSQL("DROP TABLE IF EXISTS contact");
        old.execSQL("CREATE TABLE contact (_id integer primary key autoincrement, name text not null, number text not null,"
                + " thumbnail blob, profile_image_uri text, arn text, lastseen text, insertion_timestamp TIMESTAMP, loginstatus text,"
                + " contact_public_key text, status text NOT NULL, version_no REAL NOT NULL DEFAULT (1.0))");
        old.execSQL("INSERT INTO contact (name, number, status) VALUES ('Asha', '+919800000001', 'offline')");
        // This version 12 contact table already has version_no defaulting to 1.0. The stored row
        // must survive the upgrade and report 1.0 as its previous version.
        helper.onUpgrade(old, 12, MySQLiteHelper.DATABASE_VERSION);
        helper.close();

        dbObject.d = null;
        dbAdapter db = dbObject.dbConnection(context);
        assertEquals("Asha", db.getContactFromNumber("+919800000001").getName());
        assertEquals(1.0f, db.getContactFromNumberWithVersion("+919800000001").getPreviousVersion(), 0f);
    }
}
