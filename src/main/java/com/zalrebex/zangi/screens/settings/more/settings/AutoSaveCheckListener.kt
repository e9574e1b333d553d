/*
 * Stores the switch's new state under the profile key "AUSTOSAVE_SETTINGS" each time it toggles.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.widget.CompoundButton
import com.zalrebex.zangi.ZangiEngine

internal object AutoSaveCheckListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton?, isOn: Boolean) {
        val zangiProfileServiceImpl = ZangiEngine.getInstance().profileService
        zangiProfileServiceImpl.setBoolean("AUSTOSAVE_SETTINGS", isOn, true)
    }
}
