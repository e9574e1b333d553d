package com.zalrebex.zangi.screens.register

/**
 * The details a user entered during sign-up, stored as JSON under "REGISTRATION_OBJACT" so a
 * restored PIN or user-id screen resumes with them.
 */
data class RegistrationObject(
    val userNumber: String?,
    val email: String?,
    val userId: String?,
    val countryCode: String?,
    val countryIso: String?,
    val isNewUser: Boolean?,
    val countryName: String?
)
