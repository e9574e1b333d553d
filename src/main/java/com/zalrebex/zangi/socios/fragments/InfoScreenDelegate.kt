package com.zalrebex.zangi.socios.fragments

/**
 * Told by a profile's info screen when a social link button is tapped (tag names the network, a
 * ProfileOption) and when the link typed for it is saved.
 */
interface InfoScreenDelegate {
    /**
     * link may be null. tag is the same value that onActionClick receives.
     */
    fun onSocialLinkChanged(link: String?, isPrivate: Boolean, tag: Any)
    fun onActionClick(tag: Any)
}
