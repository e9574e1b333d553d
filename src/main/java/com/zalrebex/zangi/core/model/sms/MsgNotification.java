/*
 * Carries the data for one message notification and implements Parcelable, so it can travel in a
 * Parcel. Only jid, displayNumber, displayName, message, isGroup and displayEmail are parceled.
 * realMessage, offlineMessageList and timesTamp are not written, so after unparceling they are
 * null, null and 0.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MsgNotification implements Parcelable {
	private String jid;
	private String displayNumber;
	private String displayName;
	private String displayEmail;
	
	private boolean isGroup;
	private ZangiMessage realMessage;
	private List<ZangiMessage> offlineMessageList;
	private String message;
	
	private long timesTamp;

	public MsgNotification() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes: jid, displayNumber, displayName,
	 * message, the group byte, then displayEmail. Reordering either side shifts every later field.
	 */
	private void readFromParcel(Parcel in) {
		jid = in.readString();
		displayNumber = in.readString();
		displayName = in.readString();
		message = in.readString();
		// The boolean travels as one byte, 1 for true and 0 for false.
		isGroup = in.readByte() == 1;
		displayEmail = in.readString();
	}
	
	public String getDisplayEmail() {
		return displayEmail;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getDisplayNumber() {
		return displayNumber;
	}

	public String getJid() {
		return jid;
	}
	
	public String getMessage() {
		return message;
	}
	
	public List<ZangiMessage> getOfflineMessageList() {
		return offlineMessageList;
	}
	
	public ZangiMessage getRealMessage() {
		return realMessage;
	}

	public long getTimesTamp() {
		return timesTamp;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setDisplayEmail(String displayEmail) {
		this.displayEmail = displayEmail;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}
	
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setOfflineMessageList(List<ZangiMessage> offlineMessageList) {
		this.offlineMessageList = offlineMessageList;
	}

	public void setRealMessage(ZangiMessage realMessage) {
		this.realMessage = realMessage;
	}

	public void setTimesTamp(long timesTamp) {
		this.timesTamp = timesTamp;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jid);
		dest.writeString(displayNumber);
		dest.writeString(displayName);
		dest.writeString(message);
		// Writes a single byte, which readFromParcel maps back by comparing it with 1.
		dest.writeByte((byte) (isGroup ? 1 : 0));
		dest.writeString(displayEmail);
	}

	/**
	 * A raw Creator whose createFromParcel calls the Parcel constructor, which in turn calls
	 * readFromParcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public MsgNotification createFromParcel(Parcel in) {
			return new MsgNotification(in);
		}

		public MsgNotification[] newArray(int size) {
			return new MsgNotification[size];
		}
	};

	public MsgNotification(Parcel in) {
		readFromParcel(in);
	}

}
