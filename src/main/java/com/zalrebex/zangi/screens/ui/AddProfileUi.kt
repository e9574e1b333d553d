/*
 * Builds a fixed-size profile entry form in code: a title, a round avatar with a text button drawn
 * over it, first-name and last-name fields, a description line, a bottom button, and a progress
 * spinner that starts hidden. init creates each child and adds it once. onMeasure gives every
 * child a fixed exact size. onLayout then places each child by absolute arithmetic from the top
 * edge, centring a 296-wide column horizontally. Children are exposed as nullable vars so callers
 * can bind and style them, and heightView is recomputed on every layout pass.
 */
package com.zalrebex.zangi.screens.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

@SuppressLint("ViewConstructor")
class AddProfileUi(context: Context) : FrameLayout(context) {

    /**
     * Size constants are passed through dpToPx once, at construction. onMeasure and onLayout both
     * use them, so changing one moves both the measured size and the placed bounds.
     */
    val PROGRESS_WIDTH_HEIGHT = dpToPx(50)
    val PARENT_TOP_MARGIN = dpToPx(0)
    val TOP_MARGIN = dpToPx(10)

    val EDIT_TEXT_CONTENER_HEIGHT = dpToPx(80)
    val IMAGE_HEIGHT = dpToPx(60)
    val EDIT_TEXT_WIDTH = dpToPx(218)
    val VIEW_WIDTH = dpToPx(296)
    val DESC_HEIGHT = dpToPx(50)

    var progress: ProgressBar? = null
    var iconImage: ImageView? = null
    var editPhoto: TextView? = null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null
    var titleText: TextView? = null
    var continueBtn: TextView? = null
    /**
     * Written only at the end of onLayout, where it becomes a share of the vertical space left
     * below the form; it reads 0 until the first layout pass.
     */
    var heightView = 0
    var profileDescText: TextView? = null

    /**
     * Creation order is drawing order, so later children draw above earlier ones. This puts
     * editPhoto over iconImage, which has the same bounds, and leaves the progress bar beneath
     * everything.
     */
    init {
        createProgressBar()
        createTitleText()
        createIconImage()
        createEditPhoto()
        createEditFirstName()
        createEditLastName()
        crretaeProfileDescText()
        createContinueBtn()
    }

    private fun createContinueBtn() {
        continueBtn = TextView(context).apply {
            id = R.id.continue_btn
            text = context.resources.getString(R.string.skip)
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
            gravity = Gravity.CENTER
        }
        addView(continueBtn)
    }

    private fun createEditFirstName() {
        editFirstName = EditText(context).apply {
            id = R.id.edit_first_name
            hint = context.resources.getString(R.string.first_name)
            setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
            setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            maxLines = 1
            // IME_ACTION_NEXT makes the keyboard's action key move focus onward instead of
            // submitting.
            imeOptions = EditorInfo.IME_ACTION_NEXT
            inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        // One LengthFilter caps the first name at 30 characters. setFilters replaces any filters
        // the EditText already had, so any extra filter must go into this array.
        val FilterArray = arrayOfNulls<InputFilter>(1)
        FilterArray[0] = InputFilter.LengthFilter(30)
        editFirstName?.setFilters(FilterArray)
        addView(editFirstName)
    }

    private fun createEditLastName() {
        editLastName = EditText(context).apply {
            id = R.id.edit_last_name
            hint = context.resources.getString(R.string.last_name)
            setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
            setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            maxLines = 1
            imeOptions = EditorInfo.IME_ACTION_NEXT
            inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        // Same 30-character cap as the first-name field.
        val FilterArray = arrayOfNulls<InputFilter>(1)
        FilterArray[0] = InputFilter.LengthFilter(30)
        editLastName?.setFilters(FilterArray)
        addView(editLastName)
    }

    private fun createEditPhoto() {
        editPhoto = TextView(context).apply {
            id = R.id.edit_photo
            text = context.resources.getText(R.string.add_button)
            background = ContextCompat.getDrawable(context, R.drawable.circle_colored_bg)
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            setTypeface(Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
        }
        addView(editPhoto)
    }

    private fun createIconImage() {
        iconImage = ImageView(context).apply {
            id = R.id.account_icon_id
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact_avatar_big))
        }
        addView(iconImage)
    }

    private fun createProgressBar() {
        progress = ProgressBar(context).apply {
            id = R.id.add_profile_progress_bar_rel
            setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            // Hidden until a caller shows it; when shown, its opaque background fills the 50-unit
            // square it is given at the centre of the container.
            visibility = View.GONE
        }
        addView(progress)
    }

    private fun createTitleText() {
        titleText = TextView(context).apply {
            text = context.resources.getString(R.string.your_profile)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            // The text appearance is applied before the explicit size, so the 28 set below
            // overrides any size in the style.
            TextViewCompat.setTextAppearance(this, R.style.registrationTitleStyle)
            gravity = android.view.Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f)
        }
        addView(titleText)
    }

