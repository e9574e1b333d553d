/*
 * Shows the phone-verification screen. When its delegate callback fires, it opens
 * RegistrationActivity and stores "verifyPhoneNumberIcon" as true in the profile service.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity

class VerifyPhoneFragment : BaseCallScreenFragment(), ScreenVerifayPhoneNumberFr.VerifyPhoneNumberDelegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // context!! relies on the fragment being attached, which holds during onCreateView.
        val verifyPhoneNumberLayout = ScreenVerifayPhoneNumberFr(context!!)
        verifyPhoneNumberLayout.setDelegate(this)
        return verifyPhoneNumberLayout
    }

    override fun onVerifyPhoneNumberClicked() {
        startActivity(Intent(context, RegistrationActivity::class.java))
        // startActivity returns at once, so the flag is stored as soon as registration is
        // launched, not when it completes.
        Engine.getInstance().profileService.putBoolean("verifyPhoneNumberIcon", true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
