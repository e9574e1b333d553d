/*
 * Exposes an integer count and accepts a SignalType as its listener.
 */
package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.actions.SignalType;

public interface CountProvider {
    int getCount();

    void setListener(SignalType listener);
}
