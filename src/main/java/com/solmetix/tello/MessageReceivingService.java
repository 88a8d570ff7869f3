/*
 * Turns incoming push packets, already parsed into string maps, into database rows, reply packets
 * and screen updates; the Service itself only exists to be started and refuses binding. Each
 * public handler first calls init, which rebinds the shared static database handle and preferences
 * that every helper reads, so no helper may run before it. A message id (smi) has the form
 * "<millis>+<digits of the sender's number>", and the sender is always recovered from it through
 * sender. Replies go out through publish to a contact's or group topic's endpoint ARN. Screen
 * updates are posted to the owning screen's UI handler; background variants post notification 1337
 * instead.
 */
package com.solmetix.tello;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.google.gson.Gson;
import com.solmetix.tello.chatHead.ChatHeadNotification;
import com.solmetix.tello.database.DynamoDBConfiguration;
import com.solmetix.tello.database.dbAdapter;
import com.solmetix.tello.database.dbObject;
import com.solmetix.tello.helper.AmazonSNSClientWrapper;
import com.solmetix.tello.helper.BMContact;
import com.solmetix.tello.helper.Chat;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Group;
import com.solmetix.tello.helper.GroupContactMap;
import com.solmetix.tello.helper.GroupDeliveryReport;
import com.solmetix.tello.helper.GroupMember;
import com.solmetix.tello.helper.Message;
import com.solmetix.tello.helper.ScreenState;
import com.solmetix.tello.helper.StateMachine;
import com.solmetix.tello.log4j.Log4jConfiguration;
import com.solmetix.tello.networkoperations.GetPTTAudioOperation;
import com.solmetix.tello.networkoperations.GetPTTAudioOperationNonActive;
import com.solmetix.tello.networkoperations.UpdateContactProfileImageinDB;
import com.solmetix.tello.view.GroupScreen;
import com.solmetix.tello.view.MessageScreen;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/**
 * Service started at launch (StartScreen) whose static methods handle every push packet that
 * GCMService dispatches: they store what a packet carries through dbAdapter, answer with report
 * packets through AmazonSNSClientWrapper, refresh the screen in front or post notification 1337.
 * <p>
 * Packet keys this class adds to the protocol: received media keys {@code image}, {@code audio},
 * {@code video}, {@code file} (S3 keys, or the location text for {@code file}) next to
 * {@code msg}/{@code message}/{@code h_msg} (whose text is then "Image", "Audio", ...), the PPT
 * clip key {@code audio} next to {@code ppt_msg}, the group report's reporting member
 * {@code reporter}, and list values (smi lists) as JSON text.
 */
public class MessageReceivingService extends Service {

    public static boolean debugMode = false;
    /**
     * Set true once log4j configuration succeeds. init retries the configuration while it is
     * false, and error writes to log4j only when it is true.
     */
    public static boolean logCofigured = false;
    public static Logger log;

    /**
     * Reassigned by each init call and read by every storing, reporting and refresh helper.
     * readContacts reads it only after registeredContacts has called init.
     */
    private static dbAdapter d;
    /**
     * Holds the own number under "fromNumber" and the dialling prefix under "countrycode"; both
     * are read with "" as the default.
     */
    private static SharedPreferences savedValues;
    /**
     * One fixed id, so each new notification replaces the one before instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1337;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: returning null means no client can bind.
        return null;
    }

    /** ContactListFragment.convertSentenceCase, as the readContacts comparators call it. */
    public static String convertSentenceCase(String input) {
        return ContactListFragment.convertSentenceCase(input);
    }

    // ---------------------------------------------------------------- contacts and presence

    /** {contact, contactArn}: a contact registered; keep its endpoint and re-read the phone book. */
    public static void addContact(Map<String, String> map, Context context) {
        // The number stands in as the name here. The phone-book pass started below then saves
        // registered entries under their phone-book names.
        init(context);
        Contact c = new Contact();
        c.setName(map.get("contact"));
        c.setNumber(map.get("contact"));
        c.setArn(map.get("contactArn"));
        c.setStatus("unknown");
        d.saveSingleContacts(c);
        // No numbers are passed, so registeredContacts reads the whole phone book rather than a
        // filtered subset.
        executeAsyncTask(new readContacts(context));
    }

    /** {contactNumber, status}: online state of a contact. */
    public static void updateStatus(Map<String, String> map, Context context) {
        init(context);
        // refreshPresence touches the open chat only when this number matches
        // MessageScreen.toNumber.
        d.updateContactStatus(map.get("contactNumber"), map.get("status"));
        refreshPresence(context, map.get("contactNumber"));
    }

    /** {contactNumber, lastseen}: a contact went offline. */
    public static void updateLastSeen(Map<String, String> map, Context context) {
        init(context);
        d.updateContactLastSeen(map.get("contactNumber"), map.get("lastseen"));
        refreshPresence(context, map.get("contactNumber"));
    }

    /** {cN, typ}: a contact types ("true") or stopped; shown through the contact's login status. */
    public static void updateTyping(Map<String, String> map, Context context) {
        init(context);
        // Typing shares the status column with online state. "true" stores "typing"; any other
        // value, including a missing key, stores "online".
        d.updateContactStatus(map.get("cN"), "true".equals(map.get("typ")) ? "typing" : "online");
        refreshPresence(context, map.get("cN"));
    }

    /** {cN, ppt}: the contact's walkie-talkie state changed; refreshes the open chat. */
    public static void updatePPTReceived(Map<String, String> map, Context context) {
        init(context);
        // cN must be present. Comparing it with MessageScreen.toNumber limits the refresh to the
        // chat currently open for that number.
        if (map.get("cN").equals(MessageScreen.toNumber)) {
            refreshMessages(context);
        }
    }

    /** {h_cN, h_typ}: typing in a hidden chat. */
    public static void updateHTyping(Map<String, String> map, Context context) {
        init(context);
        // The status is stored whatever screen is open; only the refresh below depends on the
        // hidden chat showing this contact.
        d.updateContactStatus(map.get("h_cN"), "true".equals(map.get("h_typ")) ? "typing" : "online");
        if (map.get("h_cN").equals(HiddenChatScreen.toNumber)) {
            refreshHidden(context);
        }
    }

    /** {thumbnailURL, profileURL, fromNumber}: a contact's new picture. */
    public static void updateContactPic(Map<String, String> map, Context context) {
        init(context);
        // The execute parameters go in the order thumbnail URL, then profile URL; the contact is
        // picked by fromNumber.
        executeAsyncTask(new UpdateContactProfileImageinDB(context, map.get("fromNumber")),
                map.get("thumbnailURL"), map.get("profileURL"));
    }

