/*
 * Bundles a list of ZangiContact objects with a long sync time so the pair can travel as JSON
 * through Jackson or across a Parcel. writeToParcel sends the time and then a copy of the list,
 * and the Parcel constructor reads them back in that order into a fresh ArrayList.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZangiContactsSet implements Parcelable {

    private static final String TAG = ZangiContactsSet.class.getSimpleName();
	/**
	 * These fields are package-private, so Jackson reaches them through the getters and setters,
	 * whose names give the JSON properties contacts and syncTyme.
	 */
	long syncTime;
	List<ZangiContact> contacts;
	
	private void readFromParcel(Parcel in) {
		syncTime = in.readLong();
		List<ZangiContact> list = new ArrayList<ZangiContact>();
		// The contact class loader is passed, so the contacts are unparcelled with the app loader.
		in.readList(list, ZangiContact.class.getClassLoader());
		contacts = new ArrayList<ZangiContact>(list);
	}
	
	/**
	 * Returns null, after logging, when the JSON cannot be parsed.
	 */
	public static ZangiContactsSet deserialize(String contacts) {
		ObjectMapper mapper = new ObjectMapper();
		ZangiContactsSet c = null;
		try {
			c = mapper.readValue(contacts, ZangiContactsSet.class);
		} catch (IOException e) {
			Logger.error(TAG,e.getMessage(), e);
		}
		return c;
	}
	
	public List<ZangiContact> getContacts() {
		return contacts;
	}
	
	public long getSyncTyme() {
		return syncTime;
	}
	
	
	public String serialize() {
		ObjectMapper mapper = new ObjectMapper();
		String c = null;
		try {
			c = mapper.writeValueAsString(this);
		} catch (IOException e) {
			Logger.error(TAG,e.getMessage(), e);
		}
		return c;
		
	}
	
	public void setContacts(List<ZangiContact> contacts) {
		this.contacts = contacts;
	}
	
	
	public void setSyncTyme(long tyme) {
		syncTime = tyme;
	}
	
	//  Parcelable methods.
	
	@Override
	public int describeContents(){
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ZangiContactsSet createFromParcel(Parcel in) {
			return new ZangiContactsSet(in);
		}
		
		public ZangiContactsSet[] newArray(int size) {
			return new ZangiContactsSet[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(syncTime);
		// writeList stores each contact with writeValue, which records its Parcelable class so
		// readFromParcel can locate ZangiContact.CREATOR. The list is copied first, so contacts
		// must be non-null here.
		List<ZangiContact> list =  new ArrayList<ZangiContact>(contacts);
		dest.writeList(list);
	}
	
	// constructor
	public ZangiContactsSet() {
		
	}
	
	public ZangiContactsSet(Parcel in){
		readFromParcel(in);
	}

}
