package com.zalrebex.zangi.screens

import android.view.View
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.utils.NotificationCenter

/**
 * Base of the tab and list screens: a screen known by a tag and a type, with the engine services
 * the screens and their views reach through it.
 */
open class BaseScreen : BaseCallScreenFragment() {

    enum class ScreenType {
        NONE, TAB_RECENT_T
    }

    private var type: ScreenType = ScreenType.NONE
    private var destroyed = false

    fun setScreenId(tag: String?) = setScreenTag(tag)

    fun setScreenType(type: ScreenType) {
        this.type = type
    }

    fun getBaseScreenType(): ScreenType = type

    /**
     * True once any holds: after onDestroy, while detached, or with no activity.
     */
    fun isScreenDestroyed(): Boolean = destroyed || isDetached || activity == null

    fun isConnected(): Boolean = isNetworkConnected()

    fun hideKeyPad(view: View?) = hideKeyboard(view)

    /** Tells the recent calls screens to reload their list; the tag names the sender. */
    fun notifyUiRecentFrags(senderTag: String) {
        // The sender's tag travels as the notification's payload.
        NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_RECENT_LIST, senderTag)
    }

    override fun onDestroy() {
        // Set before super so calls made during teardown already see the screen as destroyed.
        destroyed = true
        super.onDestroy()
    }

    companion object {
        /**
         * Static forwarders so callers reach the services as BaseScreen.getX(); some names differ
         * from what they return, e.g. getRecordService gives the call session manager.
         */
        @JvmStatic fun getSettings() = BaseCallScreenFragment.getSettings()
        @JvmStatic fun getConfigurationService() = BaseCallScreenFragment.getConfigurationService()
        @JvmStatic fun getConversationService() = BaseCallScreenFragment.getConversationService()
        @JvmStatic fun getNavigationManager() = BaseCallScreenFragment.getNavigationManager()
        @JvmStatic fun getScreenService() = BaseCallScreenFragment.getScreenService()
        @JvmStatic fun getSociosService() = BaseCallScreenFragment.getSociosService()
        @JvmStatic fun getContactService() = BaseCallScreenFragment.getContactManager()
        @JvmStatic fun getRecordService() = BaseCallScreenFragment.getCallSessionManager()
        @JvmStatic fun getStickerService() = BaseCallScreenFragment.getServiceManager()
        @JvmStatic fun getRegistrationService() = Engine.getInstance().registrationService
        @JvmStatic fun getZangiProfileService() = Engine.getInstance().zangiProfileService
        @JvmStatic fun getRecentService() = Engine.getInstance().mediaService
        @JvmStatic fun showCustomToast(context: android.content.Context?, text: String?) = BaseCallScreenFragment.showCustomToast(context, text)
        /**
         * Both resource-id overloads end in showCustomToastRes.
         */
        @JvmStatic fun showCustomToast(context: android.content.Context?, resId: Int) = BaseCallScreenFragment.showCustomToastRes(context, resId)
        @JvmStatic fun showCustomToastRes(context: android.content.Context?, resId: Int) = BaseCallScreenFragment.showCustomToastRes(context, resId)
    }
}
