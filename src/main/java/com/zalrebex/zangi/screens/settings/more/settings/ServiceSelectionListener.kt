/*
 * Callback that ServicesAdapter invokes with the SettingItem whose row was clicked.
 */
package com.zalrebex.zangi.screens.settings.more.settings

interface ServiceSelectionListener {
    fun onServiceSelected(service: SettingItem)
}
