package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/**
 * Callback that receives each MessageEvent delivered for a call.
 */
public interface CallMessageListener {
    void onMessage(MessageEvent messageEvent);
}
