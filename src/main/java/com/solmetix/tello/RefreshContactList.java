/*
 * Runnable that refreshes the contact list with the context of its readContacts task, logging any
 * failure through LogEncryption when logging is configured.
 */
package com.solmetix.tello;

class RefreshContactList implements Runnable {
    final MessageReceivingService.readContacts outer;

    RefreshContactList(MessageReceivingService.readContacts task) {
        outer = task;
    }

    @Override
    public void run() {
        try {
            ContactListFragment.refresh(outer.context);
        } catch (Exception e) {
            e.printStackTrace();
            if (MessageReceivingService.logCofigured)
                LogEncryption.logChecker(e, MessageReceivingService.logCofigured, MessageReceivingService.log);
        }
    }
}
