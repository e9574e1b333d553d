package com.zalrebex.zangi.core.signal;

/**
 * The call session base that CallSession extends and the call screens name.
 */
public abstract class AvSession2 extends SignalSession {
}