    /** {com-msg, com-smi}: the tree does not show what this packet means; it is accepted and dropped. */
    public static void comMode(Map<String, String> map, Context context) {
        init(context);
    }

    // ---------------------------------------------------------------- one-to-one messages

    public static void sendToApp(Bundle extras, Context context) {
        init(context);
        // Foreground path: the text is read from "msg" and the sender from "smi", and the screens
        // are refreshed instead of posting a notification.
        saveReceived(context, packet(extras), "msg");
        refreshMessages(context);
        refreshChats(context);
    }

    public static void saveToLog(Bundle extras, Context context) {
        init(context);
        Message m = saveReceived(context, packet(extras), "msg");
        // The contact is looked up from the saved row, so the notification title uses the stored
        // name, or the bare number for a contact contactFor has just created.
        Contact c = d.getContactFromId(m.getContactId());
        // The Name and Number extras name the chat for BaseActivity; the group and hidden paths
        // use other extras.
        Intent open = new Intent(context, BaseActivity.class);
        open.putExtra("Name", c.getName());
        open.putExtra("Number", c.getNumber());
        refreshChats(context);
        showNotification(context, c, c.getName(), m.getMessage(), open);
    }

    /** {rmsg, smi} for an smi not stored yet: saved as a new message, shown like any received one (open chat refreshed, else a notification). */
    public static void saveResentMessage(Map<String, String> map, Context context) {
        init(context);
        // The sender is taken from the smi before saving, for the open-chat check below.
        String sender = sender(map.get("smi"));
        Message m = saveReceived(context, map, "rmsg");
        refreshChats(context);
        // The message is refreshed in place only when the message screen is active and shows this
        // sender. Any other case, such as another chat open or the screen paused, posts a
        // notification.
        if (StateMachine.getCurrentstate() == StateMachine.MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE && sender.equals(MessageScreen.toNumber)) {
            refreshMessages(context);
        } else {
            Contact c = d.getContactFromId(m.getContactId());
            Intent open = new Intent(context, BaseActivity.class);
            open.putExtra("Name", c.getName());
            open.putExtra("Number", c.getNumber());
            showNotification(context, c, c.getName(), m.getMessage(), open);
        }
    }

    /** {rmsg, smi} for a stored smi: the sender edited the message. */
    public static void saveEditMessage(Map<String, String> map, Context context, String fromNumber) {
        init(context);
        // The received-edit record is written only when saveToEditMessage returns 1. The screens
        // refresh either way.
        if (d.saveToEditMessage(map.get("smi"), map.get("rmsg")) == 1) {
            d.saveReceivedEditMessage(map.get("smi"), map.get("rmsg"));
        }
        if (fromNumber.equals(MessageScreen.toNumber)) {
            refreshMessages(context);
        }
        refreshChats(context);
    }

    /** Answers a 1:1 message with {"smi"} to the sender's endpoint. */
    public static void sendDeliveryReport(Map<String, String> map, Context context, String fromNumber) {
        init(context);
        Map<String, String> report = new HashMap<String, String>();
        report.put("smi", map.get("smi"));
        // contactFor stores an unknown sender together with the ARN that DynamoDB has for it, so
        // the report can still be addressed.
        publish(context, contactFor(context, fromNumber).getArn(), report);
    }

    /** {"smi"}: the peer got our message. */
    public static void receivedDeliveryReport(Map<String, String> map, Context context) {
        init(context);
        // The row is matched by smi alone. Because the same call ticks key packets in the hidden
        // path, any stored smi qualifies.
        d.updateStatusToReceived(map.get("smi"));
        refreshMessages(context);
        refreshChats(context);
    }

    /** {fromnumber[, tonumber]}: the peer read our messages of its chat. */
    public static void messageRead(Map<String, String> map, Context context) {
        init(context);
        // Marks the whole chat with this number as read, not one message. An optional tonumber is
        // not read.
        d.updateStatusToRead(d.getChatId(d.getIdFromNumber(map.get("fromnumber"))));
        if (map.get("fromnumber").equals(MessageScreen.toNumber)) {
            refreshMessages(context);
        }
        refreshChats(context);
    }

    // ---------------------------------------------------------------- walkie-talkie (PPT)

    public static void sendToAppPPT(Bundle extras, Context context) {
        init(context);
        Message m = savePPT(context, packet(extras));
        // The clip is fetched in the background by its S3 key ("audio") and the text form of the
        // row id that savePPT returned.
        executeAsyncTask(new GetPTTAudioOperation(context), m.getAudio(), "" + m.getId());
        refreshChats(context);
    }

    public static void saveToLogPPT(Bundle extras, Context context) {
        init(context);
        Message m = savePPT(context, packet(extras));
        // Background path: the non-active fetch variant is used, followed by a notification with
        // fixed text in place of the clip.
        executeAsyncTask(new GetPTTAudioOperationNonActive(context), m.getAudio(), "" + m.getId());
        Contact c = d.getContactFromId(m.getContactId());
        Intent open = new Intent(context, BaseActivity.class);
        open.putExtra("Name", c.getName());
        open.putExtra("Number", c.getNumber());
        refreshChats(context);
        showNotification(context, c, c.getName(), "Walkie-talkie message", open);
    }

    /** Answers a PPT clip with {"ppt_smi"} to the sender's endpoint. */
    public static void sendPPTDeliveryReport(Map<String, String> map, Context context, String fromNumber) {
        init(context);
        Map<String, String> report = new HashMap<String, String>();
        report.put("ppt_smi", map.get("ppt_smi"));
        publish(context, contactFor(context, fromNumber).getArn(), report);
    }

    /** {"ppt_smi"}: the peer got our clip. */
    public static void receivedPPTDeliveryReport(Map<String, String> map, Context context) {
        init(context);
        // Uses the full MessageScreen.refresh rather than the position-keeping one used for text
        // messages.
        d.updatePPTStatusToReceived(map.get("ppt_smi"));
        refreshMessagesFully(context);
    }

    /** {ppt_fromnumber[, ppt_smi]}: the peer played our clips. */
    public static void messagePPTRead(Map<String, String> map, Context context) {
        init(context);
        // With ppt_smi only that clip is marked played. Without it, every clip in the chat with
        // ppt_fromnumber is marked.
        if (map.containsKey("ppt_smi")) {
            d.updatePPTStatusToReadSMI(map.get("ppt_smi"));
        } else {
            d.updatePPTStatusToRead(d.getChatId(d.getIdFromNumber(map.get("ppt_fromnumber"))));
        }
        refreshMessagesFully(context);
    }

    // ---------------------------------------------------------------- promo channel

