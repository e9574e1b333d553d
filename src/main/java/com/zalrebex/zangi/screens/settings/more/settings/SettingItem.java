/*
 * A serializable holder for a setting's key, value, summary and subtitle.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import java.io.Serializable;

public class SettingItem implements Serializable {
	private String value;
	private String summary;
	private String key;
	/**
	 * The subtitle is public and has a setter but no getter; the other three fields go only
	 * through accessors.
	 */
	public String subtitle;
	

	public String getValue() {
		return value;
	}
	public String getSummary() {
		return summary;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	
	
}
