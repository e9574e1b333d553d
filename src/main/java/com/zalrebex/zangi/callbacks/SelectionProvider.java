/*
 * Reports the chat screen's current RecordState and whether selection is enabled.
 */
package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.screens.ChatScreenHelper;

public interface SelectionProvider {

    ChatScreenHelper.RecordState getRecordState();

    boolean isSelectionEnabled();
}
