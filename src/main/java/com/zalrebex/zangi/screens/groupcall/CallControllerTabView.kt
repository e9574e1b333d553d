/*
 * A row of call-control buttons: add to call, mute, optional video, and end call. Each button
 * forwards its tap to a weakly held GroupCallListener. The mute button also reads and writes the
 * shared participant mute map in ConferenceManager, keyed by this user's display name. onMeasure
 * sizes the row from the button count, and onLayout mirrors the order for right-to-left locales.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class CallControllerTabView(context: Context, private val isRtl: Boolean, private val isVideoEnable: Boolean) : FrameLayout(context) {

    private val btnWith = dpToPx(57)
    private val btnHeight = dpToPx(76)
    private val leftRightMargin = dpToPx(30)

    /**
     * Weak reference, so the listener is not kept alive by this view; taps are silently dropped
     * once it is gone or if it is never set.
     */
    var delegate: WeakReference<GroupCallListener>? = null

    private lateinit var addToCallBtn: CallControllerTabItem
    private lateinit var muteBtn: CallControllerTabItem
    private lateinit var videoBtn: CallControllerTabItem
    private lateinit var endBtn: CallControllerTabItem

    /**
     * All four lateinit buttons must exist before the first measure or layout. The video button is
     * always created and measured, but it is only laid out when isVideoEnable is true.
     */
    init {
        createAddToCall()
        createMuteBtn()
        createVideoBtn()
        createEndBtn()
    }

    private fun createAddToCall() {
        addToCallBtn = CallControllerTabItem(context, R.drawable.add_to_call_btn, context.getString(R.string.members_lowercase_text))
        addToCallBtn.setOnClickListener{
            delegate?.get()?.showMembersView()
        }
        addView(addToCallBtn)
    }

    private fun createEndBtn() {
        endBtn = CallControllerTabItem(context, R.drawable.end_btn, context.getString(R.string.end))
        endBtn.setOnClickListener {
            delegate?.get()?.onLeaveClick()
        }
        addView(endBtn)
    }

    private fun createMuteBtn() {
        val displayName = PhoneUtils.getDefaultDisplayName()
        val partMute = ConferenceManager.getParticipantMuteMap()
        // The initial mute state comes from the shared map, where "1" means muted; a missing map
        // or entry shows the unmuted icon.
        muteBtn = if (partMute != null && partMute[displayName] == "1") {
            CallControllerTabItem(context, R.drawable.mute_btn_in_call_on, context.getString(R.string.mute))
        } else {
            CallControllerTabItem(context, R.drawable.mut_btn_in_call_off, context.getString(R.string.mute))
        }

        // The toggle direction is taken from the icon currently shown, not from the map. The map
        // is updated first, and then the listener is told the new state as "1" or "0".
        muteBtn.setOnClickListener{
            var onOff = "1"
            if (muteBtn.drawableId == R.drawable.mut_btn_in_call_off) {
                muteBtn.drawableId = R.drawable.mute_btn_in_call_on
                ConferenceManager.getParticipantMuteMap()?.set(displayName, "1")
            } else {
                muteBtn.drawableId = R.drawable.mut_btn_in_call_off
                ConferenceManager.getParticipantMuteMap()?.set(displayName, "0")
                onOff = "0"
            }

            delegate?.get()?.onMuteClick(onOff)
        }
        addView(muteBtn)
    }

    private fun createVideoBtn() {
        videoBtn = CallControllerTabItem(context, R.drawable.video_select, context.getString(R.string.video))
        videoBtn.setOnClickListener {
            delegate?.get()?.onCameraClick()
        }
        addView(videoBtn)
    }

    // Lays the buttons out from the right edge, used for RTL
    private fun isLeft() {
        // Example with the measured width of 318dp (video on): add-to-call spans 261–318, mute
        // 174–231, video 87–144, and end 0–57, so the first button sits at the right edge.
        addToCallBtn.layout(width - btnWith, dpToPx(1), width, btnHeight + dpToPx(1))
        muteBtn.layout(width - (btnWith * 2) - leftRightMargin, dpToPx(1), width - btnWith - leftRightMargin, btnHeight + dpToPx(1))
        if (isVideoEnable) {
            videoBtn.layout(width - (btnWith * 3) - leftRightMargin * 2, dpToPx(1), width - (btnWith * 2) - leftRightMargin * 2, btnHeight + dpToPx(1))
            endBtn.layout(width - (btnWith * 4) - leftRightMargin * 3, dpToPx(1), width - (btnWith * 3) - leftRightMargin * 3, btnHeight + dpToPx(1))
        } else {
            endBtn.layout(width - (btnWith * 3) - leftRightMargin * 2, dpToPx(1), width - (btnWith * 2) - leftRightMargin * 2, btnHeight + dpToPx(1))
        }
    }

    // Lays the buttons out from the left edge, used for LTR
    private fun isRight() {
        // Same spacing from the left edge: add-to-call at 0–57dp, mute at 87–144, video at 174–231
        // (when enabled), end next; without video, end takes the third slot at 174–231.
        addToCallBtn.layout(0, dpToPx(1), btnWith, btnHeight + dpToPx(1))
        muteBtn.layout(btnWith + leftRightMargin, dpToPx(1), (btnWith * 2) + leftRightMargin, btnHeight + dpToPx(1))
        if (isVideoEnable) {
            videoBtn.layout((btnWith * 2) + leftRightMargin * 2, dpToPx(1), (btnWith * 3) + leftRightMargin * 2, btnHeight + dpToPx(1))
            endBtn.layout((btnWith * 3) + leftRightMargin * 3, dpToPx(1), (btnWith * 4) + leftRightMargin * 3, btnHeight + dpToPx(1))
        } else {
            endBtn.layout((btnWith * 2) + leftRightMargin * 2, dpToPx(1), (btnWith * 3) + leftRightMargin * 2, btnHeight + dpToPx(1))
        }
    }

    /**
     * Only the icon changes here; the shared mute map and the listener are left untouched.
     */
    fun changeMuteButton(mute: String) {
        if (mute == "1") {
            muteBtn.drawableId = R.drawable.mute_btn_in_call_on
        } else {
            muteBtn.drawableId = R.drawable.mut_btn_in_call_off
        }
    }

    /**
     * The bounds passed in are ignored, and positions are computed from this view's own width.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            isLeft()
        } else {
            isRight()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        addToCallBtn.measure(btnWith, btnHeight)
        muteBtn.measure(btnWith, btnHeight)
        videoBtn.measure(btnWith, btnHeight)
        endBtn.measure(btnWith, btnHeight)

        // With video the row is 4×57 + 3×30 = 318dp wide; without it, 3×57 + 2×30 = 231dp. The
        // height adds 2dp for the 1dp top offset used in layout.
        var width = 0
        var margin = 0
        if (isVideoEnable) {
            width = btnWith * 4
            margin = leftRightMargin * 3
        } else {
            width = btnWith * 3
            margin = leftRightMargin * 2
        }
        setMeasuredDimension(width + margin, btnHeight + dpToPx(2))
    }
}
