/*
 * Builds an invite dialog as a RelativeLayout, entirely in code, from a header band, title,
 * subtitle, a labelled message field, a character-count label, two checkboxes and send and cancel
 * text buttons. The init block creates the children in a fixed order. Most views are placed with
 * RelativeLayout rules that point at sibling ids, and the edit text is nested inside the
 * TextInputLayout. The message text and several font sizes are read from the engine's profile
 * service. Right-to-left layouts get their own margins and gravity through LayoutDirectionManager.
 */
package com.zalrebex.zangi.socios.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.LayoutUtils
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.textfield.TextInputLayout

class ScInviteCustomDialog(context: Context) : RelativeLayout(context) {

    /**
     * Same context as the constructor argument; every create method reads resources and builds
     * views with it.
     */
    var mContext: Context = context

    var title: SimpleTextView? = null
    var subTitleTextView: SimpleTextView? = null
    var send: TextView? = null
    var cancel: TextView? = null
    var charcterCount: SimpleTextView? = null
    var checkBoxSendToAll: CheckBox? = null
    var checkBoxSetAsDefault: CheckBox? = null
    var editText: EditText? = null
    var textInputLayout: TextInputLayout? = null
    /**
     * Full-width header band, 85dp tall; its id is the anchor the text input layout sits below.
     */
    var titleBack: View? = null

    init {
        this.background = ContextCompat.getDrawable(mContext, R.drawable.sc_home_member_drawbale)

        // Only taps that reach the container itself hide the keyboard; taps a child consumes, such
        // as a checkbox toggle, do not get here.
        this.setOnClickListener {
            hideKeyPad(editText)
        }

        // createTextInputLayout must run before createEditText, because createEditText adds the
        // field into textInputLayout through a safe call. If the container were still null, the
        // edit text would never be attached and no error would be raised.
        crateTitleBack()
        createTitle()
        createSubTitle()
        createTextInputLayout()
        createEditText()
        createCharacterCount()
        createCheckBoxSendToAll()
        createCheckBoxSetAsDefault()
        createSendButton()
        createCancelButton()
    }

    fun crateTitleBack() {
        titleBack = FrameLayout(mContext)
        titleBack?.id = R.id.sc_invite_dialog_back
        titleBack?.background = ContextCompat.getDrawable(mContext, R.drawable.sc_invite_dialog_green_back)
        // Only the height is fixed; the title and subtitle are drawn over this band, since they
        // are added after it and the title has no BELOW rule.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(85))
        titleBack?.layoutParams = params

        addView(titleBack)
    }

    fun createCancelButton() {
        cancel = TextView(mContext)
        cancel?.id = R.id.sc_invite_dialog_cancel

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // Anchored to the send button's id, so the cancel button follows send horizontally.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.sc_invite_dialog_send)
        params.bottomMargin = dpToPx(25)
        if (LayoutDirectionManager.isRtl()) {
            // In RTL the view is pinned both right of send and to the parent's right edge, so it
            // spans that gap minus the 16dp end margin.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            LayoutUtils.setEndMargin(params, dpToPx(16))
        } else {
            LayoutUtils.setEndMargin(params, dpToPx(45))
        }

        cancel?.layoutParams = params

        cancel?.text = mContext.getString(R.string.cancel)
        cancel?.textSize = 14f
        cancel?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        cancel?.setTextColor(ContextCompat.getColor(mContext, R.color.sc_item_color_red))

        addView(cancel)
    }