    public static void sendToAppPromo(Bundle extras, Context context) {
        init(context);
        // Promo messages are always stored in the chat of BaseActivity.defaultContact, whoever
        // sent them.
        savePromo(context, packet(extras));
        refreshMessages(context);
        refreshChats(context);
    }

    public static void saveToLogPromo(Bundle extras, Context context) {
        init(context);
        Message m = savePromo(context, packet(extras));
        Contact c = d.getContactFromId(m.getContactId());
        Intent open = new Intent(context, BaseActivity.class);
        open.putExtra("Name", c.getName());
        open.putExtra("Number", c.getNumber());
        refreshChats(context);
        showNotification(context, c, c.getName(), m.getMessage(), open);
    }

    /** Answers a promo message with {"smi"} to its sender, when that sender is a stored contact. */
    public static void sendPromoDeliveryReport(Map<String, String> map, Context context, String fromNumber) {
        init(context);
        // Unlike sendDeliveryReport, an unknown sender is not created here; no report goes out
        // when the number is not stored.
        Contact c = d.getContactFromNumber(fromNumber);
        if (c != null) {
            Map<String, String> report = new HashMap<String, String>();
            report.put("smi", map.get("smi"));
            publish(context, c.getArn(), report);
        }
    }

    // ---------------------------------------------------------------- groups

    public static void sendToAppGroup(Bundle extras, Context context) {
        init(context);
        // Group text is read from "message" and the id from "servermessageid"; the sending member
        // is the number inside that id.
        saveGroupReceived(context, packet(extras), "message");
        refreshGroup(context);
        refreshChats(context);
    }

    public static void saveToLogGroup(Bundle extras, Context context) {
        init(context);
        Map<String, String> map = packet(extras);
        Message m = saveGroupReceived(context, map, "message");
        // notifyGroup also refreshes the chat list; no group screen refresh happens on this path.
        notifyGroup(context, map.get("groupname"), m);
    }

    /** {rmsg, groupname, servermessageid} for an smi not stored yet: saved as a group message. */
    public static void saveResentGroupMessage(Map<String, String> map, Context context) {
        init(context);
        Message m = saveGroupReceived(context, map, "rmsg");
        // GroupScreen.toNumber is compared with the canonical group name here, not with a phone
        // number.
        if (StateMachine.getCurrentstate() == StateMachine.GROUP_RUNNING_RECEIVED_FROM_ACTIVE && map.get("groupname").equals(GroupScreen.toNumber)) {
            refreshGroup(context);
            refreshChats(context);
        } else {
            notifyGroup(context, map.get("groupname"), m);
        }
    }

    /** {rmsg, groupname, servermessageid} for a stored smi: the sender edited it. */
    public static void saveGroupEditMessage(Map<String, String> map, Context context, String fromNumber) {
        init(context);
        // Group edits are keyed by servermessageid, where one-to-one edits use smi.
        if (d.saveToEditMessage(map.get("servermessageid"), map.get("rmsg")) == 1) {
            d.saveReceivedEditMessage(map.get("servermessageid"), map.get("rmsg"));
        }
        refreshGroup(context);
    }

    /**
     * Reports a group packet {servermessageid, groupname} as delivered to the group topic, as
     * {groupname, smi, report, reporter}; only the packet's sender keeps it (GCMService).
     */
    public static void groupDeliveryReport(Map<String, String> map, Context context) {
        init(context);
        // The group must be stored. The report is published to the group topic, so every member
        // receives it, and GCMService keeps it only for the sender.
        Group g = d.getGroupFromCanonicalName(map.get("groupname"));
        Map<String, String> report = new HashMap<String, String>();
        report.put("groupname", map.get("groupname"));
        report.put("smi", map.get("servermessageid"));
        report.put("report", "delivered");
        // reporter carries the own number, so receivedGroupDeliveryReport can resolve the
        // reporting member through getIdFromNumber.
        report.put("reporter", savedValues.getString("fromNumber", ""));
        publish(context, g.getGroupArn(), report);
    }

    /**
     * {groupname, smi, report, reporter} about our own group message: records the member's report
     * and ticks our row delivered (read) once every other member delivered (read).
     */
    public static void receivedGroupDeliveryReport(Map<String, String> map, Context context) {
        init(context);
        String smi = map.get("smi");
        Group g = d.getGroupFromCanonicalName(map.get("groupname"));
        GroupDeliveryReport report = new GroupDeliveryReport();
        report.setServerMessageId(smi);
        report.setContactId(d.getIdFromNumber(map.get("reporter")));
        report.setGroupId(g.getId());
        report.setChatId(d.getChatIdFromGroup(g.getId()));
        report.setReport(map.get("report"));
        d.addGroupDeliveryReport(report);
        // The sender does not report on its own message. With 4 members, 3 reports are needed; a
        // one-member group needs 0, so the first report ticks it.
        int others = d.getGroupMemberCount(g.getId()) - 1;
        // Delivered and read are counted separately, so a read quorum marks the row read even
        // while the delivered count is short.
        if (d.getGroupReportCount(g.getId(), "delivered", smi) >= others) {
            d.updateStatusToReceived(smi);
        }
        if (d.getGroupReportCount(g.getId(), "read", smi) >= others) {
            d.updateStatusToReadSMI(smi);
        }
        // The group message-info screen is redrawn only when it is the current screen.
        refreshGroupReports(context);
        refreshGroup(context);
    }

    /** {fromnumber, groupname}: a member opened the group and read our messages. */
    public static void groupMessageRead(Map<String, String> map, Context context) {
        init(context);
        Group g = d.getGroupFromCanonicalName(map.get("groupname"));
        int chatId = d.getChatIdFromGroup(g.getId());
        int contactId = d.getIdFromNumber(map.get("fromnumber"));
        // This member's read is recorded first, so the read counts checked below already include
        // it.
        d.updateGroupMsgStatusToRead(chatId, contactId);
        int others = d.getGroupMemberCount(g.getId()) - 1;
        // Only the smis that getRecentlyModifiedSMI returns for this chat and member are checked.
        // For example, with 3 other members, an smi reaches read on its third read report.
        for (String smi : d.getRecentlyModifiedSMI(chatId, contactId)) {
            if (d.getGroupReportCount(g.getId(), "read", smi) >= others) {
                d.updateStatusToReadSMI(smi);
            }
        }
        refreshGroupReports(context);
        refreshGroup(context);
    }

