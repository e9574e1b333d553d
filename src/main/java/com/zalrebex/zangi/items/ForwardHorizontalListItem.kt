/*
 * Draws one avatar cell of a horizontal forward-target list. The cell is a vertical LinearLayout
 * holding a single ImageView. configureItem stores the row position and fills the image from
 * either a conversation or a contact. A tap on the avatar reports that stored position to the
 * listener held weakly in delegate. configureItem must run before a tap is meaningful, because
 * position starts at 0.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.ForwardItem
import java.lang.ref.WeakReference

class ForwardHorizontalListItem(context: Context?) : LinearLayout(context) {
    private lateinit var avatarImageView: ImageView
    private var position = 0
    var delegate: WeakReference<PositionClickListener>? = null

    interface PositionClickListener {
        fun onPositionClick(position: Int)
    }

    init {
        orientation = VERTICAL
        // The fixed 44dp height equals the 30dp avatar plus its 7dp top and bottom margins.
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(44))
        createAvatarImageView()
    }

    private fun createAvatarImageView() {
        avatarImageView = ImageView(context)
        avatarImageView.id = R.id.avatar_icon
        // setOnClickListener below makes the view clickable again, so this false setting does not
        // block taps.
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val layoutParams = LayoutParams(dpToPx(30), dpToPx(30)).apply {
            leftMargin = dpToPx(6)
            rightMargin = dpToPx(6)
            topMargin = dpToPx(7)
            bottomMargin = dpToPx(7)
            gravity = Gravity.CENTER
        }
        avatarImageView.layoutParams = layoutParams
        // If the listener has been collected or delegate is null, the tap is silently dropped.
        avatarImageView.setOnClickListener {
            delegate?.get()?.onPositionClick(position)
        }
        addView(avatarImageView)
    }

    /**
     * System messages are skipped, so no image is set for them. Groups load their file uid with
     * the group fallback. Personal chats need a non-null profile and use the default resource when
     * the number is empty. Any other conversation loads only when e164number is non-empty.
     */
    private fun fillChatContact(conversation: Conversation) {
        if (!conversation.isSystemMessage) {
            var contactImage: String? = null
            // The lookup uses both the jid and the display email of the conversation.
            val item = ZangiEngine.getInstance().connectionService.contactsCache.findContactByNumber(conversation.conversationJid, conversation.displayEmail)
            if (conversation.isGroup) {
                val group = conversation.zangiGroup
                contactImage = group?.filedUid
                AvatarImageLoader.loadImage(context, avatarImageView, contactImage, null, true, R.drawable.group_chat_default_avatar)
            } else if (conversation.isPersonal) {
                val myProfile = ZangiEngine.getInstance().locationService.myProfile
                if (myProfile != null) {
                    contactImage = conversation.e164number
                    if (!TextUtils.isEmpty(contactImage)) {
                        AvatarImageLoader.loadImage(context, avatarImageView, contactImage, null, false, R.drawable.ic_default_contact_avatar)
                    } else {
                        avatarImageView.setImageResource(R.drawable.ic_default_contact_avatar)
                    }
                }
            } else {
                if (item != null) {
                    contactImage = conversation.e164number
                    if (!TextUtils.isEmpty(contactImage)) {
                        AvatarImageLoader.loadImage(context, avatarImageView, contactImage, null, false, R.drawable.ic_default_contact_avatar)
                    }
                } else {
                    contactImage = conversation.e164number
                    if (!TextUtils.isEmpty(contactImage)) {
                        AvatarImageLoader.loadImage(context, avatarImageView, contactImage, null, false, R.drawable.ic_default_contact_avatar)
                    }
                }
            }
        }
    }

    /**
     * A conversation, when present, takes precedence over the contact. When both are null, the
     * image is left untouched.
     */
    fun configureItem(item: ForwardItem, position: Int) {
        this.position = position
        val conv = item.conversation
        if (conv == null) {
            if (item.contact != null) {
                var contactImage: String? = null
                val contact = item.contact
                // Without a profile picture suffix, the first number of the contact is used instead
                contactImage = if (!TextUtils.isEmpty(contact?.ppUriSuffix)) contact?.ppUriSuffix
                else {
                    // For example, with no suffix and numbers[0].fullNumber empty but number set,
                    // the local number is converted by PhoneUtils using the Armenian zip code. If
                    // there are no numbers, the key stays null.
                    if (contact?.numbers != null && contact.numbers.size > 0) {
                        if (!TextUtils.isEmpty(contact.numbers[0].fullNumber)) {
                            contact.numbers[0].fullNumber
                        } else if (!TextUtils.isEmpty(contact.numbers[0].number)) {
                            PhoneUtils.toNumberWithoutPlus(contact.numbers[0].number, PhoneUtils.getArmenianZipCode(), true)
                        } else null
                    } else null
                }
                // Unlike the conversation path, this call passes the contact name and an extra
                // null argument to the loader.
                AvatarImageLoader.loadImage(context, avatarImageView, contactImage, contact?.name, false, R.drawable.ic_default_contact_avatar, null)
            }
        } else {
            fillChatContact(conv)
        }
    }
}
