/*
 * Holds a user's presence details: an engine version string, the last activity and a deleted flag.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.activity.LastActivity;

public class OnlineStatusItem {
	private String engineVersion;
	private LastActivity activity;
	/**
	 * A boxed Boolean, so it stays null until set, which is distinct from false.
	 */
	private Boolean userDeleted;
	
	public LastActivity getActivity() {
		return activity;
	}
	
	public String getEngineVersion() {
		return engineVersion;
	}
	
	public Boolean getUserDeleted() {
		return userDeleted;
	}
	
	public void setActivity(LastActivity activity) {
		this.activity = activity;
	}

	public void setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
	}
	
	public void setUserDeleted(Boolean userDeleted) {
		this.userDeleted = userDeleted;
	}
}
