/*
 * Singleton holding the current typing state and posting it as a SHOW_TYPING notification.
 */
package com.zalrebex.zangi.core.managers

import android.content.Intent

import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.NotificationCenter

object TypingManager {
    var typingObject: TypingObject? = null

    fun notifyForTyping() {
        val intent = Intent()
        // Listeners must read the extra with this exact key, leading space included.
        intent.putExtra(" TYPING_INFO", typingObject)
        NotificationCenter.postNotification(NotificationCenter.NotificationId.SHOW_TYPING, intent)
    }

}
