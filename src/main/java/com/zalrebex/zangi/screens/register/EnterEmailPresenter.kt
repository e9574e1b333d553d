package com.zalrebex.zangi.screens.register

/**
 * Actions for the email screen: continue with the entered value, or cancel.
 */
interface EnterEmailPresenter {
    fun onContinue()
    fun onCancel()
}
