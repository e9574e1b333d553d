/*
 * Draws one forward-target row in code: a horizontal LinearLayout holding an avatar image followed
 * by a one-line name. The init block builds both children, so avatarImg and name exist before any
 * configureItem call. configureItem binds a ForwardItem by storing its position, setting the name
 * and loading the avatar through AvatarImageLoader. A tap on the row reports the stored position
 * to delegate.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.ForwardItem

class TransferContactListItem(context: Context?) : LinearLayout(context) {

    lateinit var avatarImg: ImageView
    lateinit var name: TextView
    /**
     * Stays null until configureItem runs, so a tap before binding reports null to the delegate.
     */
    var position: Int? = null
    var delegate: OnContactClickListener? = null

    init {
        orientation = HORIZONTAL
        this.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Only the start padding comes from a dimension resource, falling back to 0 when context
        // is null; the other sides are fixed dp values.
        setPadding(
            context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0,
            dpToPx(4),
            dpToPx(10),
            dpToPx(4)
        )
        // Reads delegate and position at tap time, so both can be set after construction; with no
        // delegate the tap does nothing.
        setOnClickListener {
            delegate?.onItemClick(position)
        }

        // Order matters: the avatar is added first, so it sits left of the name in the horizontal
        // layout.
        createAvatarImg()
        createName()
    }

    private fun createAvatarImg() {
        avatarImg = ImageView(context).apply {
            isClickable = false
            isSaveEnabled = true
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.chat_default_avatar)

            // Width and height use the same dimension, so the avatar is square.
            val avatarWidth = context?.resources?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0
            val avatarHeight = context?.resources?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0

            val lp = LinearLayout.LayoutParams(avatarWidth, avatarHeight).apply {
                rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
                // marginEnd exists only from API 17, so older devices rely on rightMargin alone;
                // both get the same padding value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
                }
            }

            layoutParams = lp
        }
        addView(avatarImg)
    }

    private fun createName() {
        name = TextView(context)
        name.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        name.textSize = 16f

        // Long names are cut to one line ending in an ellipsis.
        name.ellipsize = TextUtils.TruncateAt.END
        name.maxLines = 1

        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
        }

        name.layoutParams = lp

        addView(name)
    }

    /**
     * Both branches reload the avatar, so a reused row never keeps the previous item's image.
     */
    fun configureItem(item: ForwardItem,pos: Int) {
        position = pos
        val contactObj = item.contact
        if (contactObj != null) {
            name.text = contactObj.name
            // Avatar key: the profile picture suffix, else the first number of the contact
            val ppUriSuffix =
                if (!TextUtils.isEmpty(contactObj.ppUriSuffix)) {
                    contactObj.ppUriSuffix
                } else {
                    // Only the first number is checked: its fullNumber is preferred, otherwise its
                    // raw number is passed through PhoneUtils.toNumberWithoutPlus.
                    val contactNumberList = contactObj.numbers
                    if (contactNumberList != null && contactNumberList.isNotEmpty()) {
                        if (!TextUtils.isEmpty(contactNumberList[0].fullNumber)) {
                            contactNumberList[0].fullNumber
                        } else if (!TextUtils.isEmpty(contactNumberList[0].number)) {
                            PhoneUtils.toNumberWithoutPlus(
                                contactNumberList[0].number,
                                PhoneUtils.getArmenianZipCode(),
                                true
                            )
                        } else {
                            // The first number has neither value, so there is no key and the
                            // loader gets only the contact name.
                            null
                        }
                    } else {
                        null
                    }
                }
            // The default avatar resource is passed along with the key and name.
            AvatarImageLoader.loadImage(
                context,
                avatarImg,
                ppUriSuffix,
                contactObj.name,
                false,
                R.drawable.chat_default_avatar,
                null
            )
        } else {
            // With no contact, the item's title is shown and the loader gets neither a key nor a
            // name.
            name.text = item.title
            AvatarImageLoader.loadImage(
                context,
                avatarImg,
                null,
                null,
                false,
                R.drawable.chat_default_avatar,
                null
            )
        }
    }

    /**
     * Receives the bound position, or null if the row was never configured.
     */
    interface OnContactClickListener {
        fun onItemClick(pos: Int?)
    }

}
