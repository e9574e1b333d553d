/*
 * Single callback that delivers two untyped results together in one call.
 */
package com.zalrebex.zangi.callbacks;

public interface PairCallback {
    void onResult(Object value1, Object value2);
}
