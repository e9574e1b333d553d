/*
 * Each array is indexed by a GalleryObjectType ordinal and holds a small case number, and any
 * constant that is not listed keeps the default 0. The two tables assign different numbers to
 * CHAT_CONTACTS, so a switch must read the table its code was built against.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.GalleryObjectType;

// Ordinal lookup tables for switch statements over GalleryObjectType.
public final class ChatEntrySwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType = new int[GalleryObjectType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType$;

    static {
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType[GalleryObjectType.CHAT_CONTACTS.ordinal()] = 1;
        // This table is a blank final, so it has to be allocated here before its slots are written
        // on the next lines.
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType$ = new int[GalleryObjectType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType$[GalleryObjectType.CHAT_CONTACTS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType$[GalleryObjectType.ZANGI_CONTACT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType$[GalleryObjectType.ZANGI_MESSAGE.ordinal()] = 3;
    }
}
