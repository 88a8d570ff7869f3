package com.solmetix.tello;

import com.solmetix.tello.helper.Contact;

import java.util.Comparator;

/**
 * A class Comparator to Compare the Object of Contact class
 * by name alphabetically, after converting the names to sentence case
 */
class GroupMemberNameComparator implements Comparator<Contact> {
    final MessageReceivingService.readContactsForGroup outer;

    GroupMemberNameComparator(MessageReceivingService.readContactsForGroup task) {
        outer = task;
    }

    /**
     * String.compareTo compares UTF-16 code units, so after convertSentenceCase the order is plain
     * lexicographic, not locale-aware.
     */
    @Override
    public int compare(Contact object1 , Contact object2) {
        String lhs = MessageReceivingService.convertSentenceCase(object1.getName());
        String rhs = MessageReceivingService.convertSentenceCase(object2.getName());
        return lhs.compareTo(rhs);
    }
}
