/*
 * Builds StaticLayouts for drawing text. wrapText lays the text out once at a width, turns the
 * first measured line breaks into explicit newlines, then lays the result out again through
 * createLayout and createLayoutWithLength with a line cap and end ellipsis.
 * createDirectionalLayout builds a single layout at maxWidth with normal alignment. The helper is
 * a singleton and keeps no state between calls.
 */
package com.zalrebex.zangi.utils

import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.text.Bidi

class TextLayoutHelper private constructor() {
    companion object {
        val instance = TextLayoutHelper()
    }

    /**
     * The layout width is plusWidth unless a line examined in the loop has a non-zero left edge or
     * an RTL char at its start or end. In that case it is the full width. The loop runs at most
     * limit times and also stops at the last line or at maxLine.
     */
    fun wrapText(text: CharSequence, textPaint: TextPaint, plusWidth: Int, width: Int, limit: Int, maxLine: Int): StaticLayout {
        val sb = SpannableStringBuilder(text)
        var defaultTextWidth = plusWidth
        val slp = StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        // Each inserted newline shifts later positions in sb by one relative to offsets in slp.
        // After one insert, original offset 20 is sb index 21.
        var charsAppended = 0
        // Turn each measured soft wrap into an explicit line break
        for (i in 0 until limit) {
            slp.getLineDirections(i)
            val noLeftBound = slp.getLineLeft(i) == 0f
            val isRtlLine = slp.isRtlCharAt(slp.getLineStart(i)) || slp.isRtlCharAt(slp.getLineEnd(i))
            if (!noLeftBound || isRtlLine) defaultTextWidth = width
            val maxLength = text.length
            val endIndex = slp.getLineEnd(i)
            // A line that already reaches the end of the text needs no break.
            if (endIndex == maxLength) break
            // A wrap at a space turns the space into a newline and keeps the length. A wrap inside
            // a word inserts a newline after it and adds one to the length. An existing newline is
            // left alone.
            if (sb[endIndex - 1 + charsAppended] == ' ') {
                sb.replace(endIndex - 1 + charsAppended, endIndex - 1 + charsAppended + 1, "\n")
            } else if (sb[endIndex - 1 + charsAppended] != '\n') {
                sb.insert(endIndex + charsAppended, "\n")
                charsAppended += 1
            }
            if (i == slp.lineCount - 1) break
            if (i == maxLine - 1) break
        }
        // createLayout returns null when building a layout throws, and this !! turns that null
        // into an exception.
        return createLayout(sb, textPaint, defaultTextWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false, TextUtils.TruncateAt.END, defaultTextWidth, maxLine)!!
    }

    private fun createLayout(text: CharSequence, paint: TextPaint, width: Int, align: Layout.Alignment, spacingMult: Float,
                             spacingAdd: Float, includepad: Boolean, ellipsize: TextUtils.TruncateAt?, ellipsizeWidth: Int, maxLines: Int): StaticLayout? {
        return createLayoutWithLength(text, text.length, paint, width, align, spacingMult, spacingAdd, includepad, ellipsize, ellipsizeWidth, maxLines)
    }

    private fun createLayoutWithLength(text: CharSequence, charSequenceLength: Int, paint: TextPaint, width: Int, align: Layout.Alignment,
                                       spacingMult: Float, spacingAdd: Float, includepad: Boolean, ellipsize: TextUtils.TruncateAt?, ellipsizeWidth: Int, maxLines: Int): StaticLayout? {
        try {
            // A single line is ellipsized to ellipsizeWidth first and skips the builder path.
            if (maxLines == 1) {
                val string = TextUtils.ellipsize(text, paint, ellipsizeWidth.toFloat(), TextUtils.TruncateAt.END)
                return StaticLayout(string, 0, string.length, paint, width, align, spacingMult, spacingAdd, includepad)
            }
            val layout: StaticLayout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Ellipsizing is turned off here because truncation is done by hand below. The
                // high-quality break strategy and hyphenation apply only from API 23.
                val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width).setAlignment(align).setLineSpacing(spacingAdd, spacingMult).setIncludePad(includepad).setEllipsize(null).setEllipsizedWidth(ellipsizeWidth).setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                layout = builder.build()
            } else {
                layout = StaticLayout(text, paint, width, align, spacingMult, spacingAdd, includepad)
            }
            if (layout.lineCount <= maxLines) {
                return layout;
            }
            // Cut the text at the end of the last allowed line and append an ellipsis
            val lastVisibleLine = maxLines - 1
            val lineLeft = layout.getLineLeft(lastVisibleLine)
            // A non-zero left edge on the last allowed line, as with RTL text, takes the offset at
            // that edge; otherwise the offset at the line's right end is used. The text is then
            // cut before that offset: end 57 keeps 56 chars plus "…".
            val end = if (lineLeft != 0f) {
                layout.getOffsetForHorizontal(lastVisibleLine, lineLeft)
            } else {
                layout.getOffsetForHorizontal(lastVisibleLine, layout.getLineWidth(lastVisibleLine))
            }
            val stringBuilder = SpannableStringBuilder(text.subSequence(0, Math.max(0, end - 1)))
            stringBuilder.append("\u2026")
            return StaticLayout(stringBuilder, paint, width, align, spacingMult, spacingAdd, includepad)
        } catch (e: Exception) {
        }
        return null
    }

    fun createDirectionalLayout(maxWidth: Int, text: String, textPaint: TextPaint): StaticLayout {
        // The base direction comes from the first strong character, defaulting to LTR. RTL text
        // keeps normal alignment, which places it on the right in its RTL paragraph.
        val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        return if (bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            StaticLayout(text, 0, text.length, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            StaticLayout(text, 0, text.length, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }

    /**
     * Works like the String overload, but the spans of the Spannable are kept in the layout. Only
     * the direction is taken from its plain text.
     */
    fun createDirectionalLayout(maxWidth: Int, text: Spannable, textPaint: TextPaint): StaticLayout {
        val bidi = Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        return if (bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            StaticLayout(text, 0, text.length, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            StaticLayout(text, 0, text.length, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }
}
