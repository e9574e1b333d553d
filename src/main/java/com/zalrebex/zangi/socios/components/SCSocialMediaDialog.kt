/*
 * A hand-laid-out FrameLayout card for entering a social-media account link. It holds a header
 * with a title and description, a text input with a live character counter, a keep checkbox view,
 * and save and cancel buttons. init builds the children in a fixed order, and setting
 * socialMediaName later rewrites the title, description and input hint. onMeasure gives every
 * child a fixed dp or half-width size, then onLayout places them through the rect helpers. Several
 * helpers read the bottom edge of a child placed just before them, so the placement order in
 * onLayout matters.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager
import java.text.Bidi

class SCSocialMediaDialog(context: Context) : FrameLayout(context) {
    var headerView: FrameLayout? = null
    /**
     * Used as the save button's left edge and subtracted from half the width to get each button's
     * width.
     */
    val TEXT_LEFT_AND_RIGHT_MARGIN = dpToPx(25)
    var titleTextView: TextView? = null
    var titleDescriptionTextView: TextView? = null
    var inputLayout: ZTextInputLayout? = null
    /**
     * Shared by both buttons, and also used to compute btnTop so the buttons sit 30dp above the
     * dialog's bottom edge.
     */
    val BTN_HEIGHT = dpToPx(20)
    var saveTextView: TextView? = null
    var cancel: TextView? = null
    /**
     * Only assigned in onMeasure, while onLayout dereferences it with !!, so the dialog must be
     * measured before it is laid out.
     */
    var cancelLayout: StaticLayout? = null
    var socialMediaName: String? = ""
        set(name) {
            field = name
            titleTextView?.text = name
            titleDescriptionTextView?.text = "Add the link to your ${name?.toLowerCase()} account"
            inputLayout?.hint = "$name account link"
        }
    var textCountTextView: TextView? = null
    /**
     * Mirrors the input's current length and is refreshed by the text watcher on every edit.
     */
    var count: Int = 0
    /**
     * Appears only in the counter text built by getTextCountText.
     */
    val MAX_COUNT = 120
    /**
     * Assigned in createKeepView during init, before onMeasure or onLayout can touch it.
     */
    lateinit var keepView: ZKeepView

    /**
     * Order matters here. createTextCountTextView reads inputLayout, so it must follow
     * createInputLayout. Children added later are also drawn above earlier ones.
     */
    init {
        background = ContextCompat.getDrawable(context, R.drawable.sc_home_member_drawbale)
        createHeaderView()
        createInputLayout()
        createTextCountTextView()
        createKeepView()
        createGoToProfile(context)
        createCancelButton(context)
    }

    private fun createCancelButton(context: Context) {
        cancel = TextView(context)
        cancel?.text = context.resources.getString(R.string.cancel)
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX, so no second density
        // scaling happens.
        cancel?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.dialog_btn__size)?.toFloat() ?: 0f)
        cancel?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        cancel?.setTextColor(ContextCompat.getColor(context, R.color.sc_item_color_red))
        addView(cancel)
    }

    /**
     * Builds the save button, which shares its text size and font with the cancel button.
     */
    private fun createGoToProfile(context: Context) {
        saveTextView = TextView(context)
        saveTextView?.setTextColor(ContextCompat.getColor(context, R.color.sc_invite_dialog_send_color))
        saveTextView?.text = context.getString(R.string.sc_save)
        saveTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.dialog_btn__size)?.toFloat() ?: 0f)
        saveTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        addView(saveTextView)
    }

    private fun createHeaderView() {
        headerView = FrameLayout(context)
        headerView?.background = ContextCompat.getDrawable(context, R.drawable.sc_social_media_header_drawbale)
        // The header is added before its own children, which are placed in header-relative
        // coordinates.
        addView(headerView)
        createTitleTextView()
        createTitleDescriptionTextView()
    }

    private fun createInputLayout() {
        inputLayout = ZTextInputLayout(context)
        inputLayout?.editText?.setHintTextColor(Color.DKGRAY)
        inputLayout?.editText?.maxLines = 2
        inputLayout?.textView?.setTextColor(Color.DKGRAY)
        // backgroundTintList on a View exists only from API 21, so older devices keep the default
        // underline tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputLayout?.editText?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.sc_backgroundcolor))
        }
        count = inputLayout?.text?.length ?: 0
        // textCountTextView is still null when this watcher is attached, and the ?. on it keeps
        // early edits from failing.
        inputLayout?.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                count = s!!.length
                // For example, 15 typed characters show "15 / 120".
                textCountTextView?.text = getTextCountText(count)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        addView(inputLayout)
    }

    private fun createKeepView() {
        keepView = ZKeepView(context)
        keepView.id = R.id.sc_keep_view_id
        keepView.infoImageView.visibility = View.GONE
        keepView.checkBox.isClickable = true
        keepView.checkBox.setOnCheckedChangeListener { _, _ -> }
        addView(keepView)
    }

    // Builds a text layout aligned by the base direction of the view's text.
    private fun createLayout(w: Int, textView: TextView?): StaticLayout {
        // Bidi with DIRECTION_DEFAULT_LEFT_TO_RIGHT takes the base direction from the first strong
        // character and falls back to left-to-right when there is none. A baseLevel of 0 means
        // left-to-right.
        val rtlText = textView?.text.toString()
        val rtlTextDirection = Bidi(rtlText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        return if (rtlTextDirection.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            // Left-to-right text gets END gravity under an RTL app layout and START otherwise.
            // Right-to-left text keeps its gravity and uses ALIGN_OPPOSITE instead.
            if (LayoutDirectionManager.isRtl()) {
                textView?.gravity = Gravity.END
            } else {
                textView?.gravity = Gravity.START
            }

            // The width of the returned layout is exactly w. textView must be non-null here
            // because of the !!.
            StaticLayout(textView?.text, 0, textView?.text?.length?:0, textView!!.paint, w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            StaticLayout(textView?.text, 0, textView?.text?.length?:0, textView!!.paint, w, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
        }
    }

    private fun createTextCountTextView() {
        textCountTextView = TextView(context)
        // inputLayout already exists at this point, so the counter starts from the input's initial
        // text length.
        count = inputLayout?.editText?.text?.length ?: 0
        textCountTextView?.text = getTextCountText(count)
        textCountTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        textCountTextView?.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
        textCountTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(textCountTextView)
    }

    private fun createTitleDescriptionTextView() {
        titleDescriptionTextView = TextView(context)
        // titleTextView has no text yet, so this reads with an empty name until socialMediaName is
        // assigned.
        titleDescriptionTextView?.text = "Add the link to your ${titleTextView?.text?.toString()?.toLowerCase()} account"
        titleDescriptionTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        titleDescriptionTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        titleDescriptionTextView?.setTextColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
        headerView?.addView(titleDescriptionTextView)
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        titleTextView?.setTextColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
        titleTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        headerView?.addView(titleTextView)
    }

    private fun getHeaderViewRect(): Rect {
        val headerViewRect = Rect()
        headerViewRect.left = 0
        headerViewRect.top = 0
        headerViewRect.right = 0 + width
        // Spans the full width and 120dp of height, matching the exact size given in onMeasure.
        headerViewRect.bottom = headerViewRect.top + dpToPx(120)
        return headerViewRect
    }

    private fun getTitleTextViewRect(): Rect {
        val titleTextViewRect = Rect()
        // Coordinates are relative to headerView, because the title is its child.
        titleTextViewRect.left = dpToPx(24)
        titleTextViewRect.top = dpToPx(20)
        titleTextViewRect.right = titleTextViewRect.left + dpToPx(200)
        titleTextViewRect.bottom = titleTextViewRect.top + dpToPx(40)
        return titleTextViewRect
    }

    private fun getTitleDescriptionTextViewRect(): Rect {
        val titleDescriptionRect = Rect()
        titleDescriptionRect.left = dpToPx(20)
        // Requires titleTextView to be laid out first. Its bottom is 20 + 40 = 60dp, so the
        // description starts at 65dp.
        titleDescriptionRect.top = (titleTextView?.bottom ?: 0) + dpToPx(5)
        titleDescriptionRect.right = titleDescriptionRect.left + dpToPx(300)
        titleDescriptionRect.bottom = titleDescriptionRect.top + dpToPx(40)
        return titleDescriptionRect
    }

    private fun getTextInputLayoutRect(): Rect {
        val inputLayoutRect = Rect()
        inputLayoutRect.left = dpToPx(20)
        // The description's bottom is header-relative, but the header starts at 0, so it maps
        // directly. Here 65 + 40 + 15 = 120dp, right at the header's bottom edge.
        inputLayoutRect.top = (titleDescriptionTextView?.bottom ?: 0) + dpToPx(15)
        inputLayoutRect.right = width - dpToPx(20)
        // The height is 90dp, the same size onMeasure gives the input.
        inputLayoutRect.bottom = inputLayoutRect.top + dpToPx(100) - dpToPx(10)
        return inputLayoutRect
    }

    private fun getTextCountTextViewRect(): Rect {
        val counterTextViewRect = Rect()
        // Right-aligned with the input and 10dp below it, so it needs inputLayout laid out first.
        counterTextViewRect.left = inputLayout!!.right - dpToPx(60)
        counterTextViewRect.top = inputLayout!!.bottom + dpToPx(10)
        counterTextViewRect.right = counterTextViewRect.left + dpToPx(60)
        counterTextViewRect.bottom = counterTextViewRect.top + dpToPx(40)
        return counterTextViewRect
    }

    private fun getKeepViewFrame(): Frame {
        val frame = Frame()
        // A 250x30dp box at 27dp from the left, sharing its top with the counter, 10dp under the
        // input.
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(30f)
        frame.origin.x = dpToPxFloat(27f)
        frame.origin.y = inputLayout!!.bottom + dpToPxFloat(10f)
        return frame
    }

    /**
     * For example, a count of 7 gives "7 / 120".
     */
    private fun getTextCountText(count: Int): String {
        val builder = StringBuilder()
        builder.append(count)
        builder.append(" / $MAX_COUNT")
        return builder.toString()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent pass measures the children first, and each child is then re-measured below
        // with exact specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // resolveDefaultSize returns the size part of the spec whatever its mode, so the dialog
        // takes exactly the offered size.
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)

        headerView?.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(120), View.MeasureSpec.EXACTLY))
        titleTextView?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(200), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(40), View.MeasureSpec.EXACTLY))
        titleDescriptionTextView?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(300), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(40), View.MeasureSpec.EXACTLY))
        inputLayout?.measure(View.MeasureSpec.makeMeasureSpec(width - dpToPx(40), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(90), View.MeasureSpec.EXACTLY))
        textCountTextView?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(60), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(40), View.MeasureSpec.EXACTLY))

        keepView.measure(getKeepViewFrame())

        // For example, at 1000px wide with a 50px margin, each button is 450px wide.
        val w = width / 2 - TEXT_LEFT_AND_RIGHT_MARGIN

        // The returned layout is discarded. This call only sets saveTextView's gravity.
        createLayout(w, saveTextView)
        saveTextView?.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(BTN_HEIGHT, View.MeasureSpec.EXACTLY))

        cancelLayout = createLayout(w, cancel)
        // cancelLayout's width equals w, so cancel gets the same width as save.
        cancel?.measure(View.MeasureSpec.makeMeasureSpec(cancelLayout!!.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(BTN_HEIGHT, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    private fun resolveDefaultSize(specSize: Int): Int {
        return when (View.MeasureSpec.getMode(specSize)) {
            View.MeasureSpec.AT_MOST -> View.MeasureSpec.getSize(specSize)
            View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.getSize(specSize)
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(specSize)
            else -> View.MeasureSpec.getSize(specSize)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val measuredWidth = right - left
        // For example, at 800px high with a density of 2, btnTop = 800 - 40 - 60 = 700.
        val btnTop = bottom - top - BTN_HEIGHT - dpToPx(30)

        val headerViewRect = getHeaderViewRect()
        headerView?.layout(headerViewRect.left, headerViewRect.top, headerViewRect.right, headerViewRect.bottom)

        val titleTextViewRect = getTitleTextViewRect()
        titleTextView?.layout(titleTextViewRect.left, titleTextViewRect.top, titleTextViewRect.right, titleTextViewRect.bottom)

        val titleDescriptionTextViewRect = getTitleDescriptionTextViewRect()
        titleDescriptionTextView?.layout(titleDescriptionTextViewRect.left, titleDescriptionTextViewRect.top, titleDescriptionTextViewRect.right, titleDescriptionTextViewRect.bottom)

        // The rect is computed four times, but its inputs do not change between the calls, so all
        // four give the same edges.
        inputLayout?.layout(getTextInputLayoutRect().left, getTextInputLayoutRect().top, getTextInputLayoutRect().right, getTextInputLayoutRect().bottom)

        val textCountTextViewRect = getTextCountTextViewRect()
        textCountTextView?.layout(textCountTextViewRect.left, textCountTextViewRect.top, textCountTextViewRect.right, textCountTextViewRect.bottom)

        // keepView is placed by assigning its frame rather than by calling layout.
        keepView.frame = getKeepViewFrame()

        // Save runs from the margin to the centre, a width of w, matching its measure. Cancel runs
        // from the centre for w pixels, for example 500..950 at 1000px wide.
        saveTextView?.layout(TEXT_LEFT_AND_RIGHT_MARGIN, btnTop, measuredWidth / 2, btnTop + BTN_HEIGHT)
        cancel?.layout(measuredWidth / 2, btnTop, measuredWidth / 2 + cancelLayout!!.width, btnTop + BTN_HEIGHT)
    }
}
