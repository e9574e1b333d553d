/*
 * Opens the contact profile screen with the Bundle given at construction once a profile load
 * reports back; the loaded profile, which may be null, is never read.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.screens.BaseCallScreenFragment

class OpenProfileCallback(private val bundle: Bundle) : ProfileListener {

    override fun onProfileLoaded(profile: Profile?) {
        BaseCallScreenFragment.getNavigationManager().openScreen(ContactProfileFragment::class.java, bundle)
    }
}
