/*
 * Holds six lookup tables, each an int array with one slot per ContactListMode ordinal, filled
 * once when the class loads. A switch on a mode can index a table with mode.ordinal() and branch
 * on the small number found there. Each table numbers its own subset or order of modes from 1
 * upward, and a mode not listed in a table reads 0, which matches no numbered case.
 */
package com.zalrebex.zangi.screens.contacts;

import com.zalrebex.zangi.actions.ContactListMode;

public final class ContactTypeSwitchMaps {
    /**
     * Sized from ContactListMode.values().length, so adding a mode does not break indexing; the
     * new mode just reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$types$ContactListType = new int[ContactListMode.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$types$ContactListType$;
    public static final int[] $SwitchMap$com$beint$zangi$types$ContactListType$$;
    public static final int[] $SwitchMap$com$beint$zangi$types$ContactListType$$$;
    public static final int[] $SwitchMap$com$beint$zangi$types$ContactListType$$$$;
    public static final int[] $SwitchMap$com$beint$zangi$types$ContactListType$$$$$;

    static {
        // BLOCK_CONTACTS maps to 1 in the first three tables, but CONVERSTAION_CONTACTS maps to 3
        // here, 5 in the table ending in $ and 6 in the one ending in $$. A table therefore fits
        // only the switch numbered to match it.
        $SwitchMap$com$beint$zangi$types$ContactListType[ContactListMode.BLOCK_CONTACTS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$types$ContactListType[ContactListMode.ADD_TO_FAVORITES_All.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$types$ContactListType[ContactListMode.CONVERSTAION_CONTACTS.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$types$ContactListType[ContactListMode.ADD_TO_FAVORITES_ZANGI.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$types$ContactListType[ContactListMode.INVITE_FRIENDS.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$types$ContactListType[ContactListMode.INVITE_FRIENDS_FOR_GET_GIFT.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$types$ContactListType$ = new int[ContactListMode.values().length];
        $SwitchMap$com$beint$zangi$types$ContactListType$[ContactListMode.BLOCK_CONTACTS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$types$ContactListType$[ContactListMode.ADD_TO_FAVORITES_All.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$types$ContactListType$[ContactListMode.ADD_TO_FAVORITES_ZANGI.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$types$ContactListType$[ContactListMode.INVITE_FRIENDS.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$types$ContactListType$[ContactListMode.CONVERSTAION_CONTACTS.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$types$ContactListType$[ContactListMode.INVITE_FRIENDS_FOR_GET_GIFT.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$types$ContactListType$$ = new int[ContactListMode.values().length];
        $SwitchMap$com$beint$zangi$types$ContactListType$$[ContactListMode.BLOCK_CONTACTS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$types$ContactListType$$[ContactListMode.ADD_TO_FAVORITES_All.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$types$ContactListType$$[ContactListMode.ADD_TO_FAVORITES_ZANGI.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$types$ContactListType$$[ContactListMode.INVITE_FRIENDS.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$types$ContactListType$$[ContactListMode.INVITE_FRIENDS_FOR_GET_GIFT.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$types$ContactListType$$[ContactListMode.CONVERSTAION_CONTACTS.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$types$ContactListType$$$ = new int[ContactListMode.values().length];
        // The tables ending in $$$ and $$$$ each mark one mode with 1: INVITE_FRIENDS in the
        // first, INVITE_FRIENDS_FOR_GET_GIFT in the second. Every other mode reads 0.
        $SwitchMap$com$beint$zangi$types$ContactListType$$$[ContactListMode.INVITE_FRIENDS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$types$ContactListType$$$$ = new int[ContactListMode.values().length];
        $SwitchMap$com$beint$zangi$types$ContactListType$$$$[ContactListMode.INVITE_FRIENDS_FOR_GET_GIFT.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$types$ContactListType$$$$$ = new int[ContactListMode.values().length];
        // The last table covers three modes: INVITE_FRIENDS 1, CONVERSTAION_CONTACTS 2,
        // BLOCK_CONTACTS 3.
        $SwitchMap$com$beint$zangi$types$ContactListType$$$$$[ContactListMode.INVITE_FRIENDS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$types$ContactListType$$$$$[ContactListMode.CONVERSTAION_CONTACTS.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$types$ContactListType$$$$$[ContactListMode.BLOCK_CONTACTS.ordinal()] = 3;
    }
}
