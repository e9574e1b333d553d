/*
 * Gathers the calls with one peer or group into a single recent-list row. items holds the
 * RecentCall records, and count tracks how many were added through addItem. When lastText is
 * empty, it falls back to an item's display name. The first item supplies derived values: the
 * group, the display number, the extra text and the instant check. getFormattedJid passes a phone
 * jid through PhoneUtils formatting but returns a group jid unchanged.
 */
package com.zalrebex.zangi.core.model.recent;

import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecentConversation implements Serializable {
    /**
     * Only addItem increments this. setItems swaps the list without touching it, so count can
     * differ from items.size().
     */
    private int count;
    private long timestamp;
    private String lastText;
    private String sender;
    private String jid;
    private String displayName;
    private String subject;
    private List<RecentCall> items = new ArrayList<>();
    private Long updatedAt = 0L;
    private Boolean favorite = false;
    private CallType type;
    private boolean read;


    public void setType(CallType type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLastText() {
        // When lastText is null or empty, it is filled from the last item's display name and
        // stored in the field. Once it is non-empty, later calls return the stored value even
        // after more items are added.
        if (TextUtils.isEmpty(lastText)) {
            if (items != null && !items.isEmpty()) {
                lastText = items.get(items.size() - 1).getDisplayName();
            }
        }
        return lastText;
    }

    public String getSender() {
        return sender;
    }

    public String getJid() {
        return jid;
    }

    /**
     * The number the row stands for: the first call's number, else the jid; never null.
     */
    public String getDisplayNumber() {
        RecentCall first = getFirstItem();
        if (first != null && !TextUtils.isEmpty(first.getNumber())) {
            return first.getNumber();
        }
        return jid == null ? "" : jid;
    }

    /**
     * The email the row stands for when the peer is known by email (a jid holding "@"), else null.
     */
    public String getDisplayEmail() {
        return jid != null && jid.contains("@") ? jid : null;
    }

    /**
     * A group jid is returned as is. Any other jid is formatted with the zip code from
     * PhoneUtils.getArmenianZipCode.
     */
    public String getFormattedJid() {
        if(isGroupJid()){
            return getJid();
        }
        String zipCode = PhoneUtils.getArmenianZipCode();
        return PhoneUtils.formatPhoneNumber(getJid(), zipCode, true);
    }

    public RecentCall getFirstItem() {
        // Returns null on an empty list. getGroup, getDisplayNumber and getFirstExtra rely on this
        // check.
        if (items.size() == 0) {
            return null;
        }
        return items.get(0);
    }

    public ZangiGroup getGroup() {
       return getFirstItem() != null ? getFirstItem().getGroup() : null;
    }

    public String getSubject() {
        return subject;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public CallType getType() {
        return type;
    }

    public List<RecentCall> getItems() {
        return items;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Returns a boxed Boolean. It is false for a null jid; otherwise it is true whenever the jid
     * contains the text gid anywhere.
     */
    public Boolean isGroupJid() {
        if (jid == null)
            return false;
        return jid.contains("gid");
    }

    /**
     * Unlike getGroup, this has no null check, so it requires at least one item.
     */
    public boolean isFirstInstant() {
        return getFirstItem().isInstant();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastText(String lastText) {
        this.lastText = lastText;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Appends at the end and increments count. lastText is set from this item only if it was still
     * empty, so the first added item's name is kept rather than the newest one.
     */
    public void addItem(RecentCall item) {
        items.add(item);
        count++;
        if(TextUtils.isEmpty(lastText)) {
            lastText = item.getDisplayName();
        }
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Stores the given list reference itself and leaves count unchanged. lastText is filled from
     * the last element only when it is still empty.
     */
    public void setItems(List<RecentCall> items) {
        this.items = items;
        if(TextUtils.isEmpty(lastText) && items!=null && !items.isEmpty()) {
            this.lastText = items.get(items.size() - 1).getDisplayName();
        }
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns an empty string when there are no items; otherwise returns the first call's extra,
     * which RecentCall defaults to an empty string.
     */
    public String getFirstExtra() {
        return getFirstItem() == null ? "" : getFirstItem().getExtra();
    }
}
