/*
 * Holds a session id, null until set, that subclasses pass to native call-control methods.
 */
package com.zalrebex.zangi.core.wrapper;

public class SessionBase {
	protected String sessionId = null;
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
