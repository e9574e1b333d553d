/*
 * Saves call records to storage, keeps per-caller missed-call counts and the app badge, and sends
 * a missed-call push for calls whose session never started. It also turns the stored call history
 * into conversation rows for the recents list. A record goes through updateRecent, which checks
 * for duplicates, formats, saves, notifies the list, and handles missed calls. getRecents walks
 * the history in storage order and merges each run of consecutive calls into one row when the
 * calls share a party, a calendar day and the same missed or not-missed kind. The single shared
 * instance comes from getInstance.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.api2.RecentManager;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentConversation;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.DateFormatHelper;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecentCallsManager extends EngineServiceBase implements RecentManager {

    private final String className = RecentCallsManager.class.getCanonicalName();

    public static RecentCallsManager getInstance() {
        return RecentCallsHolder.INSTANCE;
    }

    @Override
    public boolean updateRecent(RecentCall recent, boolean toNotify, String sessionId) {
        boolean success = false;
        if(recent != null && !getStorageService().hasRecent(recent.getExtra())) {

            // The jid is built from the note, formatted with the zip code PhoneUtils supplies,
            // before saving, so the stored row carries it.
            recent.setJid(PhoneUtils.formatPhoneNumber(recent.getNote(), PhoneUtils.getArmenianZipCode(), true));

            Boolean res = success = getStorageService().saveRecent(recent);
            if (res) {
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_RECENT_LIST, null);
            }
            // Missed bookkeeping runs only for MISSED or MISSED_GROUP_CALL records that were
            // actually saved.
            if ((recent.getType() == CallType.MISSED || recent.getType() == CallType.MISSED_GROUP_CALL) && res) {
                Map<String, Integer> mmap = PhoneUtils.loadMissedCallMap(MainApplication.Companion.getMainContext());
                Map<String, Integer> map = new HashMap<String, Integer>();
                boolean flag = false;
                // Counts are keyed by note. With {A:2} stored, a missed call from A saves {A:3}
                // and one from B saves {A:2, B:1}. An empty loaded map is filled in place and must
                // therefore be mutable.
                if (mmap.keySet().size() > 0) {
                    Iterator it = mmap.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String)it.next();
                        if (key.equals(recent.getNote())) {
                            map.putAll(mmap);
                            map.put(key, mmap.get(key) + 1);
                            flag = true;
                        }
                    }
                    if (!flag) {
                        map.putAll(mmap);
                        map.put(recent.getNote(), 1);
                    }
                    PhoneUtils.saveMissedCallMap(map, MainApplication.Companion.getMainContext());
                }
                else {
                    mmap.put(recent.getNote(), 1);
                    PhoneUtils.saveMissedCallMap(mmap, MainApplication.Companion.getMainContext());
                }
                // The badge goes up by one for every saved missed call, whether or not a push is
                // sent.
                int val = BadgeManager.INSTANCE.getBadgeCount();
                BadgeManager.INSTANCE.setBadgeCount(val + 1);
                if (toNotify) {
                    boolean isGroup = false;
                    String number = "";
                    // Group calls push the group's field name. Other calls push the note without
                    // its first character, so "+123" becomes "123"; this requires a non-empty
                    // note.
                    if(recent.hasGroup()) {
                        number = recent.getGroup().getFiledName();
                        isGroup = true;
                    } else {
                        number = recent.getNote().substring(1, recent.getNote().length());
                    }
                    String displayName = "";
                    if (recent.getNumber() != null) {
                        displayName = recent.getNumber().substring(1, recent.getNumber().length());
                    }
                    // The push goes out only when no session exists for the id or the session
                    // never started.
                    AvSession session = AvSession.findSession(sessionId);
                    if (session == null || !session.startedFlag)
                    ZangiEngine.getInstance().getPresenceService().getSignalingManager().missedPushNotify(number, displayName, recent.getDisplayName(), isGroup);
                }
            }
        }
        return success;

    }

    @Override
    public void removeRecent(final String jid) {
        getStorageService().deleteRecent(jid);
    }

    public List<RecentCall> getRecentCalls() {
        return getStorageService().getRecentHistory();
    }

    @Override
    public List<RecentConversation> getRecents(boolean isAll) {
        List<RecentConversation> models = new ArrayList<>();
        List<RecentCall> calls = isAll ? getStorageService().getRecentHistory() : getRecentCalls();
        RecentConversation model = null;
        CallType lastestCallType = null;
        Date reminder = null;
        String lastestCallerId = null;
        String itemUserJid = null;
        PhoneUtils.getArmenianZipCode();
        for(RecentCall c : calls) {
            // Group calls are matched by note rather than by jid.
            itemUserJid = c.getJid();
            if (c.hasGroup()) {
                itemUserJid = c.getNote();
            }

            boolean sameDate = false;
            int size = models.size();
            // The first call always opens a row. reminder holds the day of the row's first call,
            // and later calls are compared against it.
            if(model == null) {
                model = this.newInstance(itemUserJid, c);
                models.add(model);
                reminder = new Date(c.getEndTime());
            }else {
                // Set lazily from the first row. After that it is refreshed each time a new row
                // opens.
                if (lastestCallerId == null) {
                    lastestCallerId =  model.getFormattedJid();
                }

                // compares the calendar date
                Date callDate = new Date(c.getEndTime());
                // Compares the local calendar day in the default time zone. Two calls at 23:59 and
                // 00:01 land on different days and split the row.
                sameDate = (reminder != null && callDate.getYear() == reminder.getYear()
                        && callDate.getMonth() == reminder.getMonth() && callDate.getDate() == reminder.getDate());

                boolean groupCheck = false;
                // A group call joins the row only with the same group uid and the same type code.
                // A one-to-one call joins only when its jid equals the current row's formatted
                // jid.
                if (c.getGroupUid() != null && !c.getGroupUid().isEmpty()){
                    if (model.getGroup() != null && model.getGroup().getFiledUid() != null && model.getGroup().getFiledUid().equals(c.getGroupUid())
                            && model.getType().getCode() == c.getType().getCode()) {
                        groupCheck = true;
                    }
                } else if (itemUserJid != null && itemUserJid.equals(lastestCallerId)) {
                    groupCheck = true;
                }

                // A new row opens when the party differs, when the day differs, or when the call
                // switches between MISSED and any other type relative to the previous call. Only
                // plain MISSED counts as missed in this test.
                if(!groupCheck || (groupCheck && !sameDate)
                        || (groupCheck && sameDate && c.getType() != null && c.getType().equals(CallType.MISSED)
                        && lastestCallType != null && !lastestCallType.equals(CallType.MISSED)) ||
                        (groupCheck && sameDate && c.getType() != null && !c.getType().equals(CallType.MISSED)
                                && lastestCallType != null && lastestCallType.equals(CallType.MISSED))) {
                    model = this.newInstance(itemUserJid, c);
                    models.add(model);
                    reminder = new Date(c.getEndTime());
                    lastestCallerId = model.getFormattedJid();
                } else {
                    // The last row in the list is the current row, so the call is appended to it.
                    model = models.get(size - 1);
                }
            }
            // Remembered so the next call can detect a change of missed kind.
            lastestCallType = c.getType();
            // Every call lands in exactly one row.
            model.addItem(c);
        }
        return models;
    }

    /**
     * The row takes its jid from the call's note, and its timestamp, type and text from the call
     * that opened it. Its display name is that call's end time formatted as date and time, and its
     * read flag comes from isMissed.
     */
    private RecentConversation newInstance(String jid, RecentCall c) {
        RecentConversation conv = new RecentConversation();
        conv.setJid(c.getNote());
        conv.setLastText(c.getDisplayName());
        conv.setType(c.getType());
        conv.setTimestamp(c.getEndTime());
        conv.setUpdatedAt(c.getLastModified());
        conv.setSubject(c.getText());
        conv.setDisplayName(DateFormatHelper.formatDateTime(conv.getTimestamp(), MainApplication.Companion.getMainContext()));
        conv.setRead(c.isMissed());
        return conv;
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
     * The JVM creates INSTANCE once, on first access to this holder, which happens in getInstance.
     */
    private static class RecentCallsHolder {
        private static final RecentCallsManager INSTANCE = new RecentCallsManager();
    }
}