    /**
     * {actualname, creatornumber, members, topicname, topicarn, smi}: we were put in a group.
     * Stores the group, its members and an "extra" row, and reports the packet delivered.
     */
    public static void createGroup(Map<String, String> map, Context context) {
        init(context);
        // members is a JSON array parsed into GroupMember objects. Its length is stored as the
        // group's member count, and an empty array gives 0.
        GroupMember[] members = new Gson().fromJson(map.get("members"), GroupMember[].class);
        int groupId = d.createGroup(map.get("actualname"), members.length, map.get("topicname"),
                "created", map.get("creatornumber"), map.get("topicarn"));
        String[] numbers = new String[members.length];
        List<GroupContactMap> list = new ArrayList<GroupContactMap>();
        for (int i = 0; i < members.length; i++) {
            numbers[i] = members[i].getNumber();
            GroupContactMap gcm = new GroupContactMap();
            // memberContact creates any member that is not stored; the own number becomes "You".
            gcm.setContact(memberContact(members[i].getNumber()));
            gcm.setSubscription_arn(members[i].getSubscription_arn());
            list.add(gcm);
        }
        d.addGroupContactByCreator(groupId, list);
        int chatId = d.newGroupChat(groupId);
        // The whole packet is kept as JSON in the row. The shown text uses the creator's stored
        // name, or the number when the creator is unknown.
        d.saveMessage(chatId, "extra", "unread", new Gson().toJson(map), groupId, "", "", "", "",
                nameOf(map.get("creatornumber")) + " created group '" + map.get("actualname") + "'",
                map.get("smi"), "");
        d.addChatTimestamp(chatId, d.getTime());
        // topicname is passed where groupDeliveryReport expects the canonical group name, which is
        // the same name createGroup stored as the topic.
        groupDeliveryReport(groupReport(map.get("smi"), map.get("topicname")), context);
        // The member numbers filter the phone-book pass, so only these members get phone-book
        // names.
        executeAsyncTask(new readContactsForGroup(context), numbers);
        refreshChats(context);
    }

    /** {topicname, newmembers, creatornumber, smi, ...}: members were added to a group we are in. */
    public static void addMembersToGroup(Map<String, String> map, Context context) {
        init(context);
        Group g = d.getGroupFromCanonicalName(map.get("topicname"));
        // An id of 0 means no stored group. The early return skips both the stored row and the
        // delivery report.
        if (g.getId() == 0) {
            return; // a new member: the group comes with the create packet that follows
        }
        // A stored smi marks a repeated packet. Only the delivery report goes out again, so the
        // sender's count can complete without a second row.
        if (d.getMessageFromId(map.get("smi")).getId() != 0) {
            groupDeliveryReport(groupReport(map.get("smi"), map.get("topicname")), context);
            return;
        }
        GroupMember[] members = new Gson().fromJson(map.get("newmembers"), GroupMember[].class);
        String[] numbers = new String[members.length];
        List<GroupContactMap> list = new ArrayList<GroupContactMap>();
        for (int i = 0; i < members.length; i++) {
            numbers[i] = members[i].getNumber();
            GroupContactMap gcm = new GroupContactMap();
            gcm.setContact(memberContact(members[i].getNumber()));
            gcm.setSubscription_arn(members[i].getSubscription_arn());
            list.add(gcm);
        }
        d.saveNewMembers(g.getId(), list);
        int chatId = d.getChatIdFromGroup(g.getId());
        d.saveMessage(chatId, "extra", "unread", new Gson().toJson(map), g.getId(), "", "", "", "",
                "New members added", map.get("smi"), "");
        d.addChatTimestamp(chatId, d.getTime());
        groupDeliveryReport(groupReport(map.get("smi"), map.get("topicname")), context);
        executeAsyncTask(new readContactsForGroup(context), numbers);
        refreshGroup(context);
        refreshChats(context);
    }

    /** {groupname, deletemember, smi}: a member left or was removed (we, when it is our number). */
    public static void deleteMembersFromGroup(Map<String, String> map, Context context) {
        init(context);
        String groupname = map.get("groupname");
        String number = map.get("deletemember");
        Group g = d.getGroupFromCanonicalName(groupname);
        d.deleteGroupContact(g.getId(), number);
        // Removing the own number sets the group status to "deleted"; any other removal keeps the
        // current status. The member count is read after the removal.
        boolean own = number.equals(savedValues.getString("fromNumber", ""));
        d.deletedGroup(groupname, d.getGroupMemberCount(g.getId()), own ? "deleted" : g.getStatus());
        int chatId = d.getChatIdFromGroup(g.getId());
        d.saveMessage(chatId, "extra", "unread", new Gson().toJson(map), g.getId(), "", "", "", "",
                own ? "You were removed" : nameOf(number) + " was removed", map.get("smi"), "");
        d.addChatTimestamp(chatId, d.getTime());
        groupDeliveryReport(groupReport(map.get("smi"), groupname), context);
        refreshGroup(context);
        refreshChats(context);
    }

    // ---------------------------------------------------------------- hidden chats

    public static void sendToAppH(Bundle extras, Context context) {
        init(context);
        // Hidden text is read from "h_msg"; the sender and chat come from "h_smi".
        saveHidden(context, packet(extras), "h_msg");
        refreshHidden(context);
        refreshChats(context);
    }

    public static void saveToLogH(Bundle extras, Context context) {
        init(context);
        Message m = saveHidden(context, packet(extras), "h_msg");
        // The notification body is fixed, so the hidden text never appears in it.
        notifyHidden(context, m);
    }

    /** {rhmsg, h_smi} for an smi not stored yet: saved as a hidden message. */
    public static void saveResentHMessage(Map<String, String> map, Context context) {
        init(context);
        Message m = saveHidden(context, map, "rhmsg");
        // Same rule as saveResentMessage: an in-place refresh only when the hidden screen is
        // active for this sender, otherwise a notification.
        if (StateMachine.getCurrentstate() == StateMachine.HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE && sender(map.get("h_smi")).equals(HiddenChatScreen.toNumber)) {
            refreshHidden(context);
            refreshChats(context);
        } else {
            notifyHidden(context, m);
        }
    }

    /** {rhmsg, h_smi} for a stored smi: the sender edited the hidden message. */
    public static void saveHEditMessage(Map<String, String> map, Context context, String fromNumber) {
        init(context);
        if (d.saveToEditMessage(map.get("h_smi"), map.get("rhmsg")) == 1) {
            d.saveReceivedEditMessage(map.get("h_smi"), map.get("rhmsg"));
        }
        if (fromNumber.equals(HiddenChatScreen.toNumber)) {
            refreshHidden(context);
        }
    }

    /** Answers a hidden message with {"h_smi"} to the sender's endpoint. */
    public static void deliveryReportHMessage(Map<String, String> map, Context context) {
        init(context);
        Map<String, String> report = new HashMap<String, String>();
        report.put("h_smi", map.get("h_smi"));
        // The report goes to the number encoded in h_smi, which is why this method takes no
        // fromNumber.
        publish(context, contactFor(context, sender(map.get("h_smi"))).getArn(), report);
    }

