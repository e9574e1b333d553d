package com.zalrebex.zangi.screens.settings.premium

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.PremiumManager

/**
 * The purchase screen for users without premium. The subscribe button only checks the premium
 * status the account already has: an active subscription switches to the "my subscriptions" screen,
 * anything else leaves the user unpaid and shows the become-premium alert.
 */
class PremiumFragment : Fragment(), PremiumDelegate {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = PremiumFragmentView(requireContext())
        view.delegate = this
        return view
    }

    override fun onRestoreClick() {
        if (PremiumManager.isPremium) {
            parentFragmentManager.beginTransaction()
                .replace(R.id.frame_container, MyPremiumsFragment())
                .commitAllowingStateLoss()
        } else {
            PremiumManager.showAlertBecomePremium()
        }
    }

    override fun onTermsOfUseClick() {
        openLink(TERMS_URL)
    }

    override fun onPrivacyPolicyClick() {
        openLink(PRIVACY_URL)
    }

    private fun openLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        }
    }

    companion object {
        private const val TERMS_URL = "https://app.example/terms-and-conditions/"
        private const val PRIVACY_URL = "https://app.example/privacy-policy/"
    }
}
