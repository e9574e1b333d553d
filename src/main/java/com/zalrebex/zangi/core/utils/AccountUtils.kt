package com.zalrebex.zangi.core.utils

import android.accounts.AccountManager
import android.util.Patterns
import com.zalrebex.zangi.MainApplication

/** The device's own accounts. */
object AccountUtils {

    /**
     * The e-mail of the device's first account that has one (a Google account first), or "" when
     * there is none or the accounts can't be read.
     */
    @JvmStatic
    fun getPrimaryEmail(): String {
        // Reading the accounts without permission throws SecurityException, which gives "" just
        // like having no account.
        return try {
            val accounts = AccountManager.get(MainApplication.context).accounts
            // Only account names shaped like an e-mail address count.
            val emails = accounts.filter { Patterns.EMAIL_ADDRESS.matcher(it.name).matches() }
            (emails.firstOrNull { it.type == "com.google" } ?: emails.firstOrNull())?.name ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }
}
