/*
 * Sends an incoming message Intent to one of the MessageReceivingService handlers, chosen by a
 * state code. performActionByState switches on the state passed to it, not on the stored
 * currentState field. The three app-level states lead to empty handlers, so they do nothing. The
 * six message states pass the intent's extras either to a send-to-app method (the "active" cases)
 * or to a save-to-log method (the "not active" cases), for plain, group and hidden messages. The
 * stored state is read and written only through the static getter and setter.
 */
package com.solmetix.tello.helper;

import android.content.Context;
import android.content.Intent;

import com.solmetix.tello.MessageReceivingService;

public class StateMachine {

    public static final int APP_CLOSED = 0;
    public static final int APP_RUNNING_NOT_ACTIVE = 1;
    public static final int CHAT_ACTIVE = 2;
    public static final int MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE = 3;
    public static final int MESSAGE_RUNNING_RECEIVED_FROM_NOT_ACTIVE = 4;
    public static final int GROUP_RUNNING_RECEIVED_FROM_ACTIVE = 5;
    public static final int GROUP_RUNNING_RECEIVED_FROM_NOT_ACTIVE = 6;
    public static final int HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE = 7;
    public static final int HIDDEN_RUNNING_RECEIVED_FROM_NOT_ACTIVE = 8;
    /**
     * Defaults to MESSAGE_RUNNING_RECEIVED_FROM_NOT_ACTIVE (4); this value only steers dispatch
     * when a caller passes getCurrentstate() into performActionByState.
     */
    private static int currentState = MESSAGE_RUNNING_RECEIVED_FROM_NOT_ACTIVE;

    /**
     * The parameter shadows the static field of the same name, so the switch uses only the
     * argument. For example, passing 5 calls sendToAppGroup, while a value outside 0 to 8 matches
     * no case and does nothing.
     */
    public static void performActionByState(int currentState, Context context, Intent intent) throws Exception {
        switch (currentState) {
            case APP_CLOSED:
                onAppClosed();
                break;

            case APP_RUNNING_NOT_ACTIVE:
                onAppRunningNotActive();
                break;

            case CHAT_ACTIVE:
                onChatActive();
                break;

            case MESSAGE_RUNNING_RECEIVED_FROM_ACTIVE:
                onMessageRunningReceivedActive(context, intent);
                break;

            case MESSAGE_RUNNING_RECEIVED_FROM_NOT_ACTIVE:
                onMessageRunningReceivedNotActive(context, intent);
                break;
            case GROUP_RUNNING_RECEIVED_FROM_ACTIVE:
                onGroupRunningReceivedActive(context, intent);
                break;
            case GROUP_RUNNING_RECEIVED_FROM_NOT_ACTIVE:
                onGroupRunningReceivedNotActive(context, intent);
                break;
            case HIDDEN_RUNNING_RECEIVED_FROM_ACTIVE:
                onHiddenRunningReceivedActive(context, intent);
                break;
            case HIDDEN_RUNNING_RECEIVED_FROM_NOT_ACTIVE:
                onHiddenRunningReceivedNotActive(context, intent);
                break;
        }
    }

    /**
     * APP_CLOSED, APP_RUNNING_NOT_ACTIVE and CHAT_ACTIVE dispatch to these three empty methods, so
     * in those states the intent is ignored.
     */
    public static void onAppClosed() {

    }

    public static void onAppRunningNotActive() {

    }

    public static void onChatActive() {

    }

    /**
     * Each message handler passes intent.getExtras() on as is; that is null when the intent
     * carries no extras, and the receiving method gets the null.
     */
    public static void onMessageRunningReceivedActive(final Context context, final Intent intent) {
        MessageReceivingService.sendToApp(intent.getExtras(), context);
    }
    public static void onGroupRunningReceivedActive(final Context context, final Intent intent) {
        MessageReceivingService.sendToAppGroup(intent.getExtras(), context);
    }

    public static void onMessageRunningReceivedNotActive(final Context context, final Intent intent) {
        MessageReceivingService.saveToLog(intent.getExtras(), context);
    }
    public static void onGroupRunningReceivedNotActive(final Context context, final Intent intent) {
        MessageReceivingService.saveToLogGroup(intent.getExtras(), context);
    }

    public static void onHiddenRunningReceivedActive(final Context context, final Intent intent) {
        MessageReceivingService.sendToAppH(intent.getExtras(), context);
    }

    public static void onHiddenRunningReceivedNotActive(final Context context, final Intent intent) {
        MessageReceivingService.saveToLogH(intent.getExtras(), context);
    }

    public static int getCurrentstate() {
        return currentState;
    }

    public static void setCurrentstate(int currentState) {
        StateMachine.currentState = currentState;
    }
}
