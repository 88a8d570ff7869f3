package com.solmetix.tello;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.view.MessageScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 30: forward messages or shared content through the Contacts / Groups pages. */
@RunWith(RobolectricTestRunner.class)
public class ForwardToContactScreenTest {
    private static final String PEER = "+919800000002";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putString("fromNumber", "+919800000001").commit();
        dbObject.d = null;
        dbAdapter d = dbObject.dbConnection(context);
        Contact c = new Contact();
        c.setName("Bob");
        c.setNumber(PEER);
        c.setStatus("known");
        c.setArn("arn:aws:sns:us-east-1:123456789012:endpoint/GCM/app/forward-peer");
        d.saveSingleContacts(c);
        Contact you = new Contact();
        you.setName("You");
        you.setNumber("+919800000001");
        you.setStatus("active");
        d.saveOwnerNumber(you);
        you.setId(d.getIdFromNumber("+919800000001"));
        c.setId(d.getIdFromNumber(PEER));
        int group = d.createGroup("Friends", 2, "friends_1400000000000", "created", "+919800000001",
                "arn:aws:sns:us-east-1:123456789012:friends_1400000000000");
        d.addGroupContact(group, Arrays.asList(you, c));
    }

    /** Opens the screen with the intent, picks Bob or the group in the list, confirms; returns the started intent. */
    private Intent pick(Intent intent, int listId) {
        ForwardToContactScreen screen = Robolectric.buildActivity(ForwardToContactScreen.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScreenState.FORWARD_TO_CONTACT_SCREEN, ScreenState.getCurrentstate());
        ListView list = (ListView) screen.findViewById(listId);
        int row = 0;
        while (list.getAdapter().getItem(row) instanceof Contact && !PEER.equals(((Contact) list.getAdapter().getItem(row)).getNumber())) {
            row++;
        }
        list.performItemClick(null, row, row);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void forwardedTextGoesToTheContactThroughBaseActivity() {
        Intent i = new Intent(context, ForwardToContactScreen.class).putExtra("messages", "hello");
        Intent started = pick(i, R.id.contacts_list);
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Bob", started.getStringExtra("Name"));
        assertEquals(PEER, started.getStringExtra("Number"));
        assertEquals("hello", started.getStringExtra("messages"));
    }

    @Test
    public void forwardedTextGoesToTheGroupThroughBaseActivity() {
        Intent i = new Intent(context, ForwardToContactScreen.class).putExtra("messages", "hello all");
        Intent started = pick(i, R.id.groups_list);
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("friends_1400000000000", started.getStringExtra("groupname"));
        assertEquals("hello all", started.getStringExtra("messages"));
    }

    @Test
    public void sharedImageOpensTheContactsChatAsAttachment() {
        Uri image = Uri.parse("content://media/external/images/media/7");
        Intent share = new Intent(Intent.ACTION_SEND).setClass(context, ForwardToContactScreen.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
        share.setClipData(ClipData.newRawUri("image", image));
        Intent started = pick(share, R.id.contacts_list);
        assertEquals(MessageScreen.class.getName(), started.getComponent().getClassName());
        assertEquals(PEER, started.getStringExtra("Number"));
        assertTrue(started.getBooleanExtra("attachment", false));
        assertEquals("IMAGE", started.getStringExtra("type"));
        assertEquals(image, started.getData());
        assertEquals(image, started.getClipData().getItemAt(0).getUri());
    }
}
