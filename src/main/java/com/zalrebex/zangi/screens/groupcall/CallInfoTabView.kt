/*
 * A call header that draws, all in onDraw, a minimize icon, the caller name, a call timer line, a
 * speaker toggle and, when video is on, a switch-camera icon. Touches are hit-tested against the
 * bounds that onDraw last gave each drawable, so no icon responds before the first draw. Actions
 * go to a weakly held GroupCallListener. updateCallTimerText and the speaker toggle both trigger a
 * redraw through their property setters.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.PaintManager
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class CallInfoTabView(context: Context, private val name: String?, private val isVideoEnable: Boolean) : FrameLayout(context) {

    var delegate: WeakReference<GroupCallListener>? = null

    private var backDrawable: Drawable? = null
    private var cameraDrawable: Drawable? = null
    private var speakerDrawable: Drawable? = null

    /**
     * The setter is private; it loads the matching drawable and redraws, so only this view's touch
     * handling can change the speaker icon.
     */
    private var speakerDrawableId = 0
        private set(value) {
            field = value
            speakerDrawable = ContextCompat.getDrawable(context, value)
            invalidate()
        }

    var p: TextPaint = PaintManager.getInstance().getWhiteBoldPaint18()

    init {
        p.apply {
            color = ContextCompat.getColor(context, R.color.color_white)
            textSize = dpToPx(18).toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
        backDrawable = ContextCompat.getDrawable(context, R.drawable.ic_call_screen_minimize)
        cameraDrawable = ContextCompat.getDrawable(context, R.drawable.ic_switch_camera)
        speakerDrawableId = R.drawable.ic_call_screen_speaker_off
    }

    private val callTimerPaint = PaintManager.getInstance().getCallTamePaint()
    /**
     * The timer line shows a placeholder string until updateCallTimerText is first called; each
     * assignment invalidates the view.
     */
    private var callTimerText = MainApplication.getMainContext().getString(R.string.call_initialization)
        set(value) {
            field = value
            invalidate()
        }

    private var mCanvas: Canvas? = null

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mCanvas = canvas
        if (canvas != null) {
            backDrawable?.setBounds(dpToPx(10), dpToPx(10), dpToPx(50), dpToPx(50))
            backDrawable?.draw(canvas)
            if(isVideoEnable) {
                // The camera icon is 40dp wide and ends 14dp left of the speaker icon: it spans
                // width−108dp to width−68dp, and the speaker spans width−54dp to width−14dp.
                cameraDrawable?.setBounds(width - dpToPx(14) - dpToPx(40) * 2 - dpToPx(14), dpToPx(10), width - dpToPx(14) - dpToPx(40) - dpToPx(14), dpToPx(50))
                cameraDrawable?.draw(canvas)
            }
            speakerDrawable?.setBounds(width - dpToPx(14) - dpToPx(40), dpToPx(10), width - dpToPx(14), dpToPx(50))
            speakerDrawable?.draw(canvas)

            val bounds = Rect()
            p.getTextBounds(name.orEmpty(), 0, name.orEmpty().length, bounds)

            // The name gets whatever is left after the left inset and the icon area, so on a
            // 360dp-wide view it is ellipsized at 186dp.
            val text = TextUtils.ellipsize(name.orEmpty(), p, (width - dpToPx(64) - dpToPx(40) * 2 - dpToPx(30)).toFloat(), TextUtils.TruncateAt.END)
            canvas.drawText(text.toString(), dpToPx(62).toFloat(), dpToPx(24).toFloat(), p)

            val timerBounds = Rect()
            callTimerPaint.getTextBounds(callTimerText, 0, callTimerText.length, timerBounds)
            // The timer baseline is 36dp plus the timer text's own height, which keeps it below
            // the name line.
            canvas.drawText(callTimerText, dpToPx(62).toFloat(), (dpToPx(36) + timerBounds.height()).toFloat(), callTimerPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }

        // Minimizing fires only on ACTION_DOWN; other actions inside the back icon fall through to
        // the default handling.
        if (backDrawable != null && backDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    delegate?.get()?.openHomeScreen()
                    return true
                }
                else -> {
                    return super.onTouchEvent(event)
                }
            }
        }
        // When video is off, the camera bounds are never set and remain empty, so this branch
        // cannot match. When they are set, onCameraClick is called for whatever action the event
        // carries.
        if (cameraDrawable != null && cameraDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
            delegate?.get()?.onCameraClick()
            return super.onTouchEvent(event)
        }

        if (speakerDrawable != null && speakerDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
            // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture; the
            // icon flips before the listener is notified.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    speakerDrawableId = if (speakerDrawableId == R.drawable.ic_call_screen_speaker_on) {
                        R.drawable.ic_call_screen_speaker_off
                    } else {
                        R.drawable.ic_call_screen_speaker_on
                    }

                    delegate?.get()?.onBluetoothStateChanged()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    fun updateCallTimerText(textTime: String) {
        callTimerText = textTime
    }
}
