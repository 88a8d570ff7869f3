package com.solmetix.tello;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import org.apache.log4j.Logger;

import java.util.Map;

/** SKELETON: compile-level placeholder, to be replaced by the real service. */
public class MessageReceivingService extends Service {

    public static boolean debugMode = false;
    public static boolean logCofigured = false;
    public static Logger log;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static String convertSentenceCase(String text) {
        return text;
    }

    public static void addContact(Map<String, String> map, Context context) {
    }

    public static void updateStatus(Map<String, String> map, Context context) {
    }

    public static void updateLastSeen(Map<String, String> map, Context context) {
    }

    public static void updateTyping(Map<String, String> map, Context context) {
    }

    public static void updatePPTReceived(Map<String, String> map, Context context) {
    }

    public static void updateHTyping(Map<String, String> map, Context context) {
    }

    public static void receivedGroupDeliveryReport(Map<String, String> map, Context context) {
    }

    public static void addMembersToGroup(Map<String, String> map, Context context) {
    }

    public static void updateContactPic(Map<String, String> map, Context context) {
    }

    public static void receivedDeliveryReport(Map<String, String> map, Context context) {
    }

    public static void receivedPPTDeliveryReport(Map<String, String> map, Context context) {
    }

    public static void unSentChecker(Map<String, String> map, Context context) {
    }

    public static void unSentHChecker(Map<String, String> map, Context context) {
    }

    public static void unSentCheckerGroup(Map<String, String> map, Context context) {
    }

    public static void messageReSender(Map<String, String> map, Context context) {
    }

    public static void messageReSenderGroup(Map<String, String> map, Context context) {
    }

    public static void messageHReSender(Map<String, String> map, Context context) {
    }

    public static void comMode(Map<String, String> map, Context context) {
    }

    public static void receiveddeliveryReportHMessage(Map<String, String> map, Context context) {
    }

    public static void saveKeysMessage(Map<String, String> map, Context context) {
    }

    public static void saveSessionKeysMessage(Map<String, String> map, Context context) {
    }

    public static void messageHRead(Map<String, String> map, Context context) {
    }

    public static void groupMessageRead(Map<String, String> map, Context context) {
    }

    public static void messagePPTRead(Map<String, String> map, Context context) {
    }

    public static void messageRead(Map<String, String> map, Context context) {
    }

    public static void deliveryReportHMessage(Map<String, String> map, Context context) {
    }

    public static void saveResentHMessage(Map<String, String> map, Context context) {
    }

    public static void groupDeliveryReport(Map<String, String> map, Context context) {
    }

    public static void saveResentGroupMessage(Map<String, String> map, Context context) {
    }

    public static void saveResentMessage(Map<String, String> map, Context context) {
    }

    public static void createGroup(Map<String, String> map, Context context) {
    }

    public static void deleteMembersFromGroup(Map<String, String> map, Context context) {
    }

    public static void saveHEditMessage(Map<String, String> map, Context context, String fromNumber) {
    }

    public static void saveGroupEditMessage(Map<String, String> map, Context context, String fromNumber) {
    }

    public static void saveEditMessage(Map<String, String> map, Context context, String fromNumber) {
    }

    public static void sendDeliveryReport(Map<String, String> map, Context context, String fromNumber) {
    }

    public static void sendPromoDeliveryReport(Map<String, String> map, Context context, String fromNumber) {
    }

    public static void sendPPTDeliveryReport(Map<String, String> map, Context context, String fromNumber) {
    }

    public static void sendToAppPromo(Bundle extras, Context context) {
    }

    public static void saveToLogPromo(Bundle extras, Context context) {
    }

    public static void sendToAppPPT(Bundle extras, Context context) {
    }

    public static void saveToLogPPT(Bundle extras, Context context) {
    }

    public static void sendToApp(Bundle extras, Context context) {
    }

    public static void sendToAppGroup(Bundle extras, Context context) {
    }

    public static void saveToLog(Bundle extras, Context context) {
    }

    public static void saveToLogGroup(Bundle extras, Context context) {
    }

    public static void sendToAppH(Bundle extras, Context context) {
    }

    public static void saveToLogH(Bundle extras, Context context) {
    }

    public static void resendMessages(Context context) {
    }

    public class readContacts extends AsyncTask<String, Void, String> {
        Context context;

        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }

    public class readContactsForGroup extends AsyncTask<String, Void, String> {
        Context context;

        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }
}
