package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentConversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** How stored calls become the calls tab's rows, and which calls count as missed for the badge. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsManagerTest {

    /**
     * The manager is one instance for the whole process, so each test first clears the calls that
     * earlier tests stored.
     */
    private final RecentCallsManager recents = RecentCallsManager.getInstance();

    /** Each account has its own database: it opens only once a user is signed in. */
    @Before
    public void signIn() {
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37400000001", true);
        // Every stored call is removed by its id and the badge is reset, so the row counts and
        // badge counts below start from zero.
        for (RecentCall call : recents.getRecentCalls()) {
            recents.removeRecent(String.valueOf(call.getCallId()));
        }
        BadgeManager.INSTANCE.setBadgeCount(0);
    }

    @Test
    public void successiveCallsWithOneNumberShareARowUntilAMissedCallBreaksIt() {
        // calls of one day: rows are split by day too
        Calendar noon = Calendar.getInstance();
        // Only the hour is set, so the minutes stay as they are now. At 12:xx the earliest call,
        // 50 minutes back, still falls at 11:10 or later on the same day.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long now = noon.getTimeInMillis();
        store("+37411111111", CallType.OUTGOING, now - 50 * 60_000L, "g1");
        store("+37411111111", CallType.INCOMING, now - 40 * 60_000L, "g2");
        store("+37411111111", CallType.MISSED, now - 30 * 60_000L, "g3");
        store("+37422222222", CallType.OUTGOING, now - 10 * 60_000L, "g4");

        // Rows come newest first: the other number's call, then the missed call on its own, then
        // the two answered calls merged into one row.
        List<RecentConversation> rows = recents.getRecents(false);

        assertEquals(3, rows.size());
        assertEquals("+37422222222", rows.get(0).getJid());
        assertEquals(CallType.MISSED, rows.get(1).getType());
        assertEquals(1, rows.get(1).getCount());
        // the newest of the two answered calls names the row
        assertEquals(CallType.INCOMING, rows.get(2).getType());
        assertEquals(2, rows.get(2).getCount());
    }

    @Test
    public void onlyANewMissedCallRaisesTheBadge() {
        long now = System.currentTimeMillis();
        store("+37433333333", CallType.MISSED, now - 20 * 60_000L, "b1");
        store("+37433333333", CallType.INCOMING, now - 10 * 60_000L, "b2");
        // The missed call raised the badge to 1, and the later answered incoming call left it
        // there.
        assertEquals(1, BadgeManager.INSTANCE.getBadgeCount());

        // the same call reported again is not stored twice
        RecentCall again = call("+37433333333", CallType.MISSED, now - 20 * 60_000L, "b1");
        // updateRecent returns false when it stores nothing. Neither the badge nor the stored
        // count moves.
        assertFalse(recents.updateRecent(again, false, null));
        assertEquals(1, BadgeManager.INSTANCE.getBadgeCount());
        assertEquals(2, recents.getRecentCalls().size());
    }

    private void store(String number, CallType type, long end, String callId) {
        recents.updateRecent(call(number, type, end, callId), false, null);
    }

    /**
     * Builds a call of one minute that ends at end. The number goes in the note and the call id in
     * the extra, and only MISSED calls are flagged missed.
     */
    private static RecentCall call(String number, CallType type, long end, String callId) {
        RecentCall call = new RecentCall();
        call.setNote(number);
        call.setType(type);
        call.setStartTime(end - 60_000L);
        call.setEndTime(end);
        call.setExtra(callId);
        call.setMissed(type == CallType.MISSED);
        return call;
    }
}
