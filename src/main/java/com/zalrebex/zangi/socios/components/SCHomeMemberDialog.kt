/*
 * Draws a member card: a banner image with rounded top corners, a circular add-contact button
 * straddling the banner's lower edge, stacked name, expertise, description and country texts, and
 * two buttons sharing the bottom row. onMeasure must run before onLayout, because it builds the
 * StaticLayouts, through createLayout, that onLayout reads for row heights and the cancel width.
 * createLayout can also change a TextView's gravity as a side effect. Both passes set
 * backgroundImageViewHeight to one third of the view's height.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager
import java.text.Bidi

class SCHomeMemberDialog(context: Context) : FrameLayout(context) {

    /**
     * Pixel size used for both sides of the add-contact button.
     */
    val IMAGE_SIZE = dpToPx(45)
    val ONLINE_STATUS_SIZE = dpToPx(9)
    /**
     * Inset applied on both sides of each text row, so rows are w - 2 * margin wide.
     */
    val TEXT_LEFT_AND_RIGHT_MARGIN = dpToPx(25)
    val BTN_HEIGHT = dpToPx(20)

    var backGroundImageView: ScRoundetImage? = null
    private var staticLayout: StaticLayout? = null

    var country: TextView? = null
    var expertise: TextView? = null
    var goToProfile: TextView? = null
    var cancel: TextView? = null
    var userName: TextView? = null
    var userDesc: TextView? = null

    var addContactBtn: ImageView? = null


    /**
     * Written in onMeasure and read in onLayout; userNameLayout, countryLayout and cancelLayout
     * are dereferenced with !! there.
     */
    var userNameLayout: StaticLayout? = null
    var userDescLayout: StaticLayout? = null
    var countryLayout: StaticLayout? = null
    var cancelLayout: StaticLayout? = null

    var backgroundImageViewHeight:Int = 0

    /**
     * Children are added in this order, so later ones draw over earlier ones; addContactBtn comes
     * after the banner so it overlaps it.
     */
    init {
        this.background = ContextCompat.getDrawable(context, R.drawable.sc_home_member_drawbale)
        createBackGroundImageView(context)
        createaddContactBtn(context)
        createUserName(context)
        createExpertise(context)
        createUserDesc(context)
        createcountry(context)
        createGoToProfile(context)
        createCancelButton(context)
    }

    /**
     * Builds a StaticLayout of the view's current text with its own paint at the given width. If
     * the text's base direction is left-to-right, gravity follows the UI direction and alignment
     * is normal; otherwise gravity is untouched and alignment is opposite. Some callers ignore the
     * result and call it only for the gravity change.
     */
    private fun createLayout(width: Int, textView: TextView?): StaticLayout {
        var staticLayout = textView?.let { view ->
            val text = view.text.toString()
            // With DIRECTION_DEFAULT_LEFT_TO_RIGHT, text with no strong directional characters
            // (empty, digits) also gets base level 0, e.g. "Sara" -> 0, while text starting with
            // Arabic or Hebrew letters -> 1.
            val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
            if (bidi.baseLevel == 0) {
                if (LayoutDirectionManager.isRtl()) {
                    view.gravity = Gravity.END
                } else {
                    view.gravity = Gravity.START
                }
                StaticLayout(
                    view.text,
                    0,
                    view.text.length,
                    view.paint,
                    width,
                    Layout.Alignment.ALIGN_NORMAL,
                    1f,
                    0f,
                    false
                )
            } else {
                StaticLayout(
                    view.text,
                    0,
                    view.text.length,
                    view.paint,
                    width,
                    Layout.Alignment.ALIGN_OPPOSITE,
                    1f,
                    0f,
                    false
                )
            }
        }
        // A null textView makes the let yield null, so this throws.
        return staticLayout!!
    }

    /**
     * Banner with a 30dp radius on the top corners only, so its bottom edge meets the card body
     * square.
     */
    fun createBackGroundImageView(context: Context) {
        backGroundImageView = ScRoundetImage(context)
        backGroundImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        backGroundImageView?.cornerRadius = dpToPxFloat(30f)
        backGroundImageView?.bottomLeft = false
        backGroundImageView?.bottomRight = false

        addView(backGroundImageView)
    }

    fun createCancelButton(context: Context) {
        cancel = TextView(context)
        cancel?.text = context.resources.getString(R.string.cancel)
        // getDimensionPixelOffset already returns pixels, hence COMPLEX_UNIT_PX; the ?: 0f
        // fallback gives a zero text size.
        cancel?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources?.getDimensionPixelOffset(R.dimen.dialog_btn__size)?.toFloat() ?: 0f
        )
        cancel?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        cancel?.setTextColor(ContextCompat.getColor(context, R.color.sc_item_color_red))

        addView(cancel)
    }

    /**
     * Single-line italic row, ellipsized at the end, with placeholder text until a caller sets it.
     */
    fun createExpertise(context: Context) {
        expertise = TextView(context)
        expertise?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources?.getDimensionPixelOffset(R.dimen.dialog_member_desc_size)?.toFloat() ?: 0f
        )
        expertise?.maxLines = 1
        expertise?.ellipsize = TextUtils.TruncateAt.END
        expertise?.text = "Expertise"
        expertise?.typeface = Typeface.create("sans-serif-light", Typeface.ITALIC)
        addView(expertise)
    }

    fun createGoToProfile(context: Context) {
        goToProfile = TextView(context)

        goToProfile?.setTextColor(ContextCompat.getColor(context, R.color.sc_invite_dialog_send_color))
        goToProfile?.text = context.resources.getString(R.string.sc_go_to_profile)

        goToProfile?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources?.getDimensionPixelOffset(R.dimen.dialog_btn__size)?.toFloat() ?: 0f
        )
        goToProfile?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)

        addView(goToProfile)
    }

    /**
     * Up to seven lines, ellipsized; starts empty, so its measured height is one line until text
     * is set.
     */
    fun createUserDesc(context: Context) {
        userDesc = TextView(context)
        userDesc?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources?.getDimensionPixelOffset(R.dimen.dialog_member_desc_size)?.toFloat() ?: 0f
        )
        userDesc?.maxLines = 7
        userDesc?.ellipsize = TextUtils.TruncateAt.END
        userDesc?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        userDesc?.text = ""

        addView(userDesc)
    }

    /**
     * Fake bold is applied on top of the bold font face.
     */
    fun createUserName(context: Context) {
        userName = TextView(context)
        userName?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources?.getDimensionPixelOffset(R.dimen.dialog_member_name_size)?.toFloat() ?: 0f
        )
        userName?.maxLines = 1
        userName?.ellipsize = TextUtils.TruncateAt.END
        userName?.text = "Sara"
        userName?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        userName?.paint?.setFakeBoldText(true)

        addView(userName)
    }

    fun createaddContactBtn(context: Context) {
        addContactBtn = ImageView(context)

        addContactBtn?.background = ContextCompat.getDrawable(context, R.drawable.sc_gold_circle_back)

        // Elevation adds a shadow and keeps the button drawn above the banner.
        addContactBtn?.elevation = dpToPxFloat(5f)

        addView(addContactBtn)
    }

    fun createcountry(context: Context) {
        country = TextView(context)
        country?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources?.getDimensionPixelOffset(R.dimen.dialog_country_desc_size)?.toFloat() ?: 0f
        )
        country?.text = context.resources.getString(R.string.sc_country)
        country?.typeface = Typeface.create("sans-serif-light", Typeface.ITALIC)

        addView(country)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left

        // Recomputed from the final bounds, e.g. h = 900 gives a 300px banner.
        backgroundImageViewHeight = h / 3
        backGroundImageView?.layout(0, 0, w, backgroundImageViewHeight)
        //add contact button
        val addContactBtnLeft = w - IMAGE_SIZE - dpToPx(20)
        val addContactBtnTop = backgroundImageViewHeight - IMAGE_SIZE / 2
        val addContactBtnRight = addContactBtnLeft + IMAGE_SIZE
        val addContactBtnBottom = IMAGE_SIZE + addContactBtnTop
        addContactBtn?.layout(
            addContactBtnLeft,
            addContactBtnTop,
            addContactBtnRight,
            addContactBtnBottom
        )
        //user name
        val textNameTop = addContactBtnBottom + dpToPx(6)
        // Height is the measured text height plus 5dp of slack below it.
        val textNameBottom = textNameTop + userNameLayout!!.height + dpToPx(5)
        userName?.layout(
            TEXT_LEFT_AND_RIGHT_MARGIN,
            textNameTop,
            w - TEXT_LEFT_AND_RIGHT_MARGIN,
            textNameBottom
        )
        //expertise
        val textExpertTise = textNameBottom + dpToPx(4)
        // The expertise row reuses the name layout's height, because the expertise layout is not
        // stored.
        val textExpertiseBottom =
            textExpertTise + userNameLayout!!.height + dpToPx(5)
        expertise?.layout(
            TEXT_LEFT_AND_RIGHT_MARGIN,
            textExpertTise,
            w - TEXT_LEFT_AND_RIGHT_MARGIN,
            textExpertiseBottom
        )
        //user desc
        val userDescTop = textExpertiseBottom + dpToPx(10)
        // Uses 85dp as the text height when no description layout exists.
        val userDescBottom = userDescTop + (userDescLayout?.height ?: dpToPx(85)) + dpToPx(5)
        userDesc?.layout(
            TEXT_LEFT_AND_RIGHT_MARGIN,
            userDescTop,
            w - TEXT_LEFT_AND_RIGHT_MARGIN,
            userDescBottom
        )
        //country
        val countryTop = userDescBottom + dpToPx(18)
        val countryBottom = countryTop + countryLayout!!.height + dpToPx(5)
        country?.layout(
            TEXT_LEFT_AND_RIGHT_MARGIN,
            countryTop,
            w - TEXT_LEFT_AND_RIGHT_MARGIN,
            countryBottom
        )

        // Both buttons are pinned 30dp above the bottom edge, independent of how tall the text
        // rows above are.
        val goToProfileTop = h - BTN_HEIGHT - dpToPx(30)
        val goToProfileBottom = goToProfileTop + BTN_HEIGHT
        // Occupies the left half, from the side inset to the centre line.
        goToProfile?.layout(
            TEXT_LEFT_AND_RIGHT_MARGIN,
            goToProfileTop,
            w / 2,
            goToProfileBottom
        )

        val cancelTop = h - BTN_HEIGHT - dpToPx(30)
        val cancelBottom = cancelTop + BTN_HEIGHT
        // Starts at the centre. A Layout reports the width it was built with, so cancel spans (w /
        // 2) - margin, e.g. w = 1080 and margin 75 gives 540..1005.
        val cancelLeft = w / 2
        val cancelRigth = cancelLeft + cancelLayout!!.width
        cancel?.layout(cancelLeft, cancelTop, cancelRigth, cancelBottom)
    }

    /**
     * Takes the spec sizes regardless of mode, so the card always claims the full offered width
     * and height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        backgroundImageViewHeight = h / 3

        backGroundImageView?.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                backgroundImageViewHeight,
                MeasureSpec.EXACTLY
            )
        )

        addContactBtn?.measure(
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
        )

        // The layout is built first so the TextView can be measured to exactly its text height.
        userNameLayout = createLayout(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, userName)

        userName?.measure(
            MeasureSpec.makeMeasureSpec(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                userNameLayout!!.height,
                MeasureSpec.EXACTLY
            )
        )

        // Result discarded; called for its gravity side effect.
        createLayout(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, expertise)

        expertise?.measure(
            MeasureSpec.makeMeasureSpec(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                userNameLayout!!.height,
                MeasureSpec.EXACTLY
            )
        )

        userDescLayout = createLayout(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, userDesc)

        userDesc?.measure(
            MeasureSpec.makeMeasureSpec(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                userDescLayout!!.height,
                MeasureSpec.EXACTLY
            )
        )

        countryLayout = createLayout(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, country)

        country?.measure(
            MeasureSpec.makeMeasureSpec(w - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                countryLayout!!.height,
                MeasureSpec.EXACTLY
            )
        )

        // Only the gravity side effect is used; the view is measured at half the card width.
        createLayout((w / 2) - TEXT_LEFT_AND_RIGHT_MARGIN, goToProfile)

        goToProfile?.measure(
            MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                BTN_HEIGHT,
                MeasureSpec.EXACTLY
            )
        )

        // Kept because onLayout needs its width as the cancel button's right edge.
        cancelLayout = createLayout((w / 2) - TEXT_LEFT_AND_RIGHT_MARGIN, cancel)

        cancel?.measure(
            MeasureSpec.makeMeasureSpec(
                cancelLayout!!.width,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(BTN_HEIGHT, MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(w, h)
    }
}
