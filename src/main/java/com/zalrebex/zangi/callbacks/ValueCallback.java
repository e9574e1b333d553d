/*
 * Single callback that delivers one untyped value to the listener.
 */
package com.zalrebex.zangi.callbacks;

public interface ValueCallback {
    void onValue(Object value);
}
