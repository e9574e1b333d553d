package com.zalrebex.zangi.screens;

/**
 * Case numbers for ChatType in a switch: GROUP is 1 and SINGLE is 2.
 */
public final class InChatStatusSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$screens$InChatContactAndGroupStatusView$ChatType = new int[InChatContactAndGroupStatusView.ChatType.values().length];

    static {
        $SwitchMap$com$beint$zangi$screens$InChatContactAndGroupStatusView$ChatType[InChatContactAndGroupStatusView.ChatType.GROUP.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$InChatContactAndGroupStatusView$ChatType[InChatContactAndGroupStatusView.ChatType.SINGLE.ordinal()] = 2;
    }
}
