/*
 * Holds an invite request's texts, count, timestamp and expanded flag; as a Typed item it always
 * reports GalleryObjectType.LIST_HEADER, whatever its contents.
 */
package com.zalrebex.zangi.socios.components

import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.utils.Typed

class InviteRequestItem: Typed {
    var title: String? = null
    var subtitle: String? = null
    var footer: String? = null
    var count: Long? = null
    var timestamp: Long? = null
    var expanded: Boolean = false

    override fun getType(): GalleryObjectType {
        return GalleryObjectType.LIST_HEADER
    }
}
