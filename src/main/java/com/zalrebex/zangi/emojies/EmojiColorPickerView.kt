/*
 * Draws a strip showing one emoji in six variants: the plain emoji followed by five versions with
 * a color code appended. Each variant is drawn from `Emoji.getEmojiDrawable`, and a rounded
 * highlight sits behind the variant at `selection`. `setEmoji` supplies the emoji and the x
 * position of a small arrow under the background, then redraws. Setting `selection` redraws only
 * when the value actually changes. Until `setEmoji` is called, only the background and arrow are
 * drawn.
 */
package com.zalrebex.zangi.emojies

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.utils.AppUtils

class EmojiColorPickerView(context: Context, val emojiSize: Int) : View(context) {

    private val backgroundDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.stickers_back_all)
    private val arrowDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.stickers_back_arrow)
    private val rectPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect: RectF = RectF()
    private var arrowX: Int = 0
    var emoji: String? = null
        private set
    var selection: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    /**
     * Inserts `color` before a trailing joiner tail, so the tail stays last. The code checks
     * whether 0x200D sits 2 or 3 chars from the end; if so, that tail is cut off, the color
     * appended, then the tail re-appended. Example: for a 5-char code with 0x200D at index 3, the
     * result is the first 3 chars + color + the last 2 chars. Codes of length 2 or less never
     * match and just get the color appended.
     */
    private fun addColorToCode(baseCode: String, color: String): String {
        var code = baseCode
        // A trailing zero-width-joiner sequence must stay after the skin tone modifier
        val suffix: String?
        val length = code.length
        if (length > 2 && code[code.length - 2].toInt() == 0x200D) {
            suffix = code.substring(code.length - 2)
            code = code.substring(0, code.length - 2)
        } else if (length > 3 && code[code.length - 3].toInt() == 0x200D) {
            suffix = code.substring(code.length - 3)
            code = code.substring(0, code.length - 3)
        } else {
            suffix = null
        }
        code += color
        if (suffix != null) {
            code += suffix
        }
        return code
    }

    override fun onDraw(canvas: Canvas) {
        backgroundDrawable?.setBounds(0, 0, measuredWidth, AppUtils.scaleDpToPx(52))
        backgroundDrawable?.draw(canvas)
        // The arrow is 18 scaled dp wide, centered on `arrowX`, and spans 48 to 55 dp. It overlaps
        // the bottom of the 52 dp background, so it must be drawn after the background.
        arrowDrawable?.setBounds(arrowX - AppUtils.scaleDpToPx(9), AppUtils.scaleDpToPx(48), arrowX + AppUtils.scaleDpToPx(9), AppUtils.scaleDpToPx(55))

        arrowDrawable?.draw(canvas)
        val emojiText = emoji ?: return
        for (i in 0..5) {
            var coloredEmoji = emojiText
            // Slots are `emojiSize` wide with a gap growing 4 dp per slot. Example: for
            // `emojiSize` 30 and i = 2, x is 60 px plus 13 scaled dp.
            val x = emojiSize * i + AppUtils.scaleDpToPx(5 + i * 4)
            val y = AppUtils.scaleDpToPx(9)
            if (selection == i) {
                // The highlight extends 3.5 dp above and 3 dp below the emoji cell.
                rect.set(x.toFloat(), (y - AppUtils.dpToPx(3.5f).toInt()).toFloat(), (x + emojiSize).toFloat(), (y + emojiSize + AppUtils.scaleDpToPx(3)).toFloat())
                canvas.drawRoundRect(rect, AppUtils.scaleDpToPx(4).toFloat(), AppUtils.scaleDpToPx(4).toFloat(), rectPaint)
            }
            // Slot 0 keeps the emoji unmodified; slots 1 to 5 each get one of the five color
            // codes.
            if (i != 0) {
                val color: String = when (i) {
                    1 -> "\uD83C\uDFFB"
                    2 -> "\uD83C\uDFFC"
                    3 -> "\uD83C\uDFFD"
                    4 -> "\uD83C\uDFFE"
                    5 -> "\uD83C\uDFFF"
                    else -> ""
                }
                coloredEmoji = addColorToCode(coloredEmoji, color)
            }
            val drawable = Emoji.getEmojiDrawable(coloredEmoji)
            drawable?.setBounds(x, y, x + emojiSize, y + emojiSize)
            drawable?.draw(canvas)
        }
    }

    fun setEmoji(emoji: String, arrowX: Int) {
        this.emoji = emoji
        this.arrowX = arrowX
        invalidate()
    }
}
