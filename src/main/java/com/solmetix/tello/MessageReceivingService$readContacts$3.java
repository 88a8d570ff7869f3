package com.solmetix.tello;

class MessageReceivingService$readContacts$3 implements Runnable {
    final MessageReceivingService.readContacts outer;

    MessageReceivingService$readContacts$3(MessageReceivingService.readContacts contacts) {
        outer = contacts;
    }

    /**
     * Refreshes the contact list with the outer task's context. Errors go through logChecker only
     * when logging is configured.
     */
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
