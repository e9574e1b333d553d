/*
 * Holds two ordinal lookup tables filled once when the class loads. The first numbers nine
 * ContactAction values 1 through 9, and the second marks only RegistrationStatus.REGISTRATION_OK
 * with 1. A switch can index them with ordinal(); any value not listed reads 0, matching no
 * numbered case.
 */
package com.zalrebex.zangi.screens.contacts;

import com.zalrebex.zangi.core.events.RegistrationStatus;
import com.zalrebex.zangi.actions.ContactAction;

public final class ContactsSwitchMaps {
    public static final int[] $SwitchMap$com$beint$zangi$types$ContactActionType = new int[ContactAction.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$events$EventType;

    static {
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.FREE_CALL.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.FREE_VIDEO_CALL.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.MESSAGE.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.CALL_OUT.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.CALL_BACK.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.CHAT_BACKGROUND.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.ADD_TO_FAVORITE.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.INVITE.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$types$ContactActionType[ContactAction.CREATE_GROUP.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$events$EventType = new int[RegistrationStatus.values().length];
        $SwitchMap$com$beint$zangi$core$events$EventType[RegistrationStatus.REGISTRATION_OK.ordinal()] = 1;
    }
}