    fun createCharacterCount() {
        charcterCount = SimpleTextView(mContext)
        charcterCount?.id = R.id.sc_invite_dialog_character_count
        // Fixed text at creation; this class never updates it as the message changes.
        charcterCount?.text = "110 / 120"
        charcterCount?.textColor = ContextCompat.getColor(mContext, R.color.registration_screen_sub_title_color)
        charcterCount?.isElipSizeEnd = false

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Sits under the text input layout. With MATCH_PARENT width and END gravity, the text
        // lines up with the trailing edge.
        params.addRule(RelativeLayout.BELOW, R.id.sc_invite_dialog_textlabel)

        if (LayoutDirectionManager.isRtl()) {
            LayoutUtils.setEndMargin(params, dpToPx(18))
        } else {
            LayoutUtils.setStartMargin(params, dpToPx(18))
        }

        charcterCount?.layoutParams = params

        val engine = ZangiEngine.getInstance()

        // Base size 12 times the stored scale, truncated to an int; a scale of 1.15 gives 13.8, so
        // 13.
        charcterCount?.textSize = (12 * engine.profileService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        charcterCount?.typeface = Typeface.SANS_SERIF

        charcterCount?.gravity = Gravity.END

        addView(charcterCount)
    }

    fun createCheckBoxSendToAll() {
        checkBoxSendToAll = CheckBox(mContext)

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Stacks the checkboxes under the counter: this one 20dp below it, the next 16dp below
        // this one.
        params.addRule(RelativeLayout.BELOW, R.id.sc_invite_dialog_character_count)
        params.topMargin = dpToPx(20)

        LayoutUtils.setEndMargin(params, dpToPx(16))
        checkBoxSendToAll?.layoutParams = params
        checkBoxSendToAll?.id = R.id.sc_invite_dialog_send_to_all
        checkBoxSendToAll?.isChecked = false
        checkBoxSendToAll?.setTextAppearance(context, androidx.appcompat.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox)
        checkBoxSendToAll?.text = context?.resources?.getString(R.string.sc_alert_invite_send_to_all)
        // The 26dp left padding moves the label away from the box. The other sides are set to 0,
        // which replaces any padding from the style.
        checkBoxSendToAll?.setPadding(dpToPx(26), 0, 0, 0)
        checkBoxSendToAll?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)

        addView(checkBoxSendToAll)
    }

    fun createCheckBoxSetAsDefault() {
        checkBoxSetAsDefault = CheckBox(mContext)

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, R.id.sc_invite_dialog_send_to_all)
        params.topMargin = dpToPx(16)

        LayoutUtils.setEndMargin(params, dpToPx(16))
        checkBoxSetAsDefault?.layoutParams = params
        checkBoxSetAsDefault?.id = R.id.sc_invite_dialog_set_as_default
        checkBoxSetAsDefault?.isChecked = false
        checkBoxSetAsDefault?.setTextAppearance(context, androidx.appcompat.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox)
        checkBoxSetAsDefault?.text = context?.resources?.getString(R.string.sc_alert_invite_setasdefault)
        checkBoxSetAsDefault?.setPadding(dpToPx(26), 0, 0, 0)
        checkBoxSetAsDefault?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!

