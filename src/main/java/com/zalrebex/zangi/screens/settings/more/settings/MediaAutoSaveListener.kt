/*
 * Forwards each checked change of its switch straight to LayoutDirectionManager.setSwitchToLeft,
 * so that setting follows the switch.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.widget.CompoundButton
import com.zalrebex.zangi.managers.LayoutDirectionManager

object MediaAutoSaveListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        LayoutDirectionManager.setSwitchToLeft(isChecked)
    }
}
