package com.zalrebex.zangi.screens.settings.more.settings

import android.widget.CompoundButton
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.BaseCallScreenFragment

/**
 * Sends the quick chat flag as a string status through the conversation service on each change.
 */
object QuickChatListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        BaseCallScreenFragment.conversationService.updateStatus(AppConstants.quickChatEnableKey, isChecked.toString())
    }
}
