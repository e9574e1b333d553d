/*
 * Keeps per-conversation mute state in the storage service and tells the app when it changes.
 * setMute stores a MuteItem, attaches it to the conversation, posts a MUTE_CHANGED notification
 * and starts polling. applyMuteExpiry is the single place where an item is judged expired; it
 * removes the item and posts NOT_MUTED. Reads through getMuteItem and getMuteItemByJid expire
 * items on the spot, while getMute and getMuteByJid return the stored type unchecked. clearMutes
 * and removeMute share one muteTimer: whichever starts it first decides what it checks, and
 * loadMutes cancels it.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;

import com.zalrebex.zangi.core.api2.ConversationMuteManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.mute.MuteItem;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single eagerly created instance; start and stop do no work.
 */
public class MuteManager extends EngineServiceBase implements ConversationMuteManager {
    private final String logTag = MuteManager.class.getCanonicalName();

    private static class InstanceHolder {
        private static final MuteManager instance = new MuteManager();
    }

    public static MuteManager getInstance() {
        return InstanceHolder.instance;
    }


    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Returns the item while its mute is still in force. Otherwise it broadcasts NOT_MUTED, removes
     * the stored mute, and returns null. A timed mute expires once time + delta has passed, for
     * example 1000 + 900000 ms stays muted until the clock passes 901000. A null item returns null
     * with no side effects.
     */
    private MuteItem applyMuteExpiry(MuteItem item) {
        if (item == null) {
            return null;
        }

        long til = item.getTime();
        long delta = item.getDelta();
        long now = currentTimeMillis();
        // Only MUTED_FOREVER and the four timed types can survive; NOT_MUTED and any other type
        // take the expiry path at once.
        switch (item.getMuteType()) {
            case NOT_MUTED:
                broadcastMuteChange(item, item.getConversationId(), MuteItem.MuteType.NOT_MUTED);
                getStorageService().removeMute(item);
                return null;

            case MUTED_FOREVER:
                return item;

            case MUTED_8_HRS:
            case MUTED_24_HRS:
            case MUTED_60_MIN:
            case MUTED_15_MIN:
                // The comparison is strict, so at exactly time + delta the mute already counts as
                // expired.
                if ((til + delta) > now) {
                    return item;
                } else {
                    broadcastMuteChange(item, item.getConversationId(), MuteItem.MuteType.NOT_MUTED);
                    getStorageService().removeMute(item);
                    return null;
                }

            default:
                broadcastMuteChange(item, item.getConversationId(), MuteItem.MuteType.NOT_MUTED);
                getStorageService().removeMute(item);
                return null;

        }

    }

    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Holds at most one polling timer; null means no polling is running, and either starter may
     * create a new one.
     */
    Timer muteTimer = null;

