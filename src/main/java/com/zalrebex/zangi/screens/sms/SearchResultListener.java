/*
 * Receives a chat search's results: the loaded messages, the effective search key, a match count
 * or no results, and each navigation step.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface SearchResultListener {
    void onMessagesLoaded(List<ZangiMessage> messages);

    void onSearchKeyChanged(String searchKey);

    void onNoResults();

    void onMatchCount(int count);

    void onNavigate(long messageId, int position, int total);
}
