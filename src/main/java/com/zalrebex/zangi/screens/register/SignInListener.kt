/*
 * Callbacks a sign-in screen makes when the user picks phone, email or Google.
 */
package com.zalrebex.zangi.screens.register

interface SignInListener {
    fun onPhoneClicked()
    fun onEmailClicked()

    fun onGoogleClicked()
}
