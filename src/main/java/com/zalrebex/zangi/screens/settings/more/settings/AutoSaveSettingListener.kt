package com.zalrebex.zangi.screens.settings.more.settings

import android.widget.CompoundButton
import com.zalrebex.zangi.ZangiEngine

/**
 * Stores the auto-save-to-gallery flag whenever its switch changes, written through at once so
 * that it outlasts a restart.
 */
object AutoSaveSettingListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        ZangiEngine.getInstance().profileService.setBoolean("AUSTOSAVE_SETTINGS", isChecked, true)
    }
}
