/*
 * Callback through which a suggestion row reports a toggled setting, with `which` identifying the
 * row.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.socios.components.ContactSuggestion

public interface ContactSuggestionsDelegate {

    fun onSettingChanged(contactSuggestion: ContactSuggestion, which: Int)
}
