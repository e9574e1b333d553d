/*
 * Sends call-control requests for one session by passing this session's id to ZangiWrapper. A
 * closed flag, atomic so it can be set and read from different threads, is read at call time and
 * forwarded with invite and decline requests. Every action method returns true whatever the native
 * side reports, and some only log the native result.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.CallSession.CallState;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class InviteSession extends SessionBase {
	private AtomicBoolean closed = new AtomicBoolean(false);
	
	public boolean sendInvite(String remoteNumber, String audioCodecs, String data) {
		String sessionId = getSessionId();
        boolean isClosed = closed.get();
        // The invite is queued on the InviteHandlerThread singleton, so this returns before the
        // call is accepted. The closed value is read once above and passed as a snapshot.
        ZangiWrapper.InviteHandlerThread.getInstance().acceptCallAsync(remoteNumber, audioCodecs, sessionId, data, isClosed);
        
		return true;
	}
	
	public boolean decline() {
        boolean isClosed = closed.get();
		ZangiWrapper.declineCall_(getSessionId(), isClosed);
		
		return true;
	}
	
	public boolean hangup(CallState state) {
		Logger.info("InviteSession", "InviteSession hangup");

		// The native return value is only logged, and the method reports true even when res
		// signals failure.
		int res = ZangiWrapper.hangupCall_(getSessionId(), state);

		Logger.info("InviteSession",  "InviteSession hangup return value" +res);

		return true;
	}
	
	public boolean isClosed() {
		return closed.get();
	}
	
	public boolean closeCall() {
		Logger.info("InviteSession", "InviteSession closeCall");

		int res = ZangiWrapper.closeCall_(getSessionId());

		Logger.info("InviteSession", "InviteSession closeCall return value" +res);

		return true;
	}
	
	public boolean closeCallWoUi() {
		Logger.info("InviteSession",  "InviteSession closeCallWoUi");

		int res = ZangiWrapper.closeCallWoUi(getSessionId());

		Logger.info("InviteSession", "InviteSession closeCallWoUi return value" +res);

		return true;
	}
	
	public void setClosed(boolean closed) {
		this.closed.set(closed);
	}

	public boolean hangupCallResult(CallState state) {
		Logger.info("InviteSession", "InviteSession hangupCallResult");

		int res = ZangiWrapper.hangupCallResult(getSessionId(), state);

		Logger.info("InviteSession",  "InviteSession hangupCallResult return value" +res);

		return true;
	}

	public boolean hangupFake(CallState state) {
		Logger.info("InviteSession", "InviteSession hangupFake");

		// Unlike the other hangups, this one neither captures nor logs the native result.
		ZangiWrapper.hangupFakeCall(getSessionId(), state);
		return true;
	}

	public boolean hangupAnswering(CallState state) {
		Logger.info("InviteSession", "InviteSession hangupAnswering");

		int res = ZangiWrapper.hangupAnsweringCall(getSessionId(), state);

		Logger.info("InviteSession",  "InviteSession hangupAnswering return value" + res);

		return true;
	}
}
