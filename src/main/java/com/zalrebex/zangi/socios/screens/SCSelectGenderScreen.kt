/*
 * Builds a registration screen where the user picks one of three gender items (man, woman or
 * non-binary) laid out in a row, with a keep checkbox placed above the continue button.
 * Construction creates the views in a fixed order and then wires each item's tap to checkGender,
 * followed by the selectGenderDelegate callback. checkGender enables the continue button and the
 * keep checkbox, switches the tapped item to its gold icon and heavier border, resets the others
 * to green, and records checkedItemGenderType. Layout runs through setMeasure and setFrames, which
 * rebuild every child frame from dp-based helpers, with a variant for smaller screens chosen by
 * screenRealHeight.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.Gender
import com.zalrebex.zangi.socios.components.TextAlignment
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZImageItemView
import com.zalrebex.zangi.socios.components.ZImageView
import com.zalrebex.zangi.socios.components.ZKeepView
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView
import java.lang.ref.WeakReference

open class SCSelectGenderScreen(context: Context) : SCBaseRegistrationView(context) {

    private val imageView: ZImageView = ZImageView(context)

    /**
     * Starts as MAN before any item is tapped; checkGender overwrites it with the genderType of
     * the item it checks.
     */
    var checkedItemGenderType: Gender = Gender.MAN
    /**
     * Held weakly so this view does not keep the listener alive; each call goes through get() and
     * is skipped when the reference is null or cleared.
     */
    var selectGenderDelegate: WeakReference<ImageItemListener>? = null

    private lateinit var genderLabel: ZLabel
    private lateinit var manImageItem: ZImageItemView
    private lateinit var womanImageItem: ZImageItemView
    private lateinit var nonBinaryImageItem: ZImageItemView
    lateinit var keepView: ZKeepView
    /**
     * Filled by initImages in man, woman, non-binary order; checkGender walks this list to leave
     * exactly one item checked.
     */
    lateinit var images: java.util.ArrayList<ZImageItemView>

    /**
     * The three items must exist before initImages reads them into the list, and keepView must
     * exist before any tap reaches checkGender, which touches keepView.checkBox.
     */
    init {
        isRegistrationPage = true
        id = R.id.sc_select_gender_screen_id
        arrowView.visibility = GONE
        createGenderLabel()
        createMenImageItemView()

        createWomanImageItemView()

        createNonBinaryImageItemView()
        createKeepView()
        initImages()
    }

    private fun createGenderLabel() {
        genderLabel = ZLabel(context)
        genderLabel.id = R.id.sc_gender_label_id
        genderLabel.text = resources.getString(R.string.sc_gender_text)
        // Hidden, but still measured and framed in setMeasure and setFrames like the visible
        // children.
        genderLabel.visibility = GONE
        genderLabel.zFont =
            ZFont(com.zalrebex.sociosnetwork.R.font.sc_muli_bold_roman, dpToPxFloat(18f))
        contentView.addView(genderLabel)
    }

    private fun createMenImageItemView() {
        manImageItem = ZImageItemView(context)
        manImageItem.id = R.id.sc_man_image_view_id
        val font = ResourcesCompat.getFont(context, com.zalrebex.sociosnetwork.R.font.sc_muli_regular)!!

        manImageItem.genderType = Gender.MAN
        manImageItem.textLabel.text = resources.getString(R.string.sc_man_text)
        // Starts on the green icon, which getImageByType gives for the unselected state; the gold
        // one is applied only when checkGender selects this item.
        manImageItem.generalImage.zImageId = com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_man_far_green
        manImageItem.textLabel.zFont =
            ZFont(com.zalrebex.sociosnetwork.R.font.sc_muli_regular, dpToPxFloat(14f))
        manImageItem.textLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.center
        contentView.addView(manImageItem)
    }

    private fun createNonBinaryImageItemView() {
        nonBinaryImageItem = ZImageItemView(context)
        nonBinaryImageItem.id = R.id.sc_non_binary_image_view_id
        val font = ResourcesCompat.getFont(context, com.zalrebex.sociosnetwork.R.font.sc_muli_regular)!!

        nonBinaryImageItem.genderType = Gender.NEUTRAL
        nonBinaryImageItem.textLabel.text = resources.getString(R.string.sc_non_binary_text)
        nonBinaryImageItem.generalImage.zImageId =
            com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_neutral_far_green
        nonBinaryImageItem.textLabel.zFont =
            ZFont(com.zalrebex.sociosnetwork.R.font.sc_muli_regular, dpToPxFloat(14f))
        nonBinaryImageItem.textLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.center
        contentView.addView(nonBinaryImageItem)
    }

    private fun createWomanImageItemView() {
        womanImageItem = ZImageItemView(context)
        womanImageItem.id = R.id.sc_woman_image_view_id
        val font = ResourcesCompat.getFont(context, com.zalrebex.sociosnetwork.R.font.sc_muli_regular)!!

        womanImageItem.genderType = Gender.WOMAN
        womanImageItem.textLabel.text = resources.getString(R.string.sc_woman_text)
        womanImageItem.generalImage.zImageId =
            com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_woman_far_green
        womanImageItem.textLabel.zFont =
            ZFont(com.zalrebex.sociosnetwork.R.font.sc_muli_regular, dpToPxFloat(14f))
        womanImageItem.textLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.center
        contentView.addView(womanImageItem)
    }

    // Green icons for unselected items, gold icons for the selected one
    private fun getImageByType(type: Gender, isRegister: Boolean): Int {
        // Stays 0 for Gender.NONE in either branch, since those cases assign nothing; for example,
        // getImageByType(WOMAN, false) returns the woman gold drawable.
        var imageId = 0
        if (isRegister) {
            when (type) {
                Gender.NONE -> {

                }
                Gender.MAN -> imageId =
                    com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_man_far_green
                Gender.WOMAN -> imageId =
                    com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_woman_far_green
                Gender.NEUTRAL -> imageId =
                    com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_neutral_far_green
            }
        } else {
            when (type) {
                Gender.NONE -> {

                }
                Gender.MAN -> imageId =
                    com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_man_far_gold
                Gender.WOMAN -> imageId =
                    com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_woman_far_gold
                Gender.NEUTRAL -> imageId =
                    com.zalrebex.sociosnetwork.R.drawable.sc_ic_single_neutral_far_gold
            }
        }
        return imageId
    }

    private fun getKeepViewFrame(): Frame {
        val frame = Frame()
        frame.size.height = dpToPxFloat(30F)
        frame.size.width = dpToPxFloat(250f)
        frame.x = continueButton.frame.x
        // Puts the keep view's bottom 20dp above the continue button's top; if dpToPxFloat doubles
        // its input and continueButton.frame.y is 600px, then y = 600 - 40 - 60 = 500px.
        frame.y = continueButton.frame.y - dpToPxFloat(20F) - frame.height
        return frame
    }

    private fun getManImageItemFrame(): Frame {
        val frame = Frame()
        frame.size.height = dpToPxFloat(77F)
        frame.size.width = dpToPxFloat(79f)
        // Fixed top-left anchor; the woman and non-binary items copy this item's y, so the row's
        // vertical position is set here.
        frame.x = dpToPxFloat(33f)
        frame.y = dpToPxFloat(30f)
        return frame
    }

    private fun getNonBinaryImageItemFrame(): Frame {
        val frame = Frame()
        frame.size.height = dpToPxFloat(77F)
        frame.size.width = dpToPxFloat(90f)
        frame.y = manImageItem.frame.y
        // Right-aligns the item 33dp inside contentView's width, subtracting the width already
        // assigned to nonBinaryImageItem.frame rather than the 90dp set just above.
        frame.x = (contentView.frame.width - dpToPx(33)) - nonBinaryImageItem.frame.width
        return frame
    }

    private fun getWomanImageItemFrame(): Frame {
        val frame = Frame()
        frame.size.height = dpToPxFloat(77F)
        frame.size.width = dpToPxFloat(79f)
        // Centres the item on this view's own width, not contentView's, using the width already in
        // womanImageItem.frame; a 400px view and a 158px item give x = 200 - 79 = 121px.
        frame.x = (this.frame.width / 2) - (womanImageItem.frame.width / 2)
        frame.y = manImageItem.frame.y
        return frame
    }

    private fun initImages() {
        images = ArrayList<ZImageItemView>()
        images.add(manImageItem)
        images.add(womanImageItem)
        images.add(nonBinaryImageItem)

        // The 23dp is added to whatever padding is already there, so it would accumulate if this
        // loop ran more than once; here it runs once, from init.
        for (image in images) {
            image.generalImage.setPadding(
                image.generalImage.paddingLeft + dpToPx(23),
                image.generalImage.paddingTop + dpToPx(23),
                image.generalImage.paddingRight + dpToPx(23),
                image.generalImage.paddingBottom + dpToPx(23)
            )
            // checkGender runs before the delegate is told, so the listener already sees isChecked
            // and checkedItemGenderType updated.
            image.addTarget {
                checkGender(image)
                selectGenderDelegate?.get()?.onImageItemClick(image)
            }
        }
    }

    /**
     * Public, so callers can select an item without a tap; it always enables continue and makes
     * the keep checkbox clickable, even when it returns early for an item that is already checked.
     */
    fun checkGender(item: ZImageItemView) {
        keepView.checkBox.isClickable = true
        continueButton.isEnabled = true
        // Tapping the checked item again changes nothing, so a selection cannot be cleared by
        // re-tapping it.
        if (item.isChecked)
            return

        for (image in images) {
            if (item == image) {
                continueButton.isEnabled = true
                image.isChecked = true
                // Passing false selects the gold drawable, used for the selected state.
                image.generalImage.zImageId = getImageByType(item.genderType, false)
                image.generalImage.borderColor1 =
                    ContextCompat.getColor(context, com.zalrebex.sociosnetwork.R.color.sc_light_bg_color)
                image.generalImage.borderColor =
                    ContextCompat.getColor(context, com.zalrebex.sociosnetwork.R.color.sc_brown_color)
                image.generalImage.borderPaint.setShadowLayer(
                    dpToPxFloat(3f), dpToPxFloat(
                        1.1f
                    ), dpToPxFloat(2f), ContextCompat.getColor(context, com.zalrebex.sociosnetwork.R.color.sc_sw_color)
                )
                // The selected item sets both borderWith and borderWith1, but the unselected
                // branch resets only borderWith and borderColor, leaving borderWith1 and
                // borderColor1 as they were last set.
                image.generalImage.borderWith = dpToPxFloat(3f)
                image.generalImage.borderWith1 = dpToPxFloat(6f)
                image.generalImage.borderColor =
                    ContextCompat.getColor(context, com.zalrebex.sociosnetwork.R.color.sc_brown_color)
                checkedItemGenderType = image.genderType
            } else {
                image.isChecked = false
                image.generalImage.zImageId = getImageByType(image.genderType, true)
                image.generalImage.borderColor =
                    ContextCompat.getColor(context, com.zalrebex.sociosnetwork.R.color.sc_backgroundcolor)
                // The clear-colour shadow replaces the shadow of an item that was selected before,
                // so that item loses its highlight.
                image.generalImage.borderPaint.setShadowLayer(
                    dpToPxFloat(1.5f),
                    dpToPxFloat(1f),
                    dpToPxFloat(2f),
                    ContextCompat.getColor(context, com.zalrebex.sociosnetwork.R.color.sc_clearcolor)
                )
                image.generalImage.borderWith = dpToPxFloat(1f)
            }
        }
    }

    /**
     * Called from init, so an override runs while the subclass's own properties are still
     * uninitialized.
     */
    protected open fun createKeepView() {
        keepView = ZKeepView(context)
        keepView.id = R.id.sc_keep_view_id
        keepView.checkBox.setOnCheckedChangeListener { _, isChecked ->
            selectGenderDelegate?.get()?.onKeepCheckBoxClick(isChecked)
        }

        // Tapping the label toggles the box only while it is clickable, which checkGender sets;
        // the programmatic change also fires the checkbox listener above, so both
        // selectGenderDelegate and the base delegate are notified.
        keepView.textLabel.setOnClickListener {
            if (keepView.checkBox.isClickable) {
                keepView.checkBox.isChecked = !keepView.checkBox.isChecked
                delegate?.get()?.onKeepCheckBoxClick(keepView.checkBox.isChecked)
            }
        }

        contentView.addView(keepView)
    }

    /**
     * Keeps the base label setup, then replaces its text, font and colour with this screen's
     * question text in white at 16dp.
     */
    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text = resources.getString(R.string.sc_quation_text)
        titleDescriptionLabel.zFont =
            ZFont(com.zalrebex.sociosnetwork.R.font.sc_muli_regular, dpToPxFloat(16F))
        titleDescriptionLabel.textColor = (
            ContextCompat.getColor(
                context, com.zalrebex.sociosnetwork.R.color.sc_whitecolor
            )
        )
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = resources.getString(R.string.sc_introduction_text)
        titleLabel.textColor = (
            ContextCompat.getColor(
                context, com.zalrebex.sociosnetwork.R.color.sc_whitecolor
            )
        )
    }

    protected open fun getGenderLabelFrame(): Frame {
        val frame = Frame()
        frame.size.height = dpToPxFloat(100F)
        frame.size.width = dpToPxFloat(20f)
        // Smaller screens move the label up: at a screenRealHeight of 600 y is 70dp, and at 500 it
        // is 42dp.
        if (screenRealHeight >= 540) {
            frame.y = dpToPxFloat(70f)
        } else {
            frame.y = dpToPxFloat(42f)
        }

        frame.x = dpToPxFloat(36f)
        return frame
    }

    override fun getSkipButtonFrame(): Frame {
        val frame = super.getSkipButtonFrame()
        if (screenRealHeight >= 540) {
            // Raises the base skip button by 50dp, or by 65dp when screenRealHeight is below 540;
            // y is read from a second super.getSkipButtonFrame() call, so both calls must agree on
            // y.
            frame.y = super.getSkipButtonFrame().y - dpToPxFloat(50f)
        } else {
            frame.y = super.getSkipButtonFrame().y - dpToPxFloat(65f)
        }
        return frame
    }

    /**
     * The man item is framed before woman and non-binary because their frames copy
     * manImageItem.frame.y; keepView reads continueButton.frame as it stands after
     * super.setFrames.
     */
    override fun setFrames(changed: Boolean) {
        super.setFrames(changed)
        genderLabel.frame = getGenderLabelFrame()
        manImageItem.frame = getManImageItemFrame()
        womanImageItem.frame = getWomanImageItemFrame()
        nonBinaryImageItem.frame = getNonBinaryImageItemFrame()
        keepView.frame = getKeepViewFrame()
    }

    /**
     * Uses the same frame helpers as setFrames, so any change to a helper affects both the measure
     * and layout passes.
     */
    override fun setMeasure() {
        super.setMeasure()
        genderLabel.measure(getGenderLabelFrame())
        manImageItem.measure(getManImageItemFrame())
        womanImageItem.measure(getWomanImageItemFrame())
        nonBinaryImageItem.measure(getNonBinaryImageItemFrame())
        keepView.measure(getKeepViewFrame())
    }

}
