/*
 * Receives a loaded profile, which may arrive as null.
 */
package com.zalrebex.zangi.listener

import com.zalrebex.zangi.core.model.contact.Profile

interface ProfileListener {
    fun onProfileLoaded(profile: Profile?)
}
