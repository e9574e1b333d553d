/*
 * Builds a member card: a cover image across the top third, a round avatar centred on the cover's
 * lower edge, a small status dot on the avatar, and four centred text lines below it (name,
 * expertise, description, country). The init block creates each child once and adds it in a fixed
 * order, so later children draw over earlier ones. onMeasure gives every child an exact size and
 * builds a StaticLayout from each text view's current text. onLayout then places the children from
 * those sizes and reads countryLayout's height, so it relies on onMeasure having run first.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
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
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.mediabrowser.RoundImageView

class ScHomeScreenMembersView(context: Context) : FrameLayout(context) {
    /**
     * These sizes are converted from dp to pixels once, when the view is built, and all layout
     * math below is in pixels.
     */
    val IMAGE_SIZE = dpToPx(45)
    val ONLINE_STATUS_SIZE = dpToPx(9)
    /**
     * This margin is applied on both sides of every text line, so each text line is the card width
     * minus twice this value.
     */
    val TEXT_LEFT_AND_RIGHT_MARGIN = dpToPx(30)
    var onlineStatusView: View? = null
    var backGroundImageView: ScRoundetImage? = null
    var userImageView: RoundImageView? = null
    var userName: TextView? = null
    var country: TextView? = null
    var expertise: TextView? = null
    var userDesc: TextView? = null
    /**
     * This is set to a third of the card height in both onMeasure and onLayout, and the avatar's
     * top is derived from it.
     */
    var backgroundImageViewHeight = 0
    /**
     * This holds only the layout built by the most recent createLayout call.
     */
    private var staticLayout: StaticLayout? = null
    var expensiveLayout: StaticLayout? = null
    var countryLayout: StaticLayout? = null
    /**
     * These are rebuilt on every measure pass from the text views' current text; onLayout needs
     * countryLayout to be set.
     */
    var userNameLayout: StaticLayout? = null
    var userDescLayout: StaticLayout? = null

    init {
        background = ContextCompat.getDrawable(context, R.drawable.sc_home_member_drawbale)
        elevation = 9f
        // The add order puts the avatar over the cover and the status dot over the avatar.
        createBackGroundImageView(context)
        createUserImageView(context)
        createOnlineStatusView(context)
        createUserName(context)
        createExpertise(context)
        createUserDesc(context)
        createcountry(context)

    }

    /**
     * Lays out the view's whole current text as one left-aligned paragraph at width i, using the
     * view's own paint with no extra line spacing, and also stores the result in staticLayout. The
     * view must be non-null.
     */
    private fun createLayout(i: Int, view: TextView?): StaticLayout {
        val text = view?.text!!
        staticLayout = StaticLayout(text,
                0,
                text.length,
                view.paint,
                i,
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                false)
        return staticLayout!!
    }

    fun createBackGroundImageView(context: Context) {
        backGroundImageView = ScRoundetImage(context)
        backGroundImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        // Only the top corners are rounded, with a 30 dp radius, because both bottom corners are
        // turned off.
        backGroundImageView?.cornerRadius = dpToPxFloat(30f)
        backGroundImageView?.bottomLeft = false
        backGroundImageView?.bottomRight = false
        addView(backGroundImageView)
    }

    fun createExpertise(context: Context) {
        expertise = TextView(context)
        // The dimension is read as a pixel offset and applied in px units, and it falls back to 0
        // if resources are null.
        expertise?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.sc_desc_size)?.toFloat() ?: 0f)
        expertise?.maxLines = 1
        expertise?.ellipsize = TextUtils.TruncateAt.END
        expertise?.text = "Expertise"
        expertise?.gravity = Gravity.CENTER_HORIZONTAL
        expertise?.typeface = Typeface.create("sans-serif-light", Typeface.ITALIC)
        addView(expertise)
    }

    fun createOnlineStatusView(context: Context) {
        onlineStatusView = View(context)
        onlineStatusView?.setBackground(ContextCompat.getDrawable(context, R.drawable.sc_online_status_back))
        // The dot starts hidden and stays hidden until its visibility is changed elsewhere.
        // onLayout still gives it a position.
        onlineStatusView?.visibility = View.GONE
        addView(onlineStatusView)
    }


    fun createUserDesc(context: Context) {
        userDesc = TextView(context)
        userDesc?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.sc_desc_size)?.toFloat() ?: 0f)
        // Text longer than two lines is cut off with an ellipsis at the end.
        userDesc?.maxLines = 2
        userDesc?.ellipsize = TextUtils.TruncateAt.END
        userDesc?.gravity = Gravity.CENTER_HORIZONTAL
        // With empty text, createLayout builds a layout of zero length.
        userDesc?.text = ""
        addView(userDesc)
    }

    fun createUserImageView(context: Context) {
        userImageView = RoundImageView(context)
        userImageView?.setImageResource(R.drawable.ic_default_contact_avatar)
        addView(userImageView)
    }

    fun createUserName(context: Context) {
        userName = TextView(context)
        userName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
        userName?.gravity = Gravity.CENTER_HORIZONTAL
        userName?.maxLines = 1
        userName?.ellipsize = TextUtils.TruncateAt.END
        userName?.text = "Sara"
        // Fake bold thickens the strokes of the default typeface instead of switching to a bold
        // font.
        userName?.paint?.isFakeBoldText = true
        addView(userName)
    }

    fun createcountry(context: Context) {
        country = TextView(context)
        country?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.sc_country_size)?.toFloat() ?: 0f)
        country?.gravity = Gravity.CENTER_HORIZONTAL
        // The country line sets no maxLines, so its height follows its StaticLayout.
        country?.text = context.resources.getString(R.string.sc_country)
        country?.typeface = Typeface.create("sans-serif-light", Typeface.ITALIC)
        addView(country)
    }

    /**
     * Stacks the children from the top. For example, a 300 x 240 px card at density 1 gives an 80
     * px cover, an avatar at left (300-45)/2 = 127 and top 80-22 = 58, and a name line from 109 to
     * 129.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val measuredWidth = right - left
        backgroundImageViewHeight = (bottom - top) / 3
        backGroundImageView?.layout(0, 0, measuredWidth, backgroundImageViewHeight)

        val imageLeft = (measuredWidth - IMAGE_SIZE) / 2

        // Half the avatar sits above the cover's edge and half below it. IMAGE_SIZE / 2 uses
        // integer division.
        val imageTop = (backgroundImageViewHeight - IMAGE_SIZE / 2)
        userImageView?.layout(
                imageLeft,
                imageTop,
                imageLeft + IMAGE_SIZE,
                imageTop + IMAGE_SIZE
        )

        // The dot's bottom lines up with the avatar's bottom. Its left edge is 15 dp in from the
        // avatar's right edge, so its right edge sits 6 dp inside the avatar.
        onlineStatusView?.layout(
                imageLeft + IMAGE_SIZE - dpToPx(15),
                (imageTop + IMAGE_SIZE) - ONLINE_STATUS_SIZE,
                (imageLeft + IMAGE_SIZE - dpToPx(15)) + ONLINE_STATUS_SIZE,
                (imageTop + IMAGE_SIZE - ONLINE_STATUS_SIZE) + ONLINE_STATUS_SIZE)

        // The name band starts 6 dp below the avatar and is 20 dp tall, the same height it was
        // measured with.
        val textNameTop = (imageTop + IMAGE_SIZE + dpToPx(6))
        val textNameBottom = textNameTop + dpToPx(20)


        userName?.layout(
                TEXT_LEFT_AND_RIGHT_MARGIN,
                imageTop + IMAGE_SIZE + dpToPx(6),
                (measuredWidth - TEXT_LEFT_AND_RIGHT_MARGIN),
                imageTop + IMAGE_SIZE + dpToPx(6) + dpToPx(20)
        )


        // Expertise sits 1 dp below the name, in an 18 dp band that matches its measured height.
        val expertiseTop = textNameBottom + dpToPx(1)
        val expertiseBottom = expertiseTop + dpToPx(18)
        expertise?.layout(
                TEXT_LEFT_AND_RIGHT_MARGIN,
                expertiseTop,
                measuredWidth - TEXT_LEFT_AND_RIGHT_MARGIN,
                expertiseBottom
        )

        // The description sits 2 dp below expertise and spans 32 dp.
        val userDescTop = expertiseBottom + dpToPx(2)
        val userDescBottom = userDescTop + dpToPx(30) + dpToPx(2)

        userDesc?.layout(
                TEXT_LEFT_AND_RIGHT_MARGIN,
                userDescTop,
                measuredWidth - TEXT_LEFT_AND_RIGHT_MARGIN,
                userDescBottom
        )

        // Country starts 6 dp below the description, and its band is its StaticLayout height plus
        // 5 dp.
        val countryTop = userDescBottom + dpToPx(6)
        val countryBottom: Int = countryTop + countryLayout?.height!! + dpToPx(5)

        country?.layout(
                TEXT_LEFT_AND_RIGHT_MARGIN,
                countryTop,
                (measuredWidth - TEXT_LEFT_AND_RIGHT_MARGIN),
                countryBottom
        )
    }

    /**
     * Uses the size part of both specs whatever their mode, so the card always takes exactly the
     * width and height it is offered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec1 = widthMeasureSpec
        var heightMeasureSpec1 = heightMeasureSpec
        widthMeasureSpec1 = MeasureSpec.getSize(widthMeasureSpec1)
        heightMeasureSpec1 = MeasureSpec.getSize(heightMeasureSpec1)

        backgroundImageViewHeight = heightMeasureSpec1 / 3;
        backGroundImageView?.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundImageViewHeight, MeasureSpec.EXACTLY))

        userImageView?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        onlineStatusView?.measure(MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, MeasureSpec.EXACTLY))

        // The name's layout is built at the full card width, while the other three use the width
        // inside the margins.
        userNameLayout = createLayout(widthMeasureSpec1, userName)
        userName?.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec1 - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(20), MeasureSpec.EXACTLY))

        expensiveLayout = createLayout(widthMeasureSpec1 - TEXT_LEFT_AND_RIGHT_MARGIN * 2, expertise)
        expertise?.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec1 - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(18), MeasureSpec.EXACTLY))

        userDescLayout = createLayout(widthMeasureSpec1 - TEXT_LEFT_AND_RIGHT_MARGIN * 2, userDesc)
        userDesc?.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec1 - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY))

        countryLayout = createLayout(widthMeasureSpec1 - TEXT_LEFT_AND_RIGHT_MARGIN * 2, country)
        // Country is measured to the height of its layout at the text width, so a wrapped country
        // name gets a taller band.
        country?.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec1 - TEXT_LEFT_AND_RIGHT_MARGIN * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(countryLayout?.height!!, MeasureSpec.EXACTLY))


        setMeasuredDimension(widthMeasureSpec1, heightMeasureSpec1)
    }
}
