/*
 * Callbacks for show, hide, refresh and clear, plus a state change driven by a RecordTrigger.
 */
package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.screens.ChatScreenHelper;

public interface ViewStateListener {
    void onShow();

    void onHide();

    void onRefresh();
    
    void onClear();

    void onStateChanged(ChatScreenHelper.RecordTrigger trigger);
}
