package com.zalrebex.zangi.emojies

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ReplacementSpan
import com.zalrebex.zangi.MainApplication

/**
 * Emoji in text: finds the emoji sequences of a text and gives each an [EmojiSpan] that draws it
 * at the emoji size, draws single emoji for the keyboard ([getEmojiDrawable]), and keeps the
 * recently used emoji and the skin tone chosen for each emoji. Emoji are drawn as text with the
 * system's emoji font.
 */
object Emoji {
    /**
     * Name of the shared preferences file holding the "recents" and "colors" entries.
     */
    private const val PREFS = "emoji"
    /**
     * Size limit for recents. When the list is full, adding a new emoji drops its last entry.
     */
    private const val MAX_RECENT = 48

    /** The recently used emoji, as shown on the keyboard's first page. */
    @JvmField
    val recents = ArrayList<String>()
    /**
     * Use counts keyed by emoji. An emoji's count is removed when it leaves recents, so the two
     * stay in step.
     */
    private val recentUses = HashMap<String, Int>()

    /** The skin tone modifier chosen for an emoji, keyed by the emoji without its tone. */
    @JvmField
    val skinTones = HashMap<String, String>()

    private fun prefs() = MainApplication.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The text an emoji key puts into the message input: the emoji itself. */
    @JvmStatic
    fun mapToSmileInput(code: String): String = code

    /**
     * A null or empty code gives no drawable rather than a blank one.
     */
    @JvmStatic
    fun getEmojiDrawable(code: String?): Drawable? = if (code.isNullOrEmpty()) null else EmojiDrawable(code)

    /**
     * Every use raises the count. Only an emoji not already listed changes the order: it goes to
     * the front. A repeat use moves nothing until sortEmoji runs.
     */
    @JvmStatic
    fun addEmojiToRecent(code: String) {
        recentUses[code] = (recentUses[code] ?: 0) + 1
        if (!recents.contains(code)) {
            if (recents.size >= MAX_RECENT) {
                // The dropped emoji's count goes too, so a later use starts again from 1.
                recentUses.remove(recents.removeAt(recents.size - 1))
            }
            recents.add(0, code)
        }
    }

    /** Most used first. */
    @JvmStatic
    fun sortEmoji() {
        // Sorting an ArrayList this way is stable, so emoji with equal counts keep their current
        // order.
        recents.sortWith(compareByDescending { recentUses[it] ?: 0 })
    }

    @JvmStatic
    fun clearRecentEmoji() {
        recents.clear()
        recentUses.clear()
        saveRecentEmoji()
    }

    @JvmStatic
    fun saveRecentEmoji() {
        // Stored as "emoji=count" pairs joined by commas, e.g. "A=3,B=1". loadRecentEmoji reads
        // the same layout back.
        prefs().edit().putString("recents", recents.joinToString(",") { it + "=" + (recentUses[it] ?: 0) }).apply()
    }

    @JvmStatic
    fun loadRecentEmoji() {
        recents.clear()
        recentUses.clear()
        val prefs = prefs()
        // An empty stored value splits into one empty entry, which the size check skips. A count
        // that is not a number loads as 0.
        for (entry in prefs.getString("recents", "")!!.split(",")) {
            val parts = entry.split("=")
            if (parts.size == 2 && parts[0].isNotEmpty()) {
                recents.add(parts[0])
                recentUses[parts[0]] = parts[1].toIntOrNull() ?: 0
            }
        }
        skinTones.clear()
        // Skin tones use the same layout, "base=tone".
        for (entry in prefs.getString("colors", "")!!.split(",")) {
            val parts = entry.split("=")
            if (parts.size == 2 && parts[0].isNotEmpty()) skinTones[parts[0]] = parts[1]
        }
    }

    @JvmStatic
    fun saveEmojiColor() {
        prefs().edit().putString("colors", skinTones.entries.joinToString(",") { it.key + "=" + it.value }).apply()
    }

