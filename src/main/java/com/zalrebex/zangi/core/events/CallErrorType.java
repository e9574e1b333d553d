package com.zalrebex.zangi.core.events;

/**
 * Call state shown by the call screens; the invite events map onto it, with closing split into
 * the incoming and the outgoing side.
 */
public enum CallErrorType {
    INCOMING,
    OUTGOING,
    RINGING,
    CONNECTED,
    INFO,
    BUSY,
    FAILED,
    NOT_FOUND,
    UNAVAILABLE,
    REQUEST_TIME_OUT,
    INCOMPLETEADDRESS,
    NOCREDIT,
    TERMWAIT,
    TERMINATED,
    CLOSE_CALL_RESULT,
    /**
     * InviteEventType's single CLOSE_ANSWERING becomes one of these two, depending on whether the
     * call was incoming or outgoing.
     */
    CLOSE_ANSWERING_INCOMING,
    CLOSE_ANSWERING_OUTGOING,
    RESULT_CALL,
    REMOTE_HOLD,
    REMOTE_RESUME,
    LOCAL_HOLD_OK,
    LOCAL_RESUME_OK,
    MEDIA_UPDATED,
    POOR_CONNECTION,
    VIDEO_ON,
    AUDIO,
    NO_AUDIO
}
