/*
 * The settings screen body switches between a centred loading spinner, a "not joined" message, and
 * a bold header above a list of joined services. All four children are created once in init, the
 * last three hidden with View.GONE, so other code must toggle visibility, and onLayout positions
 * only the children that are VISIBLE. onMeasure first wraps the message text into a StaticLayout
 * to get a height bound for it, then measures each child. onLayout chooses right-to-left or
 * left-to-right placement from isRtl. The header and the list share one visibility branch, so the
 * list is positioned only while the header is visible.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.SimpleTextView

class ServiceFragmentView(context: Context) : FrameLayout(context) {

    /**
     * The wrapped copy of the notJoinedService text, rebuilt on every measure pass; only its
     * height is read.
     */
    private var descriptionLayout: StaticLayout? = null
    val PROGRESS_BAR_SIZE = dpToPx(50)
    val PADDING = dpToPx(16)
    val PADDINGTOP = dpToPx(24)
    var progressBar: ProgressBar? = null
    var notJoinedService: TextView? = null
    var joinedDesc: SimpleTextView? = null
    var joinedServiceRecyclerView: RecyclerView? = null
    /**
     * Read once at construction, so a later change to LayoutDirectionManager.isRtl does not affect
     * this instance.
     */
    val isRtl = LayoutDirectionManager.isRtl

    init {
        createProgressBar(context)
        createnotJoinedSerevice(context)
        createjoinedDesc(context)
        createjoinedServiceRecyclerView(context)
    }

    /**
     * Wraps the view's current text at the given width with normal alignment, line spacing
     * multiplier 1 and no extra spacing. The result is stored in descriptionLayout, the return
     * value is always true, and the view must be non-null because of the !! dereferences.
     */
    private fun createLayout(width: Int, view: TextView?): Boolean {
        val text: CharSequence? = view?.text
        val length = view?.text!!.length
        val textPaint: TextPaint = view!!.paint
        descriptionLayout = StaticLayout(text, 0, length, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }


    private fun createProgressBar(context: Context) {
        progressBar = ProgressBar(context)
        addView(progressBar)
    }

    private fun createjoinedDesc(context: Context) {
        joinedDesc = SimpleTextView(context)
        joinedDesc?.text = (context.resources.getString(R.string.connected_services))
        joinedDesc?.textColor = ContextCompat.getColor(context, R.color.defoult_textview_color)
        joinedDesc?.visibility = (View.GONE)
        joinedDesc?.typeface = (Typeface.DEFAULT_BOLD)
        joinedDesc?.textColor = ContextCompat.getColor(context, R.color.app_main_color)
        // The base size 14 is scaled by the FONT_SCALE_SIZE preference and truncated to Int, as in
        // the other SimpleTextView sizes.
        joinedDesc?.textSize = ((14) * ZangiEngine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1F)).toInt()
        addView(joinedDesc)
    }

    private fun createjoinedServiceRecyclerView(context: Context) {
        joinedServiceRecyclerView = RecyclerView(context)
        joinedServiceRecyclerView?.visibility = (View.GONE)
        val linearLayoutManager = LinearLayoutManager(context)
        joinedServiceRecyclerView?.layoutManager = linearLayoutManager
        addView(joinedServiceRecyclerView)
    }

    private fun createnotJoinedSerevice(context: Context) {
        notJoinedService = TextView(context)
        notJoinedService?.text = (context.resources.getString(R.string.services_text))
        notJoinedService?.visibility = (View.GONE)
        // This TextView takes the scaled float size directly, with no truncation.
        notJoinedService?.textSize = (14 * ZangiEngine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1F))
        addView(notJoinedService)
    }

    private fun createjoinedServiceLayout(context: Context) {}

    // Right-to-left layout: the header text is aligned to the right edge.
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val y = bottom - top
        val x = right - left
        if (progressBar?.visibility == View.VISIBLE) {
            // Centres the spinner, e.g. a 400 by 800 view with PROGRESS_BAR_SIZE 100 gives left_ =
            // 150 and top = 350.
            val left_ = (x / 2) - PROGRESS_BAR_SIZE / 2
            val top = (y / 2) - PROGRESS_BAR_SIZE / 2
            val right = left_ + PROGRESS_BAR_SIZE
            val bottom = top + PROGRESS_BAR_SIZE
            progressBar?.layout(left_, top, right, bottom)
        }
        if (notJoinedService?.visibility == View.VISIBLE) {
            val left = PADDING
            val top = PADDINGTOP
            val right = x - left
            // The message spans the width inside PADDING on both sides and runs from PADDINGTOP to
            // the bottom; the gravity set in onLayout aligns its lines.
            notJoinedService?.layout(left, top, right, y)
        }
        if (joinedDesc?.visibility == View.VISIBLE) {
            // The header ends PADDING from the right edge and is exactly its painted width wide.
            val tl = (x - PADDING) - (joinedDesc?.textWidthPaint ?: 1)
            val tt = PADDINGTOP
            val tr = (x - PADDING)
            val tb = tt + (joinedDesc?.textHeightPaint ?: 1)
            joinedDesc?.layout(tl, tt, tr, tb)

            val left = PADDING
            // The list starts one more PADDINGTOP below the header and fills down to the bottom,
            // inset by PADDING at each side.
            val top = tb + PADDINGTOP
            val right = x - left
            joinedServiceRecyclerView?.layout(left, top, right, y)
        }
    }

    // Left-to-right layout: the header text starts at the left padding.
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val y = bottom - top
        val x = right - left
        if (progressBar?.visibility == View.VISIBLE) {
            val left_ = (x / 2) - PROGRESS_BAR_SIZE / 2
            val top = (y / 2) - PROGRESS_BAR_SIZE / 2
            val right = left_ + PROGRESS_BAR_SIZE
            val bottom = top + PROGRESS_BAR_SIZE
            progressBar?.layout(left_, top, right, bottom)
        }
        if (notJoinedService?.visibility == View.VISIBLE) {
            val left = PADDING
            val top = PADDINGTOP
            val right = x - left
            notJoinedService?.layout(left, top, right, y)
        }
        if (joinedDesc?.visibility == View.VISIBLE) {
            // In this direction the header is given the whole padded width rather than just its
            // painted width.
            val tl = PADDING
            val tt = PADDINGTOP
            val tr = x - PADDING
            val tb = tt + (joinedDesc?.textHeightPaint ?: 1)
            joinedDesc?.layout(tl, tt, tr, tb)

            val left = PADDING
            val top = tb + PADDINGTOP
            val right = x - left
            joinedServiceRecyclerView?.layout(left, top, right, y)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            // Gravity is set on every layout pass before placement, so the message's text
            // alignment matches the chosen direction.
            notJoinedService?.gravity = Gravity.END
            isLeft(changed, left, top, right, bottom)
        } else {
            notJoinedService?.gravity = Gravity.START
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val x = MeasureSpec.getSize(widthMeasureSpec)
        val y = MeasureSpec.getSize(heightMeasureSpec)
        progressBar?.measure(MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY))
        // The wrapped height from createLayout becomes the AT_MOST height bound for the message
        // just below.
        createLayout(x, notJoinedService)
        notJoinedService?.measure(MeasureSpec.makeMeasureSpec(x - (2 * PADDING), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 1, MeasureSpec.AT_MOST))
        // The header's width is capped by its painted width, while its height spec is the full
        // view height, EXACTLY.
        joinedDesc?.measure(
                MeasureSpec.makeMeasureSpec(joinedDesc?.textWidthPaint ?: 1, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY))
        // The list gets the padded width as an upper bound and the full view height, although
        // onLayout places it lower down.
        joinedServiceRecyclerView?.measure(MeasureSpec.makeMeasureSpec(x - (2 * PADDING), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY))

        // Takes both spec sizes as they are, ignoring their modes, so the view fills whatever its
        // parent offers.
        setMeasuredDimension(x, y)
    }
}
