package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.PreferencesHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment

/**
 * Sound and vibration switches for messages, group messages and calls. Each switch stores its
 * flag as "true"/"false" under the key that NotificationHelper and CallAudioManager read.
 */
class NotificationSettingsScreen : BaseCallScreenFragment() {

    companion object {
        private val TAG = NotificationSettingsScreen::class.java.canonicalName

        /** Preference key and label of each switch, with the default the readers use. */
        private val ITEMS = listOf(
            Triple("com.zalrebex.sociosnetwork.MESSAGE_SOUND", R.string.notification_settings_message_sound, true),
            Triple("com.zalrebex.sociosnetwork.MESSAGE_VIBRATE", R.string.notification_settings_message_vibrate, true),
            Triple("com.zalrebex.sociosnetwork.GROUP_SOUND", R.string.notification_settings_group_sound, true),
            Triple("com.zalrebex.sociosnetwork.GROUP_VIBRATE", R.string.notification_settings_group_vibrate, true),
            Triple("com.zalrebex.sociosnetwork.CALL_SOUND", R.string.notification_settings_call_sound, true),
            Triple("com.zalrebex.sociosnetwork.CALL_VIBRATE", R.string.notification_settings_call_vibrate, true)
        )
    }

    init {
        setPendingNumber(TAG)
        setCurrentScreen(ScreenId.MORE_T)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        // The order of ITEMS is the order of the switches on screen.
        for ((key, label, default) in ITEMS) {
            val switch = SwitchCompat(context)
            switch.setText(label)
            switch.setPadding(16.dpToPx(), 12.dpToPx(), 16.dpToPx(), 12.dpToPx())
            // Each default must match its reader's default. Otherwise a never-set key shows one
            // state here and acts as the other.
            switch.isChecked = PreferencesHelper.getBoolean(key, default)
            // The value is written as text, "true" or "false", like the other settings screens do.
            switch.setOnCheckedChangeListener { _, isChecked -> PreferencesHelper.putString(key, isChecked.toString()) }
            list.addView(switch, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The scroll view keeps all six switches reachable on short screens.
        val scrollView = ScrollView(context)
        scrollView.addView(list)
        return scrollView
    }
}
