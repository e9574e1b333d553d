package com.zalrebex.zangi.actions;

public enum ContactListMode {
    INVITE_FRIENDS(0), BLOCK_CONTACTS(1), ADD_TO_FAVORITES_All(2), ADD_TO_FAVORITES_ZANGI(3), INVITE_FRIENDS_FOR_GET_GIFT(4), CONVERSTAION_CONTACTS(5);

    // The index is accepted but not stored
    ContactListMode(int index) {
    }
}
