/*
 * Builds, once when the class loads, a lookup table indexed by ConversationTitleView.StatusState
 * ordinal that gives each listed state a fixed case number from 1 to 8. A switch can index the
 * array by ordinal and branch on these numbers. Any constant not listed keeps the array default of
 * 0.
 */
package com.zalrebex.zangi.screens;

public final class ConversationTitleSwitchMap {
    /**
     * Sized from values().length, so every StatusState ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState = new int[ConversationTitleView.StatusState.values().length];

    static {
        // Example: TAB_FOR_INFO reads 1 and WAITING_NETWORK reads 8, whatever their ordinals are.
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.TAB_FOR_INFO.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.LAST_VISIT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.ONLINE.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.GROUP.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.SYSTEM_MESSAGE.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.TYPING.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.PREV.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$screens$ConversationTitleView$TitleState[ConversationTitleView.StatusState.WAITING_NETWORK.ordinal()] = 8;
    }
}
