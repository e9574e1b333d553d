/*
 * Renders one row of a paid-call or credit history list as a RelativeLayout that builds its child
 * views in code and positions them by hand instead of through layout params. The init block
 * creates and adds eight children, and a caller then fills them through configurationPaidItem or
 * configurationCreditItem, which also decide which of the flag, country name, balance and duration
 * views are visible. onMeasure sizes each text view against a StaticLayout held in the shared
 * staticLayout field, and onLayout places the children with isLeft when isRtl is true and with
 * isRight otherwise. Measuring and layout both read the visibilities set during configuration, so
 * a row should be configured before it is measured.
 */
package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.cache.country.CountryCodeMapper
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.AppUtils

import java.sql.Date
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * isRtl is nullable, but onLayout dereferences it with !!, so it must be non-null by the first
 * layout pass.
 */
class PaidAndCreditListItemView(context: Context, var isRtl: Boolean?) : RelativeLayout(context) {

    var PARENT_VIEW_HEIGHT: Int = 82.dpToPx()
    /**
     * Side of the square flag image: onMeasure caps the flag at this size, and both layout methods
     * reserve it plus an 8dp gap beside the country name.
     */
    var IMAGE_SIZE: Int = 36.dpToPx()
    /**
     * Scratch layout that every createLayout call overwrites; onMeasure reads its height right
     * after each call, so each createLayout must come directly before measuring the same view.
     */
    private lateinit var staticLayout: StaticLayout
    lateinit var tvCallee: TextView
    lateinit var tvEventDate: TextView
    lateinit var tvAmount: TextView
    lateinit var tvduration: TextView
    lateinit var tvBalance: TextView
    lateinit var countryFlag: ImageView
    lateinit var tvCountryName: TextView
    lateinit var devider: View

    /**
     * Children are created and added in this order, which is also their drawing order, and every
     * lateinit view must exist before onMeasure or onLayout touches it.
     */
    init {
        creatvCallee()
        createTvEventDate()
        createtvAmount()
        createTvDuration()
        createCountryFlug()
        createTvCountryName()
        createTvBalance()
        createDevider()
    }

    private fun createCountryFlug() {
        countryFlag = ImageView(context)
        addView(countryFlag)
    }

