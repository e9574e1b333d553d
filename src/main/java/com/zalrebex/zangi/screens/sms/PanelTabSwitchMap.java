package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.screens.sms.emoji.EmojiPanel.PanelTab;

// Ordinal lookup table for switch statements over PanelTab.
public final class PanelTabSwitchMap {

    /**
     * Indexed by ordinal, so the array length must follow PanelTab.values(); reordering the enum
     * stays correct because slots are filled by ordinal().
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab = new int[PanelTab.values().length];

    static {
        // Labels 1 to 5 are case numbers, not tab positions; all five constants listed here map to
        // distinct cases.
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[PanelTab.EMOJI.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[PanelTab.RECENT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[PanelTab.MARKET.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[PanelTab.SETTINGS.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiPanel$PanelTab[PanelTab.BUCKET.ordinal()] = 5;
    }
}
