/*
 * Builds one admin row for the room members list: a title, a description and a switch whose
 * toggles go to the delegate, plus a loading animation shown while an item is loading.
 * configureItem copies the enabled, checked and loading flags from a RoomMemberInfo onto the
 * views. It detaches the switch listener first, so that this copying is not reported as a user
 * toggle. The animation view is created only the first time an item is loading and stays a child
 * afterwards; onMeasure and onLayout test its backing field, so they never create it. The layout
 * mirrors itself when the direction read at construction is right-to-left.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.hidden

@SuppressLint("ViewConstructor")
class RoomMembersAdapterAdminItem(context: Context, private val delegate: MembersChangedListener) : ViewGroup(context), MembersChangedListener {
    private val allMembersTextView = TextView(context);
    private var switcherTextView = TextView(context);
    private var switcher = SwitchCompat(context);
    /**
     * Read once at construction, so a later change of layout direction does not re-mirror this
     * row.
     */
    private var isRtl = LayoutDirectionManager.isRtl()
    var position = 0
    private val progressBarWidth = dpToPx(30)
    private val progressBarLeftMargin = dpToPx(10)
    /**
     * Backing field for the lazy progressBar getter; it is null until an item first reports
     * loading, and checks against null decide whether the animation is measured and laid out.
     */
    private var _progressBar: LottieAnimationView? = null

    /**
     * Reading this getter creates and adds the animation view as a side effect, so read it only
     * where the view should exist.
     */
    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context)
                _progressBar!!.setAnimation("blue_loading_animation.json")
                addView(_progressBar)
            }

            return _progressBar as LottieAnimationView
        }

    init {
        allMembersTextView.id = R.id.chat_admin_all_members_tv
        allMembersTextView.text = context.getString(R.string.room_members_all_members_admin)
        allMembersTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        allMembersTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        addView(allMembersTextView)

        switcherTextView.id = R.id.chat_admin_switcher_tv
        switcherTextView.text = context.getString(R.string.room_members_all_members_admin_discription)
        switcherTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_property_text_size))
        switcherTextView.ellipsize = TextUtils.TruncateAt.END
        switcherTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        addView(switcherTextView)


        // The state sets and colour arrays are matched by index: the first entry applies when the
        // switch is unchecked, the second when it is checked.
        val states =  arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)

        )

        val thumbColors = intArrayOf(
            ContextCompat.getColor(context, R.color.color_white),
            ContextCompat.getColor(context, R.color.app_main_color)

        )

        val trackColors = intArrayOf(
            ContextCompat.getColor(context, R.color.app_gray_4),
            ContextCompat.getColor(context, R.color.app_main_color_transparent_50)
        )

        // Tints the switch's thumb and track with the two colour lists; the non-null assertions
        // require the switch to supply both drawables.
        val thumbDrawable = DrawableCompat.wrap(switcher.thumbDrawable!!)
        DrawableCompat.setTintList(thumbDrawable, ColorStateList(states, thumbColors))

        val trackDrawable = DrawableCompat.wrap(switcher.trackDrawable!!)
        DrawableCompat.setTintList(trackDrawable, ColorStateList(states, trackColors))

        // Set here so toggles are reported even before the first configureItem call.
        setSwitcherListener()
        addView(switcher)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

            // In RTL the animation sits at the top-left corner and the switch at the left edge,
            // while both text views align to the right edge.
            if (isRtl) {
                if (_progressBar != null) {
                    progressBar.layout(0, 0, progressBar.measuredWidth + 0, 0 + progressBar.measuredHeight)
                }
                allMembersTextView.layout(measuredWidth-allMembersTextView.measuredWidth, 0, (measuredWidth-allMembersTextView.measuredWidth) + allMembersTextView.measuredWidth, 0 + allMembersTextView.measuredHeight)
                // The description and switch row starts 10 dp below the title.
                val switchtop = allMembersTextView.measuredHeight + dpToPx(10)
                switcherTextView.layout(measuredWidth - switcherTextView.measuredWidth, switchtop, (measuredWidth - switcherTextView.measuredWidth) + switcherTextView.measuredWidth, switchtop + switcherTextView.measuredHeight)
                switcher.layout(0, switchtop , switcher.measuredWidth , switchtop + switcher.measuredHeight)

            } else {

                // In LTR the title starts at the left edge, the animation sits 10 dp in from the
                // right edge and the switch is flush with the right edge.
                allMembersTextView.layout(0, 0, 0 + allMembersTextView.measuredWidth, 0 + allMembersTextView.measuredHeight)
                if (_progressBar != null) {
                    val progressL = measuredWidth - progressBar.measuredWidth - progressBarLeftMargin
                    progressBar.layout(progressL, 0, progressL + progressBar.measuredWidth, 0 + progressBar.measuredHeight)
                }
                val switchtop = allMembersTextView.measuredHeight + dpToPx(10)
                switcherTextView.layout(0, switchtop, this.right - (switcher.measuredWidth - progressBarLeftMargin), switchtop + switcherTextView.measuredHeight)
                switcher.layout(measuredWidth - switcher.measuredWidth, switchtop, (measuredWidth - switcher.measuredWidth) + switcher.measuredWidth, switchtop + switcher.measuredHeight)
            }

    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (_progressBar != null) {
            progressBar.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY))
        }
        allMembersTextView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(dpToPx(50), MeasureSpec.AT_MOST));
        switcher.measure(MeasureSpec.makeMeasureSpec(dpToPx(50), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST));
        // The description may use the width left after the switch, the 10 dp margin and 20 dp
        // more; for example, 1000 px minus 150, 30 and 60 px leaves at most 760 px.
        switcherTextView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - switcher.measuredWidth - progressBarLeftMargin - dpToPx(20), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(dpToPx(200), MeasureSpec.AT_MOST));
        // The row height is the title height plus the description height plus 40 dp, and the
        // switch adds nothing to it; for example, 50 px, 40 px and 20 dp as 60 px give 210 px.
        setMeasuredDimension(widthMeasureSpec, allMembersTextView.measuredHeight + dpToPx(20) + switcherTextView.measuredHeight + dpToPx(20))
    }

    /**
     * Called by the switch listener only after the network check passes.
     */
    override fun onChanged(isChecked: Boolean) {
        delegate.onChanged(isChecked)
    }


    fun configureItem(position: Int, item: RoomMemberInfo) {
        this.position = position
        // Detaching the listener before setting isEnabled and isChecked keeps the restore of a
        // reused row's state from reaching the delegate; the listener is reattached at the end.
        switcher.setOnCheckedChangeListener (null)
        switcher.isEnabled = item.isEnabled
        switcher.isChecked = item!!.isChecked

        // A loading item creates the animation on demand; otherwise it is stopped and hidden only
        // if it already exists.
        if(item.isLoading) {
            progressBar.hidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else if (_progressBar != null) {
            progressBar.hidden(true)
            progressBar.loop(false)
            progressBar.cancelAnimation()
        }

          setSwitcherListener()

    }

    fun setSwitcherListener() {
        switcher.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Without a connection the change is reverted instead of being sent
                if (!ZangiEngine.getInstance().networkService.isActive) {
                    // Flips the switch back and shows a not-connected toast, so the delegate never
                    // hears of the change.
                    switcher.isChecked = !isChecked
                    BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
                    return
                }
                onChanged(isChecked)
            }
        });
    }

}
