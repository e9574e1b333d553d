/*
 * Declares one callback that receives a nullable Boolean status.
 */
package com.zalrebex.zangi.core.services.impl

interface ProfileSaveCallback {
    fun onStatusChanged(status: Boolean?)
}
