package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * One contact in a multi-select contact list, with whether the user has picked it.
 */
public class ContactEntry {
    private ZangiContact contact;
    /**
     * Starts false, so a new entry is unpicked until setSelected(true); the contact likewise
     * starts null.
     */
    private boolean selected;

    public ZangiContact getContact() {
        return contact;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
