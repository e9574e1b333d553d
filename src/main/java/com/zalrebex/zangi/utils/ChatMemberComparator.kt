/*
 * Orders chat members for display. Members whose jid contains the configured username come first,
 * then names without "+", then non-numeric names before numeric ones, and last a case-insensitive
 * comparison of names uppercased in the default locale.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.util.Comparator
import java.util.Locale
import java.util.regex.Pattern

class ChatMemberComparator : Comparator<ChatMember> {
    private val username = NotificationHelper.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
    /**
     * Matches an optional sign, optional digits and an optional point, then at least one digit:
     * "-12.5" and ".5" match, but "12." does not.
     */
    private val numberRegex = "[-+]?\\d*\\.?\\d+"
    private var numberPattern = Pattern.compile(numberRegex)

    override fun compare(str1: ChatMember, str2: ChatMember): Int {
        // If both jids contain the username, str2 is checked first, so the result is 1.
        if (str2.memberJid.contains(username)) return 1
        if (str1.memberJid.contains(username)) return -1
        if (str2.displayName.contains("+") && !str1.displayName.contains("+")) return -1
        if (str1.displayName.contains("+") && !str2.displayName.contains("+")) return 1
        // Non-numeric names sort before numeric ones, so str1 comes first here unless it is
        // numeric as well.
        if (isNumber(str2.displayName.toString())) {
            return if (isNumber(str1.displayName.toString())) {
                // Two numeric names are compared by their numeric value.
                str1.displayName.toString().toDouble().compareTo(str2.displayName.toString().toDouble())
            } else -1
        }
        return if (eitherIsNumber(str1.displayName.toString(), str2.displayName.toString())) {
            if (isNumber(str1.displayName.toString())) 1
            else -1
        } else str1.displayName.toString().uppercase(Locale.getDefault())
            .compareTo(str2.displayName.toString().uppercase(Locale.getDefault()))
    }

    private fun isNumber(text: String): Boolean {
        return numberPattern.matcher(text).matches()
    }

    private fun eitherIsNumber(name1: String, name2: String): Boolean {
        return isNumber(name1) || isNumber(name2)
    }
}
