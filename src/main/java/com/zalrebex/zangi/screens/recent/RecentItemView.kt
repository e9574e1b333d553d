/*
 * Builds one recent-calls list row entirely in code, without inflating XML. It places an avatar
 * with an online dot at the start, a vertical text column with the display number and call count
 * in the middle, a horizontal block at the end holding the date, an info button and a join pill,
 * and a bottom divider. Every child view is created once in init and exposed through lateinit
 * fields, so a caller can fill text, images and visibility later. Sibling placement relies on
 * RelativeLayout rules that point at the ids avatar_image and recent_info, so those ids must stay
 * set on those views.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView

/**
 * The row itself is the RelativeLayout. The avatar, dot, text column, info block and divider are
 * its direct children, while the text lines and info controls sit inside their own LinearLayouts.
 */
class RecentItemView(context: Context): RelativeLayout(context) {
    lateinit var avatarImg: AvatarImageView
    lateinit var recentDate: TextView
    lateinit var tvDisplayNumber: TextView
    lateinit var tvRecentCallCount: TextView
    lateinit var recentInfoImg: ImageView
    private lateinit var displayNumberLayout: LinearLayout
    lateinit var recentInfoLayout: LinearLayout
    lateinit var joinTxt: TextView
    lateinit var joinLayout: FrameLayout
    /**
     * Starts GONE in createOnlineStatusView and nothing in this class makes it visible, so the
     * owner must toggle it.
     */
    lateinit var _isOnlineStatusView: View
    lateinit var divider: View
    /**
     * Used as both width and height, so the status dot is square.
     */
    val ONLINE_STATUS_SIZE = 9.dpToPx()

    init {
        createRecentItemView()
    }

    private fun createRecentItemView() {
        // The minimum height keeps rows uniform even when both text lines are short. Only
        // horizontal padding is set, so vertical centering comes from the CENTER_VERTICAL rules on
        // the children.
        minimumHeight = 75.dpToPx()
        this.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.setPadding(16.dpToPx(), 0, 16.dpToPx(), 0)
        layoutParams = params
        // The avatar_image and recent_info ids only need to exist before layout, because
        // RelativeLayout resolves its rules at measure time. displayNumberLayout and
        // recentInfoLayout, however, must be assigned before their children are created, or the
        // lateinit access throws.
        createAvatarImage()
        createOnlineStatusView()
        createDisplayNumberLayout()
        createRecentInfoLayout()
        createDivide()
    }

