/*
 * Profile listener that waits for a profile load and then navigates to ContactProfileFragment,
 * ignoring the profile argument. It takes bundle.element when the callback fires rather than at
 * construction, so the bundle may be filled in later.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import kotlin.jvm.internal.Ref

import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment
import com.zalrebex.zangi.listener.ProfileListener

internal class SecondProfileFragmentOpener(private val bundle: Ref.ObjectRef<Any?>) :
    ProfileListener {
    override fun onProfileLoaded(profile: Profile?) {
        BaseCallScreenFragment.getNavigationManager()
            .openScreen(ContactProfileFragment::class.java, bundle.element as Bundle?)
    }
}
