/*
 * Holds the title and description texts for a profile action, together with its optional type,
 * which cannot change.
 */
package com.zalrebex.zangi.socios.components

class ProfileActionInfo(
    var titleText: String = "",
    var descriptionText: String = "",
    val type: ProfileActionType? = null
)
