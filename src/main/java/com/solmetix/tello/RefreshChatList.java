/*
 * Runnable that refreshes the chat list with the context of its readContacts task, logging any
 * failure through LogEncryption when logging is configured.
 */
package com.solmetix.tello;

class RefreshChatList implements Runnable {
    final MessageReceivingService.readContacts outer;

    RefreshChatList(MessageReceivingService.readContacts task) {
        outer = task;
    }

    @Override
    public void run() {
        try {
            ChatActivityFragment.refresh(outer.context);
        } catch (Exception e) {
            e.printStackTrace();
            if (MessageReceivingService.logCofigured)
                LogEncryption.logChecker(e, MessageReceivingService.logCofigured, MessageReceivingService.log);
        }

    }
}
