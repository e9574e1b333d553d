/*
 * Defines the callbacks the login view model uses to drive the email/phone screen. They read the
 * typed text, show dialogs and errors, fill the country fields, manage the country-code
 * TextWatcher, and hand off to the PIN or password screen.
 */
package com.zalrebex.zangi.screens.register

import android.text.TextWatcher
import com.zalrebex.zangi.screens.register.LoginActivity.LoginScreenType

interface EnterEmailView {
    fun getEmailText(): String
    fun showPinScreen()
    fun showInvalidEmailAlert()
    fun setCountryInfo(countryName: String, countryCode: String)
    fun addCountryCodeWatcher(watcher: TextWatcher)
    fun removeCountryCodeWatcher(watcher: TextWatcher)
    /**
     * Changes the screen type and rebuilds the view for it.
     */
    fun switchScreen(screenEnum: LoginScreenType)
    fun openCountryPicker()
    fun hideKeyboard()
    fun showPasswordScreen()
    fun showErrorMessage(messageResource: Int)
    fun showMessageDialog(messageResource: Int)
    fun hideLoadingDialog()
    fun showInfoDialog()
    fun setCountryName(countryName: String)
    fun setUserData(
            regionCode: String,
            countryCode: String,
            countryName: String,
            userNumber: String,
            userEmail: String
    )
    fun showNotRegisteredDialog()
}
