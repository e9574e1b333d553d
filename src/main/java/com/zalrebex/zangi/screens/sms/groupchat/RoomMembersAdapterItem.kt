/*
 * Builds one selectable member row of fixed height: avatar, one-line name, an optional type label,
 * an optional loading animation and a check box. configureItem fills the row from a
 * RoomMemberInfo, keeps that item in source, and sets the enabled, checked and loading state.
 * Tapping either the row or the check box sends the stored position and this view to the delegate
 * through onItemClicked. The type label and the animation are created by their getters the first
 * time an item needs them, and they remain children afterwards. onMeasure and onLayout handle
 * these two views only when their backing fields are non-null, and the name takes whatever width
 * the other views leave.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.annotation.SuppressLint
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
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.show
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.utils.MediaSender.getTextHeight
import com.zalrebex.zangi.utils.MediaSender.getTextWidth

@SuppressLint("ViewConstructor")
class RoomMembersAdapterItem(context: Context, private val delegate: ItemClickListener) : ViewGroup(context), ItemClickListener {
    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    private var isRtl = LayoutDirectionManager.isRtl()
    val checkBox = CustomCheckBox(context)
    /**
     * Set by configureItem and passed back on every click, so it must be updated whenever the row
     * is rebound.
     */
    private var position: Int = 0
    /**
     * Assigned in configureItem; reading it before the first configureItem call throws.
     */
    lateinit var source: RoomMemberInfo
    private val itemHeight = dpToPx(52)
    private val progressBarWidth = dpToPx(30)
    private val progressBarLeftMargin = dpToPx(10)
    private val leftRightMargin = dpToPx(18)
    private var _progressBar: LottieAnimationView? = null
    /**
     * Both backing fields stay null until first needed, and their null checks decide whether each
     * view takes part in measuring and layout.
     */
    private var _typeTextView: TextView? = null

    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context)
                _progressBar!!.setAnimation("blue_loading_animation.json")
                addView(_progressBar)
            }

            return _progressBar as LottieAnimationView
        }

    /**
     * The first read creates and adds the label view, so read it only where a label should exist.
     */
    private val typeTextView: TextView
        get() {
            if (_typeTextView == null) {
                _typeTextView = TextView(context)
                _typeTextView!!.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
                _typeTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.about_zangi_row_end_margin))
                addView(_typeTextView)
            }

            return _typeTextView as TextView
        }

    init {
        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView)
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        addView(nameTextView)
        checkBox.isClickable = true
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        // The check box has its own listener, so a tap on it reports the same position and row as
        // a tap elsewhere on the row.
        checkBox.setOnClickListener {
            onItemClicked(this.position, this)
        }
        addView(checkBox)

        setOnClickListener { v ->
            onItemClicked(this.position, this)
        }

        // Resolves the theme's selectableItemBackground so the row shows the platform's press
        // feedback.
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        setBackgroundResource(typedValue.resourceId)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            // RTL: the check box sits at the left edge, the label and the animation both start
            // just right of it, and the avatar sits at the right edge, each vertically centred.
            val ctop = (measuredHeight - checkBox.measuredHeight) / 2
            checkBox.layout(0, ctop, 0 + checkBox.measuredWidth, ctop + checkBox.measuredHeight)
            val rl = checkBox.measuredWidth + progressBarLeftMargin
            if (_typeTextView != null) {
                val mtop = (measuredHeight - typeTextView.measuredHeight) / 2
                typeTextView.layout(rl, mtop - dpToPx(3), rl + typeTextView.measuredWidth, mtop + typeTextView.measuredHeight + dpToPx(3))
            }
            if (_progressBar != null) {
                val ntop = (measuredHeight - progressBar.measuredHeight) / 2
                progressBar.layout(rl, ntop, rl + progressBar.measuredWidth, ntop + progressBar.measuredHeight)
            }
            val atop = (measuredHeight - avatarImageView.measuredHeight)/2
            val al = measuredWidth - avatarImageView.measuredWidth
            avatarImageView.layout(al, atop - dpToPx(1), al + avatarImageView.measuredWidth, atop + avatarImageView.measuredHeight + dpToPx(1))
            val right = measuredWidth - avatarImageView.measuredWidth - leftRightMargin
            var nl = checkBox.measuredWidth + progressBarLeftMargin
            if (_typeTextView != null) {
                nl = nl + typeTextView.measuredWidth + progressBarLeftMargin
            }
            if (_progressBar != null) {
                nl = nl + progressBar.measuredWidth + (progressBarLeftMargin * 2)
            }
            val ntop = (measuredHeight - nameTextView.measuredHeight) / 2
            // The name ends 2 dp short of the gap before the avatar, and its left edge is the
            // larger of nl and the point where its measured width would end at that gap. Short
            // names therefore sit next to the avatar, and long ones are cut at nl; for example,
            // with a 1000 px width, a 120 px avatar, a 54 px margin and a 300 px name, the left
            // edge is max(120, 526) = 526.
            nameTextView.layout(maxOf(nl, measuredWidth - (avatarImageView.measuredWidth + leftRightMargin + nameTextView.measuredWidth)), ntop, right - dpToPx(2), ntop + nameTextView.measuredHeight + dpToPx(2))
        } else {
            val top = (measuredHeight - avatarImageView.measuredHeight)/2
            // right - (right - avatar width) equals the avatar's own width, so the avatar spans
            // from the left edge by its width and is extended 1 dp above and below.
            avatarImageView.layout(0, top - dpToPx(1), right - (right - avatarImageView.measuredWidth), top + avatarImageView.measuredHeight + dpToPx(1))
            val cl = measuredWidth - checkBox.measuredWidth
            val ctop = (measuredHeight - checkBox.measuredHeight) / 2
            checkBox.layout(cl, ctop, cl + checkBox.measuredWidth, ctop + checkBox.measuredHeight)
            if (_typeTextView != null) {
                val mtop = (measuredHeight - typeTextView.measuredHeight) / 2
                val mr = cl - typeTextView.measuredWidth - progressBarLeftMargin
                typeTextView.layout(mr, mtop - dpToPx(3), mr + typeTextView.measuredWidth, mtop + typeTextView.measuredHeight + dpToPx(3))
            }
            if (_progressBar != null) {
                    val mtop = (measuredHeight - progressBar.measuredHeight) / 2
                    // The animation sits left of the check box, with two 10 dp margins between
                    // them.
                    val nr = measuredWidth - checkBox.measuredWidth - progressBar.measuredWidth - (progressBarLeftMargin * 2)
                    progressBar.layout(nr, mtop, nr + progressBar.measuredWidth, mtop + progressBar.measuredHeight)
            }


            // The name's right edge starts left of the check box and shrinks for each created
            // extra view; for example, 1000 - 90 - 30 = 880, minus 150 for a 120 px label gives
            // 730, minus 150 for a 90 px animation gives 580. Because existence is tested rather
            // than visibility, a created but hidden view still reserves its space.
            var right = measuredWidth - checkBox.measuredWidth - progressBarLeftMargin
            if (_typeTextView != null) {
                right = right - typeTextView.measuredWidth - progressBarLeftMargin
            }
            if (_progressBar != null) {
                right = right - progressBar.measuredWidth - (progressBarLeftMargin * 2)
            }
            val ntop = (measuredHeight - nameTextView.measuredHeight) / 2
            val rl = avatarImageView.measuredWidth + leftRightMargin
            nameTextView.layout(rl, ntop - dpToPx(2), right, ntop + nameTextView.measuredHeight + dpToPx(2))
        }

    }



    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        avatarImageView.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY));

        if (_progressBar != null) {
            progressBar.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY))
        }

        // The name's height is fixed at its text height plus 5 dp.
        nameTextView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getTextHeight(nameTextView.text.toString(), nameTextView.paint) + dpToPx(5), MeasureSpec.EXACTLY))

        if (_typeTextView != null) {
            // The label gets exactly its text width plus 2 dp, so it never wraps.
            val width = getTextWidth(typeTextView.text.toString(), typeTextView.paint)
            typeTextView.measure(MeasureSpec.makeMeasureSpec(width + dpToPx(2), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getTextHeight(typeTextView.text.toString(), typeTextView.paint) + dpToPx(5), MeasureSpec.EXACTLY))
        }

        checkBox.measure(MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY))
        // The height is always itemHeight, whatever heightMeasureSpec asks for.
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }

    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        delegate.onItemClicked(position, item)
    }

    fun configureItem(pos: Int, item: RoomMemberInfo) {
        this.position = pos
        source = item
        avatarImageView.loadAvatar(item.number, false)
        nameTextView.text = item.name
        // An empty type hides the label, but only when the label already exists, so rows that
        // never had a type never create one.
        if(item.type != "") {
            typeTextView.text = item.type
            typeTextView.show()
        } else if (_typeTextView != null) {
            typeTextView.text = ""
            typeTextView.hide()
        }

         // A disabled view does not run its click listener, so a disabled item disables both the
         // check box and the row and sets hasBackGround on the box.
         if(item.isEnabled == false) {
             checkBox.isEnabled = false
             isEnabled = false
             checkBox.hasBackGround = true
         } else {
             checkBox.hasBackGround = false
             checkBox.isEnabled = true
             isEnabled = true
         }

        checkBox.isCheked = item!!.isChecked

        // A loading item creates the animation on demand; otherwise it is stopped and hidden only
        // if it exists.
        if(item.isLoading) {
            progressBar.hidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else if (_progressBar != null) {
            progressBar.hidden(true)
            progressBar.loop(false)
            progressBar.cancelAnimation()
        }

    }
}
