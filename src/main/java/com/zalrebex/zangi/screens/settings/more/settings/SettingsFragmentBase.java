/*
 * Declares a ListFragment subclass that adds no members of its own.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

public class SettingsFragmentBase extends androidx.fragment.app.ListFragment {
	
	 
}
