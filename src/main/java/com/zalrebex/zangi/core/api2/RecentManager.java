/*
 * Contract for the recents list: fetch RecentConversation entries, remove one by id, update a
 * RecentCall.
 */
package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentConversation;

import java.util.List;

public interface RecentManager extends Startable {
    List<RecentConversation> getRecents(boolean toUpdate);

    void removeRecent(String log);

    boolean updateRecent(RecentCall recent, boolean toRead, String logId);
}
