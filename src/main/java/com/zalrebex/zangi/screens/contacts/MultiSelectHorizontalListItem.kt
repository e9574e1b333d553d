/*
 * Shows one contact as a 30dp avatar inside a 44dp-tall vertical item. configureItem stores the
 * item's position and loads an avatar whose source is picked from the contact's data. Tapping the
 * avatar reports the stored position to a weakly held delegate. Because the position is
 * overwritten on every configure call, a reused view reports the position it was last bound to.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.items.ContactEntry
import com.zalrebex.zangi.utils.AvatarImageLoader
import java.lang.ref.WeakReference

class MultiSelectHorizontalListItem(context: Context): LinearLayout(context) {

    private lateinit var avatarImageView: ImageView
    /**
     * Stays 0 until configureItem is called.
     */
    private var position: Int = 0

    interface ItemClickDelegate {
        fun onItemClick(position: Int)
    }

    var delegate: WeakReference<ItemClickDelegate>? = null

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(44))
        createAvatarImageView()
    }


    private fun createAvatarImageView() {
        avatarImageView = ImageView(context)
        avatarImageView.id = R.id.avatar_icon
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The 30dp size plus 7dp top and bottom margins adds up to the 44dp item height set in
        // init.
        val layoutParams = LayoutParams(dpToPx(30), dpToPx(30))
        layoutParams.leftMargin = dpToPx(6)
        layoutParams.rightMargin = dpToPx(6)
        layoutParams.topMargin = dpToPx(7)
        layoutParams.bottomMargin = dpToPx(7)
        layoutParams.gravity = Gravity.CENTER
        avatarImageView.layoutParams = layoutParams
        avatarImageView.setOnClickListener(OnClickListener {
            delegate?.get()?.onItemClick(position)
        })
        addView(avatarImageView)
    }

    fun configureItem(item: ContactEntry, position: Int) {
        this.position = position
        // When the entry has no contact, nothing is loaded, and the view keeps whatever image it
        // showed before.
        item.contact?.let {
            // Sources are tried in this order: a non-empty ppUriSuffix, then the first number's
            // fullNumber, then the first number's number converted by PhoneUtils. For example, if
            // ppUriSuffix and fullNumber are both empty but number is set, the converted number is
            // used. If all of them are empty, avatarUrl stays null.
            var avatarUrl: String? = null
            if (!TextUtils.isEmpty(it.ppUriSuffix)) {
                avatarUrl = it.ppUriSuffix
            } else if (it.numbers != null && it.numbers.isNotEmpty()) {
                if (!TextUtils.isEmpty(it.numbers[0].fullNumber)) {
                    avatarUrl = it.numbers[0].fullNumber
                } else if (!TextUtils.isEmpty(it.numbers[0].number)) {
                    avatarUrl = PhoneUtils.toNumberWithoutPlus(
                        it.numbers[0].number,
                        PhoneUtils.getArmenianZipCode(),
                        true
                    )
                }
            }
            // The contact's name and a default avatar drawable are passed along with avatarUrl,
            // which may be null.
            AvatarImageLoader.loadImage(
                context,
                avatarImageView,
                avatarUrl,
                it.name,
                false,
                R.drawable.ic_default_contact_avatar,
                null
            )
        }
    }
}
