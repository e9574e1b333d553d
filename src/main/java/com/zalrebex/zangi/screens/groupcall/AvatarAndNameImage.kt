package com.zalrebex.zangi.screens.groupcall

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView
import java.lang.ref.WeakReference

/**
 * One member's tile on the group call screen: a coloured tile with the member's round avatar, name
 * and call status text, a pulse while the member speaks, and a cancel button on a member still being
 * called (not on this user's own tile).
 */
class AvatarAndNameImage(context: Context) : View(context) {

    /** Told when an avatar load has a bitmap; isDefault is true for the generated default avatar. */
    interface BitmapReadyListener {
        fun onBitmapReady(bitmap: Bitmap, isDefault: Boolean)
    }

    interface CancelButtonListener {
        fun cancelButtonClick()
    }

    private var delegate: CancelButtonListener? = null
    private var position = 0
    private var itemWidth = 0
    private var itemHeight = 0
    private var isBottom = false
    private var isPersonal = false
    private var name: String = ""
    private var callingText: String = ""
    private var avatar: Bitmap? = null
    private var task: AvatarImageView.Companion.AvatarLoadTask? = null
    private var voiceScale = 0f
    private var voiceAnimator: ValueAnimator? = null
    private val cancelRect = RectF()

    private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * An alpha of 90 out of 255 keeps the ring faint over the tile.
     */
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 90 }
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 18.dpToPx().toFloat()
    }
    private val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; alpha = 200; textAlign = Paint.Align.CENTER; textSize = 14.dpToPx().toFloat()
    }
    private val cancelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(229, 57, 53) }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = 2.dpToPx().toFloat() }

    fun setDelegate(delegate: CancelButtonListener?) {
        this.delegate = delegate
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setItemWith(width: Int) {
        itemWidth = width
    }

    fun setIteHeight(height: Int) {
        itemHeight = height
    }

    /** Bottom tiles keep their text clear of the call controls below them. */
    fun setItemIsBottom(bottom: Boolean) {
        isBottom = bottom
        invalidate()
    }

    fun setPersonal(personal: Boolean) {
        isPersonal = personal
        invalidate()
    }

    fun setColorResourceId(colorResId: Int) {
        tilePaint.color = ContextCompat.getColor(context, colorResId)
        invalidate()
    }

    fun setName(name: String) {
        this.name = name
        invalidate()
    }

    fun setCallingText(text: String) {
        callingText = text
        invalidate()
    }

    fun loadAvatar(number: String?, forceReload: Boolean) {
        // A null number leaves the current avatar as it is.
        number ?: return
        // The earlier load is cancelled before a new one is queued; only the latest task is held.
        task?.cancel()
        val params = AvatarImageView.Companion.AvatarLoadParams()
        params.key = number
        params.forceRefresh = forceReload
        params.contextRef = WeakReference(context)
        params.sizeType = AvatarSizeType.BIG
        params.listener = object : BitmapReadyListener {
            override fun onBitmapReady(bitmap: Bitmap, isDefault: Boolean) {
                // The generated default avatar is drawn like any other bitmap.
                avatar = bitmap
                invalidate()
            }
        }
        task = AvatarImageView.Companion.AvatarLoadTask(params)
        AvatarImageView.getQueue().post(task!!)
    }

    /** One pulse of the ring around the avatar, shown while the member's voice is heard. */
    fun startVoiceAnimation() {
        // A call during a running pulse is ignored rather than restarting the pulse.
        if (voiceAnimator?.isRunning == true) return
        // voiceScale goes 0 to 1 to 0 over 600 ms. The ring grows to 1.25 times the radius and
        // ends at 0, where no ring is drawn.
        voiceAnimator = ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            duration = 600
            addUpdateListener {
                voiceScale = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, tilePaint)
        // The radius is a fifth of the shorter side; for example, a 300 x 400 tile gives 60.
        val radius = minOf(w, h) / 5
        val cx = w / 2
        val cy = if (isBottom) h / 2 - radius / 2 else h / 2
        if (voiceScale > 0f) {
            canvas.drawCircle(cx, cy, radius * (1 + 0.25f * voiceScale), ringPaint)
        }
        val bitmap = avatar
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, RectF(cx - radius, cy - radius, cx + radius, cy + radius), null)
        }
        // The name baseline sits 1.5 name sizes below the avatar, and the status text another 1.5
        // status sizes lower.
        canvas.drawText(name, cx, cy + radius + namePaint.textSize * 1.5f, namePaint)
        if (callingText.isNotEmpty()) {
            canvas.drawText(callingText, cx, cy + radius + namePaint.textSize * 1.5f + statusPaint.textSize * 1.5f, statusPaint)
        }
        if (showsCancel()) {
            val r = 16.dpToPx().toFloat()
            // With r = 16dp, a normal tile's circle ends r above the bottom edge. A bottom tile's
            // circle starts 80dp above the bottom edge.
            val top = if (isBottom) h - 4 * r - 16.dpToPx() else h - 3 * r
            // cancelRect is set only while drawing, and onTouchEvent tests against it.
            cancelRect.set(cx - r, top, cx + r, top + 2 * r)
            canvas.drawCircle(cx, top + r, r, cancelPaint)
            val d = r / 2
            canvas.drawLine(cx - d, top + r - d, cx + d, top + r + d, crossPaint)
            canvas.drawLine(cx + d, top + r - d, cx - d, top + r + d, crossPaint)
        } else {
            // An empty rect lets every touch fall through to the view.
            cancelRect.setEmpty()
        }
    }

    private fun showsCancel(): Boolean = !isPersonal && callingText.isNotEmpty() && delegate != null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches inside the button are consumed; the click fires only on ACTION_UP inside it.
        if (!cancelRect.isEmpty && cancelRect.contains(event.x, event.y)) {
            if (event.action == MotionEvent.ACTION_UP) {
                delegate?.cancelButtonClick()
            }
            return true
        }
        return super.onTouchEvent(event)
    }
}
