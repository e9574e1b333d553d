package com.zalrebex.zangi.core.wrapper;

/**
 * Callback that receives a call event as a method string plus a parameters string.
 */
public interface CallEventListener {

    void onCallEvent(String method, String params);
}
