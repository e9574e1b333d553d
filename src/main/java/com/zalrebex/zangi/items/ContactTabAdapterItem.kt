/*
 * Builds one row of a contacts list as a FrameLayout whose children it measures and positions by
 * hand, instead of using layout params. The row shows an avatar, a name, and sometimes a checkbox.
 * It can also add a header letter with a divider line, an invite label, a search-result text, a
 * secondary number text, a tap-to-select hint, and a white top strip. The image, name and divider
 * views are created in init. The optional views are created lazily by their getters, which also
 * add them as children. onMeasure and onLayout check the nullable backing fields, so a view that
 * was never requested takes up no space. isSingleLetter and isInviteFreand switch the row between
 * its header-only, normal and invite shapes. onLayout sends the work to a right-to-left or a
 * left-to-right placement routine.
 */
package com.zalrebex.zangi.items

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.isShow
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.SimpleTextView

@SuppressLint("ViewConstructor")
class ContactTabAdapterItem(context: Context, forWhichScreen: ContactsTabFragment.ContactsMode) : FrameLayout(context) {
    /**
     * Backing field for tvTapToSelect. Measure and layout read it directly so that they never
     * create the hint view themselves.
     */
    var mTvTapToSelect: SimpleTextView? = null
    private var mPersonalSimpleTextView: SimpleTextView? = null
    lateinit var imageView: AvatarImageView
    lateinit var textView: SimpleTextView
    var mLetterTextView: SimpleTextView? = null
    var mSeperatorLineView: View? = null
    private var topWhiteDividerView: View? = null

