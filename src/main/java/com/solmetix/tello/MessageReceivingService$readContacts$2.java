package com.solmetix.tello;

class MessageReceivingService$readContacts$2 implements Runnable {
    final MessageReceivingService.readContacts outer;

    MessageReceivingService$readContacts$2(MessageReceivingService.readContacts contacts) {
        outer = contacts;
    }

    /**
     * Refreshes the chat view with the outer task's context. Errors go through logChecker only
     * when logging is configured.
     */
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
