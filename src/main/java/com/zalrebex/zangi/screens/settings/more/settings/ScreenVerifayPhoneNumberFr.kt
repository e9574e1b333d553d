/*
 * Builds a settings screen in code as a vertical stack: an intro line, an email block, a tappable
 * verify-phone row, an explanatory note, with a thin divider after each. The init block's call
 * order fixes the on-screen order, because every builder appends its view to the end of this
 * layout. A tap on the verify row is handed to whatever delegate is set at that moment. The badge
 * on that row depends on a profile flag that is read only once, at construction.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx

class ScreenVerifayPhoneNumberFr(context: Context) : LinearLayout(context) {
    lateinit var verifayPhoneNumberText: TextView
    /**
     * Every createView call overwrites this field, so after init it points only at the fourth and
     * last divider.
     */
    lateinit var view: View
    lateinit var emailLayout: LinearLayout
    lateinit var tvEmail: TextView
    lateinit var tvEmailValue: TextView
    lateinit var tvText: TextView
    lateinit var verifayPhoneNumberLayout: RelativeLayout
    lateinit var tvVerifayPhoneNumaberTextView: TextView
    /**
     * This is assigned only when the badge is built. If the stored flag is true, reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvVerifyPhoneNumberIcon: TextView
    /**
     * This is null until setDelegate is called. Until then, taps on the verify row do nothing.
     */
    private var delegate: VerifyPhoneNumberDelegate? = null

    interface VerifyPhoneNumberDelegate {
        fun onVerifyPhoneNumberClicked()
    }

    /**
     * The resulting order is: intro text, divider, email block, divider, verify row, divider,
     * note, divider.
     */
    init {
        orientation = VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createVerifayPhoneNumberText()
        createView()

        createEmailLayout()

        createView()

        createVerifayPhoneNumberLayout()

        createView()

        createTvText()

        createView()
    }


    /**
     * emailLayout must be assigned before the two child builders run, since both add their views
     * to it. Its vertical orientation puts the label above the value.
     */
    private fun createEmailLayout() {
        emailLayout = LinearLayout(context)
        emailLayout.orientation = VERTICAL
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(18.dpToPx(), 18.dpToPx(), 18.dpToPx(), 18.dpToPx())
        emailLayout.layoutParams = params

        createTvEmail()
        createTvEmailValue()

        addView(emailLayout)
    }

    private fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail.text = "Email"
        tvEmail.textSize = 16f
        tvEmail.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvEmail.layoutParams = params

        emailLayout.addView(tvEmail)
    }

    private fun createTvEmailValue() {
        tvEmailValue = TextView(context)
        tvEmailValue.textSize = 16f
        tvEmailValue.text = "user@mail.example"
        tvEmailValue.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvEmailValue.layoutParams = params

        emailLayout.addView(tvEmailValue)
    }

    /**
     * This note sits below the third divider, with the same 18dp margins as the email block.
     */
    private fun createTvText() {
        tvText = TextView(context)
        tvText.textSize = 14f
        tvText.text = context.getString(R.string.By_also_verifying_your_phone_number)
        tvText.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(18.dpToPx(), 18.dpToPx(), 18.dpToPx(), 18.dpToPx())
        tvText.layoutParams = params

        addView(tvText)
    }

    /**
     * This needs verifayPhoneNumberLayout to exist already, so it is only called from
     * createVerifayPhoneNumberLayout. With no horizontal rule, the text sits at the row's left
     * edge, centred vertically.
     */
    private  fun createTvVerifayPhoneNumberTextView() {
        tvVerifayPhoneNumaberTextView = TextView(context)
        tvVerifayPhoneNumaberTextView.textSize = 16f;
        tvVerifayPhoneNumaberTextView.text = context.getString(R.string.verifay_phone_number)
        tvVerifayPhoneNumaberTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.bottomMargin = 10.dpToPx()
        tvVerifayPhoneNumaberTextView.layoutParams = params
        verifayPhoneNumberLayout.addView(tvVerifayPhoneNumaberTextView)
    }
    /**
     * The right-align and centre-vertical rules pin this badge to the row's right end, opposite
     * the label.
     */
    private fun createTvVerifyPhoneNumberIcon() {
        tvVerifyPhoneNumberIcon = TextView(context)
        tvVerifyPhoneNumberIcon.textSize = 15f
        tvVerifyPhoneNumberIcon.text = "1"
        tvVerifyPhoneNumberIcon.gravity = Gravity.CENTER
        tvVerifyPhoneNumberIcon.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        tvVerifyPhoneNumberIcon.setBackgroundResource(R.drawable.verify_phone_bg)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        tvVerifyPhoneNumberIcon.layoutParams = params
        verifayPhoneNumberLayout.addView(tvVerifyPhoneNumberIcon)
    }

    /**
     * The listener calls getDelegate() at tap time, not at setup. A delegate set after
     * construction is therefore still reached.
     */
    private fun createVerifayPhoneNumberLayout() {
        verifayPhoneNumberLayout = RelativeLayout(context)

        verifayPhoneNumberLayout.setOnClickListener(object: OnClickListener {
            override fun onClick(view: View) {
                getDelegate()?.onVerifyPhoneNumberClicked()
            }
        })

        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(18.dpToPx(), 18.dpToPx(), 18.dpToPx(), 18.dpToPx())
        verifayPhoneNumberLayout.layoutParams = params
        
        createTvVerifayPhoneNumberTextView()
        // the badge is shown only while the stored flag is unset
        if (!ZangiEngine.getInstance().profileService.getBoolean("verifyPhoneNumberIcon", false)) {
            createTvVerifyPhoneNumberIcon()
        }

        addView(verifayPhoneNumberLayout)
    }

    /**
     * Its 24dp top and bottom margins give the first line more room than the 18dp used by the
     * other blocks.
     */
    private fun createVerifayPhoneNumberText() {
        verifayPhoneNumberText = TextView(context)
        verifayPhoneNumberText.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        verifayPhoneNumberText.text = context.getString(R.string.You_have_verified_your_account_with_the_following_email_address)
        verifayPhoneNumberText.textSize = 14f
        val parmas = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        parmas.setMargins(18.dpToPx(), 24.dpToPx(), 18.dpToPx(), 24.dpToPx())
        verifayPhoneNumberText.layoutParams = parmas
        addView(verifayPhoneNumberText)
    }

    /**
     * This is public. Each call appends one more 1dp divider, inset 18dp from each side, to the
     * end of the stack. Calling it after init adds a divider below the note and re-points `view`.
     */
    fun createView() {
        view = View(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1.dpToPx())
        params.setMargins(18.dpToPx(),  0, 18.dpToPx(), 0)
        view.layoutParams = params

        addView(view)
    }

    fun getDelegate(): VerifyPhoneNumberDelegate? {
        return delegate
    }

    /**
     * The delegate may be replaced or cleared with null at any time. The next tap uses whichever
     * value is set then.
     */
    fun setDelegate(delegate: VerifyPhoneNumberDelegate?) {
        this.delegate = delegate
    }
}