    /**
     * Pixel sizes worked out once at construction. IMAGE_HEIGHT is the cap on the avatar's width
     * and height, and it is also used as the avatar's width when measuring text.
     */
    private val IMAGE_HEIGHT = dpToPx(40)
    /**
     * The font scale is truncated before it is multiplied. A scale of 1.3 gives 20 * 1 = 20dp
     * here, while createTextView gives (16 * 1.3).toInt() = 20.
     */
    private val TEXT_VIEW_HEIGHT = dpToPx(20 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f).toInt())
    private val LABEL_TEXT_VIEW_HEIGHT = dpToPx(14)
    private val LEFT_MARGIN = dpToPx(16)
    private val LETTER_LEFT_MARGIN = dpToPx(14)

    /**
     * Read once per instance. A change of layout direction after construction is not seen by this
     * row.
     */
    private var isRtl: Boolean = LayoutDirectionManager.isRtl()

    /**
     * The setter only acts when the value changes, so setting false on a new row does nothing.
     * Setting true goes through the letter and separator getters, which creates both views.
     * Setting false again shows the name and avatar but leaves the letter, the separator and the
     * label as they were.
     */
    var isSingleLetter = false
        set(isSingleLetter) {
            if (isSingleLetter != field) {
                if (isSingleLetter) {
                    letterTextView.visibility = View.VISIBLE
                    seperatorLineView.visibility = View.VISIBLE
                    textView.visibility = View.GONE
                    imageView.visibility = View.GONE
                    mLabelTextView?.visibility = View.GONE
                } else {
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.VISIBLE
                }
            }

            field = isSingleLetter
        }
    /**
     * Backing field for labelTextView. Once it exists, onMeasure narrows the name and search texts
     * by the label's painted width plus 5dp.
     */
    var mLabelTextView: SimpleTextView? = null
    var mSearchTextView: TextView? = null
    var mSelectedImageView: ImageView? = null
    /**
     * A one-way flag. It adds a 10dp white strip on top, pins the avatar at 15dp and keeps the
     * tap-to-select hint hidden.
     */
    private var isInviteFreand = false
    var viewType: Int = 0

    /**
     * Lazy getter for the secondary text shown under the name. Reading it adds the view as a
     * child, which is why the layout code checks mPersonalSimpleTextView first.
     */
    private val personalSimpleTextView: SimpleTextView
        get() {
            if (mPersonalSimpleTextView == null) {
                mPersonalSimpleTextView = SimpleTextView(context)
                mPersonalSimpleTextView!!.id = R.id.number
                mPersonalSimpleTextView!!.textColor = ContextCompat.getColor(context, R.color.app_gray_2)
                mPersonalSimpleTextView!!.textSize = 13
                if (isRtl) {
                    mPersonalSimpleTextView!!.gravity = Gravity.END
                }
                addView(mPersonalSimpleTextView)
            }

            return mPersonalSimpleTextView!!
        }
    /**
     * Null unless the row was built for a checkbox mode, or until configureItem asks for one.
     */
    var checkBox: CustomCheckBox? = null

    /**
     * Lazy getter for the hint below the name. It starts GONE and is only shown through
     * configureItem.
     */
    private val tvTapToSelect: SimpleTextView
        get() {
            if (mTvTapToSelect == null) {
                mTvTapToSelect = SimpleTextView(context)
                mTvTapToSelect!!.textSize = 14
                mTvTapToSelect!!.gravity = Gravity.START
                if (isRtl) {
                    mTvTapToSelect!!.gravity = Gravity.END
                }
                mTvTapToSelect!!.textColor = ContextCompat.getColor(context, R.color.app_gray_3)
                mTvTapToSelect!!.text = context.resources.getString(R.string.tap_to_select)
                mTvTapToSelect!!.visibility = View.GONE
                addView(mTvTapToSelect)
            }

            return mTvTapToSelect!!
        }

    /**
     * Children are added in this order: avatar, name, white strip, then the optional checkbox. A
     * FrameLayout draws later children on top of earlier ones.
     */
    init {
        createImageView()
        createTextView()
        createView()
        // Only these three modes get a checkbox at construction. Rows for other modes can still
        // get one later through configureItem.
        if (forWhichScreen == ContactsTabFragment.ContactsMode.SINGLE_CHAT || forWhichScreen == ContactsTabFragment.ContactsMode.GROUP_INFO
            || forWhichScreen == ContactsTabFragment.ContactsMode.GROUP_CALL) {
            createCheckBox()
        }
    }

    /**
     * The checkbox takes no clicks and no focus. Its checked state is set only from code, as
     * configureItem does with isCheked.
     */
    private fun createCheckBox() {
        val selectedShape = CustomCheckBox(context)
        checkBox = selectedShape
        checkBox!!.isClickable = false
        checkBox!!.isFocusable = false
        checkBox!!.isFocusableInTouchMode = false
        checkBox!!.visibility = View.VISIBLE
        addView(checkBox)
    }

    /**
     * Example: a font scale of 1.5 gives (16 * 1.5).toInt() = 24.
     */
    private fun createTextView() {
        textView = SimpleTextView(context)
        textView.textSize = (16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        addView(textView)
    }

    /**
     * Fills the row for display. When showCheckBox is true, the checkbox is created if needed,
     * then unchecked and shown. Creating it appends it as the last child.
     */
    fun configureItem(text: CharSequence, drawable: Drawable, showCheckBox: Boolean) {
        textView.text = text
        if (showCheckBox) {
            if (checkBox == null) {
                createCheckBox()
            }
            checkBox?.isCheked = false
            checkBox?.visibility = View.VISIBLE
            // The hint takes this row's own current visibility. It is not forced to VISIBLE.
            tvTapToSelect.visibility = visibility
        } else {
            // The tvTapToSelect getter creates the hint here even when it is being hidden.
            tvTapToSelect.visibility = View.GONE
            checkBox?.visibility = View.GONE
        }
        // Replaces the avatar drawable. The AvatarImageView's defaultImageResId stays set.
        imageView.imageDrawable = drawable
    }

    /**
     * The avatar that every non-header row positions. Its size is capped at IMAGE_HEIGHT in
     * onMeasure.
     */
    fun createImageView() {
        imageView = AvatarImageView(context)
        imageView.defaultImageResId = R.drawable.ic_default_contact_avatar
        addView(imageView)
    }

    /**
     * The white strip is added to every row, but it is only measured and laid out when
     * isInviteFreand is set.
     */
    fun createView() {
        topWhiteDividerView = View(context)
        topWhiteDividerView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        addView(topWhiteDividerView)
    }

    /**
     * Lazy getter for the right-edge label. It is created with the invite string as its text.
     */
    val labelTextView: SimpleTextView
        get() {
            if (mLabelTextView == null) {
                mLabelTextView = SimpleTextView(context)
                mLabelTextView!!.offsetY = 11f
                mLabelTextView!!.background = ContextCompat.getDrawable(context, R.drawable.invite_button_rect_ripple_background)
                mLabelTextView!!.textColor = ContextCompat.getColor(context, R.color.tab_icon_active_color)
                mLabelTextView!!.textSize = 14
                mLabelTextView!!.textSize = 14
                mLabelTextView!!.text = context.resources.getString(R.string.invite)
                addView(mLabelTextView)
            }
            return mLabelTextView!!
        }

    /**
     * Lazy getter for the header letter, drawn 12 units high in the muli font. In right-to-left
     * rows its gravity is START.
     */
    val letterTextView: SimpleTextView
        get() {
            if (mLetterTextView == null) {
                mLetterTextView = SimpleTextView(context)
                mLetterTextView!!.id = R.id.abc_letter
                mLetterTextView!!.textColor = ContextCompat.getColor(context, R.color.color_black)
                mLetterTextView!!.textSize = 12
                val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
                mLetterTextView!!.typeface = typeface
                mLetterTextView!!.isClickable = false
                if (isRtl) {
                    mLetterTextView!!.gravity = Gravity.START
                }
                addView(mLetterTextView)
            }
            return mLetterTextView!!
        }

    /**
     * A plain TextView limited to one ellipsized line. When it is shown, it takes the name's place
     * in measure and layout.
     */
    val searchTextView: TextView
        get() {
            if (mSearchTextView == null) {
                mSearchTextView = TextView(context)
                mSearchTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                mSearchTextView!!.gravity = Gravity.START
                mSearchTextView!!.maxLines = 1
                mSearchTextView!!.ellipsize = TextUtils.TruncateAt.END
                mSearchTextView!!.setTextColor(ContextCompat.getColor(context, R.color.color_black))
                addView(mSearchTextView)
            }
            return mSearchTextView!!
        }

    /**
     * Lazy getter that adds an image view with the roaming_set drawable the first time it is read.
     */
    val selectedImageView: ImageView
        get() {
            if (mSelectedImageView == null) {
                mSelectedImageView = ImageView(context)
                mSelectedImageView!!.id = R.id.selected_image
                mSelectedImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.roaming_set))
                addView(mSelectedImageView)
            }
            return mSelectedImageView!!
        }

    /**
     * Lazy getter for the thin divider drawn next to the header letter. Its height comes from
     * R.dimen.horizontal_line_height.
     */
    val seperatorLineView: View
        get() {
            if (mSeperatorLineView == null) {
                mSeperatorLineView = View(context)
                mSeperatorLineView!!.id = R.id.contact_item_divider
                mSeperatorLineView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
                mSeperatorLineView!!.isClickable = false
                addView(mSeperatorLineView)
            }
            return mSeperatorLineView!!
        }

    /**
     * Has no counterpart that clears the flag. The method does not request a new layout itself, so
     * the flag takes effect on the next measure pass.
     */
    fun setIsInviteFreand() {
        isInviteFreand = true
    }

    /**
     * All placements use the sizes stored by onMeasure. A child created after the last measure
     * pass has zero measured size until the next one.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // isLeft places the avatar on the right side (RTL), isRight on the left side (LTR)
        if (isRtl) {
            isLeft(l, t, r, b)
        } else {
            isRight(l, t, r, b)
        }
    }

    /**
     * Places the children for left-to-right rows: header letter and divider first, then the avatar
     * on the left, the label on the right, and one of several text arrangements.
     */
    private fun isRight(l: Int, t: Int, r: Int, b: Int) {
        val bottomElementsHeight = b - t
        val selfWidth = r - l
        var leftMargin = LEFT_MARGIN
        if (mLetterTextView != null) {
            // The letter's top of 16 is in raw pixels, not dp.
            mLetterTextView!!.layout(leftMargin, 16, leftMargin + mLetterTextView!!.measuredWidth, 16 + mLetterTextView!!.measuredHeight)
        }
        var topMargin = 16
        // Centres the divider on the letter. Example: a 28px letter with a 2px line gives 16 + (28
        // - 2) / 2 = 29.
        topMargin += ((mLetterTextView?.measuredHeight ?: 0) - context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)) / 2
        // The divider starts after the letter's width plus one and a half LEFT_MARGIN.
        leftMargin = (mLetterTextView?.measuredWidth ?: 0) + LEFT_MARGIN + LEFT_MARGIN / 2
        if (mSeperatorLineView != null) {
            // The right edge goes LEFT_MARGIN/2 past the divider's measured width.
            mSeperatorLineView!!.layout(leftMargin, topMargin, leftMargin + LEFT_MARGIN / 2 + mSeperatorLineView!!.measuredWidth, topMargin + mSeperatorLineView!!.measuredHeight)
        }
        // A header-only row stops here and places only the letter and the divider.
        if (isSingleLetter) {
            return
        }
        topMargin = 0
        if (mLetterTextView != null && mLetterTextView!!.visibility == View.VISIBLE) {
            // A visible header pushes the content down by the letter height less 3dp. onMeasure
            // gives such rows 58dp instead of 48dp.
            topMargin = mLetterTextView!!.measuredHeight - dpToPx(3)
        }

        // Centres the avatar vertically. Example: a 96px row with an 80px avatar and no header
        // gives (96 - 80) / 2 = 8.
        var imageTop = (bottomElementsHeight - imageView.measuredHeight) / 2 + topMargin
        // Invite rows put the white strip over the top 10dp and fix the avatar top at 15dp,
        // whatever the header offset.
        if (isInviteFreand) {
            topWhiteDividerView?.layout(0, 0, selfWidth, dpToPx(10))
            imageTop = dpToPx(15)
        }

        val imageLeft = LEFT_MARGIN
        imageView.layout(imageLeft, imageTop, imageLeft + imageView.measuredWidth, imageTop + imageView.measuredHeight)

        // The label sits against the right edge, LETTER_LEFT_MARGIN in, raised 6dp above centre.
        // It is laid out 10dp taller than its measured height.
        val labelTop = (bottomElementsHeight - (mLabelTextView?.measuredHeight ?: 0)) / 2 - dpToPx(6)
        val labelLeft = selfWidth - (mLabelTextView?.measuredWidth ?: 0) - LETTER_LEFT_MARGIN
        if (mLabelTextView != null) {
            mLabelTextView!!.layout(labelLeft, labelTop, labelLeft + mLabelTextView!!.measuredWidth,
                    labelTop + mLabelTextView!!.measuredHeight + dpToPx(10))
        }

        // The search-text branch places no name view, so the name keeps its last position.
        if (mSearchTextView != null && mSearchTextView!!.isShow()) {
            val personalTextTop = (bottomElementsHeight - textView.textHeightPaint) / 2 + topMargin
            // The text column starts at LEFT_MARGIN, plus the avatar width, plus another
            // LEFT_MARGIN.
            val searchLeft = 2 * LEFT_MARGIN + imageView.measuredWidth
            mSearchTextView!!.layout(searchLeft, personalTextTop, searchLeft + mSearchTextView!!.measuredWidth, personalTextTop + textView.textHeightPaint + dpToPx(2))

            if (checkBox != null) {
                // The checkbox is a square of widthHeight, LEFT_MARGIN from the right edge, with
                // its top aligned to the text top.
                val checkBoxLeft = r - LEFT_MARGIN - checkBox!!.widthHeight
                checkBox!!.layout(checkBoxLeft, personalTextTop, r - LEFT_MARGIN, personalTextTop + checkBox!!.widthHeight)
            }

        } else {
            val textY = (bottomElementsHeight - textView.textHeightPaint) / 2 + topMargin
            val textLeft = 2 * LEFT_MARGIN + imageView.measuredWidth
            if (mPersonalSimpleTextView != null && mPersonalSimpleTextView!!.isShow()) {
                // The name and the secondary text are centred together as one block. The name box
                // adds 5dp below its painted height.
                val textY1 = (bottomElementsHeight - textView.textHeightPaint - personalSimpleTextView.textHeightPaint) / 2 + topMargin
                textView.layout(textLeft, textY1, textLeft + textView.measuredWidth, textY1 + textView.textHeightPaint + dpToPx(5))

                if (checkBox != null) {
                    val checkBoxLeft = r - LEFT_MARGIN - checkBox!!.widthHeight
                    checkBox!!.layout(checkBoxLeft, textY1, r - LEFT_MARGIN, textY1 + checkBox!!.widthHeight)
                }

                // The secondary text starts one measured name height below the name's top.
                personalSimpleTextView.layout(textLeft, textY1 + textView.measuredHeight,
                        textLeft + personalSimpleTextView.measuredWidth, textY1 + personalSimpleTextView.measuredHeight + textView.measuredHeight)
            } else {
                val top = textY + if (isInviteFreand) dpToPx(5) else 0
                // The hint layout is used only when the hint exists, is VISIBLE and the row is not
                // an invite row. The name then lines up with the avatar top, and the hint sits
                // below it.
                if (mTvTapToSelect != null && mTvTapToSelect!!.visibility == View.VISIBLE && !isInviteFreand) {
                    val margin = dpToPx(2)
                    textView.layout(textLeft, imageTop, textLeft + textView.measuredWidth, imageTop + textView.textHeightPaint + dpToPx(6))

                    // Here the checkbox is centred on the row height without the header offset.
                    val y = (bottomElementsHeight - textView.textHeightPaint) / 2
                    if (checkBox != null) {
                        val left = r - LEFT_MARGIN - checkBox!!.widthHeight
                        checkBox!!.layout(left, y, r - LEFT_MARGIN, y + checkBox!!.widthHeight)
                    }

                    val tapToSelectTop = imageTop + textView.textHeightPaint + margin
                    // The hint's bottom adds the 2dp margin twice, above and below its measured
                    // height.
                    mTvTapToSelect!!.layout(textLeft, tapToSelectTop, textLeft + mTvTapToSelect!!.measuredWidth, tapToSelectTop + margin + mTvTapToSelect!!.measuredHeight + margin)
                } else {
                    // Default case: one centred name line. Invite rows move it down 5dp.
                    textView.layout(textLeft, top, textLeft + textView.measuredWidth, top + textView.textHeightPaint + dpToPx(6))

                    if (checkBox != null) {
                        val checkBoxLeft = r - LEFT_MARGIN - checkBox!!.widthHeight
                        checkBox!!.layout(checkBoxLeft, top, r - LEFT_MARGIN, top + checkBox!!.widthHeight)
                    }
                }
            }
        }
    }

    /**
     * Mirror of isRight for right-to-left rows: the avatar is on the right, the letter is
     * right-aligned, and the label and checkbox are on the left.
     */
    private fun isLeft(l: Int, t: Int, r: Int, b: Int) {
        val bottomElementsHeight = b - t
        val selfWidth = r - l

        var topMargin = 16
        // The letter's left edge is placed so that it ends LEFT_MARGIN from the right edge.
        var leftMargin = selfWidth - (mLetterTextView?.measuredWidth ?: 0) - LEFT_MARGIN
        topMargin += ((mLetterTextView?.measuredHeight ?: 0) - context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)) / 2

        val startPos = LEFT_MARGIN
        if (mSeperatorLineView != null) {
            // The divider starts at LEFT_MARGIN. Its width is shortened by the letter's measured
            // height.
            mSeperatorLineView!!.layout(startPos, topMargin, startPos + mSeperatorLineView!!.measuredWidth - (mLetterTextView?.measuredHeight ?: 0), topMargin + mSeperatorLineView!!.measuredHeight)
        }

        if (mLetterTextView != null) {
            mLetterTextView!!.layout(leftMargin, 16, leftMargin + mLetterTextView!!.measuredWidth, 16 + mLetterTextView!!.measuredHeight)
        }

        // Header-only rows stop after the letter and the divider, as in isRight.
        if (isSingleLetter) {
            return
        }

        topMargin = 0
        if (mLetterTextView != null && mLetterTextView!!.visibility == View.VISIBLE) {
            topMargin = mLetterTextView!!.measuredHeight - dpToPx(3)
        }

        var imageTop = (bottomElementsHeight - imageView.measuredHeight) / 2 + topMargin
        if (isInviteFreand) {
            topWhiteDividerView?.layout(0, 0, selfWidth, dpToPx(10))
            imageTop = dpToPx(15)
        }

        // The avatar ends LEFT_MARGIN from the right edge.
        leftMargin = selfWidth - imageView.measuredWidth - LEFT_MARGIN
        imageView.layout(leftMargin, imageTop, leftMargin + imageView.measuredWidth, imageTop + imageView.measuredHeight)

        // The label's top is the same raised-centre formula as in isRight. It is 0 when there is
        // no label.
        var top = if (mLabelTextView != null) (bottomElementsHeight - mLabelTextView!!.measuredHeight) / 2 - dpToPx(6) else 0
        leftMargin = LETTER_LEFT_MARGIN
        if (mLabelTextView != null) {
            mLabelTextView!!.layout(leftMargin, top, leftMargin + mLabelTextView!!.measuredWidth, top + mLabelTextView!!.measuredHeight + dpToPx(10))
        }

        if (mSearchTextView != null && mSearchTextView!!.isShow()) {
            val personalTextTop = (bottomElementsHeight - textView.textHeightPaint) / 2 + topMargin
            // The search text is right-aligned so that it ends two LEFT_MARGINs plus the avatar
            // width from the right. Its gravity is switched to END during layout.
            leftMargin = selfWidth - mSearchTextView!!.measuredWidth - 2 * LEFT_MARGIN - imageView.measuredWidth
            mSearchTextView!!.gravity = Gravity.END
            mSearchTextView!!.layout(leftMargin, personalTextTop, leftMargin + mSearchTextView!!.measuredWidth, personalTextTop + textView.textHeightPaint + dpToPx(3))

            if (checkBox != null) {
                // The checkbox's left edge adds this row's own left offset l to LEFT_MARGIN.
                val checkBoxLeft = l + LEFT_MARGIN
                checkBox!!.layout(checkBoxLeft, personalTextTop, checkBoxLeft + checkBox!!.widthHeight, personalTextTop + checkBox!!.widthHeight)
            }

        } else {
            val textY = (bottomElementsHeight - textView.textHeightPaint) / 2 + topMargin
            // The name's left edge is placed so that its measured width ends next to the avatar.
            leftMargin = selfWidth - textView.measuredWidth - 2 * LEFT_MARGIN - imageView.measuredWidth
            if (mPersonalSimpleTextView != null && mPersonalSimpleTextView!!.isShow()) {
                // The name and the secondary text are centred as a block, with the same formula as
                // isRight.
                top = (bottomElementsHeight - textView.textHeightPaint - personalSimpleTextView.textHeightPaint) / 2 + topMargin
                textView.layout(leftMargin, top, leftMargin + textView.measuredWidth, top + textView.textHeightPaint + dpToPx(5))

                if (checkBox != null) {
                    val checkBoxLeft = l + LEFT_MARGIN
                    checkBox!!.layout(checkBoxLeft, top, checkBoxLeft + checkBox!!.widthHeight, top + checkBox!!.widthHeight)
                }

                personalSimpleTextView.layout(leftMargin, top + textView.measuredHeight,
                        leftMargin + personalSimpleTextView.measuredWidth, top + personalSimpleTextView.measuredHeight + textView.measuredHeight)
            } else {
                val textFinalY = textY + if (isInviteFreand) dpToPx(5) else 0
                if (mTvTapToSelect != null && mTvTapToSelect!!.visibility == View.VISIBLE && !isInviteFreand) {
                    val margin = dpToPx(2)
                    // Unlike isRight, this name box adds no 6dp padding below its painted height.
                    textView.layout(leftMargin, imageTop, leftMargin + textView.measuredWidth, imageTop + textView.textHeightPaint)

                    val y = (bottomElementsHeight - textView.textHeightPaint) / 2
                    if (checkBox != null) {
                        val checkBoxLeft = l + LEFT_MARGIN
                        checkBox!!.layout(checkBoxLeft, y, checkBoxLeft + checkBox!!.widthHeight, y + checkBox!!.widthHeight)
                    }

                    val tapToSelectTop = imageTop + textView.textHeightPaint + margin
                    mTvTapToSelect!!.layout(leftMargin, tapToSelectTop, leftMargin + mTvTapToSelect!!.measuredWidth, tapToSelectTop + mTvTapToSelect!!.measuredHeight + margin)
                } else {
                    // Right-aligns the name by its painted width. If that start falls left of the
                    // label's painted width, the name moves to 3*LEFT_MARGIN plus the label width.
                    // Example at 2x: 720 - 80 - 64 - 500 = 76, which is below 100, so 96 + 100 =
                    // 196. With no label the test is against 0, and the fallback is 96 - 64 = 32.
                    var textXFirst = selfWidth - IMAGE_HEIGHT - 2 * LEFT_MARGIN - textView.textWidthPaint
                    if (textXFirst < (mLabelTextView?.textWidthPaint ?: 0)) {
                        textXFirst = LEFT_MARGIN * 3 + (mLabelTextView?.textWidthPaint ?: -2 * LEFT_MARGIN)
                    }
                    // The width here is the painted text width, not the measured width.
                    textView.layout(textXFirst, textFinalY, textXFirst + textView.textWidthPaint, textFinalY + textView.textHeightPaint + dpToPx(6))

                    if (checkBox != null) {
                        val checkBoxLeft = l + LEFT_MARGIN
                        checkBox!!.layout(checkBoxLeft, textFinalY, checkBoxLeft + checkBox!!.widthHeight, textFinalY + checkBox!!.widthHeight)
                    }
                }
            }
        }
    }

    /**
     * The row height is 30dp for a header-only row, 58dp with a visible letter and 48dp otherwise,
     * plus 10dp for invite rows. The width always comes from the given spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val selfWidth = MeasureSpec.getSize(widthMeasureSpec)
        var height: Int
        if (isSingleLetter) {
            height = dpToPx(30)
        } else {
            height = if (mLetterTextView != null && mLetterTextView!!.visibility == View.VISIBLE) dpToPx(58) else dpToPx(48)
        }

        if (isInviteFreand) {
            topWhiteDividerView?.measure(
                MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dpToPx(10), MeasureSpec.EXACTLY)
            )
            height += dpToPx(10)
        }

        if (checkBox != null) {
            // Plain pixel values are passed as specs. They carry no mode bits, so they are read as
            // UNSPECIFIED specs of that size.
            checkBox!!.measure(checkBox!!.widthHeight, checkBox!!.widthHeight)
        }

        var textHeight: Int
        if (mLetterTextView != null) {
            // The letter is at most its painted text width wide and exactly LABEL_TEXT_VIEW_HEIGHT
            // tall.
            val letterWidth = MeasureSpec.makeMeasureSpec(mLetterTextView!!.textWidthPaint, MeasureSpec.AT_MOST)
            textHeight = MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY)
            mLetterTextView!!.measure(letterWidth, textHeight)
        }

        if (mSeperatorLineView != null) {
            // The divider may use the width left after the letter and two LEFT_MARGINs.
            val seperatorLineWidth = MeasureSpec.makeMeasureSpec(selfWidth - (mLetterTextView?.measuredWidth ?: 0) - LEFT_MARGIN * 2, MeasureSpec.AT_MOST)
            val seperatorLineHeight = MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height), MeasureSpec.EXACTLY)
            mSeperatorLineView!!.measure(seperatorLineWidth, seperatorLineHeight)
        }

        // Header-only rows measure only the letter and the divider. Layout returns early for them
        // as well.
        if (isSingleLetter) {
            setMeasuredDimension(selfWidth, height)
            return
        }

        // The avatar is capped at IMAGE_HEIGHT both ways.
        imageView.measure(MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST))

        if (mLabelTextView != null) {
            val labelWidth = MeasureSpec.makeMeasureSpec(mLabelTextView!!.textWidthPaint, MeasureSpec.AT_MOST)
            textHeight = MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY)
            mLabelTextView!!.measure(labelWidth, textHeight)
        }

        if (mSearchTextView != null && mSearchTextView!!.isShow()) {
            if (mLabelTextView != null) {
                // With a label, the text gets the width minus the avatar, four LEFT_MARGINs, the
                // label's painted width and 5dp. Example at 2x: 720 - 80 - 128 - (100 + 10) = 402.
                val width1 = selfWidth - IMAGE_HEIGHT - 4 * LEFT_MARGIN
                val width = MeasureSpec.makeMeasureSpec(width1 - (mLabelTextView!!.textWidthPaint + dpToPx(5)), MeasureSpec.AT_MOST)
                mSearchTextView!!.measure(width, MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))
            } else {
                // Without a label, the width is reduced by the avatar, the checkbox if there is
                // one, and three LEFT_MARGINs. Example at 2x with a 40px checkbox: 720 - 80 - 40 -
                // 96 = 504.
                val width = selfWidth - IMAGE_HEIGHT
                val finalWidth = MeasureSpec.makeMeasureSpec(width - (checkBox?.widthHeight ?: 0) - LEFT_MARGIN * 3, MeasureSpec.AT_MOST)
                mSearchTextView!!.measure(finalWidth, MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))
            }

        } else {
            if (mLabelTextView != null) {
                val width1 = selfWidth - IMAGE_HEIGHT - 4 * LEFT_MARGIN
                val width = MeasureSpec.makeMeasureSpec(width1 - (mLabelTextView!!.textWidthPaint + dpToPx(5)), MeasureSpec.AT_MOST)
                textView.measure(width, MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))
            } else {
                val width = selfWidth - IMAGE_HEIGHT
                val measureSpec = MeasureSpec.makeMeasureSpec(width - (checkBox?.widthHeight ?: 0) - LEFT_MARGIN * 3, MeasureSpec.AT_MOST)
                textView.measure(measureSpec, MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))

                // The hint is measured under the same conditions isRight and isLeft use to show
                // it, capped at 15dp tall.
                if (mTvTapToSelect != null && mTvTapToSelect!!.visibility == View.VISIBLE && !isInviteFreand) {
                    val tapWidth = selfWidth - IMAGE_HEIGHT
                    mTvTapToSelect!!.measure(MeasureSpec.makeMeasureSpec(tapWidth - (checkBox?.widthHeight ?: 0) - LEFT_MARGIN * 3, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(dpToPx(15), MeasureSpec.AT_MOST))
                }
            }
        }

        if (mPersonalSimpleTextView != null) {
            // The name's measured width and height are passed directly as specs for the secondary
            // text.
            personalSimpleTextView.measure(textView.measuredWidth, textView.measuredHeight)
        }

        setMeasuredDimension(selfWidth, height)
    }
}
