package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.wrapper.InviteSession;

import java.util.Observable;

/**
 * Base of the call sessions: the native invite session behind a call, its recent-call record,
 * its connection state, and observers told of each state change.
 */
public abstract class BaseSession extends Observable implements Comparable<BaseSession> {
    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    public enum State {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    protected ConnectionState connectionState = ConnectionState.NONE;

    protected abstract InviteSession getWrapper();

    public abstract RecentCall getRecentCall();

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Null while no invite session is behind the call.
     */
    public String getSessionId() {
        InviteSession wrapper = getWrapper();
        return wrapper != null ? wrapper.getSessionId() : null;
    }

    /**
     * setChanged must come first: Observable only notifies when the changed flag is set, and it
     * clears the flag again after notifying.
     */
    protected void notifyStateChanged(BaseSession session) {
        setChanged();
        notifyObservers(session);
    }
}