    /** {"h_smi"}: the peer got our hidden message (or key packet). */
    public static void receiveddeliveryReportHMessage(Map<String, String> map, Context context) {
        init(context);
        // Key packets were saved with their own smi, so their reports tick here like messages.
        d.updateStatusToReceived(map.get("h_smi"));
        refreshHidden(context);
    }

    /** {h_fromnumber[, h_smi]}: the peer opened our hidden message(s). */
    public static void messageHRead(Map<String, String> map, Context context) {
        init(context);
        if (map.containsKey("h_smi")) {
            d.updateStatusToReadSMI(map.get("h_smi"));
        } else {
            // Without h_smi, the whole hidden chat with h_fromnumber is marked read.
            d.updateStatusToRead(d.getHiddenChatId(d.getIdFromNumber(map.get("h_fromnumber"))));
        }
        refreshHidden(context);
    }

    /**
     * {h_public, h_smi}: the peer opens a hidden chat with its RSA public key (Base64 X.509). We
     * keep the key, make a random AES session key for the chat (stored Base64 as our session key)
     * and send it back RSA-encrypted as {h_session, h_smi}.
     */
    public static void saveKeysMessage(Map<String, String> map, Context context) {
        init(context);
        try {
            String sender = sender(map.get("h_smi"));
            // The peer's public key is stored on the contact before the session key is made.
            d.saveContactPublicKey(sender, map.get("h_public"));
            Contact c = contactFor(context, sender);
            int chatId = hiddenChat(c);
            // 16 random bytes give a 128-bit AES key, the same size that sendPublicKey generates.
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            // This key is stored as our session key for the chat. The peer's session key arrives
            // separately, through saveSessionKeysMessage.
            d.insertHiddenKeys(chatId, c.getId(), Base64.encodeToString(key, Base64.NO_WRAP));
            // Uses the same transformation as the decryption in saveSessionKeysMessage; both sides
            // must agree on the padding.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(map.get("h_public"), Base64.DEFAULT))));
            Map<String, String> reply = new HashMap<String, String>();
            // NO_WRAP keeps the ciphertext free of line breaks inside the JSON value.
            reply.put("h_session", Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP));
            // a new id from our own number, so the peer reads us as the sender of the session key
            reply.put("h_smi", System.currentTimeMillis() + "+" + savedValues.getString("fromNumber", "").replaceAll("[^\\d]", ""));
            publish(context, c.getArn(), reply);
            // Any failure in this block, such as a malformed key or a missing contact, is caught
            // below, and then no reply is sent.
            refreshHidden(context);
        } catch (Exception e) {
            error(e);
        }
    }

    /** {h_session, h_smi}: the peer's answer to our public key; stores the decrypted session key. */
    public static void saveSessionKeysMessage(Map<String, String> map, Context context) {
        init(context);
        try {
            Contact c = contactFor(context, sender(map.get("h_smi")));
            // The own private key is read from the own user profile as Base64 PKCS#8.
            String privateKey = d.getUserProfile(savedValues.getString("fromNumber", "")).getPrivateKey();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
            byte[] key = rsa.doFinal(Base64.decode(map.get("h_session"), Base64.DEFAULT));
            // hiddenChat creates the chat when none exists yet, so the key always has a chat to
            // attach to.
            d.saveSessionKey(hiddenChat(c), Base64.encodeToString(key, Base64.NO_WRAP));
            refreshHidden(context);
        } catch (Exception e) {
            error(e);
        }
    }

    // ---------------------------------------------------------------- unsent checks and resends

    /**
     * On connectivity (WifiReceiver), off the main thread: per chat, asks the peer which of our
     * unconfirmed messages it lacks ({unsent}, {h_unsent}, per group member {unsent_group}) and
     * sends our unconfirmed edits again.
     */
    public static void resendMessages(final Context context) {
        // Runs on the shared AsyncTask pool. An exception ends the loop, so the chats that follow
        // are skipped on that run.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    init(context);
                    Gson gson = new Gson();
                    String own = savedValues.getString("fromNumber", "");
                    // Walks the chats that getAllChat returns for "open". Group chats use one
                    // path, and all other chats are treated as one-to-one or hidden.
                    for (Chat chat : d.getAllChat("open")) {
                        if (chat.getGroupId() != 0) {
                            for (Contact member : d.getContactsForGroup(chat.getGroupId())) {
                                List<String> smis = d.getPendingMessagesGroup(chat.getId(), member.getId());
                                // The own number is skipped, and members with nothing pending get
                                // no packet.
                                if (!member.getNumber().equals(own) && smis.size() > 0) {
                                    publish(context, member.getArn(), single("unsent_group", gson.toJson(smis)));
                                }
                            }
                            continue;
                        }
                        // A hidden chat switches every key below to its h_ form.
                        boolean hidden = "hidden".equals(chat.getStatus());
                        Contact c = d.getContactFromId(chat.getContact_id());
                        List<String> smis = d.getPendingMessages(chat.getId());
                        if (smis.size() > 0) {
                            // All pending smis of the chat go in a single packet, as a JSON array
                            // string.
                            publish(context, c.getArn(), single(hidden ? "h_unsent" : "unsent", gson.toJson(smis)));
                        }
                        // Edits are resent under the original smi; the receiver treats a stored
                        // smi as an edit.
                        for (Message m : d.getEditedPendingMessages(chat.getId())) {
                            Map<String, String> edit = single(hidden ? "rhmsg" : "rmsg", m.getMessage());
                            edit.put(hidden ? "h_smi" : "smi", m.getServerMessageId());
                            publish(context, c.getArn(), edit);
                        }
                    }
                } catch (Exception e) {
                    error(e);
                }
            }
        });
    }

    /** {unsent: [smi..]}: reports the ones we have, asks for the rest with {nR, r}. */
    public static void unSentChecker(Map<String, String> map, Context context) {
        init(context);
        List<String> missing = new ArrayList<String>();
        String sender = null;
        // sender is overwritten for each smi, so the request below goes to the number in the last
        // smi of the list.
        for (String smi : list(map.get("unsent"))) {
            sender = sender(smi);
            if (d.getMessageFromId(smi).getId() != 0) {
                // For a stored smi, the delivery report is sent again instead of asking for the
                // message.
                sendDeliveryReport(single("smi", smi), context, sender);
            } else {
                missing.add(smi);
            }
        }
        if (missing.size() > 0) {
            // Example: unsent ["100+4912", "101+4912"] with only the first stored reports
            // "100+4912" and publishes {nR: own number, r: ["101+4912"]} to +4912.
            Map<String, String> ask = single("nR", savedValues.getString("fromNumber", ""));
            ask.put("r", new Gson().toJson(missing));
            publish(context, contactFor(context, sender).getArn(), ask);
        }
    }

    /** {h_unsent: [h_smi..]}: hidden variant of unSentChecker, asking with {nRh, rh}. */
    public static void unSentHChecker(Map<String, String> map, Context context) {
        init(context);
        List<String> missing = new ArrayList<String>();
        String sender = null;
        for (String smi : list(map.get("h_unsent"))) {
            sender = sender(smi);
            if (d.getMessageFromId(smi).getId() != 0) {
                deliveryReportHMessage(single("h_smi", smi), context);
            } else {
                missing.add(smi);
            }
        }
        // The request packet carries nRh with the own number and rh with the missing h_smis.
        if (missing.size() > 0) {
            Map<String, String> ask = single("nRh", savedValues.getString("fromNumber", ""));
            ask.put("rh", new Gson().toJson(missing));
            publish(context, contactFor(context, sender).getArn(), ask);
        }
    }

    /** {unsent_group: [smi..]}: group variant; reports known ones to the group, asks with {nR_group, r_group}. */
    public static void unSentCheckerGroup(Map<String, String> map, Context context) {
        init(context);
        List<String> missing = new ArrayList<String>();
        String sender = null;
        for (String smi : list(map.get("unsent_group"))) {
            sender = sender(smi);
            Message m = d.getMessageFromId(smi);
            if (m.getId() != 0) {
                // The group is found through the stored row's chat, since the packet carries no
                // group name.
                Group g = d.getGroupFromId(d.getGroupId(m.getChat_id()));
                // The report goes to the whole group topic, as any group delivery report does.
                groupDeliveryReport(groupReport(smi, g.getCanonicalName()), context);
            } else {
                missing.add(smi);
            }
        }
        if (missing.size() > 0) {
            Map<String, String> ask = single("nR_group", savedValues.getString("fromNumber", ""));
            ask.put("r_group", new Gson().toJson(missing));
            publish(context, contactFor(context, sender).getArn(), ask);
        }
    }

    /** {nR, r}: the peer lacks these messages of ours; each goes again as {rmsg, smi}. */
    public static void messageReSender(Map<String, String> map, Context context) {
        init(context);
        // nR holds the requester's number, and every resend below goes to that contact's endpoint.
        String arn = contactFor(context, map.get("nR")).getArn();
        for (String smi : list(map.get("r"))) {
            // Only text messages are looked up. An smi with no stored text row gives id 0 and is
            // skipped.
            Message m = d.getTextMessageFromSMI(smi);
            if (m.getId() != 0) {
                Map<String, String> again = single("rmsg", m.getMessage());
                again.put("smi", smi);
                publish(context, arn, again);
            }
        }
    }

    /** {nR_group, r_group}: a member lacks these group messages; each goes again as {rmsg, groupname, servermessageid}. */
    public static void messageReSenderGroup(Map<String, String> map, Context context) {
        init(context);
        String arn = contactFor(context, map.get("nR_group")).getArn();
        for (String smi : list(map.get("r_group"))) {
            Message m = d.getTextMessageFromSMI(smi);
            if (m.getId() != 0) {
                Map<String, String> again = single("rmsg", m.getMessage());
                // The canonical group name is taken from the row's chat, so the receiver can find
                // the group.
                again.put("groupname", d.getGroupFromId(d.getGroupId(m.getChat_id())).getCanonicalName());
                again.put("servermessageid", smi);
                publish(context, arn, again);
            }
        }
    }

    /** {nRh, rh}: hidden variant; each goes again as {rhmsg, h_smi}. */
    public static void messageHReSender(Map<String, String> map, Context context) {
        init(context);
        String arn = contactFor(context, map.get("nRh")).getArn();
        for (String smi : list(map.get("rh"))) {
            Message m = d.getTextMessageFromSMI(smi);
            if (m.getId() != 0) {
                Map<String, String> again = single("rhmsg", m.getMessage());
                again.put("h_smi", smi);
                publish(context, arn, again);
            }
        }
    }

    // ---------------------------------------------------------------- phone book

    /**
     * Reads the phone book, normalised as ContactListFragment does, looks the numbers up in
     * DynamoDB and saves the registered ones with their phone-book names; then refreshes the chat
     * and contact lists.
     */
    public static class readContacts extends AsyncTask<String, Void, String> {
        Context context;

        public readContacts(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                List<Contact> registered = registeredContacts(context, null);
                // Sorted by sentence-cased name before saving.
                Collections.sort(registered, new ContactNameComparator(this));
                d.saveContacts(registered);
                // This runs on a background thread, so both list refreshes are posted to the UI
                // through runOnUI.
                ChatActivityFragment.runOnUI(new RefreshChatList(this));
                ContactListFragment.runOnUI(new RefreshContactList(this));
            } catch (Exception e) {
                error(e);
                // Returns the exception text. readContacts has no onPostExecute, so the result
                // goes unused.
                return e.toString();
            }
            return null;
        }
    }

    /**
     * As readContacts, for the member numbers given to execute: names the registered members found
     * in the phone book, then refreshes the chat list.
     */
    public static class readContactsForGroup extends AsyncTask<String, Void, String> {
        Context context;

        public readContactsForGroup(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                List<Contact> registered = registeredContacts(context, Arrays.asList(params));
                Collections.sort(registered, new GroupMemberNameComparator(this));
                d.saveContacts(registered);
            } catch (Exception e) {
                error(e);
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the chat list is refreshed directly,
            // whether or not saving succeeded.
            ChatActivityFragment.refresh(context);
        }
    }

    /** Phone-book entries (only those in numbers, unless null) that DynamoDB knows, with their arn. */
    private static List<Contact> registeredContacts(Context context, List<String> numbers) {
        init(context);
        String own = savedValues.getString("fromNumber", "");
        List<String> seen = new ArrayList<String>();
        List<Contact> phonebook = new ArrayList<Contact>();
        // Positions in projection matter: index 1 is the display name and index 2 the number.
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        try {
        while (cur.moveToNext()) {
            // Example: "0049 151 23" becomes "+4915123". "0151 23" with countrycode "49" also
            // becomes "+4915123", because only the leading 0 is replaced.
            String number = cur.getString(cur.getColumnIndex(projection[2]))
                    .replaceAll("\\s", "").replaceAll("[^\\d+*#]", "");
            if (number.startsWith("00")) {
                number = number.replaceFirst("00", "+");
            } else if (!number.startsWith("+") && number.startsWith("0")) {
                number = number.replaceFirst("0", "+" + savedValues.getString("countrycode", ""));
            }
            // seen records every normalised number, filtered ones included, so a repeated number
            // is dropped even when its first entry was filtered.
            if (!seen.contains(number)) {
                seen.add(number);
                // Drops the own number, numbers shorter than 5 characters, and, when a filter is
                // given, numbers not in it.
                if (!number.equals(own) && number.length() >= 5 && (numbers == null || numbers.contains(number))) {
                    Contact c = new Contact();
                    c.setName(cur.getString(cur.getColumnIndex(projection[1])));
                    c.setNumber(number);
                    phonebook.add(c);
                }
            }
        }
        } finally {
            // The cursor is closed even when reading throws.
            cur.close();
        }
        List<Contact> registered = new ArrayList<Contact>();
        // Nothing to look up, so DynamoDB is not queried.
        if (phonebook.size() == 0) {
            return registered;
        }
        // Each user DynamoDB returns fills the arn and pictures of the entry with the same number.
        // Entries it does not return are dropped. Numbers are unique after seen, so the break only
        // ends the scan.
        for (BMContact user : new DynamoDBConfiguration(context).getUsersByNumber(phonebook, context)) {
            for (Contact c : phonebook) {
                if (c.getNumber().equals(user.getNumber())) {
                    c.setArn(user.getArn());
                    c.setProfileImage(user.getProfileImage());
                    c.setThumbnail(user.getThumbnail());
                    registered.add(c);
                    break;
                }
            }
        }
        return registered;
    }

    // ---------------------------------------------------------------- storing

    private static Message saveReceived(Context context, Map<String, String> map, String textKey) {
        // The sender comes from the smi, and the chat is created on the first message from that
        // contact.
        Contact c = contactFor(context, sender(map.get("smi")));
        int chatId = d.getChatId(c.getId());
        if (chatId == 0) {
            chatId = d.newChat(c.getId());
        }
        return store(chatId, c.getId(), map, textKey, "smi");
    }

    private static Message saveGroupReceived(Context context, Map<String, String> map, String textKey) {
        Group g = d.getGroupFromCanonicalName(map.get("groupname"));
        int chatId = d.newGroupChat(g.getId());
        // The sender is the member number inside servermessageid; memberContact stores it when it
        // is unknown.
        Contact c = memberContact(sender(map.get("servermessageid")));
        return store(chatId, c.getId(), map, textKey, "servermessageid");
    }

    private static Message saveHidden(Context context, Map<String, String> map, String textKey) {
        Contact c = contactFor(context, sender(map.get("h_smi")));
        return store(hiddenChat(c), c.getId(), map, textKey, "h_smi");
    }

    private static Message savePromo(Context context, Map<String, String> map) {
        // The default contact is created on the first promo message.
        if (d.getContactFromNumber(BaseActivity.defaultContact) == null) {
            d.saveDefaultContact(BaseActivity.defaultContact);
        }
        Contact c = d.getContactFromNumber(BaseActivity.defaultContact);
        int chatId = d.getChatId(c.getId());
        if (chatId == 0) {
            chatId = d.newChat(c.getId());
        }
        return store(chatId, c.getId(), map, "msg", "smi");
    }

    private static Message savePPT(Context context, Map<String, String> map) {
        Contact c = contactFor(context, sender(map.get("ppt_smi")));
        int chatId = d.getChatId(c.getId());
        if (chatId == 0) {
            chatId = d.newChat(c.getId());
        }
        // PPT rows take their text from "ppt_msg" and their id from "ppt_smi"; the clip key comes
        // from "audio" through message.
        Message m = message(chatId, c.getId(), map, "ppt_msg", "ppt_smi");
        // The row id is kept on the message, because the audio fetch is keyed by it.
        m.setId(d.savePPTReceivedMessage(m));
        d.addChatTimestamp(chatId, d.getTime());
        return m;
    }

    /** Saves a received, unread row of the packet in the chat and stamps the chat. */
    private static Message store(int chatId, int contactId, Map<String, String> map, String textKey, String smiKey) {
        Message m = message(chatId, contactId, map, textKey, smiKey);
        // The id returned by the database is set on the message, so callers can use m.getId().
        m.setId(d.saveReceivedMessage(m));
        d.addChatTimestamp(chatId, d.getTime());
        return m;
    }

    private static Message message(int chatId, int contactId, Map<String, String> map, String textKey, String smiKey) {
        Message m = new Message();
        m.setChat_id(chatId);
        m.setContactId(contactId);
        m.setType("received");
        m.setStatus("unread");
        // A missing text key leaves the text null, while missing media keys become "" through
        // value.
        m.setMessage(map.get(textKey));
        m.setServerMessageId(map.get(smiKey));
        m.setImage(value(map, "image"));
        m.setAudio(value(map, "audio"));
        m.setVideo(value(map, "video"));
        m.setFileUrl(value(map, "file"));
        return m;
    }

    private static int hiddenChat(Contact c) {
        // An id of 0 means no hidden chat yet, and one is created.
        int chatId = d.getHiddenChatId(c.getId());
        if (chatId == 0) {
            chatId = d.newHiddenChat(c.getId());
        }
        return chatId;
    }

    /**
     * The stored contact for a number; an unknown number is saved as an "unknown" contact with the
     * endpoint DynamoDB has for it, so that replies can reach it.
     */
    private static Contact contactFor(Context context, String number) {
        Contact c = d.getContactFromNumber(number);
        if (c == null) {
            c = new Contact();
            c.setName(number);
            c.setNumber(number);
            c.setStatus("unknown");
            c.setArn("");
            // Looked up with a one-element list. An empty result leaves the arn as "".
            List<BMContact> users = new DynamoDBConfiguration(context).getUsersByNumber(Collections.singletonList(c), context);
            if (users.size() > 0) {
                c.setArn(users.get(0).getArn());
            }
            d.saveSingleContacts(c);
            // Read back so that the returned contact carries its database id.
            c = d.getContactFromNumber(number);
        }
        return c;
    }

    /** The stored contact of a group member; an unknown number is saved as "unknown" (ourselves as "You"). */
    private static Contact memberContact(String number) {
        Contact c = d.getContactFromNumber(number);
        if (c == null) {
            c = new Contact();
            c.setNumber(number);
            // The own number is saved through saveOwnerNumber, named "You" with status "active"
            // and no arn set.
            if (number.equals(savedValues.getString("fromNumber", ""))) {
                c.setName("You");
                c.setStatus("active");
                d.saveOwnerNumber(c);
            } else {
                c.setName(number);
                c.setStatus("unknown");
                c.setArn("");
                d.saveSingleContacts(c);
            }
            c = d.getContactFromNumber(number);
        }
        return c;
    }

    private static String nameOf(String number) {
        Contact c = d.getContactFromNumber(number);
        // An unstored number is shown as itself.
        return c == null ? number : c.getName();
    }

    // ---------------------------------------------------------------- notifications

    private static void notifyGroup(Context context, String groupname, Message m) {
        Group g = d.getGroupFromCanonicalName(groupname);
        Contact c = d.getContactFromId(m.getContactId());
        Intent open = new Intent(context, BaseActivity.class);
        open.putExtra("groupname", groupname);
        refreshChats(context);
        // The title is the group name; the body is "member: text".
        showNotification(context, c, g.getName(), c.getName() + ": " + m.getMessage(), open);
    }

    private static void notifyHidden(Context context, Message m) {
        Contact c = d.getContactFromId(m.getContactId());
        Intent open = new Intent(context, BaseActivity.class);
        open.putExtra("Name", c.getName());
        open.putExtra("Number", c.getNumber());
        // The hidden extra is set to true, unlike the one-to-one intents, which leave it out.
        open.putExtra("hidden", true);
        refreshChats(context);
        showNotification(context, c, c.getName(), "New hidden message", open);
    }

    /**
     * Notification 1337 opening BaseActivity with the given extras, sounding the contact's ringtone
     * unless muted; while the app is in the background the chat head shows the unread count.
     */
    private static void showNotification(Context context, Contact from, String title, String text, Intent open) {
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses a
        // BaseActivity already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_IMMUTABLE exists from API 23 on, so it is added only there.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notify_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, flags));
        // A muted contact still gets the notification, without a sound.
        if (!from.getmute(context)) {
            builder.setSound(from.getRingtone(context));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
        if (BaseActivity.inBackground) {
            Intent head = new Intent(context, ChatHeadNotification.class);
            // The unread count is read from the database each time.
            head.putExtra("MsgCounter", d.getUnreadMessages().size());
            context.startService(head);
        }
    }

    // ---------------------------------------------------------------- screen refreshes

    private static void refreshChats(final Context context) {
        // Posted through ChatActivityFragment's UI handler, so the refresh can be requested from
        // any thread.
        ChatActivityFragment.runOnUI(new Runnable() {
            @Override
            public void run() {
                ChatActivityFragment.refresh(context);
            }
        });
    }

    private static void refreshMessages(final Context context) {
        MessageScreen.runOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageScreen.refreshWithOutPositionChange(context);
                } catch (Exception e) {
                    error(e);
                }
            }
        });
    }

    private static void refreshMessagesFully(final Context context) {
        MessageScreen.runOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageScreen.refresh(context);
                } catch (Exception e) {
                    error(e);
                }
            }
        });
    }

    private static void refreshGroup(final Context context) {
        GroupScreen.runOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    GroupScreen.refreshWithoutPositionChange(context);
                } catch (Exception e) {
                    error(e);
                }
            }
        });
    }

    private static void refreshHidden(final Context context) {
        HiddenChatScreen.runOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    HiddenChatScreen.refreshWithOutPositionChange(context);
                } catch (Exception e) {
                    error(e);
                }
            }
        });
    }

    private static void refreshGroupReports(final Context context) {
        // Redraws the group delivery screen only when the message-info screen is current,
        // otherwise does nothing.
        if (ScreenState.getCurrentstate() == ScreenState.GROUP_MESSAGE_INFO_SCREEN) {
            ChatActivityFragment.runOnUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        GroupDeliveryScreen.refreshScreen(context);
                    } catch (Exception e) {
                        error(e);
                    }
                }
            });
        }
    }

    /** Presence of a contact changed: its open chat's action bar and its info screen. */
    private static void refreshPresence(final Context context, final String number) {
        // The number is checked before posting, so unrelated presence packets post nothing.
        if (number.equals(MessageScreen.toNumber)) {
            MessageScreen.runOnUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessageScreen.actionBarIconRefresh(context, number);
                    } catch (Exception e) {
                        error(e);
                    }
                }
            });
        }
        if (ScreenState.getCurrentstate() == ScreenState.CONTACT_INFO_PULLDOWNVIEW_SCREEN) {
            ChatActivityFragment.runOnUI(new Runnable() {
                @Override
                public void run() {
                    ContactInfoPullDownView.refresh(context);
                }
            });
        }
    }

    // ---------------------------------------------------------------- plumbing

    private static void init(Context context) {
        // Rebound on every call. On API levels above 9, MODE_MULTI_PROCESS makes the preferences
        // reload values written by other processes.
        d = dbObject.dbConnection(context);
        savedValues = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > 9) {
            savedValues = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_MULTI_PROCESS);
        }
        // A failed log4j setup is tried again on each init until it succeeds.
        if (!logCofigured) {
            try {
                log = Log4jConfiguration.configureLog4j(MessageReceivingService.class);
                logCofigured = true;
            } catch (Exception e) {
                logCofigured = false;
            }
        }
    }

    private static void error(Exception e) {
        e.printStackTrace();
        if (logCofigured) {
            LogEncryption.logChecker(e, logCofigured, log);
        }
    }

    /** The packet as GCM delivered it: the JSON under "default". */
    @SuppressWarnings("unchecked")
    private static Map<String, String> packet(Bundle extras) {
        // The JSON under "default" is parsed into a raw HashMap; string values come back as
        // String, which is why lists travel as JSON text.
        return new Gson().fromJson(extras.getString("default"), HashMap.class);
    }

    /** Sender of an smi: "+" and the digits after its "+". */
    private static String sender(String smi) {
        // Example: "1699+4915123" splits into ["1699", "4915123"] and gives "+4915123". An smi
        // without "+" throws ArrayIndexOutOfBoundsException.
        return "+" + smi.split("\\+")[1];
    }

    private static String value(Map<String, String> map, String key) {
        // A missing key gives "" rather than null, so media fields are never null.
        return map.containsKey(key) ? map.get(key) : "";
    }

    private static List<String> list(String json) {
        // The value must be a JSON array of strings.
        return Arrays.asList(new Gson().fromJson(json, String[].class));
    }

    private static Map<String, String> single(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    private static Map<String, String> groupReport(String smi, String groupname) {
        // Builds the {servermessageid, groupname} shape that groupDeliveryReport reads.
        Map<String, String> map = single("servermessageid", smi);
        map.put("groupname", groupname);
        return map;
    }

    private static void publish(Context context, String arn, Map<String, String> packet) {
        // The returned message id is ignored here; callers get no result from this call.
        new AmazonSNSClientWrapper(context).publish(arn, new Gson().toJson(packet));
    }

    @SuppressWarnings("unchecked")
    private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // Runs on the thread pool executor with no SDK version check.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
