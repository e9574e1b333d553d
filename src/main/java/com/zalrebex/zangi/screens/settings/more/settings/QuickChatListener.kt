package com.zalrebex.zangi.screens.settings.more.settings

import android.widget.CompoundButton
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.ZangiEngine

/**
 * Stores the quick chat flag as the string "true" or "false" on each change.
 */
object QuickChatListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ZangiEngine.getInstance().transportService.saveSetting(AppConstants.quickChatEnableKey, isChecked.toString())
    }
}
