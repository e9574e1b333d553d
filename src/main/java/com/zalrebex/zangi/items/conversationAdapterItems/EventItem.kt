/*
 * Shows a chat event line: one centered, single-line message label, optionally under a centered
 * date header. onMeasure sizes the header when it exists and is visible, then builds a
 * StaticLayout of the message text to cap its measured width and height. onLayout places the
 * children in the same vertical order and with the same gaps that onMeasure counted. The header is
 * created on the first getSectionNameByDate call and reused after that, and updateItem only
 * replaces the text, which the next measure pass picks up.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.MessageTextHelper

class EventItem(context: Context) : ViewGroup(context) {

    /**
     * Pixel paddings converted once per instance; the text paddings cap the label size, and
     * topPadding and bottomPadding set the vertical gaps between children.
     */
    private var textTopPadding = dpToPx(2)
    private var textBottomPadding = dpToPx(2)
    private var textLeftRightPadding = dpToPx(12)
    private var topPadding = dpToPx(4)
    private var bottomPadding = dpToPx(4)
    /**
     * Stays null until getSectionNameByDate is first called, so an item that never shows a date
     * has only one child.
     */
    var _sectionNameByDate: TextView? = null

    private var messageText: TextView
    val bubbleMaxWith: Int

    private val sizes = ChatScreenManager.getCachedScreenSize(MainApplication.getMainContext())

    init {
        // Caps the label at 72% of the shorter screen side, whichever orientation sizes reports;
        // for example 1080 and 2340 give 1080 * 72 / 100 = 777 with integer division.
        bubbleMaxWith = Math.min(sizes[0], sizes[1]) * 72 / 100

        messageText = TextView(context)
        messageText.gravity = Gravity.CENTER
        messageText.setPadding(dpToPx(10), dpToPx(2), dpToPx(10), dpToPx(2))
        messageText.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.small_text_size).toFloat())
        messageText.setBackground(ContextCompat.getDrawable(context, R.drawable.conversation_item_group_info_background))
        // A single line with end ellipsis keeps long event text to one row, however wide the
        // StaticLayout is.
        messageText.maxLines = 1
        messageText.ellipsize = TextUtils.TruncateAt.END
        addView(messageText)
    }

    private lateinit var textLayout: StaticLayout
    /**
     * Rebuilds the layout from the current text at the given width, so Layout.getWidth is that
     * width and the height covers all wrapped lines.
     */
    private fun createLayout(maxTextSize: Int): Boolean {
        textLayout = StaticLayout(messageText.text, 0, messageText.text.length, messageText.paint, maxTextSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
        return true
    }

    fun getSectionNameByDate(): TextView {
        // Creates, styles and adds the header once; later calls return the same view.
        if (_sectionNameByDate == null) {
            _sectionNameByDate = TextView(getContext())
            _sectionNameByDate?.setId(R.id.messages_group_text)
            _sectionNameByDate?.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.conversation_item_time_layout_background))
            _sectionNameByDate?.setSingleLine(true)
            _sectionNameByDate?.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white))
            _sectionNameByDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat()  ?: 0f)
            )
            _sectionNameByDate?.setTypeface(null, Typeface.BOLD)
            _sectionNameByDate?.setGravity(Gravity.CENTER)
            addView(_sectionNameByDate)
        }
        return _sectionNameByDate!!
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contanegrWidth = r - l

        // Checks the field directly because calling getSectionNameByDate here would create and
        // attach a header that was never requested.
        if (_sectionNameByDate != null && _sectionNameByDate?.visibility == View.VISIBLE) {
            val timeTextLeft = (contanegrWidth - getSectionNameByDate().getMeasuredWidth()) / 2
            val timeTextRight = timeTextLeft + getSectionNameByDate().getMeasuredWidth()
            val timeTextBottom = topPadding + getSectionNameByDate().getMeasuredHeight()
            getSectionNameByDate().layout(timeTextLeft, topPadding, timeTextRight, timeTextBottom)
            val textLeft = (contanegrWidth - messageText.measuredWidth) / 2
            // The label starts two topPadding gaps below the header, which matches the height
            // counted in onMeasure.
            val textTop = timeTextBottom + topPadding * 2
            val textRight = textLeft + messageText.measuredWidth
            val textBottom = textTop + messageText.measuredHeight
            messageText.layout(textLeft, textTop, textRight, textBottom)
        } else {
            val textLeft = (contanegrWidth - messageText.measuredWidth) / 2
            val textTop = topPadding
            val textRight = textLeft + messageText.measuredWidth
            val textBottom = textTop + messageText.measuredHeight
            messageText.layout(textLeft, textTop, textRight, textBottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var containerHeight = 0
        if (_sectionNameByDate != null && _sectionNameByDate?.visibility == View.VISIBLE) {
            measureChild(getSectionNameByDate(), widthMeasureSpec, heightMeasureSpec)
            // Adds the header height plus two topPadding gaps; the label's own top gap is added
            // after the label is measured.
            containerHeight += getSectionNameByDate().measuredHeight + topPadding * 2
        }
        // For example, 777 minus twice textLeftRightPadding gives the widest the label may be
        // measured.
        createLayout(bubbleMaxWith - textLeftRightPadding * 2)
        // AT_MOST lets short text measure narrower than the layout width, while long text is held
        // to it.
        val textWidthMeasureSpec = MeasureSpec.makeMeasureSpec(textLayout.width, MeasureSpec.AT_MOST)
        val textHeightMeasureSpec =
            MeasureSpec.makeMeasureSpec(textLayout.height + textTopPadding + textBottomPadding, MeasureSpec.AT_MOST)
        messageText.measure(textWidthMeasureSpec, textHeightMeasureSpec)
        containerHeight += messageText.measuredHeight + topPadding + bottomPadding
        setMeasuredDimension(widthMeasureSpec, containerHeight)
    }

    fun updateItem(message: ZangiMessage) {
        // Only sets the text; the label's size and position change on the next measure and layout
        // pass.
        MessageTextHelper.setMessageText(context, messageText, message)
    }
}
