package com.zalrebex.zangi.core.signal;

/**
 * The signalling session: BaseSession under the name the call-event switch map uses.
 */
public abstract class SignalSession extends BaseSession {
}
