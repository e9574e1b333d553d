/*
 * Declares an empty final class with no members.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

public final class HomeScreenSwitchMap {

}
