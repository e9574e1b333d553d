package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.PaintManager

/**
 * Built only in code with a status argument, so the standard inflation constructors are left out
 * on purpose.
 */
@SuppressLint("ViewConstructor")
class InChatContactAndGroupStatusView(context: Context, chatStatus: ChatStatus) : FrameLayout(
    context
) {
    enum class ChatStatus {
        SINGLE,
        GROUP
    }

    /**
     * Each setter redraws the view, so changing any field updates the view with no extra call.
     */
    var status: ChatStatus? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paintJoin: TextPaint = PaintManager.getContactInfoPaint()
    private val paintGroupProgress: TextPaint = PaintManager.getBlackMediumPaint()
    private val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var hasTopLine: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var phoneOrEmailText: String = ""
        set(value) {
            field = value
            invalidate()
        }

    init {
        status = chatStatus
        setBackgroundResource(R.color.color_white)
        linePaint.color = ContextCompat.getColor(context, R.color.color_light_gray)
        linePaint.strokeWidth = dpToPxFloat(0.7f)
    }

    private fun drawGroupView(canvas: Canvas) {
        val width = width
        val height = height

        val rect = Rect()
        val rectJoin = Rect()

        val groupCallText = MainApplication.getMainContext().getString(R.string.group_call_in_progress)
        val joinText = MainApplication.getMainContext().getString(R.string.join)

        paintGroupProgress.getTextBounds(groupCallText, 0, groupCallText.length, rect)
        paintJoin.getTextBounds(joinText, 0, joinText.length, rectJoin)

        // Centers the text vertically from the bounds height, e.g. height 48 and text 12 gives a
        // baseline of 48 - 18 = 30. Descenders are ignored.
        val posY = height - (height - rectJoin.height()) / 2
        // Right-aligns the join label 12dp from the edge, matching the 12dp left inset of the
        // progress text.
        val posX: Int = width - rectJoin.width() - dpToPx(12)

        canvas.drawText(groupCallText, dpToPx(12).toFloat(), posY.toFloat(), paintGroupProgress)
        canvas.drawText(joinText, posX.toFloat(), posY.toFloat(), paintJoin)
    }

    private fun drawSingleView(canvas: Canvas) {
        val width = width
        val height = height

        val rect = Rect()

        paintJoin.getTextBounds(phoneOrEmailText, 0, phoneOrEmailText.length, rect)
        val posY: Int = height - (height - rect.height()) / 2
        // Centers horizontally; with an empty string the bounds are zero, so nothing visible is
        // drawn.
        val posX: Int = (width - rect.width()) / 2
        canvas.drawText(phoneOrEmailText, posX.toFloat(), posY.toFloat(), paintJoin)
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            status?.let { currentStatus ->
                when (currentStatus) {
                    ChatStatus.GROUP -> drawGroupView(it)
                    ChatStatus.SINGLE -> drawSingleView(it)
                    else -> {}
                }
            }
        }

        // Drawn after the content so it stays on top. It returns early when there is no line.
        when (hasTopLine) {
            false -> return
            else -> {
                // Offset by half the stroke width so the whole line lies inside the top edge and
                // is not clipped.
                canvas?.drawLine(
                    0f,
                    linePaint.strokeWidth * 0.5f, width.toFloat(), linePaint.strokeWidth * 0.5f,
                    linePaint
                )

            }
        }
    }
}
