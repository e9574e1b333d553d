/*
 * Draws one row of a member list used to pick an owner: a small avatar, the member's name or phone
 * number, an admin label for any role other than member, and an optional loading animation beside
 * that label. configureItem binds a SelectOwnerItem to these children. onMeasure gives the avatar
 * and label exact sizes and the row a fixed height, and onLayout places them, mirrored when the
 * layout direction was right-to-left at construction. Taps go through the row's own onItemClicked
 * to the delegate, together with the bound position.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.MediaSender

/**
 * The row implements the click interface it is given and forwards its own clicks to that delegate.
 */
class SelectOwnerAdapterItem(context: Context, private val delegate: SelectOwnerClickDelegate) : ViewGroup(context), SelectOwnerClickDelegate {
    var position = 0
    /**
     * Null until the first configureItem call.
     */
    var source: SelectOwnerItem? = null
    /**
     * Read once at construction, so an existing row does not pick up a later change of layout
     * direction.
     */
    private var isRtl = LayoutDirectionManager.isRtl()
    private val numberTextView = TextView(context)
    private val roleTextView = TextView(context)
    private val avatarImageView = AvatarImageView(context)
    private val itemHeight = dpToPx(52)
    /**
     * Gap between the avatar and the name text.
     */
    private val numberTextViewLeftMargin = dpToPx(18)
    private val progressBarWidth = dpToPx(30)
    private val progressBarLeftMargin = dpToPx(10)
    /**
     * Stays null until a loading item is bound. Measure, layout and unbinding test this field so
     * that they never create the animation view.
     */
    private var _progressBar: LottieAnimationView? = null

