/*
 * Reads the Play install referrer once per install and acts on its content. check guards with a
 * SharedPreferences flag and then calls requestReferrer. requestReferrer connects to the
 * InstallReferrerClient and, on an OK response, passes the referrer string to handleReferrer. The
 * first character of that string, when it is a digit, selects a LinkType by ordinal. Only REFERRAL
 * has an action: the text after '#' is saved in the profile service as the invite reference code.
 */
package com.zalrebex.zangi.core.managers

import android.app.Activity
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.Logger
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.lang.ref.WeakReference
import org.jsoup.helper.StringUtil

object DeepLinkManager {

    private var TAG = "DeepLinkManager"

    /**
     * Ordinals are part of the link format, because handleReferrer compares the referrer's leading
     * digit with them. Reordering these constants changes which digit means what; REFERRAL is
     * currently 4.
     */
    enum class LinkType {
        CONVERSATION,
        CHANNEL,
        NETWORK,
        SERVICE,
        REFERRAL,
        NONE
    }

    internal fun handleReferrer(mActivity: WeakReference<Activity>, url: String) {
        val s = url
        if (s.length <= 0)
            return

        // Only one character is read, so ordinals above 9 could never be selected. A first
        // character that is not a digit leaves the method with no action.
        val c = s[0]
        if (StringUtil.isNumeric(c.toString())) {
            val j = c.toString().toInt()
            when (j) {
                LinkType.REFERRAL.ordinal -> {
                    // For "4#AB12", indexOf gives 1, so fIndex is 2 and refCode is "AB12". Without
                    // a '#', indexOf gives -1 and fIndex 0, so the whole string, leading digit
                    // included, is stored.
                    val fIndex = s.indexOf("#") + 1
                    val refCode = s.substring(fIndex)
                    Logger.info(TAG, "refCode   -> $refCode")
                    ZangiEngine.getInstance().profileService.putString("SC_INVITE_REFERENCE_CODE", refCode)
                }
                LinkType.CONVERSATION.ordinal -> {
                }
                LinkType.CHANNEL.ordinal -> {
                }
                LinkType.NETWORK.ordinal -> {
                }
                LinkType.SERVICE.ordinal -> {
                }
                else -> {
                }
            }
        }
    }

    private fun requestReferrer(mActivity: WeakReference<Activity>) {
        // The activity must still be reachable here, because a cleared reference makes the !!
        // throw before any connection starts.
        val result = InstallReferrerClient.newBuilder(mActivity.get()!!).build()
        result.startConnection(object : InstallReferrerStateListener {
            // response codes: 0 = OK, 1 = SERVICE_UNAVAILABLE, 2 = FEATURE_NOT_SUPPORTED
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    0 -> {
                        val referrerResponse = result.installReferrer
                        val referrerUrl = referrerResponse.installReferrer
                        val message =
                            "referrerUrl == " + referrerUrl +
                                    " \nreferrerClickTime == " + referrerResponse.referrerClickTimestampSeconds +
                                    " \nappInstallTime == " + referrerResponse.installBeginTimestampSeconds +
                                    " \ninstantExperienceLaunched == " + referrerResponse.googlePlayInstantParam
                        Logger.info(TAG, "onInstallReferrerSetupFinished OK message -> $message")
                        // A referrer passes through handleReferrer only on response code 0. The
                        // other codes are just logged.
                        handleReferrer(mActivity, referrerUrl)
                    }
                    2 ->
                        Logger.info(
                            TAG,
                            "onInstallReferrerSetupFinished FEATURE_NOT_SUPPORTED"
                        )
                    1 ->
                        Logger.info(
                            TAG,
                            "onInstallReferrerSetupFinished SERVICE_UNAVAILABLE"
                        )
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                Logger.info(TAG, "onInstallReferrerServiceDisconnected")
            }
        })
    }


    fun check(activity: WeakReference<Activity>) {
        val sharedPreferences = activity.get()?.getSharedPreferences("REFERRER_SHARED", 0)
        val isRefer = sharedPreferences?.getBoolean("isReferrer", false)
        // A missing activity leaves sharedPreferences and isRefer null, and null == false is
        // false, so nothing happens. The flag is written before the request, so the referrer is
        // asked for at most once even if the connection then fails.
        if (isRefer == false) {
            sharedPreferences
                ?.edit()
                ?.putBoolean("isReferrer", true)
                ?.apply()
            requestReferrer(activity)
        }
    }
}
