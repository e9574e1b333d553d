/*
 * A FrameLayout that stacks a bold title TextView above a multi-line EditText and fills both from
 * an InviteMessages model through setDataSource. The FrameLayout layout params place the EditText
 * full width with a 36dp top margin. onLayout then moves the title to 16dp from the top, lined up
 * with where the EditText's text starts. onMeasure takes its own size straight from the parent's
 * specs rather than from the content.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class ZMessagesView(context: Context) : FrameLayout(context) {
    /**
     * Both views are created in init, so they are set before any measure, layout or setDataSource
     * call can reach them.
     */
    lateinit var inviteTitleTextView: TextView
    lateinit var inputLayout: EditText

    init {
        createInviteTitleTextView()
        createInputLayout()
    }

    private fun createInviteTitleTextView() {
        inviteTitleTextView = TextView(context)
        inviteTitleTextView.setTextColor(Color.BLACK)
        inviteTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        inviteTitleTextView.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman))
        this.addView(inviteTitleTextView)
    }

    private fun createInputLayout() {
        inputLayout = EditText(context)
        inputLayout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        inputLayout.setHintTextColor(ContextCompat.getColor(context, R.color.sc_graycolor))
        inputLayout.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_regular))
        inputLayout.isSingleLine = false
        // With no enter action and a multi-line input type, the return key inserts a newline
        // instead of firing an editor action.
        inputLayout.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        inputLayout.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // backgroundTintList can only be set from API 21, so older devices keep the default
        // underline tint.
        if (Build.VERSION.SDK_INT >= 21) {
            // A ColorStateList uses the first state set that matches, so a focused field gets the
            // app main color and every other case falls through to gray.
            val states = arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_active), intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled))
            val colors = intArrayOf(ContextCompat.getColor(context, R.color.app_main_color), ContextCompat.getColor(context, R.color.color_gray), ContextCompat.getColor(context, R.color.color_gray), ContextCompat.getColor(context, R.color.color_gray))
            inputLayout.backgroundTintList = ColorStateList(states, colors)
        }
        // Above five lines the field stops growing, and the scrolling movement method lets the
        // user scroll inside it.
        inputLayout.maxLines = 5
        inputLayout.isVerticalScrollBarEnabled = true
        inputLayout.movementMethod = ScrollingMovementMethod.getInstance()
        inputLayout.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET)
        inputLayout.setEms(15)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        // The 36dp margin leaves room for the title, which onLayout places 16dp from the top.
        lp.topMargin = 36.dpToPx()
        inputLayout.layoutParams = lp
        addView(inputLayout)
    }

    private fun getInviteTitleRect(): Rect {
        val rect = Rect()
        rect.left = inputLayout.left + inputLayout.paddingLeft
        rect.top = 16.dpToPx()
        rect.right = inputLayout.right
        // By the time this runs, super.onLayout has already laid out the title at its measured
        // size, so its current height is that measured height.
        rect.bottom = rect.top + inviteTitleTextView.height
        return rect
    }

    private fun getTextInputLayoutRect(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.top = inviteTitleTextView.bottom
        rect.right = rect.left + inputLayout.width
        rect.bottom = rect.top + inputLayout.height - 10.dpToPx()
        return rect
    }

    // Every measure mode resolves to the size given in the spec.
    private fun resolveDefaultSize(spec: Int): Int {
        return when (MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout places both children from their FrameLayout params; only the title is
        // then moved.
        super.onLayout(changed, left, top, right, bottom)
        inviteTitleTextView.layout(getInviteTitleRect().left, getInviteTitleRect().top, getInviteTitleRect().right, getInviteTitleRect().bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The spec sizes are used whatever the mode, so under UNSPECIFIED a spec size of 0 gives
        // this view a size of 0.
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)
        inviteTitleTextView.measure(width, 30.dpToPx())
        setMeasuredDimension(width, height)
    }

    fun setDataSource(model: InviteMessages) {
        inviteTitleTextView.setText(model.inviteText)
        inputLayout.setHint(model.messageHintText)
        inputLayout.setText(model.messageText)
        // New title text can change the title's height, so a layout pass is requested and the
        // title's position is worked out again.
        requestLayout()
    }
}
