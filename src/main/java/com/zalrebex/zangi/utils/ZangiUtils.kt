package com.zalrebex.zangi.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.PhoneUtils

/** Small helpers of the chat rows, the keypad, registration and the profile forms. */
object ZangiUtils {

    /** text with the first match of searchKey marked as search results are; text as it is without one. */
    @JvmStatic
    fun highlightText(text: CharSequence?, searchKey: String?): Spannable {
        return AppUtils.createHighlightedSpannable(text ?: "", searchKey) ?: SpannableString(text ?: "")
    }

    /** A fresh search-result span for the keypad's number list (a span marks one place at a time). */
    @JvmStatic
    val highlightTextSpankeyPad: Any
        get() = TextAppearanceSpan(MainApplication.context, R.style.searchTextHiglight)

    /** The display's width and height in pixels. */
    @JvmStatic
    fun getActivityDisplaySize(): IntArray {
        val metrics = Resources.getSystem().displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    /** The bitmap cut to a circle. */
    @JvmStatic
    fun getCroppedBitmap(bitmap: Bitmap?): Bitmap? = ImageFileUtils.toCircle(bitmap, 0)

    /** A country calling code as digits without '+' or leading zeros: "+374" and "00374" give "374". */
    @JvmStatic
    fun normalizePhoneNumber(code: String?): String {
        val digits = code?.filter { it in '0'..'9' } ?: ""
        return digits.trimStart('0')
    }

    @JvmStatic
    fun isNumeric(s: String?): Boolean = PhoneUtils.isNumeric(s)

    /** "1,2,3"; null for no list, "" for an empty one. */
    @JvmStatic
    fun joinWithCommas(items: List<*>?): String? = items?.joinToString(",")
}