    private fun crretaeProfileDescText() {
        profileDescText = TextView(context).apply {
            id = R.id.profile_desc_text
            text = context.resources.getString(R.string.edit_profile)
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            gravity = Gravity.CENTER
        }
        addView(profileDescText)
    }

    override fun onLayout(changed: Boolean, leftParam: Int, topParam: Int, rightParam: Int, bottomParam: Int) {
        // FrameLayout positions the children first, and every layout call below then replaces
        // those bounds, so FrameLayout gravity and margins have no lasting effect here.
        super.onLayout(changed, leftParam, topParam, rightParam, bottomParam)

        val parentWidth = rightParam - leftParam
        val parentHeight = bottomParam - topParam

        val titleSpacing = dpToPx(5)
        // The spinner is centred in the whole container: with a 400-wide parent and a 50 spinner,
        // left = (400 - 50) / 2 = 175.
        val progBarLeft = (parentWidth - PROGRESS_WIDTH_HEIGHT) / 2
        val progBarTop = (parentHeight - PROGRESS_WIDTH_HEIGHT) / 2
        val progBarRight = progBarLeft + PROGRESS_WIDTH_HEIGHT
        val progBarBottom = progBarTop + PROGRESS_WIDTH_HEIGHT

        progress?.layout(progBarLeft, progBarTop, progBarRight, progBarBottom)

        // The title, description and button all share this left edge, which centres the 296-wide
        // column. A parent narrower than VIEW_WIDTH makes it negative, so the column starts left
        // of the container.
        val titleLeft = (parentWidth - VIEW_WIDTH) / 2
        val titleRight = titleLeft + VIEW_WIDTH
        val titleTop = PARENT_TOP_MARGIN
        // Counting in dpToPx arguments, the title band runs from 0 to 55 (DESC_HEIGHT plus
        // titleSpacing), which is 5 taller than the 50 given in onMeasure.
        val titleBottom = titleTop + DESC_HEIGHT + titleSpacing
        titleText?.layout(titleLeft, titleTop, titleRight, titleBottom)

        val iconLeft = (parentWidth - VIEW_WIDTH) / 2
        val iconRight = iconLeft + IMAGE_HEIGHT
        // Centres the 60 avatar inside the 80 row height: (80 - 60) / 2 = 10, so the icon spans 75
        // to 135.
        val paddingIconFromR = (EDIT_TEXT_CONTENER_HEIGHT - IMAGE_HEIGHT) / 2
        val iconTop = PARENT_TOP_MARGIN + DESC_HEIGHT + titleSpacing + TOP_MARGIN + paddingIconFromR
        val iconBottom = iconTop + IMAGE_HEIGHT

        iconImage?.layout(iconLeft, iconTop, iconRight, iconBottom)
        // editPhoto takes exactly the icon's bounds and, because it was added later, draws over
        // it.
        editPhoto?.layout(iconLeft, iconTop, iconRight, iconBottom)

        // The fields start 82 right of the avatar's left edge (80 row height plus 2) and run 218
        // wide, so they end 300 from the column's left edge.
        val fieldsLeft = iconLeft + EDIT_TEXT_CONTENER_HEIGHT + dpToPx(2)
        val fields1Right = fieldsLeft + EDIT_TEXT_WIDTH
        // The first field spans 55 to 105 and the second spans 95 to 145. Each is laid out 50
        // tall, while onMeasure gives each 40.
        val fields1Top = PARENT_TOP_MARGIN + DESC_HEIGHT - titleSpacing + TOP_MARGIN
        val fields1Bottom = PARENT_TOP_MARGIN + DESC_HEIGHT + titleSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT / 2
        editFirstName?.layout(fieldsLeft, fields1Top, fields1Right, fields1Bottom)

        // Unlike the other sums, this one leaves out PARENT_TOP_MARGIN. With that margin at 0 the
        // result is the same, but raising the margin would shift this field differently from the
        // rest.
        val fields2Top = DESC_HEIGHT - titleSpacing + TOP_MARGIN + (EDIT_TEXT_CONTENER_HEIGHT / 2)
        val fields2Bottom = PARENT_TOP_MARGIN + DESC_HEIGHT + titleSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT
        editLastName?.layout(fieldsLeft, fields2Top, fieldsLeft + EDIT_TEXT_WIDTH, fields2Bottom)

        val descLeft = (parentWidth - VIEW_WIDTH) / 2
        val descRight = descLeft + VIEW_WIDTH
        // The description sits one TOP_MARGIN below the field row, from 155 to 239. Its 84 height
        // matches the DESC_HEIGHT + 34 given in onMeasure.
        val descTop = PARENT_TOP_MARGIN + DESC_HEIGHT + titleSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN
        val descBottom = PARENT_TOP_MARGIN + DESC_HEIGHT + titleSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + dpToPx(10) + dpToPx(34)
        profileDescText?.layout(descLeft, descTop, descRight, descBottom)

        val contbtnLeft = descLeft
        val contbtnRight = descRight
        // The button top is the description's bottom (239) plus TOP_MARGIN, which gives 249; with
        // its fixed 44 height, the button ends at 293.
        val contbtnTop = PARENT_TOP_MARGIN + DESC_HEIGHT + titleSpacing + TOP_MARGIN + dpToPx(34) + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + dpToPx(10) + TOP_MARGIN
        val contbtnBottom = contbtnTop + dpToPx(44)
        continueBtn?.layout(contbtnLeft, contbtnTop, contbtnRight, contbtnBottom)

        // Total content height, then replaced by a share of the space left over
        heightView = PARENT_TOP_MARGIN + DESC_HEIGHT + titleSpacing + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + dpToPx(10) + TOP_MARGIN + dpToPx(44) + dpToPx(34)
        // The content sum above comes to 293, the button's bottom. The leftover space is divided
        // by 10 in landscape and by 5 otherwise: a portrait parent 793 tall gives (793 - 293) / 5
        // = 100. If the content is taller than the parent, the result is negative.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightView = (parentHeight - heightView) / 10
        } else {
            heightView = (parentHeight - heightView) / 5
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each child gets an exact size whatever the incoming specs are, so its content never
        // changes its size. These sizes must stay in step with the bounds that onLayout assigns.
        progress?.let {
            val specWidth = View.MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY)
            val specHeight = View.MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY)
            it.measure(specWidth, specHeight)
        }
        titleText?.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(DESC_HEIGHT, View.MeasureSpec.EXACTLY))
        }
        iconImage?.let {
            // The avatar's width is AT_MOST 60, so it may measure narrower. onLayout still gives
            // it the full 60 square, and CENTER_CROP fills that square.
            it.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.EXACTLY))
        }
        editPhoto?.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.EXACTLY))
        }
        editFirstName?.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, View.MeasureSpec.EXACTLY))
        }
        editLastName?.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, View.MeasureSpec.EXACTLY))
        }
        profileDescText?.let {
            // The description gets DESC_HEIGHT + 34, the same 84 span that onLayout gives it.
            it.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(DESC_HEIGHT + dpToPx(34), View.MeasureSpec.EXACTLY))
        }
        continueBtn?.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(44), View.MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
