package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.screens.SCMembersBenefitScreen

/**
 * Shows the member benefits screen, opened from the More tab.
 */
class MemberBenefitsFragment : SCBaseFragment() {

    private var screen: SCMembersBenefitScreen? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The screen is built only once. Later view creations return the same main view with the
        // screen still in it.
        if (screen == null) {
            super.onCreateView(inflater, container, savedInstanceState)
            screen = SCMembersBenefitScreen(context ?: MainApplication.getMainContext())
            // The frame is the screen's width by the navigation-bar height setting.
            screen!!.frame = Frame(0f, 0f, BaseCallScreenFragment.getConfigurationService().getScreenWidth(),
                    BaseCallScreenFragment.getConfigurationService().getNavigationBarHeight())
            getMainView().addView(screen)
        }
        // Set before startRecordVideo, which hands this flag to the navigator.
        setHomeAsUp(true)
        startRecordVideo()
        return getMainView()
    }
}
