package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.utils.UserProfileHelper

/**
 * Prefix that scopes stored keys to the signed-in user.
 */
object KeyStorage {
    /**
     * A missing username gives "."; username "u1" gives "u1.".
     */
    fun getKeyPrefix(): String = (UserProfileHelper.getUsername() ?: "") + "."
}
