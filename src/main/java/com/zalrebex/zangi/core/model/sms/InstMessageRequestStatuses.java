package com.zalrebex.zangi.core.model.sms;

import android.text.TextUtils;

import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Inst message request statuses.
 */
public class InstMessageRequestStatuses {
	private List<String> froms = new ArrayList<>();
	
	/**
	 * Instantiates a new Inst message request statuses.
	 *
	 * @param froms the from
	 */
	public InstMessageRequestStatuses(List<String> froms) {
		for (String from : froms) {
			String fr = PhoneUtils.stripDomainSuffix(from);
			if (!TextUtils.isEmpty(fr)) {
				this.froms.add(fr);
            }
		}
	}
	
	/**
	 * Gets from.
	 *
	 * @return the from
	 */
	public List<String> getFroms() {
		return froms;
	}

	/**
	 * Sets from.
	 *
	 * @param from the from
	 */
	public void setFroms(List<String> from) {
		// Replaces the list directly, with no stripping or filtering of entries.
		this.froms = from;
	}
	
}
