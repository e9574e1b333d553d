/*
 * Extends StickerDownloadingItem with a Profile reference, a user number and two boolean flags,
 * each exposed by a plain getter and setter with no logic of its own.
 */
package com.zalrebex.zangi.core.model.contact;

import com.zalrebex.zangi.core.model.sticker.StickerDownloadingItem;

public class ProfileDownloadingItem extends StickerDownloadingItem {
    /**
     * Package-private, so classes in this package can read or write these fields directly and
     * bypass the setters; both flags start false.
     */
    Profile profile;
    boolean download;
    boolean avatar;
    String userNumber;

    public Profile getProfile() {
        return profile;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public boolean isDownload() {
        return download;
    }

    public void setIsAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public void setIsDownload(boolean download) {
        this.download = download;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }
}
