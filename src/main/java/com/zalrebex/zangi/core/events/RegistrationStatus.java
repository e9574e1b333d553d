package com.zalrebex.zangi.core.events;

/**
 * Registration state of the account with the signalling server.
 */
public enum RegistrationStatus {
    /**
     * Registering and unregistering each have an in-progress, an ok and a not-ok state.
     */
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_OK,
    UNREGISTRATION_NOK,
    CONNECTION_NOK,
    HAVE_NOT_SUBSCRIPTION
}
