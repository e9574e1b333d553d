/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.zalrebex.zangi.screens.register;

final class RegistrationScreenSwitchMap {
}
