/*
 * Each array is indexed by an enum constant's ordinal and holds a case number starting at 1, and
 * constants that are not listed keep the default 0. There are tables for RegistrationStatus, three
 * for SearchBy with different orders, and one each for VoiceMessageManager.VoiceState,
 * ChatScreenHelper.RecordState and GalleryObjectType. Because slots are filled by ordinal(),
 * reordering an enum keeps each mapping correct, but adding a constant that a switch needs means
 * adding an assignment here.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.enums.SearchBy;
import com.zalrebex.zangi.core.events.RegistrationStatus;
import com.zalrebex.zangi.navigation.VoiceMessageManager;
import com.zalrebex.zangi.screens.ChatScreenHelper;

// Ordinal lookup tables for switch statements over several enums.
public final class EnumSwitchMaps {
    public static final int[] $SwitchMap$com$beint$zangi$core$events$RegistrationStatus = new int[RegistrationStatus.values().length];
    /**
     * Maps only CONTACTS to 1 and DATE to 2; MESSAGE keeps 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$SearchBy;
    /**
     * Orders DATE, MESSAGE and CONTACTS as 1 to 3.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$SearchBy$;
    /**
     * Maps MESSAGE to 1 and CONTACTS to 2; DATE keeps 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$SearchBy$$;
    /**
     * Sized and indexed by VoiceMessageManager.VoiceState, whatever the field name says.
     */
    public static final int[] $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordingState;
    /**
     * Sized and indexed by ChatScreenHelper.RecordState.
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$RecordingPanel$LockState;
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType;

    static {
        $SwitchMap$com$beint$zangi$core$events$RegistrationStatus[RegistrationStatus.UNREGISTRATION_OK.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$events$RegistrationStatus[RegistrationStatus.REGISTRATION_INPROGRESS.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$events$RegistrationStatus[RegistrationStatus.UNREGISTRATION_INPROGRESS.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$events$RegistrationStatus[RegistrationStatus.UNREGISTRATION_NOK.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$events$RegistrationStatus[RegistrationStatus.CONNECTION_NOK.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$events$RegistrationStatus[RegistrationStatus.REGISTRATION_NOK.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$events$RegistrationStatus[RegistrationStatus.REGISTRATION_OK.ordinal()] = 7;
        // The blank-final tables are each allocated just before their first write, since a slot
        // cannot be written before its array exists.
        $SwitchMap$com$beint$zangi$core$enums$SearchBy = new int[SearchBy.values().length];
        $SwitchMap$com$beint$zangi$core$enums$SearchBy[SearchBy.CONTACTS.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$SearchBy[SearchBy.DATE.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$SearchBy$ = new int[SearchBy.values().length];
        $SwitchMap$com$beint$zangi$core$enums$SearchBy$[SearchBy.DATE.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$SearchBy$[SearchBy.MESSAGE.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$SearchBy$[SearchBy.CONTACTS.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$enums$SearchBy$$ = new int[SearchBy.values().length];
        $SwitchMap$com$beint$zangi$core$enums$SearchBy$$[SearchBy.MESSAGE.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$SearchBy$$[SearchBy.CONTACTS.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordingState = new int[VoiceMessageManager.VoiceState.values().length];
        $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordingState[VoiceMessageManager.VoiceState.RECORDING.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordingState[VoiceMessageManager.VoiceState.STOP_RECORDING.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$RecordingPanel$LockState = new int[ChatScreenHelper.RecordState.values().length];
        $SwitchMap$com$beint$zangi$screens$RecordingPanel$LockState[ChatScreenHelper.RecordState.LOCK.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$RecordingPanel$LockState[ChatScreenHelper.RecordState.PROCESS.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$RecordingPanel$LockState[ChatScreenHelper.RecordState.NONE.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType = new int[GalleryObjectType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType[GalleryObjectType.PHOTO_ENTRY.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$GalleryObjectType[GalleryObjectType.VIDEO_ENTRY.ordinal()] = 2;
    }
}