    /**
     * Wraps the view's current text at linewidth to get a height for onMeasure; the layout is
     * stored in staticLayout rather than returned, and the Boolean is always true. From API 23 it
     * uses the builder; earlier versions use the constructor with normal alignment, single spacing
     * and no extra padding.
     */
    private fun createLayout(linewidth: Int, text: TextView): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            staticLayout = StaticLayout.Builder
                    .obtain(text.text, 0, text.text.length, text.paint, linewidth)
                    .build()

        } else {
            staticLayout = StaticLayout(text.text, 0, text.text.length, text.paint, linewidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)

        }
        return true
    }

    private fun createTvBalance() {
        tvBalance = TextView(context)
        tvBalance.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvBalance.setTextSize(12F)
        tvBalance.ellipsize = TextUtils.TruncateAt.END
        tvBalance.maxLines = 1
        addView(tvBalance)
    }

    private fun createTvDuration() {
        tvduration = TextView(context)
        tvduration.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvduration.setTextSize(12F)
        tvduration.ellipsize = TextUtils.TruncateAt.END
        tvduration.maxLines = 1
        addView(tvduration)
    }

    private fun createTvEventDate() {
        tvEventDate = TextView(context)
        tvEventDate.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvEventDate.setTextSize(12F)
        addView(tvEventDate)
    }

    private fun createtvAmount() {
        tvAmount = TextView(context)
        tvAmount.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvAmount.setTextSize(16F)
        tvAmount.includeFontPadding = false
        tvAmount.ellipsize = TextUtils.TruncateAt.END
        tvAmount.maxLines = 1
        addView(tvAmount)
    }

    private fun creatvCallee() {
        tvCallee = TextView(context)
        tvCallee.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvCallee.setTextSize(16F)
        tvCallee.includeFontPadding = false
        tvCallee.ellipsize = TextUtils.TruncateAt.END
        tvCallee.maxLines = 1
        addView(tvCallee)
    }

    /**
     * Sets text on textView and marks the first case-insensitive match of filter with span. Null
     * text sets nothing and returns false; a match returns true; no match sets the plain text and
     * returns true only when filter is empty. For example, text "Mobile" with filter "bi" spans
     * characters 2 to 4.
     */
    private fun highlightText(textView: TextView, text: CharSequence?, filter: String, span: Any, bufferType: TextView.BufferType): Boolean {
        if (text == null) {
            return false
        }

        val ranges = indexOfSearchQuery(text.toString(), filter)
        // -1 covers both an empty filter and a filter that does not occur in the text.
        return if (ranges[0] == -1) {
            textView.setText(text, bufferType)
            TextUtils.isEmpty(filter)
        } else {
            val s = SpannableString(text)
            s.setSpan(span, ranges[0], (ranges[0] + ranges[1]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.setText(s, bufferType)
            true
        }
    }

    // Returns the case-insensitive match start of the query (or -1) and the query length
    private fun indexOfSearchQuery(text: String, query: String): IntArray {
        val result = IntArray(2)
        // With an empty query, result[1] stays 0 and only the -1 marker is set.
        if (!TextUtils.isEmpty(query)) {
            // Both sides are lowercased with the default locale so that matching ignores case, and
            // highlightText uses the start found in the lowered text as an index into the original
            // text.
            val lowerText = text.toLowerCase(Locale.getDefault())
            val lowerQuery = query.toLowerCase(Locale.getDefault())
            if (lowerText.startsWith(lowerQuery)) {
                result[0] = 0
            } else {
                result[0] = lowerText.indexOf(lowerQuery)
            }
            result[1] = lowerQuery.length
        } else {
            result[0] = -1
        }
        return result
    }

    /**
     * Fills a credit row: the flag, country name and tvBalance are hidden, so onMeasure and
     * onLayout use the no-flag height and divider position. model and its paymentDate must be
     * non-null or the !! throws.
     */
    @SuppressLint("SetTextI18n")
    fun configurationCreditItem(model: CreditListInoItem?, balance: String?, search: String) {
        countryFlag.visibility = View.GONE
        tvCountryName.visibility = View.GONE
        tvBalance.visibility = View.GONE
        tvduration.visibility = View.VISIBLE
        if (search.isNotEmpty()) {
            highlightText(tvCallee, model?.method, search, AppUtils.highlightTextSpankeyPad, TextView.BufferType.SPANNABLE)
        } else {
            tvCallee.text = model?.method
        }

        // paymentDate is read as milliseconds since the epoch and formatted with the default
        // locale and time zone as weekday, day, month, year and 24-hour time.
        val convertedDate = Date(model?.paymentDate!!)
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm")

        tvEventDate.text = sdf.format(convertedDate).toString()
        var amount = 0.0
        try {
            // A null amount makes the cast throw, and so does a non-numeric string; both
            // exceptions are swallowed and amount stays 0.0.
            amount = model?.amount?.toDouble() as Double
        } catch (e: Exception) {
        }

        // Uses four decimals in the default locale, so "12.5" with currency "USD" becomes "12.5000
        // USD", or "12,5000 USD" where the locale uses a decimal comma.
        val amountCredit = String.format(Locale.getDefault(), "%.4f", amount) + " " + model?.currency
        val sBalance = context.getString(R.string.balance)
        tvAmount.text = amountCredit
        // On credit items the balance goes into the duration slot, because credit items have no
        // duration and tvBalance stays unused.
        tvduration.text = "$sBalance: $balance"
    }

    /**
     * Fills a paid-call row: the flag and country name are shown and tvBalance is hidden, which
     * gives the country name the wider measure width. The currency comes from settings rather than
     * from model, and the duration is shown to four decimals.
     */
    @SuppressLint("SetTextI18n")
    fun configurationPaidItem(model: PaidListInfoItem?, balance: String?, search: String) {
        countryFlag.visibility = View.VISIBLE
        tvCountryName.visibility = View.VISIBLE
        tvBalance.visibility = View.GONE
        // The country code found from the country name is used only at the end, to load the flag
        // bitmap.
        val flagm = CountryCodeMapper.getInstance().getCountryCode(model?.countryName)
        val sviceNmme = AppConstants.CURRENCY_CODE_VALUE
        val eventService = BaseCallScreenFragment.getSettings()
        val sCurrency = eventService.getString(sviceNmme, "")
        var amount = 0.0
        try {
            amount = model?.amount?.toDouble() as Double
        } catch (e: Exception) {
        }

        val amnt = String.format(Locale.getDefault(), "%.4f", amount)
        tvAmount.text = "$amnt $sCurrency"
        // model and eventDate must be non-null, or the !! throws.
        val convertedDate = Date(model?.eventDate!!)
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm")
        tvEventDate.text = sdf.format(convertedDate).toString()
        var duration = 0.0
        try {
            duration = model?.duration?.toDouble() as Double
        } catch (e: Exception) {
        }


        val mnth = context.getString(R.string.value_minute)
        // Every slash is removed from the unit string, which then follows the duration; for
        // example, a duration of "3" shows as "3.0000" plus the unit.
        val min = mnth.replace("/", "")
        val sduration = String.format(Locale.getDefault(), "%.4f", duration)
        tvduration.text = "$sduration $min"
        if (search.isNotEmpty()) {
            // With a search, the "country (operator)" line and the callee are highlighted
            // independently; a null countryName or operator prints as "null".
            highlightText(tvCountryName, "${model?.countryName} (${model?.operator})", search, AppUtils.highlightTextSpankeyPad, TextView.BufferType.SPANNABLE)
            highlightText(tvCallee, model?.callee, search, AppUtils.highlightTextSpankeyPad, TextView.BufferType.SPANNABLE)
        } else {
            tvCountryName.text = "${model?.countryName} (${model?.operator})"

            tvCallee.text = model?.callee
        }

        val sBalance = context.getString(R.string.balance)
        // tvBalance gets this text even though it was hidden above, so the text appears only if
        // tvBalance is made visible.
        tvBalance.text = "$sBalance: $balance"
        var flag = AppUtils.loadFlagFromAssets(flagm)
        // When no bitmap comes from assets, the flag falls back to a color resource so that the
        // slot is not left empty.
        if (flag != null) {
            countryFlag.setImageBitmap(flag)
        } else {
            countryFlag.setImageResource(R.color.app_main_color)
        }
    }

    /**
     * Separator view; onMeasure gives it the exact full width and an exact height of 1dp.
     */
    fun createDevider() {
        devider = View(context)
        devider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addView(devider)
    }

    fun createTvCountryName() {
        tvCountryName = TextView(context)
        tvCountryName.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvCountryName.setTextSize(12F)
        tvCountryName.ellipsize = TextUtils.TruncateAt.END
        tvCountryName.maxLines = 1
        tvCountryName.includeFontPadding = false
        addView(tvCountryName)
    }

    /**
     * Places the children for the RTL case: callee and date are right-aligned inside an 18dp
     * margin, amount and duration start at the left margin, and the flag sits at the right margin
     * below the date row. Only p1 and p3 are used, to get the width, and all coordinates are
     * relative to this view.
     */
    fun isLeft(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {

        var width = p3 - p1
        var hmargin = 18.dpToPx()
        var rX = width - hmargin

        var lX = 0
        //Row 1
        lX = rX - tvCallee.measuredWidth
        // rY and lY both hold the top edge; the bottom is that top plus the measured height.
        var rY = 5.dpToPx()
        var lY = 5.dpToPx()
        tvCallee.layout(lX, rY, rX, lY + tvCallee.measuredHeight)

        //Row 2
        lX = rX - tvEventDate.measuredWidth
        // The second row starts 5dp below the callee, which itself starts 5dp from the top.
        rY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        lY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        tvEventDate.layout(lX, rY, rX, lY + tvEventDate.measuredHeight)

        //Row 5
        lX = hmargin
        rY = 5.dpToPx()
        rX = (tvAmount.measuredWidth + hmargin)
        lY = 5.dpToPx()
        tvAmount.layout(lX, rY, rX, lY + tvAmount.measuredHeight)

        //Row 6
        lX = hmargin
        rY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        rX = tvduration.measuredWidth + hmargin
        lY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        tvduration.layout(lX, rY, rX, lY + tvduration.measuredHeight)

        //Country Flug
        rX = width - hmargin
        lX = rX - 36.dpToPx()
        // The flag row starts 5dp below the date row and is 36dp tall, which equals IMAGE_SIZE.
        rY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx()
        lY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 36.dpToPx()
        countryFlag.layout(lX, rY, rX, lY)

        //Country Name
        var rY1 = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 18.dpToPx() - tvCountryName.measuredHeight / 2
        var lY1 = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 18.dpToPx() + tvCountryName.measuredHeight / 2
        // rY1 and lY1 center the country name on the flag's midpoint, 18dp into its 36dp; for
        // example, a 20px-tall name starts 10px above that midpoint. The balance reuses the same
        // vertical band.
        var rY1b = rY1
        var lY1b = lY1

        // The country name ends 8dp left of the flag, and the balance starts at the left margin.
        var rX1 = width - hmargin - IMAGE_SIZE - 8.dpToPx()
        var lX1 = rX1 - tvCountryName.measuredWidth
        var rX1b = tvBalance.measuredWidth + hmargin
        var lX1b = hmargin
        tvCountryName.layout(lX1, rY1, rX1, lY1)
        tvBalance.layout(lX1b, rY1b, rX1b, lY1b)

        var l = 0
        var r = width - hmargin
        // The divider is the 1dp band from 5dp to 6dp below the flag, spanning from 0 to the right
        // margin.
        var t = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 36.dpToPx() + 5.dpToPx()
        var b = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 36.dpToPx() + 6.dpToPx()

        // Credit rows hide the flag, so the divider moves up below the date row and becomes a 6dp
        // band.
        if (countryFlag.visibility == View.GONE) {
            t = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx()
            b = t + 6.dpToPx()
        }
        devider.layout(l, t, r, b)
    }

    /**
     * Places the children for the left-to-right case as a mirror of isLeft: callee and date start
     * at the left margin, amount and duration are right-aligned, and the flag sits at the left
     * margin.
     */
    fun isRight(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        var width = p3 - p1
        var hmargin = 18.dpToPx()
        var lX = hmargin
        var rX = width - hmargin

        //Row 1
        lX = hmargin
        var rY = 5.dpToPx()
        // The callee's right edge is the amount's left edge, so the callee is laid out across all
        // the space the amount leaves, not just its measured width.
        rX = rX - tvAmount.measuredWidth
        var lY = 5.dpToPx()
        tvCallee.layout(lX, rY, rX, lY + tvCallee.measuredHeight)

        //Row 2
        lX = hmargin
        rY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        rX = width - hmargin - tvduration.measuredWidth
        lY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        tvEventDate.layout(lX, rY, rX, lY + tvEventDate.measuredHeight)

        //Row 3
        lX = width - hmargin - tvAmount.measuredWidth
        rY = 5.dpToPx()
        rX = width - hmargin
        lY = 5.dpToPx()
        tvAmount.layout(lX, rY, rX, lY + tvAmount.measuredHeight)

        //Row 4
        lX = width - hmargin - tvduration.measuredWidth
        rY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        rX = width - hmargin
        lY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx()
        tvduration.layout(lX, rY, rX, lY + tvduration.measuredHeight)

        //Country Flug
        lX = hmargin
        rX = lX + IMAGE_SIZE
        rY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx()
        lY = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 36.dpToPx()
        countryFlag.layout(lX, rY, rX, lY)

        //Country Name
        var rY1 = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 18.dpToPx() - tvCountryName.measuredHeight / 2
        var lY1 = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 18.dpToPx() + tvCountryName.measuredHeight / 2
        var rY1b = rY1
        var lY1b = lY1

        var lX1 = hmargin + IMAGE_SIZE + 8.dpToPx()
        // With tvBalance visible, the country name stops at the balance's left edge; otherwise it
        // runs to the right margin.
        var rX1 = if (tvBalance.visibility == View.VISIBLE) width - hmargin - tvBalance.measuredWidth else width - hmargin
        var lX1b = width - hmargin - tvBalance.measuredWidth
        var rX1b = width - hmargin

        tvCountryName.layout(lX1, rY1, rX1, lY1)
        tvBalance.layout(lX1b, rY1b, rX1b, lY1b)

        // Here the divider runs from the left margin to the full width, mirroring isLeft.
        var l = hmargin
        var r = width
        var t = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 36.dpToPx() + 5.dpToPx()
        var b = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx() + 36.dpToPx() + 6.dpToPx()

        if (countryFlag.visibility == View.GONE) {
            t = 5.dpToPx() + tvCallee.measuredHeight + 5.dpToPx() + tvEventDate.measuredHeight + 5.dpToPx()
            b = t + 6.dpToPx()
        }
        devider.layout(l, t, r, b)
    }

    /**
     * left, top, right and bottom already hold the frame that layout set, and only right minus
     * left is used, so the width matches p3 minus p1.
     */
    override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        if (isRtl!!) {
            isLeft(p0, left, top, right, bottom)
        } else {
            isRight(p0, left, top, right, bottom)
        }
    }

    /**
     * Measures each child with an AT_MOST width taken from a shared split and an AT_MOST height
     * from the StaticLayout just built for it, then sums the row height. The 36dp subtracted is
     * the two 18dp margins: at width 360px and density 1, callee and date get 360-36-(324/3) =
     * 216px, and amount and duration get 108px.
     */
    override fun onMeasure(p0: Int, p1: Int) {
        val width = MeasureSpec.getSize(p0)

        createLayout(width, tvCallee)
        val callee1Width = width - 36.dpToPx() - (width - 36.dpToPx()) / 3
        tvCallee.measure(MeasureSpec.makeMeasureSpec(callee1Width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))


        createLayout(width, tvEventDate)
        val callee2Width = width - 36.dpToPx() - (width - 36.dpToPx()) / 3
        tvEventDate.measure(MeasureSpec.makeMeasureSpec(callee2Width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        val amountWidth = (width - 36.dpToPx()) / 3
        createLayout(width, tvAmount)
        tvAmount.measure(MeasureSpec.makeMeasureSpec(amountWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        //Row 6

        createLayout(width, tvduration)
        tvduration.measure(MeasureSpec.makeMeasureSpec(amountWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        //Row 8
        countryFlag.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.AT_MOST))

        //Row 9
        createLayout(width, tvCountryName)
        // The country name loses the flag, the margins, a 16dp gap and the balance column: with
        // width 360 and IMAGE_SIZE 36, 288-16-96-18 = 158px, while the balance column is 96+18 =
        // 114px.
        var tvCountryNameWidth = width - IMAGE_SIZE - 36.dpToPx() - 16.dpToPx() - ((width - IMAGE_SIZE - 36.dpToPx()) / 3) - 18.dpToPx()
        // Both configuration methods hide tvBalance, so after configuration the name gets the full
        // 288px in that example.
        if (tvBalance.visibility == View.GONE) {
            tvCountryNameWidth = width - IMAGE_SIZE - 36.dpToPx()
        }

        tvCountryName.measure(MeasureSpec.makeMeasureSpec(tvCountryNameWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        createLayout(width, tvBalance)
        val tvBalanceWidth = ((width - IMAGE_SIZE - 36.dpToPx()) / 3) + 18.dpToPx()
        tvBalance.measure(MeasureSpec.makeMeasureSpec(tvBalanceWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        //Row 10
        devider.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1.dpToPx(), MeasureSpec.EXACTLY))

        // The row height adds the callee and duration heights, 36dp for the flag and 22dp of gaps;
        // without the flag, the gaps shrink to 16dp. tvduration's height stands in for the date
        // row.
        var mHeight = 22.dpToPx() + 36.dpToPx() + tvCallee.measuredHeight + tvduration.measuredHeight
        if (countryFlag.visibility == View.GONE) {
            mHeight = 16.dpToPx() + tvCallee.measuredHeight + tvduration.measuredHeight
        }
        setMeasuredDimension(p0, mHeight)
    }
}
