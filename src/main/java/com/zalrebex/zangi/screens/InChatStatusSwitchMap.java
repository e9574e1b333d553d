/*
 * Fills, once at class load, a table indexed by ChatStatus ordinal in which GROUP reads 1 and
 * SINGLE reads 2. Any other constant reads 0.
 */
package com.zalrebex.zangi.screens;

public final class InChatStatusSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$screens$InChatContactAndGroupStatusView$ChatType = new int[InChatContactAndGroupStatusView.ChatStatus.values().length];

    static {
        $SwitchMap$com$beint$zangi$screens$InChatContactAndGroupStatusView$ChatType[InChatContactAndGroupStatusView.ChatStatus.GROUP.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$InChatContactAndGroupStatusView$ChatType[InChatContactAndGroupStatusView.ChatStatus.SINGLE.ordinal()] = 2;
    }
}
