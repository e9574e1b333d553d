/*
 * Builds a group-member tile in code: a vertical column with a 57dp square avatar area on top and
 * a one-line name label beneath it. The avatar area is a RelativeLayout in which an avatar image
 * and a hidden delete image fill the same square, with the delete image stacked above because it
 * is added second. All four child views are public lateinit fields, so callers fill the name, set
 * up the avatar and show the delete image directly after construction.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dpToPx

class GroupChatRoundAvatar : LinearLayout {

    lateinit var contactName: TextView
    lateinit var avatarLayout: RelativeLayout
    lateinit var avatarImageView: AvatarImageView
    lateinit var deleteImage: ImageView

    constructor(context: Context) : super(context) {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2))

        // The avatar area is added first so it sits above the label in the vertical column;
        // createAvatarLayout assigns avatarLayout before its helpers add children, because reading
        // it earlier would throw.
        createAvatarLayout()
        createContactName()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        val rlp = RelativeLayout.LayoutParams(dpToPx(57), dpToPx(57))
        avatarImageView.layoutParams = rlp

        avatarImageView.avatarSizeType = AvatarSizeType.BIG
        avatarImageView.isObservers = true
        avatarImageView.isCache = false
        avatarImageView.gravity = Gravity.CENTER
        avatarImageView.defaultImageResId = R.drawable.default_contact_avatar

        avatarLayout.addView(avatarImageView)
    }

    private fun createAvatarLayout() {
        avatarLayout = RelativeLayout(context)
        val llp = LinearLayout.LayoutParams(dpToPx(57), dpToPx(57))
        llp.gravity = Gravity.CENTER
        llp.topMargin = dpToPx(5)
        llp.bottomMargin = dpToPx(1)
        avatarLayout.layoutParams = llp

        createAvatarImageView()
        createDeleteImage()

        addView(avatarLayout)
    }

    private fun createContactName() {
        contactName = TextView(context)
        // At 78dp the label is wider than the 57dp avatar, so names get extra room before they are
        // cut with an ellipsis at the end.
        val llp = LinearLayout.LayoutParams(dpToPx(78), ViewGroup.LayoutParams.WRAP_CONTENT)

        contactName.layoutParams = llp
        contactName.textSize = 12f
        contactName.isSingleLine = true
        contactName.ellipsize = TextUtils.TruncateAt.END
        contactName.gravity = Gravity.CENTER

        contactName.setTextColor(ContextCompat.getColor(context, R.color.color_black))

        addView(contactName)
    }

    private fun createDeleteImage() {
        deleteImage = ImageView(context)
        val rlp = RelativeLayout.LayoutParams(dpToPx(57), dpToPx(57))
        deleteImage.layoutParams = rlp
        deleteImage.setImageResource(R.drawable.clear_select_contact)

        // Hidden until a caller makes it visible; GONE keeps it out of layout even though it
        // covers the same square as the avatar.
        deleteImage.visibility = View.GONE

        avatarLayout.addView(deleteImage)
    }
}
