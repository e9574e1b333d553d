package com.zalrebex.zangi.screens.register

/**
 * Implemented by the registration host screen. Registration steps use it to switch screens and to
 * share the values gathered along the way; its members are declared in RegistrationHost, in the
 * getter and setter form the host implements and the steps call.
 */
interface RegistrationNavigator : RegistrationHost
