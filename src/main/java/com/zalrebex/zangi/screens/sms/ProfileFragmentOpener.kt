/*
 * Once a profile load completes, this listener opens ContactProfileFragment via the navigation
 * manager and ignores the profile itself. The bundle is read from the shared reference only at
 * callback time, so later assignments to it still count.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import kotlin.jvm.internal.Ref

import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment
import com.zalrebex.zangi.listener.ProfileListener

internal class ProfileFragmentOpener(private val bundle: Ref.ObjectRef<Any?>) :
    ProfileListener {
    override fun onProfileLoaded(profile: Profile?) {
        BaseCallScreenFragment.getNavigationManager()
            .openScreen(ContactProfileFragment::class.java, bundle.element as Bundle?)
    }
}
