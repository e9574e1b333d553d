/*
 * Callbacks through which registration screens hand control and data to their host;
 * GettingStartedFragment, for one, calls gettingStartedEnded when next is pressed on its last
 * page.
 */
package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.http.VirtualNetwork
import java.util.ArrayList

interface RegisterScreenListener {
    fun showScreen(screen:LoginActivity.LoginScreenType)

    fun setEnum(screen:LoginActivity.LoginScreenType)
    fun loginByPassword(password:String)
    fun forgotButtonClickInPasswordScreen()
    fun gettingStartedEnded()
    fun changeNumberOrEmailInFromPinScreen():Unit
    fun setUserData(firstName:String,lastName:String,email:String,phoneNumber:String,previewData:String)
    fun setVirtualNetworkList(virtualNetworkList:ArrayList<VirtualNetwork>?)


}
