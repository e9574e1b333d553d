/*
 * Reacts to a log-upload broadcast by hiding the settings screen's container and showing a
 * confirmation dialog on that screen, which it holds from construction.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import com.zalrebex.zangi.utils.DialogUtils

class LogUploadReceiver(private val screen: ProfileSettingsScreen) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        screen.containerLayout?.visibility = View.GONE
        DialogUtils.showMessageTextDialog(screen.context, "log uploaded successfully to amazon", true)
    }
}
