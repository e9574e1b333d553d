/*
 * Declares six constants as one closed set of navigation target values.
 */
package com.zalrebex.zangi.actions;

public enum NavigationTarget {
    SHOW_CHAT, SHOW_CONTACT, GO_TO_BACKGROUND, SHOW_HOME_SCREEN, VIRTUAL_NETWORK_SIGN_IN, SHOW_SERVICES_FRAGMENT
}
