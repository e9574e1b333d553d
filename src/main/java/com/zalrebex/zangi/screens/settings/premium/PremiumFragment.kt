package com.zalrebex.zangi.screens.settings.premium

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.billing.utils.IabHelper
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.utils.VerifyPurchaseTask

/**
 * The purchase screen for users without premium. The monthly button switches to the "my
 * subscriptions" screen when the account already has an active subscription, and otherwise buys the
 * monthly subscription at the store.
 */
class PremiumFragment : Fragment(), PremiumDelegate {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = PremiumFragmentView(requireContext())
        view.delegate = this
        return view
    }

    override fun onRestoreClick() {
        // Premium is checked at tap time, not when the screen was built.
        if (PremiumManager.isPremium) {
            parentFragmentManager.beginTransaction()
                .replace(R.id.frame_container, MyPremiumsFragment())
                .commitAllowingStateLoss()
        } else {
            buyMonthly()
        }
    }

    /**
     * Buys the monthly subscription at the store; the store's purchase goes to the server to check,
     * and any failure leaves the account unpaid with the error alert.
     */
    private fun buyMonthly() {
        // A new store helper is made on every tap.
        val store = IabHelper(requireContext(), AppConstants.iabPublicKey)
        // The setup result arrives later. If the fragment has been detached by then,
        // requireActivity would throw, so that case gets the error alert too.
        store.startSetup { setup ->
            if (setup.isFailure || !isAdded) {
                PremiumManager.showAlertError()
                return@startSetup
            }
            // The purchase result comes back under PURCHASE_REQUEST. A null purchase counts as a
            // failure.
            store.launchPurchaseFlow(requireActivity(), MONTHLY_SKU, PURCHASE_REQUEST, { result, purchase ->
                if (result.isFailure || purchase == null) {
                    PremiumManager.showAlertError()
                } else {
                    VerifyPurchaseTask(requireContext().packageName, purchase.token, purchase.sku).execute()
                }
            }, null)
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
        // With no app able to open the link, the tap does nothing.
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        }
    }

    companion object {
        /** The subscription the registration screens sell too. */
        private const val MONTHLY_SKU = "socios.inapp.subscription_1"
        private const val PURCHASE_REQUEST = 10001
        private const val TERMS_URL = "https://app.example/terms-and-conditions/"
        private const val PRIVACY_URL = "https://app.example/privacy-policy/"
    }
}
