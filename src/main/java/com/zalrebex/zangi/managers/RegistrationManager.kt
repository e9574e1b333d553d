package com.zalrebex.zangi.managers

import android.app.Activity
import com.zalrebex.zangi.core.data.registration.RegistrationInfo
import com.zalrebex.zangi.core.info.ItemInfo
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.model.http.VirtualNetwork

/** The end of a registration: the new account is signed in as a sign-in by password would. */
object RegistrationManager {

    /** Stores the registered account and its networks through SessionManager.login. */
    @JvmStatic
    fun saveRegistrationInfo(
        info: RegistrationInfo,
        number: String?,
        nickName: String?,
        countryCode: String?,
        countryName: String?,
        countryIso: String?,
        isNewUser: Boolean,
        password: String?,
        networks: List<VirtualNetwork>?
    ) {
        val item = ItemInfo()
        // The user id serves as the nickname as well as the username.
        item.setNickname(info.userId)
        // SessionManager.login keeps the email field as the username and the phone field as the email
        item.setEmail(info.userId)
        item.setPhone(info.email)
        // 1 when the account has a password
        item.setStatus(if (info.password.isNullOrEmpty()) 0 else 1)
        SessionManager.login(item, number, nickName, countryCode, countryName, countryIso, isNewUser, password, networks)
    }

    /** A registration whose subscription the store or the server refused: the account is not kept. */
    @JvmStatic
    fun onSubscriptionFailed(activity: Activity) {
        // Cleared before the logout, so nothing that runs during the logout sees the account as
        // premium.
        PremiumManager.isPremium = false
        SessionManager.logout(activity)
    }
}
