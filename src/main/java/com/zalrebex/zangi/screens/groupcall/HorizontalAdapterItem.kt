/*
 * Provides a horizontal list cell that wraps a round avatar-and-name view for one contact. confige
 * picks the label and the avatar source. A usable extId goes straight to the avatar view.
 * Otherwise the contact's first phone number is used through a queued load task that this item
 * keeps, so a later load cancels the earlier task. The task's listener stores the bitmap and shows
 * it when it is ready.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.GroupChatRoundAvatar
import java.lang.ref.WeakReference

class HorizontalAdapterItem(context: Context) : FrameLayout(context) {

    var layout: GroupChatRoundAvatar = GroupChatRoundAvatar(context)
    /**
     * The last avatar task this item posted. It is cancelled before another one is queued.
     */
    private var task: AvatarImageView.Companion.AvatarLoadTask? = null
    private var avatarBitmap: Bitmap? = null

    /**
     * A null bitmap is stored, but the image already shown stays in place.
     */
    private fun setAvatarBitmap(avatarBitmap: Bitmap?) {
        this.avatarBitmap = avatarBitmap
        if (avatarBitmap != null) {
            layout.avatarImageView.setBitmapToView(avatarBitmap)
        }
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(layout)
    }

    fun confige(wrapper: ContactWrapper) {
        // Name priority is the contact's name, then firstName, else the empty string. With no
        // contactObj the label is empty.
        var name: String? = ""
        wrapper.contactObj?.let {
            if (!it.name.isNullOrEmpty()) {
                name = it.name
            } else if (!it.firstName.isNullOrEmpty()) {
                name = it.firstName
            }
        }
        // The wrapper's own extId wins over the contact's.
        val extId = wrapper.extId ?: wrapper.contactObj?.extId

        // 0 and -1 are treated like a missing id. The fallback reads numbers[0], so the contact
        // needs at least one number or indexing throws.
        if (extId == null || extId == 0L || extId == -1L) {
            if (wrapper.contactObj != null) {
                loadAvatar(wrapper.contactObj!!.numbers[0].number)
            } else {
                layout.avatarImageView.loadAvatar(0)
            }

        } else {
            layout.avatarImageView.loadAvatar(extId)
        }
        layout.contactName.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        layout.contactName.text = name
    }

    fun loadAvatar(number: String?, forceReload: Boolean = false) {
        // A null number returns before the old task is cancelled, so an earlier load may still
        // deliver its bitmap.
        if (number == null) {
            return
        }
        if (task != null) {
            task!!.cancel()
        }
        val loadParams = AvatarImageView.Companion.AvatarLoadParams()
        loadParams.key = number
        loadParams.forceRefresh = forceReload
        loadParams.contextRef = WeakReference(context)
        loadParams.sizeType = AvatarSizeType.BIG
        loadParams.useCache = true
        loadParams.listener = (object : AvatarAndNameImage.BitmapReadyListener {
            // The type flag is ignored, and every ready bitmap is shown.
            override fun onBitmapReady(bitmap: Bitmap, type: Boolean) {
                setAvatarBitmap(bitmap)
            }
        })
        task = AvatarImageView.Companion.AvatarLoadTask(loadParams)
        AvatarImageView.getQueue().post(task!!)
    }

}