    /**
     * Creates the animation view on first access, loads the loading animation and adds it as a
     * child; later accesses return the same view.
     */
    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context).also {
                    it.setAnimation("blue_loading_animation.json")
                    addView(it)
                }
            }

            return _progressBar!!
        }

    init {
        // The textSize setter takes scaled pixels, so these sizes follow the user's font scale.
        numberTextView.textSize = 16f
        numberTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        numberTextView.maxLines = 1
        numberTextView.ellipsize = TextUtils.TruncateAt.END
        addView(numberTextView)

        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView)

        roleTextView.textSize = 14f
        roleTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        roleTextView.maxLines = 1
        addView(roleTextView)

        // The position field is read when the tap happens, so the position from the latest bind is
        // sent.
        setOnClickListener {
            onItemClicked(position, this)
        }

        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    fun configureItem(position: Int, item: SelectOwnerItem) {
        this.position = position
        this.source = item
        // TextUtils.isEmpty is true for both null and empty text, so the phone number is shown
        // whenever no name is available.
        if (!TextUtils.isEmpty(item.name)) {
            numberTextView.text = item.name
        } else {
            numberTextView.text = item.phoneNumber
        }

        if (item.avatarUrl != null) {
            avatarImageView.loadAvatar(item.avatarUrl)
        } else {
            avatarImageView.loadAvatar(item.phoneNumber, false)
        }

        // Every role except MEMBER gets the admin label. Members get an empty string, so the label
        // is measured only 2dp wide.
        val role = if (item.role == MemberRole.MEMBER) "" else context?.getString(R.string.member_status_admin)
        roleTextView.text = role

        // The loading flag drives the animation the same way as in RoomSettingsAdapterItem: start
        // it and create it if needed, or stop and hide it only if it exists.
        if (item.isLoading) {
            progressBar.hidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else if (_progressBar != null) {
            progressBar.hidden(true)
            progressBar.loop(false)
            progressBar.cancelAnimation()
        }

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (isRtl) {
            // The role label's box extends 2dp above and 3dp below its centred position, taller
            // than its measured height.
            val roleTop = (measuredHeight - roleTextView.measuredHeight) / 2
            roleTextView.layout(
                0,
                roleTop - dpToPx(2),
                roleTextView.measuredWidth,
                roleTop + roleTextView.measuredHeight + dpToPx(3)
            )

            if (_progressBar != null) {
                val progressBarTop = (measuredHeight - progressBar.measuredHeight) / 2
                val progressBarLeft = roleTextView.measuredWidth + progressBarLeftMargin
                progressBar.layout(
                    progressBarLeft,
                    progressBarTop,
                    progressBarLeft + progressBar.measuredWidth,
                    progressBarTop + progressBar.measuredHeight
                )
            }

            val avatarTop = (measuredHeight - avatarImageView.measuredHeight) / 2
            val avatarLeft = measuredWidth - avatarImageView.measuredWidth
            avatarImageView.layout(avatarLeft, avatarTop, avatarLeft + avatarImageView.measuredWidth, avatarTop + avatarImageView.measuredHeight)

            val numberTextViewTop = (measuredHeight - numberTextView.measuredHeight) / 2
            // The name's left edge leaves room for the avatar, the 18dp gap and the name's
            // measured width. Its right edge stops 10dp before the avatar, so the laid-out width
            // comes to the measured width plus 8dp.
            val numberTextViewLeft = measuredWidth - (avatarImageView.measuredWidth + numberTextViewLeftMargin + numberTextView.measuredWidth)
            val numberTextViewRight = measuredWidth - avatarImageView.measuredWidth - progressBarLeftMargin
            // The name's box extends 1dp above and 2dp below its centred measured height.
            numberTextView.layout(numberTextViewLeft, numberTextViewTop - dpToPx(1), numberTextViewRight, numberTextViewTop + numberTextView.measuredHeight + dpToPx(2))
        } else {
            val avatarTop = (measuredHeight - avatarImageView.measuredHeight) / 2
            avatarImageView.layout(0, avatarTop, avatarImageView.measuredWidth, avatarTop + avatarImageView.measuredHeight)

            val roleTop = (measuredHeight - roleTextView.measuredHeight) / 2
            // Left-to-right order: the avatar is at the left edge, the role label at the right
            // edge, and the animation sits just before the label.
            val roleLeft = measuredWidth - roleTextView.measuredWidth
            roleTextView.layout(roleLeft, roleTop - dpToPx(2), roleLeft + roleTextView.measuredWidth, roleTop + roleTextView.measuredHeight + dpToPx(3))

            if (_progressBar != null) {
                val progressBarTop = (measuredHeight - progressBar.measuredHeight) / 2
                // For example, with width 1000, role 120, animation 90 and margin 30, the left
                // edge is 1000 - 120 - 90 - 60 = 730, so the animation spans 730 to 820.
                val progressBarLeft = (measuredWidth - roleTextView.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2)
                progressBar.layout(
                    progressBarLeft,
                    progressBarTop,
                    progressBarLeft + progressBar.measuredWidth,
                    progressBarTop + progressBar.measuredHeight
                )
            }

            val numberTextViewTop = (measuredHeight - numberTextView.measuredHeight) / 2

            val numberTextViewLeft = avatarImageView.measuredWidth + numberTextViewLeftMargin

            // The name's right edge first stops one margin before the role label: 1000 - 120 - 30
            // = 850 in the same example.
            val  promoRight = measuredWidth - roleTextView.measuredWidth - progressBarLeftMargin
            // When the animation exists, the edge also moves past it and two more margins, so 850
            // - 90 - 60 = 700, which is clear of the animation's start at 730.
            val numberTextViewRight = if (_progressBar != null) {
                promoRight - progressBar.measuredWidth - progressBarLeftMargin * 2
            } else {
                promoRight
            }

            numberTextView.layout(numberTextViewLeft, numberTextViewTop - dpToPx(1), numberTextViewRight, numberTextViewTop + numberTextView.measuredHeight + dpToPx(2))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val numberTextViewWidthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST)
        // The name's height is fixed to its text height plus 5dp.
        val numberTextViewHeightSpec = MeasureSpec.makeMeasureSpec(MediaSender.getTextHeight(numberTextView.text.toString(), numberTextView.paint) + dpToPx(5), MeasureSpec.EXACTLY)
        numberTextView.measure(numberTextViewWidthSpec, numberTextViewHeightSpec)

        // Uses the SMALL size, which matches the avatarSizeType set in init.
        val avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        val avatarWidthSpec = MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY)
        val avatarHeightSpec = MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY)
        avatarImageView.measure(avatarWidthSpec, avatarHeightSpec)

        // The role label gets an exact size: its text width plus 2dp, and its text height plus
        // 4dp.
        val roleTextViewWidthSpec = MeasureSpec.makeMeasureSpec(MediaSender.getTextWidth(roleTextView.text.toString(), roleTextView.paint) + dpToPx(2), MeasureSpec.EXACTLY)
        val roleTextViewHeightSpec = MeasureSpec.makeMeasureSpec(MediaSender.getTextHeight(roleTextView.text.toString(), roleTextView.paint) + dpToPx(4), MeasureSpec.EXACTLY)
        roleTextView.measure(roleTextViewWidthSpec, roleTextViewHeightSpec)

        // The animation is measured as a 30dp square, and only if it has been created.
        if (_progressBar != null) {
            val progressBarWidthSpec = MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY)
            val progressBarHeightSpec = MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY)
            progressBar.measure(progressBarWidthSpec, progressBarHeightSpec)
        }
        // The height is always itemHeight, whatever height spec the parent passes.
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }

    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        delegate.onItemClicked(position, item)
    }
}
