/*
 * Shows the subscription details screen and lets the user cancel through the Play Store.
 * onCreateView builds the SCSubscriptionScreen once and adds it to mainView. On every call it then
 * reloads SUBSCRIPTION_TIME from the profile service into the member-since label. The cancel
 * button opens a confirmation dialog: its OK button sends the user to the Play Store subscriptions
 * page, and its cancel button only dismisses the dialog.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.screens.SCSubscriptionScreen
import com.zalrebex.zangi.utils.DialogUtils

class SCSubscriptionFragment : SCBaseFragment() {
    /**
     * Null until the first onCreateView; kept across later calls so the screen is built and added
     * to mainView only once.
     */
    private var subscriptionScreen: SCSubscriptionScreen? = null
    private var subscriptionTime: String

    init {
        this.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        this.subscriptionTime = ""
    }

    /**
     * If no installed app can handle the view intent, the exception is only printed and nothing
     * opens.
     */
    private fun openPlayStoreSubscriptions() {
        try {
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
            startActivity(webIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun showDialog(message: String) {
        var confirmListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                openPlayStoreSubscriptions()
            }
        }
        // No dialog is shown when there is no attached activity or while that activity is
        // finishing.
        val activity = this.activity ?: return
        if (activity.isFinishing) return
        DialogUtils.showTextTwoButtonDialog(activity, R.string.app_name, message, R.string.ok, R.string.cancel, confirmListener, DismissClickListener, true)

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        if (this.subscriptionScreen == null) {
            super.onCreateView(inflater, container, savedInstanceState)
            var subscriptionScreen = SCSubscriptionScreen(MainApplication.getMainContext())
            this.subscriptionScreen = subscriptionScreen
            subscriptionScreen.frame = (Frame(0f, 0f, BaseScreen.getConfigurationService().getScreenWidth(),
                    BaseScreen.getConfigurationService().getNavigationBarHeight()))
            subscriptionScreen.cancelSubscription.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showDialog("Are you sure you want to cancel your subscription? All user data will be deleted.");
                }
            })
            mainView.addView(subscriptionScreen)
        }
        // Read on every view creation; if the read throws, or the value is empty, the label keeps
        // its previous text.
        try {
            subscriptionTime = ZangiEngine.getInstance().getProfileService().getString("SUBSCRIPTION_TIME", "")

        } catch (e: Exception) {
            // the subscription time stays as it was
        }
        if (!TextUtils.isEmpty(subscriptionTime)) {
            subscriptionScreen?.memberSinceItem?.infoLabel?.text = subscriptionTime
        }
        setHomeAsUp(true)
        startRecordVideo()
        return mainView
    }

    /**
     * The home button triggers a back press, and the item is still passed on to the superclass
     * afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null) {
            if (item.itemId == android.R.id.home) {
                activity?.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG = "SCSubscriptionFragment"
    }

}
