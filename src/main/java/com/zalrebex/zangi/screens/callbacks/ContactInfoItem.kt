package com.zalrebex.zangi.screens.callbacks

import com.zalrebex.zangi.core.model.contact.Profile

/**
 * Contract for an item shown on a contact info page; the position set here is what the getter
 * returns.
 */
interface ContactInfoItem {
    fun getItemviewType(): Int
    fun getInfoPageItemPostition(): Int
    fun setInfoPageItemPostition(infoPageItemPostition: Int)
    fun setUSerProfile(userProfile: Profile?)
    fun getUserProfile(): Profile?
}