    private fun createAvatarImage() {
        avatarImg = AvatarImageView(context)
        avatarImg.id = R.id.avatar_image
        avatarImg.avatarSizeType = AvatarSizeType.SMALL
        val params = LayoutParams(40.dpToPx(), 40.dpToPx())
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
        params.rightMargin =context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
        // From API 17, start and end margins take priority over left and right in direction-aware
        // resolution. Both pairs hold the same values, so a left-to-right row looks the same on
        // every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
            params.marginStart = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
        }
        avatarImg.gravity = Gravity.CENTER
        avatarImg.layoutParams = params
        addView(avatarImg)
    }

    private fun createDisplayNumber() {
        tvDisplayNumber = TextView(context)
        tvDisplayNumber.id = R.id.recent_display_number
        tvDisplayNumber.ellipsize = TextUtils.TruncateAt.END
        tvDisplayNumber.setSingleLine(true)
        tvDisplayNumber.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        TextViewCompat.setTextAppearance(tvDisplayNumber, R.style.ContactNameSemiBold)
        // The color is set after the text appearance so it wins over any color that the
        // ContactNameSemiBold style carries.
        tvDisplayNumber.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tvDisplayNumber.layoutParams = params
        displayNumberLayout.addView(tvDisplayNumber)
    }

    private fun createDisplayNumberLayout() {
        displayNumberLayout = LinearLayout(context)
        displayNumberLayout.orientation = LinearLayout.VERTICAL
        displayNumberLayout.gravity = Gravity.CENTER_VERTICAL
        val params = LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Anchoring to both recent_info and avatar_image bounds the column's width. Long
            // numbers therefore ellipsize at the end instead of running under the date and
            // buttons.
            params.addRule(START_OF, R.id.recent_info)
        } else {
            params.addRule(LEFT_OF, R.id.recent_info)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(END_OF, R.id.avatar_image)
        } else {
            params.addRule(RIGHT_OF, R.id.avatar_image)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // The start margin is measured from the avatar's end edge and is added on top of the
        // avatar's own end margin.
        val margin = 34.dpToPx()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = margin
        } else {
            params.leftMargin = margin
        }
        displayNumberLayout.layoutParams = params
        // Children are added in call order, so the number line sits above the call count in the
        // vertical column.
        createDisplayNumber()
        createRecentCallCount()
        addView(displayNumberLayout)
    }

    private fun createDivide() {
        divider = View(context)
        divider.setBackgroundResource(R.color.divider_color)
        // The height is a raw 1 pixel with no dpToPx conversion, so the line stays one pixel thick
        // at any density. END_OF the avatar makes it start after the avatar rather than at the row
        // edge.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, 1)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(END_OF, R.id.avatar_image)
        } else {
            params.addRule(RIGHT_OF, R.id.avatar_image)
        }
        divider.layoutParams = params
        addView(divider)
    }

    private fun createJoinLayout() {
        joinLayout = FrameLayout(context)
        // The fixed height keeps the join background the same size whatever the text measures. Its
        // width follows joinTxt plus that view's side margins.
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, 28.dpToPx())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(ALIGN_PARENT_END)
        } else {
            params.addRule(ALIGN_PARENT_RIGHT)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.rightMargin = 8.dpToPx()
        joinLayout.layoutParams = params
        joinLayout.setBackgroundResource(R.drawable.join_in_recent_background)
        createJoinTxt()
        recentInfoLayout.addView(joinLayout)
    }

    /**
     * joinLayout must already be assigned before this runs, since the text is added straight into
     * it.
     */
    private fun createJoinTxt() {
        joinTxt = TextView(context)
        val params = FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = 16.dpToPx()
        params.rightMargin = 16.dpToPx()
        params.gravity = Gravity.CENTER
        joinTxt.layoutParams = params
        joinTxt.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        joinTxt.textSize = 13F
        joinTxt.gravity = Gravity.CENTER
        joinTxt.text = context.getString(R.string.join)
        joinLayout.addView(joinTxt)
    }

    private fun createOnlineStatusView() {
        _isOnlineStatusView = View(context)
        _isOnlineStatusView.background = ContextCompat.getDrawable(context, R.drawable.sc_online_status_back)
        _isOnlineStatusView.visibility = View.GONE
        val params = LayoutParams(ONLINE_STATUS_SIZE, ONLINE_STATUS_SIZE)
        // The 40 matches the avatar's width, so the dot's start margin is the avatar width plus 2
        // from the content start. BELOW with a top margin places the dot under the avatar rather
        // than over it.
        val margin = 40.dpToPx() + 2.dpToPx()
        params.addRule(BELOW, R.id.avatar_image)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = margin
        } else {
            params.leftMargin = margin
        }
        params.topMargin = 10.dpToPx()
        _isOnlineStatusView.layoutParams = params
        addView(_isOnlineStatusView)
    }

    /**
     * The count is kept to one line with an end ellipsis. compoundDrawablePadding only has an
     * effect if a compound drawable is set on this view elsewhere.
     */
    private fun createRecentCallCount() {
        tvRecentCallCount = TextView(context)
        tvRecentCallCount.id = R.id.recent_call_count
        tvRecentCallCount.compoundDrawablePadding = 6.dpToPx()
        tvRecentCallCount.setPadding(0, 2.dpToPx(), 0, 0)
        tvRecentCallCount.maxLines = 1
        tvRecentCallCount.textSize = 14F
        tvRecentCallCount.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        tvRecentCallCount.ellipsize = TextUtils.TruncateAt.END
        tvRecentCallCount.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tvRecentCallCount.layoutParams = params
        displayNumberLayout.addView(tvRecentCallCount)
    }

    private fun createRecentDate() {
        recentDate = TextView(context)
        recentDate.id = R.id.recent_date
        recentDate.textSize = 12F
        recentDate.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // A null family combined with ITALIC selects the default typeface in its italic style.
        recentDate.setTypeface(null, Typeface.ITALIC)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The start margin separates the date from the display-number column, and the end margin
        // separates it from the info button.
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        params.rightMargin = 8.dpToPx()
        recentDate.layoutParams = params
        recentInfoLayout.addView(recentDate)
    }

    private fun createRecentInfoImage() {
        recentInfoImg = ImageView(context)
        recentInfoImg.id = R.id.recent_info_button
        recentInfoImg.setBackgroundResource(R.drawable.circle_backgrount_ripple)
        recentInfoImg.setPadding(8.dpToPx(), 8.dpToPx(), 8.dpToPx(), 8.dpToPx())
        recentInfoImg.setImageResource(R.drawable.ic_sc_information_circle_big_black)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        recentInfoImg.layoutParams = params
        recentInfoLayout.addView(recentInfoImg)
    }

    /**
     * The block is a LinearLayout with the default horizontal orientation, so the date, info
     * button and join pill appear in the order they are created below. Its id is what the
     * display-number column anchors against.
     */
    fun createRecentInfoLayout() {
        recentInfoLayout = LinearLayout(context)
        recentInfoLayout.id = R.id.recent_info
        recentInfoLayout.gravity = Gravity.CENTER
        // The minimum height reuses the padding dimension, so an empty block still reserves that
        // height.
        recentInfoLayout.minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.padding)
        val params = LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(ALIGN_PARENT_END)
        } else {
            params.addRule(ALIGN_PARENT_RIGHT)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        recentInfoLayout.layoutParams = params
        createRecentDate()
        createRecentInfoImage()
        createJoinLayout()
        addView(recentInfoLayout)
    }
}