    /**
     * Polls every 2 s, after a 2 s delay, expiring mutes for all stored items. The timer stops
     * itself when storage is empty. Expired items are removed, so ticks end once none remain.
     */
    @Override
    public void clearMutes() {
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(logTag, "mute timer create");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(logTag, "mute timer tick");
                    List<MuteItem> items = getStorageService().getAllMutes();
                    for (MuteItem item : items) {
                        if (item != null) {
                            applyMuteExpiry(item);
                        }
                    }
                    // The size comes from the list read before expiry, so polling stops on the
                    // tick after the last item has been removed.
                    if (items.size() <= 0) {
                        loadMutes();
                    }
                }

            };
            muteTimer.schedule(timerTask, 2000, 2000);
        }
    }

    @Override
    public synchronized void loadMutes() {
        if (muteTimer != null) {
            Logger.info(logTag, "mute timer destroy");
            muteTimer.cancel();
            muteTimer = null;
        }
    }

    /**
     * Polls like clearMutes, but only expires items whose conversation id equals this
     * conversation's. It stops only when storage is entirely empty, so another conversation's mute
     * keeps it running; if a timer already exists, this call adds nothing.
     */
    @Override
    public void removeMute(final Conversation conversation) {
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(logTag, "mute timer create");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(logTag, "mute timer tick");
                    List<MuteItem> items = getStorageService().getAllMutes();
                    for (MuteItem item : items) {
                        if (conversation != null && item != null && item.getConversationId() == conversation.getConversationFildId()) {
                            applyMuteExpiry(item);
                        }
                    }
                    if (items.size() <= 0) {
                        loadMutes();
                    }
                }

            };
            muteTimer.schedule(timerTask, 2000, 2000);
        }
    }

    /**
     * Returns the stored type without any expiry check, so a lapsed timed mute is still reported
     * until something expires it.
     */
    @Override
    public MuteItem.MuteType getMute(Conversation conversation) {
        if (conversation == null) {
            return null;
        }

        return getMuteByJid(conversation.getConversationJid());
    }

    @Override
    public MuteItem.MuteType getMuteByJid(String jid) {
        if (StringUtils.isEmpty(jid)) {
            return null;
        }

        // The jid is stripped of leading symbols the same way as in getMuteItemByJid, so both look
        // up the same stored entry.
        jid = PhoneUtils.stripLeadingSymbols(jid);

        MuteItem item = getStorageService().getMuteItem(jid);
        if (item == null) {
            return null;
        }

        return item.getMuteType();
    }

    /**
     * Despite the name, this unmutes: it removes the stored mute, clears the conversation's mute
     * and broadcasts. Personal conversations are skipped and return false.
     */
    @Override
    public boolean isMuted(Conversation c) {
        if (c.isPersonal()) {
            return false;
        }

        // A NOT_MUTED item stamped with the current time, built only to identify the stored mute
        // to remove.
        MuteItem item = MuteItem.fromConversation(c, MuteItem.MuteType.NOT_MUTED, currentTimeMillis());
        if (item == null) {
            return false;

        }
        boolean success = getStorageService().removeMute(item);
        if (success) {
            c.setCurrentMute(null);
            broadcastMuteChange(item, c.getConversationFildId(), MuteItem.MuteType.NOT_MUTED);
        }

        return success;
    }

    @Override
    public MuteItem getMuteItemByJid(String jid) {
        if (StringUtils.isEmpty(jid)) {
            return null;
        }

        jid = PhoneUtils.stripLeadingSymbols(jid);

        return applyMuteExpiry(getStorageService().getMuteItem(jid));
    }

    @Override
    public MuteItem getMuteItem(Conversation conversation) {
        if (conversation == null) {
            return null;
        }

        return getMuteItemByJid(conversation.getConversationJid());
    }

    /**
     * Personal conversations and items that cannot be built return false. The change is broadcast
     * only on a successful add, but removeMute(c) runs either way and starts polling for this
     * conversation unless a timer already exists; a timed mute then expires on the first tick
     * after time + delta.
     */
    @Override
    public boolean setMute(Conversation c, MuteItem.MuteType type) {
        if (c.isPersonal()) {
            return false;
        }

        MuteItem mute = MuteItem.fromConversation(c, type, currentTimeMillis());
        if (mute == null) {
            return false;
        }

        boolean success = getStorageService().addMute(mute);
        if (success) {
            c.setCurrentMute(mute);
            broadcastMuteChange(mute, c.getConversationFildId(), type);
        }
        removeMute(c);

        return success;
    }

    private void broadcastMuteChange(MuteItem item, Long conversation, MuteItem.MuteType type) {
        Intent intent = new Intent("com.zalrebex.sociosnetwork.MUTE_CHANGED");
        intent.putExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TYPE", type);
        intent.putExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_CONVID", conversation);
        // The notification carries the item's total time, or 0 when no item is given.
        long til = item != null ? item.getTotalTime() : 0L;
        intent.putExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TILL_WHEN", til);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MUTE_CHANGED, intent);
    }
}
