/*
 * Single callback that receives the new integer index when the selection changes.
 */
package com.zalrebex.zangi.callbacks;

public interface IntSelectionListener {
    void onIndexChanged(int index);
}
