package com.zalrebex.zangi.screens.register

/**
 * Actions for the email screen: pick a country, or switch to the email address form.
 */
interface EnterEmailPresenter {
    fun onChooseCountryClick()
    fun onUseEmailAddressClick()
}
