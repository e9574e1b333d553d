/*
 * Holds display details for one number: name, type, status, source object, and several boolean
 * flags.
 */
package com.zalrebex.zangi.items

data class InfoNumberItemSource(
    var number: String?,
    var displayName: String?,
    var type: String?,
    var status: String?,
    var isInternal: Boolean,
    var isFavorite: Boolean,
    var source: Any?,
    var isHighlight: Boolean,
    var isIdNumber: Boolean
)
