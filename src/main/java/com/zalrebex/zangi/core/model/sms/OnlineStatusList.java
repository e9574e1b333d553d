/*
 * Wraps a status list that arrives as one string.
 */
package com.zalrebex.zangi.core.model.sms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineStatusList implements Serializable {
	@Expose
	@SerializedName("StatusList")
	private String statusList;

	public String getStatusList() {
		return statusList;
	}

	public void setStatusList(String statusList) {
		this.statusList = statusList;
	}
}
