package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.ChatEntryType;

// Ordinal lookup tables for switch statements over ChatEntryType.
public final class ChatEntrySwitchMap {
    /**
     * Each slot holds the case label for that ordinal; enum constants not listed stay 0, which no
     * case matches, so they fall to the default branch.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$ChatEntryType = new int[ChatEntryType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$ChatEntryType$;

    static {
        // This table only maps CHAT_CONTACTS; the second table below also maps the two message
        // types.
        $SwitchMap$com$beint$zangi$core$enums$ChatEntryType[ChatEntryType.CHAT_CONTACTS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$ChatEntryType$ = new int[ChatEntryType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$ChatEntryType$[ChatEntryType.CHAT_CONTACTS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$ChatEntryType$[ChatEntryType.ZANGI_CONTACT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$ChatEntryType$[ChatEntryType.ZANGI_MESSAGE.ordinal()] = 3;
    }
}