    /** [replaceEmoji] with its options in the order some callers pass them; counts into [emojiCount]. */
    @JvmStatic
    fun replaceEmoji(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, createNew: Boolean, size: Int, emojiCount: IntArray?): CharSequence? =
        spanEmoji(text, fontMetrics, size, createNew, emojiCount)

    @JvmStatic
    fun replaceEmoji(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, size: Int, createNew: Boolean): CharSequence? =
        spanEmoji(text, fontMetrics, size, createNew, null)

    @JvmStatic
    fun replaceEmojis(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, size: Int, createNew: Boolean): CharSequence? =
        spanEmoji(text, fontMetrics, size, createNew, null)

    @JvmStatic
    fun processEmojis(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, createNew: Boolean, size: Int, emojiCount: IntArray?): CharSequence? =
        spanEmoji(text, fontMetrics, size, createNew, emojiCount)

    @JvmStatic
    fun getEmojiText(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, createNew: Boolean, size: Int, emojiCount: IntArray?): CharSequence =
        spanEmoji(text, fontMetrics, size, createNew, emojiCount) ?: ""

    /** The picked emoji as text spanned to the input's emoji size. */
    @JvmStatic
    fun createSpannable(symbol: CharSequence, fontMetrics: Paint.FontMetricsInt?, size: Int, createNew: Boolean): CharSequence {
        val s = SpannableString(symbol)
        s.setSpan(EmojiSpan(fontMetrics, size), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }

    /**
     * Puts an [EmojiSpan] on each emoji sequence of [text]: on [text] itself when it is Spannable
     * and [createNew] is false, otherwise on a copy. When [emojiCount] is given, its first cell
     * gets the number of emoji if the text holds nothing but emoji and blanks, else 0.
     */
    private fun spanEmoji(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, size: Int, createNew: Boolean, emojiCount: IntArray?): CharSequence? {
        if (text == null) {
            emojiCount?.set(0, 0)
            return null
        }
        // With createNew false, a Spannable caller gets spans added to its own text. Anything else
        // gets a copy.
        val spannable: Spannable = if (!createNew && text is Spannable) text else SpannableString(text)
        var count = 0
        // Empty text never counts as emoji only, so its count is reported as 0.
        var onlyEmoji = text.isNotEmpty()
        var i = 0
        while (i < text.length) {
            val end = emojiEnd(text, i)
            if (end > i) {
                // Any EmojiSpan overlapping the range leaves it as it is. Running this twice on
                // the same text does not stack spans.
                if (spannable.getSpans(i, end, EmojiSpan::class.java).isEmpty()) {
                    spannable.setSpan(EmojiSpan(fontMetrics, size), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                count++
                i = end
            } else {
                // Blanks keep "emoji only" true. For example, two emoji with a space between give
                // 2, while a letter anywhere gives 0.
                if (!Character.isWhitespace(text[i])) onlyEmoji = false
                i++
            }
        }
        emojiCount?.set(0, if (onlyEmoji) count else 0)
        return spannable
    }

    /** End of the emoji sequence starting at [start], or [start] when none starts there. */
    private fun emojiEnd(text: CharSequence, start: Int): Int {
        var i = start
        // Reads a surrogate pair as one code point; next is the index just after it.
        val cp = Character.codePointAt(text, i)
        val next = i + Character.charCount(cp)
        if (isRegionalIndicator(cp)) {
            if (next < text.length && isRegionalIndicator(Character.codePointAt(text, next))) {
                // Regional indicators lie outside the BMP, so each takes two chars; next + 2 ends
                // the second one. A lone indicator is left unspanned.
                return next + 2
            }
            return start
        }
        // A digit, '#' or '*' is an emoji only as a keycap: an optional U+FE0F, then U+20E3. For
        // example, "1", FE0F, 20E3 spans 3 chars. Plain digits stay text.
        val keycap = (cp in '0'.code..'9'.code || cp == '#'.code || cp == '*'.code)
        if (keycap) {
            var k = next
            if (k < text.length && text[k] == '\uFE0F') k++
            return if (k < text.length && text[k] == '\u20E3') k + 1 else start
        }
        // A code point starts a sequence only if it shows as emoji by default, or is an emoji
        // followed by U+FE0F.
        val presentation = UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION)
        val withSelector = next < text.length && text[next] == '\uFE0F' && UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)
        if (!presentation && !withSelector) return start
        i = next
        while (i < text.length) {
            val c = Character.codePointAt(text, i)
            // Variation selectors, the skin tone modifiers U+1F3FB to U+1F3FF and tag characters
            // stay part of the sequence.
            if (c == 0xFE0F || c in 0x1F3FB..0x1F3FF || c in 0xE0020..0xE007F) {
                i += Character.charCount(c)
            } else if (c == 0x200D && i + 1 < text.length) {
                val joined = Character.codePointAt(text, i + 1)
                if (UCharacter.hasBinaryProperty(joined, UProperty.EMOJI)) {
                    // One char for the joiner plus the joined code point's length.
                    i += 1 + Character.charCount(joined)
                } else {
                    break
                }
            } else {
                break
            }
        }
        return i
    }

    private fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF

    /** Draws the emoji text it covers, scaled to [size] pixels, on the line's font metrics. */
    class EmojiSpan(private var fontMetrics: Paint.FontMetricsInt?, private var size: Int) : ReplacementSpan() {

        /**
         * Takes effect on the next layout and draw; the span keeps no copy of the old values.
         */
        fun updateMetrics(newMetrics: Paint.FontMetricsInt?, newSize: Int) {
            fontMetrics = newMetrics
            size = newSize
        }

        /**
         * The width is always size. The line's metrics come from fontMetrics, or without them 4/5
         * above the baseline and 1/5 below. For example, size 40 gives ascent -32 and descent 8.
         */
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            if (fm != null) {
                val metrics = fontMetrics
                if (metrics != null) {
                    fm.ascent = metrics.ascent
                    fm.descent = metrics.descent
                    fm.top = metrics.top
                    fm.bottom = metrics.bottom
                } else {
                    fm.ascent = -size * 4 / 5
                    fm.descent = size / 5
                    fm.top = fm.ascent
                    fm.bottom = fm.descent
                }
            }
            return size
        }

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            if (text == null) return
            val emojiPaint = TextPaint(paint)
            // Drawn at 80% of size, then shrunk until its measured width fits size. For example,
            // size 40 gives 32, and a width of 50 then gives 32 * 40 / 50 = 25.6.
            emojiPaint.textSize = size * 0.8f
            val width = emojiPaint.measureText(text, start, end)
            if (width > size) emojiPaint.textSize = emojiPaint.textSize * size / width
            val drawnWidth = emojiPaint.measureText(text, start, end)
            // Centred across the size-wide slot and drawn on the line's baseline.
            canvas.drawText(text, start, end, x + (size - drawnWidth) / 2, y.toFloat(), emojiPaint)
        }
    }

    /** One emoji drawn as text, centred in its bounds. */
    private class EmojiDrawable(private val code: String) : Drawable() {
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(canvas: Canvas) {
            val b = bounds
            // Empty bounds draw nothing, leaving the text size unset from zero.
            if (b.isEmpty) return
            // Same rule as EmojiSpan: 80% of the height, shrunk to fit the width.
            paint.textSize = b.height() * 0.8f
            val width = paint.measureText(code)
            if (width > b.width()) paint.textSize = paint.textSize * b.width() / width
            val fm = paint.fontMetrics
            // The ascent is negative, so this puts the middle of the glyph's ascent-to-descent box
            // on the centre line.
            val baseline = b.exactCenterY() - (fm.ascent + fm.descent) / 2
            canvas.drawText(code, b.exactCenterX() - paint.measureText(code) / 2, baseline, paint)
        }

        /**
         * No intrinsic size; the drawable fills whatever bounds it is given.
         */
        override fun getIntrinsicWidth(): Int = -1
        override fun getIntrinsicHeight(): Int = -1

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
