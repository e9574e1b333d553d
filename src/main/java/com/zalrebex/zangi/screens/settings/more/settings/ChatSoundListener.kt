/*
 * Writes the chat in-app sound flag through PreferencesHelper as the string "true" or "false" on
 * every switch change.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.widget.CompoundButton
import com.zalrebex.zangi.core.utils.PreferencesHelper

object ChatSoundListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        PreferencesHelper.putString("com.zalrebex.sociosnetwork.CHAT_SOUND", isChecked.toString())
    }
}
