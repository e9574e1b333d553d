/*
 * Builds, in code, the strip shown while recording: a mic icon at one edge, a timer beside it and
 * a cancel label centred across the full width. The constructor stores the handedness flag and
 * then calls the three builders in an order that depends on it. The builders read that flag and
 * share the mic icon's id, which the timer's position rule points to. On API 17 and up the rules
 * use start/end, so they follow layout direction; older devices use left/right.
 */
package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ViewUtils as ViewUtilsKt
import com.zalrebex.zangi.managers.LayoutDirectionManager

/**
 * Only a (Context, Boolean) constructor exists, so this view can be created in code but not
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
class RecordBottomView : RelativeLayout {
    private var recordCancel: RelativeLayout? = null
    var recordCancelText: TextView? = null
    var recordMicIcon: ImageView? = null
    var recordTimerText: TextView? = null
    private var mContext: Context? = null
    private var isRtl = false
    /**
     * Must be set before any builder runs, because the builders read it to move the icon and timer
     * to the end edge.
     */
    private var isLeftHanded = false

    constructor(context: Context, isLeftHanded: Boolean) : super(context) {
        mContext = context
        this.isRtl = LayoutDirectionManager.isRtl
        this.isLeftHanded = isLeftHanded
        id = R.id.bottom_record_layout
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        minimumHeight = ViewUtilsKt.dpToPx(40)
        // Being clickable, the strip takes touches, so they do not reach views beneath it.
        isClickable = true

        // Child order sets drawing order. Left-handed adds the full-width cancel layer first, so
        // it is drawn under the timer and icon; otherwise it is added last and drawn over them.
        // RelativeLayout resolves the timer's rule against the icon by id, so adding the timer
        // before the icon still works.
        if (isLeftHanded) {
            createRecordCancel()
            createRecordTimerText()
            createRecordMicIcon()
        } else {
            createRecordMicIcon()
            createRecordTimerText()
            createRecordCancel()
        }
    }

    private fun createRecordCancel() {
        recordCancel = RelativeLayout(mContext)
        // Full width keeps the centred label in the middle of the strip, whichever side the icon
        // is on.
        var params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        recordCancel?.layoutParams = params
        createRecordCancelText()
        addView(recordCancel)
    }

    private fun createRecordCancelText() {
        recordCancelText = TextView(mContext)
        var params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        recordCancelText?.layoutParams = params
        recordCancelText?.id = R.id.cancel_recording_tv
        recordCancelText?.text = resources.getString(R.string.cancel_recording_text)
        recordCancelText?.textSize = 15f
        recordCancelText?.gravity = Gravity.CENTER
        recordCancelText?.compoundDrawablePadding = ViewUtilsKt.dpToPx(8)
        recordCancelText?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.slide_to_cancel_color
            )
        )
        recordCancel?.addView(recordCancelText)
    }

    private fun createRecordMicIcon() {
        recordMicIcon = ImageView(mContext)
        // Fixed 44dp width, the same value as the minimum width set below.
        var params = RelativeLayout.LayoutParams(ViewUtilsKt.dpToPx(44), LayoutParams.WRAP_CONTENT)
        if (isLeftHanded) {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            // START/END rules need API 17. Older devices fall back to absolute RIGHT/LEFT, which
            // do not mirror for right-to-left layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
        }

        recordMicIcon?.layoutParams = params
        recordMicIcon?.id = R.id.record_mic_icon
        recordMicIcon?.minimumWidth = ViewUtilsKt.dpToPx(44)
        recordMicIcon?.setImageResource(R.drawable.mic_icon_active)
        recordMicIcon?.isClickable = true
        recordMicIcon?.isEnabled = true
        addView(recordMicIcon)
    }

    @SuppressLint("SetTextI18n")
    private fun createRecordTimerText() {
        recordTimerText = TextView(mContext)
        val params: LayoutParams
        // The timer sits before the mic icon when the layout is mirrored by handedness; otherwise
        // it follows the icon with default gravity.
        if (isLeftHanded) {
            // Fixed 100dp width. The END gravity set below pushes the digits against the icon that
            // sits after the timer.
            params = RelativeLayout.LayoutParams(ViewUtilsKt.dpToPx(100), LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, R.id.record_mic_icon)
            } else {
                params.addRule(RelativeLayout.LEFT_OF, R.id.record_mic_icon)
            }
            recordTimerText?.gravity = Gravity.END
        } else {
            params = RelativeLayout.LayoutParams(ViewUtilsKt.dpToPx(100), LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.END_OF, R.id.record_mic_icon)
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, R.id.record_mic_icon)
            }
        }

        recordTimerText?.layoutParams = params
        recordTimerText?.id = R.id.record_timer_text
        recordTimerText?.textSize = 15f
        // Initial value shown until a time is set. This literal is why the i18n lint warning is
        // suppressed on the method.
        recordTimerText?.text = "00:00"
        recordTimerText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        recordTimerText?.isClickable = true
        recordTimerText?.isEnabled = true
        addView(recordTimerText)
    }
}
