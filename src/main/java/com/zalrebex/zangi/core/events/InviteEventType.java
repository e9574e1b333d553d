package com.zalrebex.zangi.core.events;

/**
 * State changes of a call session reported by the engine.
 */
public enum InviteEventType {
    INCOMING,
    OUTGOING,
    INPROGRESS,
    RINGING,
    EARLY_MEDIA,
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
    CLOSE_ANSWERING,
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
