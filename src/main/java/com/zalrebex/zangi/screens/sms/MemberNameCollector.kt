/*
 * Resolves a display name for each chat member and appends a (name, number) pair to the shared
 * names list. When every member is done, it posts ContactFilterUpdater to the main handler. A name
 * comes from the first available source: a cached contact, a non-empty profile nickname, the
 * member's own nickname, or an empty string. The current user gets the localized me text.
 */
package com.zalrebex.zangi.screens.sms

import android.text.TextUtils
import android.util.Pair

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.utils.PhoneUtils

internal class MemberNameCollector(
    val fragment: ConversationFragment,
    private val members: List<ChatMember>?,
    val names: ArrayList<Pair<String, String>>
) : Runnable {

    override fun run() {
        // A null member list throws here.
        for (member in members!!) {
            val mem_id = member.memberJid
            val name: String
            // A member whose jid contains the identity username counts as the current user; this
            // is a substring test, not equality.
            if (!mem_id.contains(fragment.identityUsername)) {
                val contact = com.zalrebex.zangi.core.utils.contactcache.ContactCache.findContactByNumber(member.memberJid, member.memberEmail)
                if (contact == null) {
                    val profile = ProfileServiceImpl.getInstance().getProfile(PhoneUtils.getNumberFromJid(mem_id))
                    name = if (profile != null && !TextUtils.isEmpty(profile.nickName)) {
                        profile.nickName
                    } else {
                        member.memberNikeName?.toString() ?: ""
                    }
                } else {
                    name = contact.name
                }
            } else {
                name = fragment.resources.getString(R.string.me_text)
            }
            val item = Pair(name, PhoneUtils.getNumberFromJid(member.memberJid))
            names.add(item)
        }

        // Posted only after the loop, so the updater sees the complete list.
        MainApplication.mainHandler.post(ContactFilterUpdater(this))
    }
}
