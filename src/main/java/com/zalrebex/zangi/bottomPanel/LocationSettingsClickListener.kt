/*
 * A dialog button listener that opens the system location source settings screen.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.zalrebex.zangi.screens.ChatScreenManager

internal object LocationSettingsClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // The activity comes from the reference held by ChatScreenManager. If there is none, the
        // click does nothing.
        ChatScreenManager.activityRef?.get()?.startActivity(intent)
    }
}
