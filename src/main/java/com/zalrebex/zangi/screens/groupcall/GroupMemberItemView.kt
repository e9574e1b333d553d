/*
 * Draws a fixed-height list row showing a member's avatar, display name and a checkbox, laid out
 * by hand for either left-to-right or right-to-left direction. configureItem fills the row and
 * stores its position. Taps on the row and on the checkbox both report that position and this view
 * to the delegate. onMeasure sizes the children, limiting the name's width to the space the
 * avatar, checkbox and margins leave. onLayout then places the children using those measured
 * sizes.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.widget.CustomCheckBox

class GroupMemberItemView(mContext: Context) : FrameLayout(mContext) {
    private val avatarImageView: AvatarImageView = AvatarImageView(context)
    private val nameTextView: TextView = TextView(context)
    val checkBox: CustomCheckBox
    private var avatarSize: Int
    private val itemHeight: Int
    private val leftRightMargin: Int
    /**
     * Receives clicks; with no delegate set, clicks do nothing.
     */
    var delegate: ItemClickDelegate? = null

    private lateinit var staticLayout: StaticLayout
    private var position = 0
    /**
     * Read once at construction, so a later direction change does not move the children.
     */
    private var isRtl = LayoutDirectionManager.isRtl()
    /**
     * Lays out the current text across the full row width; its height only caps the name's
     * measured height in onMeasure.
     */
    private fun createLayout(w: Int, view: TextView): Boolean {
        staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(view.text, 0, view.text.length, view.paint, w).build()
        } else {
            StaticLayout(view.text, 0, view.text.length, view.paint, w, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
        return true
    }

    fun configureItem(position: Int, item: ChatMember) {
        // Stored so that click callbacks report the row's most recently bound position.
        this.position = position
        avatarImageView.loadAvatar(item.number, false)
        nameTextView.text = item.displayName
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            // In right-to-left mode the checkbox sits flush at the left edge with no margin and
            // the avatar sits flush right. The name ends one margin left of the avatar, and all
            // three are centered vertically in the row.
            checkBox.layout(0, (measuredHeight - checkBox.measuredHeight) / 2, 0 + checkBox.measuredWidth, (measuredHeight - checkBox.measuredHeight) / 2 + checkBox.measuredHeight)
            avatarImageView.layout(measuredWidth - avatarImageView.measuredWidth, (measuredHeight - avatarImageView.measuredHeight) / 2 - dpToPx(1), measuredWidth - avatarImageView.measuredWidth + avatarImageView.measuredWidth, (measuredHeight - avatarImageView.measuredHeight) / 2 + avatarImageView.measuredHeight + dpToPx(1))
            nameTextView.layout(measuredWidth - avatarImageView.measuredWidth - leftRightMargin - nameTextView.measuredWidth, (measuredHeight - nameTextView.measuredHeight) / 2,
                    measuredWidth - avatarImageView.measuredWidth - leftRightMargin - dpToPx(2), (measuredHeight - nameTextView.measuredHeight) / 2 + nameTextView.measuredHeight + dpToPx(2))
        } else {
            // Left-to-right mode uses fixed offsets. The avatar sits 2dp from the top, and the
            // 30dp checkbox spans 11dp to 41dp, which centers it in the 52dp row. The name is
            // centered on the avatar between them.
            avatarImageView.layout(leftRightMargin, dpToPx(2), leftRightMargin + avatarSize, dpToPx(2) + avatarSize)
            checkBox.layout(measuredWidth - dpToPx(30) - leftRightMargin, dpToPx(11), measuredWidth - leftRightMargin, dpToPx(41))
            nameTextView.layout(leftRightMargin * 2 + avatarSize, dpToPx(2) + (avatarSize - nameTextView.measuredHeight) / 2,
                    measuredWidth - dpToPx(30) - leftRightMargin * 2, dpToPx(2) + (avatarSize - nameTextView.measuredHeight) / 2 + nameTextView.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        avatarImageView.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.AT_MOST))
        checkBox.measure(MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST))
        createLayout(width, nameTextView)


        // Four margins, the avatar and the checkbox are subtracted to leave room for the name. For
        // example, a 1080px row at density 3 with a 120px avatar leaves 1080 - 216 - 120 - 90 =
        // 654px.
        val maxWidth = width - leftRightMargin * 4 - avatarSize - dpToPx(30)
        val mw = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
        val mh = MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST)
        nameTextView.measure(mw, mh)

        // The height is always 52dp, whatever the parent's height spec.
        setMeasuredDimension(width, itemHeight)
    }

    interface ItemClickDelegate {
        fun onItemClick(itemPosition: Int, view: GroupMemberItemView)
    }

    init {
        avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        itemHeight = dpToPx(52)
        leftRightMargin = dpToPx(18)
        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView)

        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))

        checkBox = CustomCheckBox(mContext)
        checkBox.hasBackGround = false
        checkBox.isCheked = false
        // A checkbox click reports the same position and view as a row click.
        checkBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.onItemClick(position, this@GroupMemberItemView)
            }

        })
        addView(checkBox)
        addView(nameTextView)

        setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.onItemClick(position, this@GroupMemberItemView)
            }
        })
    }
}
