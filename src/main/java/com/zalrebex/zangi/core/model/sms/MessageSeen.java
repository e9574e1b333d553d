/*
 * Holds a seen receipt's from, to and message id.
 */
package com.zalrebex.zangi.core.model.sms;

public class MessageSeen {
	 private String from;
	 private String to;
	 private String msgId;
	 
	 public String getFrom() {
		return from;
	}
	 
	 public String getMsgId() {
		return msgId;
	}
	 
	 public String getTo() {
		return to;
	}
	 
	 /**
	  * Also overwrites to with the same value, so call setTo after setFrom when the two differ.
	  */
	 public void setFrom(String from) {
		this.from = from;
		this.to = from;
	}
	 
	 public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	 
	 public void setTo(String to) {
		this.to = to;
	}


}
