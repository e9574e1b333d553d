package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.screens.sms.h0.tabs.TabType;

// Ordinal lookup table for switch statements over the panel TabType.
public final class PanelTabSwitchMap {

    /**
     * Indexed by ordinal, so the array length must follow TabType.values(); reordering the enum
     * stays correct because slots are filled by ordinal().
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab = new int[TabType.values().length];

    static {
        // Labels 1 to 5 are case numbers, not tab positions; all five constants listed here map to
        // distinct cases.
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[TabType.EMOJI.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[TabType.RECENT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[TabType.MARKET.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[TabType.SETTINGS.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[TabType.BUCKET.ordinal()] = 5;
    }
}
