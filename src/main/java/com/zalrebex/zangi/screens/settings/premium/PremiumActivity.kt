/*
 * Shows the premium screen. It sets a view with a fragment container, then fills it with
 * MyPremiumsFragment when the user is premium, or with PremiumFragment otherwise. The premium
 * state is checked only once, in onCreate.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

class PremiumActivity : AppModeNotifierActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(PremiumActivityView(this))

        if (PremiumManager.isPremium) {
            replaceFragment(MyPremiumsFragment())
        } else {
            replaceFragment(PremiumFragment())
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        fragmentTransaction?.replace(R.id.frame_container, fragment)
        // Commits even if the activity state has already been saved; the change can then be lost
        // if the activity is restored.
        fragmentTransaction?.commitAllowingStateLoss()
    }
}
