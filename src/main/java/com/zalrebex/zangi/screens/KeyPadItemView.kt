/*
 * Shows one fixed-height keypad search row as a FrameLayout that builds its own avatar, fallback
 * icon, name, number and divider children and places them by hand. configItem fills the row from a
 * ContactDescription. A contact shows its avatar, its name and its first number, with the search
 * key highlighted in the number. Any other item shows the fallback icon and its description only.
 * onMeasure sizes each child against the row width, using a scratch StaticLayout of that child's
 * current text as a bound, and onLayout mirrors the geometry by isRtl. The text and visibility set
 * by configItem take effect in the next measure and layout pass.
 */
package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.Context
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.screens.utils.ContactDescription
import com.zalrebex.zangi.utils.AppUtils
import java.util.Locale

@SuppressLint("ViewConstructor")
class KeyPadItemView internal constructor(context: Context, var isRtl: Boolean) : FrameLayout(context) {
    /**
     * Side of the square avatar. A 48dp row leaves (48 - 40) / 2 = 4dp above and below it.
     */
    val IMAGE_SIZE = dpToPx(40)
    lateinit var avatarImageView: AvatarImageView
    lateinit var defaultImage: ImageView
    lateinit var name: TextView
    lateinit var number: TextView

    /**
     * Row height. It is the measured height, and all vertical offsets in both layout methods are
     * taken from it, so changing it moves every child.
     */
    var PARENT_VIEW_HEIGHT = dpToPx(48)
    /**
     * Scratch layout that createLayout overwrites. onMeasure reads it right after each call, so
     * its size always belongs to the text view last passed in.
     */
    private lateinit var descriptionLayout: StaticLayout


    /**
     * Bottom of the divider extends this far below PARENT_VIEW_HEIGHT.
     */
    val LINE_HEIGHT = pxToDp(1)
    lateinit var divider: View
    var position: Int? = null

    /**
     * Children are added in this order, so in the FrameLayout later ones draw over earlier ones.
     * All lateinit views are set here before any measure or layout can read them.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createAvatarImageView()
        createdefaultImage()
        createNameText()
        createNumber()
        createDivider()
    }

    /**
     * Lays out the view's whole current text at width w, wrapping onto as many lines as it needs,
     * so descriptionLayout.height grows with longer text.
     */
    private fun createLayout(w: Int, textView: TextView): Boolean {
        descriptionLayout = StaticLayout(textView.text, 0, textView.text.length, textView.paint, w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        return true
    }

    /**
     * Sets str on textView, with a span over the first case-insensitive match of highlighted if
     * there is one. Returns false for null str. Otherwise it returns true when a match was spanned
     * or highlighted is empty. Example: str "+1 555 0100" with highlighted "555" gives a span over
     * characters 3 to 6.
     */
    private fun highlightText(textView: TextView, str: CharSequence?, highlighted: String, span: Any, bufferType: TextView.BufferType?): Boolean {
        if (str == null) {
            return false
        }
        val indexOfSearchQuery = indexOfSearchQuery(str.toString(), highlighted)
        var startFrom: Boolean
        // -1 covers both an empty key and a key that isn't found, and in both cases the text is
        // set plainly.
        if (indexOfSearchQuery[0] == -1) {
            textView.setText(str, bufferType)
            startFrom = TextUtils.isEmpty(highlighted)
        } else {
            val temp = SpannableString(str)
            temp.setSpan(span, indexOfSearchQuery[0], indexOfSearchQuery[0] + indexOfSearchQuery[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.setText(temp, bufferType)
            startFrom = true
        }
        return startFrom
    }

    /**
     * Returns {start, length} of highlighted in str, comparing both in the default locale's lower
     * case. Start is -1 when the key is empty or not found. Length is left at 0 only when the key
     * is empty.
     */
    private fun indexOfSearchQuery(str: String, highlighted: String): IntArray {
        val result = IntArray(2)
        if (!TextUtils.isEmpty(highlighted)) {
            val temp = str.toLowerCase(Locale.getDefault())
            val pattern = highlighted.toLowerCase(Locale.getDefault())
            if (temp.startsWith(pattern)) {
                result[0] = 0
            } else {
                result[0] = temp.indexOf(pattern)
            }
            result[1] = pattern.length
        } else {
            result[0] = -1
        }
        return result
    }

    /**
     * position is not stored. Only the searchKey emptiness test decides whether the number is
     * highlighted, and the name is never highlighted.
     */
    fun configItem(item: ContactDescription, position: Int, searchKey: String) {
        val contact = item.contact
        if (contact != null) {
            // Only the first entry of numbers is used for both the avatar and the shown text.
            val numberObject = contact.numbers[0] as ContactNumber
            var numberName = numberObject.email
            // A null or empty email falls back to fullNumber, then to "". For example, email ""
            // with fullNumber "+15550100" shows "+15550100".
            if (numberName == null || numberName.length <= 0) {
                numberName = numberObject.fullNumber ?: ""
            }
            defaultImage.visibility = View.GONE
            avatarImageView.visibility = View.VISIBLE
            avatarImageView.loadAvatar(numberName, false)
            val name2 = contact.displayNameWithoutNumber


            this.name.text = name2
            number.visibility = View.VISIBLE
            if (!searchKey.isEmpty()) {
                val span = AppUtils.highlightTextSpankeyPad
                highlightText(number, numberName, searchKey, span, TextView.BufferType.SPANNABLE)
            } else {
                number.text = numberName
            }
            // Returns early so the fallback branch below runs only for items without a contact.
            return
        }
        defaultImage.visibility = View.VISIBLE
        avatarImageView.visibility = View.GONE

        this.name.text = item.description

        // With the number GONE, both layout methods switch the name to a vertically centred
        // position.
        number.visibility = View.GONE

    }

    fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        addView(avatarImageView)
    }

    fun createDivider() {
        divider = View(context)
        divider.setBackgroundResource(R.color.divider_color)
        addView(divider)
    }

    fun createNameText() {
        name = TextView(context)
        name.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        name.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.register_text_size))
        name.includeFontPadding = false
        name.gravity = Gravity.TOP
        name.ellipsize = TextUtils.TruncateAt.END
        name.maxLines = 1
        addView(name)
    }

