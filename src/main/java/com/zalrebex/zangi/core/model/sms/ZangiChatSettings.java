/*
 * Per-chat settings identified by jid: a background value and a notification flag, with plain
 * accessors.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

public class ZangiChatSettings implements Serializable {


	String jid;
	String background;
	/**
	 * Notifications start enabled: a new settings object reads true until setNotification(false)
	 * is called.
	 */
	boolean notification = true;

	public String getBackground() {
    return background;
}

	public String getJid() {
		return jid;
	}

	public boolean isNotification() {
		return notification;
	}

	public void setBackground(String background) {
    this.background = background;
}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}
}
