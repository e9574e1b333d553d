package com.zalrebex.zangi.screens.settings.premium

/**
 * Taps on the premium purchase screen's subscribe button and its terms and privacy links.
 */
interface PremiumDelegate {
    /**
     * PremiumFragment handles this as the monthly button: it opens the subscription list, or else
     * starts the purchase.
     */
    fun onRestoreClick()
    fun onTermsOfUseClick()
    fun onPrivacyPolicyClick()
}
