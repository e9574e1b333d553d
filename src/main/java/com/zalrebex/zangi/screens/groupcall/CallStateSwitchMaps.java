/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalrebex.zangi.screens.groupcall;

public final class CallStateSwitchMaps {
}
