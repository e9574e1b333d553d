package com.zalrebex.zangi.screens.callbacks;

import com.zalrebex.zangi.core.model.contact.Profile;

/**
 * Contract for an item shown on a contact info page; the position set here is what the getter
 * returns. Java, so that its getters also read as properties.
 */
public interface ContactInfoItem {
    int getItemviewType();

    int getInfoPageItemPostition();

    void setInfoPageItemPostition(int infoPageItemPostition);

    /**
     * The setter's name does not match the getter's, so Kotlin reads userProfile as read-only and
     * callers must call this method.
     */
    void setUSerProfile(Profile userProfile);

    Profile getUserProfile();
}