        addView(checkBoxSetAsDefault)
    }

    fun createEditText() {
        editText = EditText(mContext)
        editText?.id = R.id.sc_invite_dialog_edit_text
        // Combined with maxLines 3, text that goes past three lines is truncated at the end.
        editText?.ellipsize = TextUtils.TruncateAt.END

        // LinearLayout params, because the parent is the TextInputLayout, which is a LinearLayout,
        // not this RelativeLayout.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        editText?.layoutParams = params
        editText?.maxLines = 3
        editText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        editText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        editText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        // ColorStateList uses the first state set that matches. A focused field gets the main app
        // colour. Every other case, enabled or disabled, falls through to gray.
        val states = arrayOf<IntArray>(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_active),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(ContextCompat.getColor(context, R.color.app_main_color), ContextCompat.getColor(context, R.color.color_gray), ContextCompat.getColor(context, R.color.color_gray), ContextCompat.getColor(context, R.color.color_gray))
        val list = ColorStateList(states, colors)
        // backgroundTintList exists only from API 21, so older devices keep the default underline
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText?.backgroundTintList = list
        }

        val engine = ZangiEngine.getInstance()
        // Only null falls back to the bundled default; a stored empty string is kept and shown as
        // empty.
        var inviteText = engine.profileService.getString("SC_INVITE_SOCIOS_TEXT", null)
        if (inviteText == null) {
            inviteText = MainApplication.getContext().getString(R.string.sc_messages_input_text_2)
        }

        editText?.setText(inviteText)
        // The 120-character limit applies to later edits and pastes. The text set just above went
        // in before the filter, so a longer stored text is shown in full.
        editText!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(120))

        textInputLayout?.addView(editText)
    }

    fun createSendButton() {
        send = TextView(mContext)
        send?.id = R.id.sc_invite_dialog_send

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // In RTL the button is centred horizontally with 40dp left padding. In LTR it has no
        // horizontal rule and sits at the left edge.
        if (LayoutDirectionManager.isRtl()) {
            send?.setPadding(dpToPx(40), 0, 0, 0)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        params.bottomMargin = dpToPx(25)
        // Cancel is placed RIGHT_OF this view, so this margin also sets the gap between the two
        // buttons.
        LayoutUtils.setEndMargin(params, dpToPx(26))

        send?.setTextColor(ContextCompat.getColor(mContext, R.color.sc_invite_dialog_send_color))
        send?.layoutParams = params

        send?.text = mContext.getString(R.string.send)
        send?.textSize = 14f
        send?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)

        addView(send)
    }

    fun createSubTitle() {

        subTitleTextView = SimpleTextView(mContext)
        subTitleTextView?.id = R.id.sc_invite_dialog_sub_title

        subTitleTextView?.text = context?.resources?.getString(R.string.sc_alert_invite_message)
        subTitleTextView?.textColor = ContextCompat.getColor(mContext, R.color.sc_light_bg_color)
        subTitleTextView?.isElipSizeEnd = false
        subTitleTextView?.bringToFront()
        subTitleTextView?.setPadding(dpToPx(16), dpToPx(30), dpToPx(16), 0)

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Placed below the title; together they fill the header band.
        params.addRule(RelativeLayout.BELOW, R.id.sc_invite_dialog_title)

        if (LayoutDirectionManager.isRtl()) {
            subTitleTextView?.gravity = Gravity.RIGHT
            // The second assignment replaces the first, so only the relative END or START gravity
            // takes effect.
            subTitleTextView?.gravity = Gravity.END
            LayoutUtils.setEndMargin(params, dpToPx(16))
        } else {
            subTitleTextView?.gravity = Gravity.LEFT
            subTitleTextView?.gravity = Gravity.START
        }

        subTitleTextView?.layoutParams = params

        val engine = ZangiEngine.getInstance()

        // 16 times the stored scale, truncated; a scale of 1.0 gives 16.
        subTitleTextView?.textSize = (16 * engine.profileService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        subTitleTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)!!

        addView(subTitleTextView)
    }

    @SuppressLint("ResourceType")
    fun createTextInputLayout() {
        textInputLayout = TextInputLayout(mContext)

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Placed under the header band, and its own id is the anchor for the character counter.
        params.addRule(RelativeLayout.BELOW, R.id.sc_invite_dialog_back)
        textInputLayout?.layoutParams = params
        textInputLayout?.id = R.id.sc_invite_dialog_textlabel
        textInputLayout?.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), 0)
        textInputLayout?.hint = context?.resources?.getString(R.string.messages)
        // The hint style is passed as a style resource id; the ResourceType lint check on this
        // method is suppressed.
        textInputLayout?.setHintTextAppearance(R.style.MyAppearance)

        addView(textInputLayout)
    }

    fun createTitle() {
        title = SimpleTextView(mContext)
        title?.id = R.id.sc_invite_dialog_title

        title?.text = context?.resources?.getString(R.string.sc_alert_invite_title)
        title?.textColor = ContextCompat.getColor(mContext, R.color.sc_light_bg_color)
        title?.isElipSizeEnd = false
        title?.bringToFront()
        title?.setPadding(dpToPx(16), 0, dpToPx(16), 0)

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With no BELOW rule, the 24dp top margin is measured from the container's top, inside the
        // header band.
        params.topMargin = dpToPx(24)

        if (LayoutDirectionManager.isRtl()) {
            title?.gravity = Gravity.RIGHT
            title?.gravity = Gravity.END
            LayoutUtils.setEndMargin(params, dpToPx(16))
        } else {
            title?.gravity = Gravity.LEFT
            title?.gravity = Gravity.START
        }

        title?.layoutParams = params

        val engine = ZangiEngine.getInstance()

        // Base size 14 times the stored scale; a scale of 1.3 gives 18.2, so 18.
        title?.textSize = (14 * engine.profileService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        title?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!

        addView(title)
    }

    protected fun hideKeyPad(text: EditText?) {
        // Uses the edit text's window token. A null field skips the call, so the keyboard is left
        // as it is.
        val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (text != null) {
            imm.hideSoftInputFromWindow(text.windowToken, 0)
        }
    }
}
