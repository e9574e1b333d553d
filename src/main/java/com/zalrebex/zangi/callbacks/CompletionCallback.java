/*
 * Single no-argument callback, invoked to tell a listener that some work has completed.
 */
package com.zalrebex.zangi.callbacks;

public interface CompletionCallback {
    void onComplete();
}
