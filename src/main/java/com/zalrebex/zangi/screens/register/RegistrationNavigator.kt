package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork

/**
 * Implemented by the registration host screen. Registration steps use it to switch screens and to
 * share the values gathered along the way.
 */
interface RegistrationNavigator {
    fun setToolbarVisibility(visibility: Boolean)

    fun setBackIconVisibility(visibility: Boolean?)

    fun setTitle(title: Int)

    fun setSubscrption(subscrption: Boolean?)

    fun isOpenAppOrNextRegistrationScreen(isOpen: Boolean?)

    /**
     * Read through this property and written through the function of the same name below, whose
     * argument may be null.
     */
    val forgotBtnClickToBack: Boolean

    fun forgotBtnClickToBack(flag: Boolean?)

    var token: String?

    fun show(screens: RegistrationActivity.StackEnum)

    fun goBackTo(goBackToPage: RegistrationActivity.StackEnum): Boolean

    val signInWithPassword: Boolean?

    fun setSignInWithPassword(signInWithPassword: Boolean)

    fun getIsForgetPassword(): Boolean

    fun setIsForgetPassword(isForgetPassword: Boolean)

    var nickName: String

    fun startEngineAndShoeProgress()

    val userProfile: Profile

    fun setUSerProfile(userProfile: Profile)

    fun setVirtualNetworkList(virtualNetworks: MutableList<VirtualNetwork>)

    var countryName: String

    var countryIso: String

    var countryCode: String

    var userNumber: String

    fun setIsNewUser(newUser: Boolean?)

    fun isNewUser(): Boolean

    var password: String

    var userEmail: String

    fun getUserID(): String?

    fun setIsGeneratedPassword(isGeneratedPassword: Boolean)

    fun isPasswordManuallyMode(): Boolean

    fun setIsAutoPinSuccessful(isAutoPinSuccessful: Boolean?)

    fun getIsForgotPasswordScreen(): Boolean

    fun setIsForgotPasswordScreen(isForgotPasswordScreen: Boolean)
}