    fun createNumber() {
        number = TextView(context)
        // The plain setTextSize overload takes sp units, unlike the pixel size given to the name.
        number.setTextSize(13f)
        number.ellipsize = TextUtils.TruncateAt.END
        number.maxLines = 1
        number.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))

        addView(number)
    }

    fun createdefaultImage() {
        defaultImage = ImageView(context)
        defaultImage.setImageResource(R.drawable.ic_action_create_new_contact)
        addView(defaultImage)
    }

    /**
     * Layout used when isRtl is true. The avatar is at the right edge, 18dp in, and the name and
     * number are right-aligned so they end 36dp plus IMAGE_SIZE from the right.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val lWidth = right - left
        var imageViewTop = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatarImageView.layout(lWidth - dpToPx(18) - IMAGE_SIZE, imageViewTop, lWidth - dpToPx(18), imageViewTop + IMAGE_SIZE)
        position = position
        // The fallback icon is 24dp high, so in a 48dp row its top is (48 - 24) / 2 = 12dp.
        defaultImage?.layout(
                lWidth - dpToPx(26) - IMAGE_SIZE,
                (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2,
                lWidth - dpToPx(26),
                (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2 + dpToPx(24))
        if (number!!.visibility == View.GONE) {
            imageViewTop = (PARENT_VIEW_HEIGHT - name.measuredWidth) / 2
        }
        // With the number shown, the name sits on top of the row's vertical middle.
        var nameViewTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight
        var nameViewBottom = PARENT_VIEW_HEIGHT / 2
        if (number!!.visibility == View.GONE) {
            // Centres the name, then trims 2dp off its bottom. With a 20dp name in a 48dp row the
            // margin is 14dp, so it spans 14dp to 32dp.
            val topMargin = (PARENT_VIEW_HEIGHT - name.measuredHeight) / 2
            nameViewTop = PARENT_VIEW_HEIGHT - topMargin - name.measuredHeight
            nameViewBottom = PARENT_VIEW_HEIGHT - topMargin - dpToPx(2)
        }
        val nameViewRight = lWidth - dpToPx(36) - IMAGE_SIZE
        val nameViewLeft = nameViewRight - name.measuredWidth
        name.layout(nameViewLeft, nameViewTop, lWidth - dpToPx(36) - IMAGE_SIZE, nameViewBottom)
        number.gravity = Gravity.END
        number.gravity = Gravity.RIGHT
        val numberViewRight = lWidth - dpToPx(36) - IMAGE_SIZE
        val numberViewLeft = numberViewRight - number.measuredWidth
        // Places the number 2dp under the name's height, measured from imageViewTop, and stretches
        // it down to the row bottom.
        number!!.layout(numberViewLeft, imageViewTop + name.measuredHeight + dpToPx(2), lWidth - dpToPx(36) - IMAGE_SIZE, PARENT_VIEW_HEIGHT)
        // The divider spans from x 0 up to 72dp short of the right edge.
        divider.layout(0, PARENT_VIEW_HEIGHT - pxToDp(2), lWidth - dpToPx(72), PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    /**
     * Layout used when isRtl is false. The avatar is 18dp from the left edge, and the text column
     * starts at IMAGE_SIZE + 36dp and stops 18dp before the right edge.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val lWidth = right - left
        val imageViewTop = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatarImageView.layout(dpToPx(18), imageViewTop, dpToPx(18) + IMAGE_SIZE, imageViewTop + IMAGE_SIZE)

        defaultImage?.layout(dpToPx(16), (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2, dpToPx(18) + IMAGE_SIZE, (PARENT_VIEW_HEIGHT - dpToPx(24)) / 2 + dpToPx(24))
        var nameViewTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight
        var nameViewBottom = PARENT_VIEW_HEIGHT / 2
        // Without a number, the name is centred on the middle with 2dp of extra bottom.
        if (number!!.visibility == View.GONE) {
            nameViewTop = PARENT_VIEW_HEIGHT / 2 - name.measuredHeight / 2
            nameViewBottom = PARENT_VIEW_HEIGHT / 2 + name.measuredHeight / 2 + dpToPx(2)
        }
        name.layout(IMAGE_SIZE + dpToPx(18) * 2, nameViewTop, lWidth - dpToPx(18), nameViewBottom)
        // The number starts at the vertical middle, directly under the name's default bottom.
        number!!.layout(IMAGE_SIZE + dpToPx(18) * 2, PARENT_VIEW_HEIGHT / 2, lWidth - dpToPx(18), PARENT_VIEW_HEIGHT + number.measuredHeight - dpToPx(1))
        divider!!.layout(IMAGE_SIZE + dpToPx(18) * 2, PARENT_VIEW_HEIGHT - pxToDp(2), IMAGE_SIZE + dpToPx(18) * 2 + lWidth, PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    /**
     * isRtl is a plain var, so a new value is only applied when a layout pass runs.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        // Both images get exact sizes: 40dp for the avatar and 24dp for the fallback icon.
        avatarImageView.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        defaultImage?.measure(MeasureSpec.makeMeasureSpec(dpToPx(24), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(24), MeasureSpec.EXACTLY))
        // createLayout must run before each read of descriptionLayout below, otherwise the
        // lateinit field would be unset or would still hold the other view's text.
        createLayout(w, name)
        // The name may be at most the row width minus the avatar and three 18dp gaps, and no
        // taller than its own text wrapped at full width.
        name!!.measure(MeasureSpec.makeMeasureSpec(w - IMAGE_SIZE - dpToPx(18) * 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.AT_MOST))

        createLayout(w, number)
        // descriptionLayout.width equals w here, so the number is always exactly w - 18dp wide.
        number!!.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width - dpToPx(18), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.AT_MOST))

        divider.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        // The height is fixed at PARENT_VIEW_HEIGHT whatever the children's sizes are.
        setMeasuredDimension(widthMeasureSpec, PARENT_VIEW_HEIGHT)
    }
}
