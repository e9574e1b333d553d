/*
 * Builds the registration subscription screen and connects it to the registration flow. On view
 * creation it creates an SCRegistrationSubscriptionScreen, fills it with TextItem2 rows read from
 * string resources, sets its frame and a weak delegate reference back to this fragment, and hides
 * the host's toolbar and back icon. The screen reports user actions through the
 * RegistrationDelegate callbacks. This fragment turns those callbacks into navigation calls on the
 * hosting RegistrationActivity. Continue and skip both lead to the login screen and differ only in
 * the flag passed to setSubscrption.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.TextItem2
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCRegistrationSubscriptionScreen
import java.lang.ref.WeakReference

class RegistrationSubscriptionFragment : BaseCallScreenFragment(), RegistrationDelegate {
    private lateinit var subscriptionScreen: SCRegistrationSubscriptionScreen
    private val className = RegistrationSubscriptionFragment::class.java.canonicalName
    private lateinit var dataSource: MutableList<TextItem2>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        subscriptionScreen = SCRegistrationSubscriptionScreen(MainApplication.getMainContext())
        // A new list is made on each onCreateView, so rows from an earlier view do not pile up
        // when the view is recreated.
        dataSource = ArrayList()

        // This must run after the screen and list are assigned above, because addSubscriptionTexts
        // fills the list and hands it to subscriptionScreen.
        addSubscriptionTexts()

        // A WeakReference lets the screen call back without keeping the fragment from being
        // garbage collected.
        subscriptionScreen.delegate = WeakReference(this as RegistrationDelegate)
        // The frame starts at the origin, with the configured screen width and the navigation bar
        // height.
        subscriptionScreen.frame = Frame(
            0.0f,
            0.0f,
            BaseCallScreenFragment.getConfigurationService().screenWidth,
            BaseCallScreenFragment.getConfigurationService().navigationBarHeight
        )
        subscriptionScreen.delegate = WeakReference(this)
        startRecordVideo()?.setToolbarVisibility(false)
        startRecordVideo()?.setBackIconVisibility(false)

        activity?.window?.setSoftInputMode(15)
        return subscriptionScreen
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns null while the fragment is detached. A host that is not a RegistrationActivity makes
     * the cast throw.
     */
    fun startRecordVideo(): RegistrationNavigator? {
        return activity as RegistrationActivity?
    }

    override fun onBackBtnClick() {
        startRecordVideo()?.show(RegistrationActivity.StackEnum.SHOW_SCSOCIAL_MEDIA_SCREEN)
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        // Continue passes false and skip passes true; the destination screen is the same.
        startRecordVideo()?.setSubscrption(false)
        startRecordVideo()?.show(RegistrationActivity.StackEnum.SHOW_SC_LOGIN_SCREEN)
    }

    override fun onSkipButtonClicked() {
        startRecordVideo()?.setSubscrption(true)
        startRecordVideo()?.show(RegistrationActivity.StackEnum.SHOW_SC_LOGIN_SCREEN)
    }

    override fun onLinkTextClick(url: String) {
        openWebPage(url)
    }

    private fun openWebPage(url: String) {
        try {
            val zangiEngine = Engine.getInstance()
            val accountInfo = zangiEngine.networkService
            // The page opens only while the engine's network service is active. Otherwise a "not
            // connected" toast is shown, but only if an activity is attached.
            if (accountInfo.isActive) {
                val webpage = Uri.parse(url)

                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            } else {
                activity?.let { showCustomToastRes(it, R.string.not_connected) }
            }
        } catch (e: Exception) {
            Logger.info("TAG", "openWebPage error = ${e.message}")
        }
    }

    private fun addSubscriptionTexts() {
        // Falls back to the application context when the fragment has no context, so the strings
        // can still be resolved.
        val context: Context = this.context ?: MainApplication.getMainContext()

        val sub1 = context.resources.getString(R.string.sc_sub_texts_elaborate_profiles)
        val textItem1 =
            TextItem2(sub1)
        dataSource.add(textItem1)

        val sub6 = context.resources.getString(R.string.sc_sub_texts_call)
        val textItem6 =
            TextItem2(sub6)
        dataSource.add(textItem6)

        val sub2 = context.resources.getString(R.string.sc_sub_texts_extensive_search)
        val textItem2 =
            TextItem2(sub2)
        dataSource.add(textItem2)

        val sub3 = context.resources.getString(R.string.sc_sub_texts_share_file)
        val textItem3 =
            TextItem2(sub3)
        dataSource.add(textItem3)

        val sub4 = context.resources.getString(R.string.sc_sub_texts_invite_member)
        val textItem4 =
            TextItem2(sub4)
        dataSource.add(textItem4)

        val sub5 = context.resources.getString(R.string.sc_sub_texts_concierges)
        val textItem5 =
            TextItem2(sub5)
        dataSource.add(textItem5)

        val sub7 = context.resources.getString(R.string.sc_sub_texts_chat)
        val textItem7 =
            TextItem2(sub7)
        dataSource.add(textItem7)

        val sub8 = context.resources.getString(R.string.sc_sub_texts_more_benefits)
        val textItem8 =
            TextItem2(sub8)
        dataSource.add(textItem8)

        // The screen receives the rows in the order they were added above.
        subscriptionScreen.setDataSource(dataSource)
    }

}
