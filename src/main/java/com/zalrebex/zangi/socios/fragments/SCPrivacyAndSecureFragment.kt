/*
 * Builds a privacy settings screen whose toggles start from values stored in the transport
 * service, and writes each change back as a "true" or "false" string. onCreateView builds the
 * SCPrivacyAndSecureScreen once, sizes it, adds it to mainView, then wires row clicks and switch
 * changes to saveSetting. The typing, seen and online-status rows flip their own switch and save
 * the new value, and online-status changes also call markAllRead on the socket service. The
 * blocked and change-password rows open other fragments through the navigation manager, and the
 * home menu item acts as a back press.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.settings.more.settings.BlockContactsFragment
import com.zalrebex.zangi.socios.screens.SCPrivacyAndSecureScreen

class SCPrivacyAndSecureFragment : SCBaseFragment() {
    private lateinit var screen: SCPrivacyAndSecureScreen
    companion object {
        @Suppress("PrivatePropertyName")
        private var tag = "SCPrivacyAndSecureFragment"
        /**
         * Read-only accessor for the companion's tag, which is also the key passed to
         * setPendingNumber.
         */
        val getTag: String
            get() = tag
    }

    init {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Every instance registers under the same tag string, because it comes from the companion
        // rather than the instance.
        setPendingNumber(Companion.tag)
        setCurrentScreen(BaseCallScreenFragment.ScreenId.MORE_T)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The screen and its listeners are built only on the first call, so later calls skip to
        // setHomeAsUp and return the same mainView.
        if (!this::screen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            screen = SCPrivacyAndSecureScreen(context ?: MainApplication.getAppContext())
            val my_typing_switch =  screen.whenImTypingItem.switcherView
            val my_seen_switch = screen.seenStatusItem.switcherView

            val whenImTypingItem = screen.whenImTypingItem
            val seenStatusItem = screen.seenStatusItem
            val myOnlineStatusItem = screen.myOnlineStatusItem
            val onlineStatusSwitch = screen.myOnlineStatusItem.switcherView
            val blockedItem = screen.blockedItem
            val changePasswordItem = screen.changePasswordItem

            val height = BaseScreen.getConfigurationService().navigationBarHeight.toFloat()
            val width = BaseScreen.getConfigurationService().screenWidth.toFloat()
            // The frame starts at the origin and takes the screen width and navigation bar height
            // from the configuration service.
            screen.frame = Frame(0f, 0f, width, height)
            mainView.addView(screen)

            // the stored value wins; the configuration value is only the fallback
            my_typing_switch.isChecked = ZangiEngine.getInstance().transportService.getBooleanSetting("SHOW_TYPING", BaseScreen.getConfigurationService().setBoolean("SHOW_TYPING", true))
            // Seen status has no configuration fallback, so with nothing stored it starts checked.
            my_seen_switch.isChecked = ZangiEngine.getInstance().transportService.getBooleanSetting("SHOW_SEEN", true)

            // Tapping anywhere on the row, not only on the switch, inverts the switch and saves
            // the inverted value under the same key.
            whenImTypingItem.setOnClickListener {
                if (my_typing_switch.isChecked) {
                    my_typing_switch.isChecked = false
                    ZangiEngine.getInstance().transportService.saveSetting("SHOW_TYPING", false.toString())
                } else {
                    my_typing_switch.isChecked = true
                    ZangiEngine.getInstance().transportService.saveSetting("SHOW_TYPING", true.toString())
                }
            }
            seenStatusItem.setOnClickListener {
                if (my_seen_switch.isChecked) {
                    my_seen_switch.isChecked = false
                    ZangiEngine.getInstance().transportService.saveSetting("SHOW_SEEN", false.toString())
                } else {
                    my_seen_switch.isChecked = true
                    ZangiEngine.getInstance().transportService.saveSetting("SHOW_SEEN", true.toString())
                }
            }

            my_typing_switch.setOnCheckedChangeListener { _, isChecked ->
                ZangiEngine.getInstance().transportService.saveSetting("SHOW_TYPING", isChecked.toString())
            }
            my_seen_switch.setOnCheckedChangeListener { _, isChecked ->
                ZangiEngine.getInstance().transportService.saveSetting("SHOW_SEEN", isChecked.toString())
            }
            // Online status follows the same stored-value-then-fallback pattern as the typing
            // switch, under the SHOW_ONLINE_STATUS key.
            onlineStatusSwitch.isChecked = ZangiEngine.getInstance().transportService.getBooleanSetting("SHOW_ONLINE_STATUS", BaseScreen.getConfigurationService().setBoolean("SHOW_ONLINE_STATUS", true))
            myOnlineStatusItem.setOnClickListener {
                if (onlineStatusSwitch.isChecked) {
                    onlineStatusSwitch.isChecked = false
                    ZangiEngine.getInstance().transportService.saveSetting("SHOW_ONLINE_STATUS", false.toString())
                    // markAllRead is called on both the on and off paths, so it follows every
                    // change to online visibility.
                    ZangiEngine.getInstance().socketService.markAllRead()
                } else {
                    onlineStatusSwitch.isChecked = true
                    ZangiEngine.getInstance().transportService.saveSetting("SHOW_ONLINE_STATUS", true.toString())
                    ZangiEngine.getInstance().socketService.markAllRead()
                }
            }
            onlineStatusSwitch.setOnCheckedChangeListener { _, isChecked ->
                ZangiEngine.getInstance().transportService.saveSetting("SHOW_ONLINE_STATUS", isChecked.toString())
                ZangiEngine.getInstance().socketService.markAllRead()
            }
            my_typing_switch.setOnCheckedChangeListener { _, isChecked -> ZangiEngine.getInstance().transportService.saveSetting("SHOW_TYPING", isChecked.toString()) }
            // Besides saving, a seen change calls resetShowSeenCache on SignalingMessageHandler.
            my_seen_switch.setOnCheckedChangeListener { _, isChecked ->
                ZangiEngine.getInstance().transportService.saveSetting("SHOW_SEEN", isChecked.toString())
                SignalingMessageHandler.resetShowSeenCache()
            }
            // The fragment is opened by class, so the navigation manager creates the
            // BlockContactsFragment.
            blockedItem.setOnClickListener { _ -> BaseScreen.getNavigationManager().openScreen(BlockContactsFragment::class.java) }
            changePasswordItem.setOnClickListener {
                BaseScreen.getNavigationManager().openScreen(ChangePasswordFragment::class.java)
            }
        }
        // These calls run on every onCreateView, including when the screen was already built.
        setHomeAsUp(true)
        startRecordVideo()

        return mainView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val i = item?.itemId
        // Only the toolbar home id is handled here, and it is turned into a back press; the super
        // result is still returned for every item, including home.
        if (i == android.R.id.home) {
            activity?.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
