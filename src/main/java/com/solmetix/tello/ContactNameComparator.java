/*
 * Orders Contact objects by name: each name is first passed through
 * MessageReceivingService.convertSentenceCase, and the results are compared with String.compareTo.
 */
package com.solmetix.tello;

import com.solmetix.tello.helper.Contact;

import java.util.Comparator;

class ContactNameComparator implements Comparator<Contact> {
    final MessageReceivingService.readContacts outer;

    ContactNameComparator(MessageReceivingService.readContacts task) {
        outer = task;
    }

    @Override
    public int compare(Contact object1 , Contact object2) {
        String lhs = MessageReceivingService.convertSentenceCase(object1.getName());
        String rhs = MessageReceivingService.convertSentenceCase(object2.getName());
        // Gives a negative, zero or positive result by UTF-16 code-unit order of the converted
        // names, so equal converted names compare as 0.
        return lhs.compareTo(rhs);
    }
}
