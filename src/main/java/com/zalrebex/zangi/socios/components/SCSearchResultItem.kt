/*
 * Shows one search-result row: a FrameLayout that builds its child views once and then places each
 * of them by hand at fixed dp offsets. Callers fill the row through configureItem or setSigleLine,
 * which only set text, images and visibilities. onMeasure then gives every child an exact size and
 * picks the row height, which it stores in PARENT_VIEW_HEIGHT for onLayout to read, so measure
 * must run before layout. onLayout chooses an arrangement from the visibilities of the checkbox,
 * avatar and description, and in right-to-left mode the avatar and the small icon swap sides.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.show
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.AppUtils
import java.text.Bidi

/**
 * Children are added in a fixed order in init, and FrameLayout draws them in that order, so the
 * small icon, which is added last, draws above the others where they overlap.
 */
class SCSearchResultItem(context: Context) : FrameLayout(context) {
    var itemText: TextView? = null
    var itemDescription: TextView? = null
    var itemIcon: ImageView? = null
    var imageIcon: AvatarImageView? = null
    var itemLine: View? = null
    var checkBox: CheckBox? = null
    /**
     * Set by createLayout during onMeasure; only its height is read, to cap the description's
     * measured height.
     */
    private var descriptionLayout: StaticLayout? = null
    private var itemTextLayout: StaticLayout? = null
    var mContext: Context = context
    /**
     * Width in px left for the description, recomputed on every onMeasure: the full width minus
     * the small icon, a 32dp gap and the avatar with its two margins.
     */
    var widthDesc: Int = 0

    val IMAGE_SIZE = dpToPx(45)
    val ITOM_SIZE = dpToPx(32)
    val LINE_HEIGHT = pxToDp(1)
    val MARGIN_TOP = dpToPx(18)
    /**
     * Every vertical centering in onLayout uses this value, and onMeasure rewrites it before each
     * layout pass.
     */
    var PARENT_VIEW_HEIGHT = dpToPx(55)
    var LEFT_MARGIN_IMAGE = dpToPx(16)
    var LEFT_MARGIN_TEXT = dpToPx(16)
    var CHECK_BOX_SIZE = dpToPx(25)

    init {
        setBackgroundColor(ContextCompat.getColor(mContext, R.color.sc_light_bg_color))
        createCheckBox()
        createimageIcon()
        createItemText()
        createItemDescription()
        createLine()
        createItemIcon()
    }

    /**
     * Builds a StaticLayout of the view's current text at the given width, using the view's own
     * paint. It also sets the view's gravity when the text runs left to right. view must be
     * non-null, or the !! throws.
     */
    private fun createLayout(width: Int, view: TextView?): StaticLayout? {
        val str = view?.text.toString()
        // The flag -2 is Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT, so the first strong character sets
        // the base level, and text with no strong character, an empty title among them, counts as
        // left-to-right.
        val bidi = Bidi(str, -2)
        var staticLayout: StaticLayout? = null
        // Left-to-right text follows the app's layout direction, otherwise it is aligned opposite
        if (bidi.baseLevel == 0) {
            if (LayoutDirectionManager.isRtl()) {
                view?.setGravity(Gravity.END)
            } else {
                view?.setGravity(Gravity.START)
            }
            // Gravity is set only in this branch; text whose base direction is right-to-left keeps
            // whatever gravity the view already had.
            staticLayout = StaticLayout(
                view?.text,
                0,
                view?.text?.length ?: 0,
                view!!.getPaint(),
                width,
                Layout.Alignment.ALIGN_NORMAL,
                1F,
                0F,
                false
            )
        } else
            staticLayout = StaticLayout(
                view?.text,
                0,
                view?.text?.length ?: 0,
                view!!.getPaint(),
                width,
                Layout.Alignment.ALIGN_OPPOSITE,
                1F,
                0F,
                false
            )
        return staticLayout
    }

    /**
     * Only sets content and visibility. The result shows on the next measure and layout pass,
     * which reads these visibilities to choose the row's arrangement.
     */
    fun configureItem(
        text: CharSequence?,
        descriptionText: CharSequence?,
        image: Int?,
        textLeftVisibility: Int?,
        descriptionRightVisibility: Int?,
        avatarId: String?,
        isReaded: Boolean = false,
        showJustIcone: Boolean = false
    ) {
        itemText?.text = text
        itemDescription?.text = descriptionText
        // The avatar gets a circular border only when the description is shown.
        if (textLeftVisibility == View.VISIBLE) imageIcon?.background = ContextCompat.getDrawable(mContext, R.drawable.sc_circle_border)
        else imageIcon?.background = null
        // textLeftVisibility is also the description's visibility; a null value throws here
        // through the !!.
        itemDescription?.visibility = textLeftVisibility!!

        // The image step runs only when there is no avatar id. Passing 0 hides the avatar view,
        // and any other value shows the resource.
        if(avatarId.isNullOrEmpty().not()) {
            imageIcon?.show()
            imageIcon?.loadAvatar(avatarId!!)
        } else if(image == 0)
            imageIcon?.hide()
        else {
            imageIcon?.imageResource = image!!
            imageIcon?.show()
        }

        // This value goes to setImageResource, so it is a drawable id, and 0 hides the small icon.
        if(descriptionRightVisibility == 0) {
            itemIcon?.visibility = View.GONE
        } else {
            // Only the image changes here, so an icon that an earlier call hid stays hidden.
            itemIcon?.setImageResource(descriptionRightVisibility!!)
        }
        // Read rows hide the small icon unless showJustIcone is true.
        if(isReaded && !showJustIcone) itemIcon?.hide()
    }

    /**
     * The checkbox starts hidden. Once a caller shows it while the description is hidden, onLayout
     * switches to the checkbox arrangement.
     */
    fun createCheckBox() {
        checkBox = CheckBox(mContext)
        checkBox?.setId(R.id.sc_invite_dialog_send_to_all)
        checkBox?.setChecked(false)
        checkBox?.setTextAppearance(mContext, androidx.appcompat.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox)
        checkBox?.visibility = View.GONE
        addView(checkBox)
    }

    fun createItemDescription() {
        itemDescription = TextView(mContext)
        itemDescription?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            mContext.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0F
        )
        itemDescription?.visibility = View.GONE
        itemDescription?.typeface = ResourcesCompat.getFont(mContext, R.font.sc_muli_regular)!!
        addView(itemDescription)
    }

    fun createItemIcon() {
        itemIcon = ImageView(mContext)
        itemIcon?.setBackground(ContextCompat.getDrawable(mContext, R.drawable.sc_small_circle_border))
        addView(itemIcon)
    }

    fun createItemText() {
        itemText = TextView(mContext)
        itemText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black))
        // This is 17sp, ellipsized on a single line; onMeasure fixes the view's height at 20dp.
        itemText?.textSize = 17f
        itemText?.ellipsize = TextUtils.TruncateAt.END
        itemText?.setMaxLines(1)
        itemText?.typeface = ResourcesCompat.getFont(mContext, R.font.sc_muli_bold_roman)!!
        itemText?.gravity = Gravity.TOP
        addView(itemText)
    }

    fun createLine() {
        itemLine = View(mContext)
        itemLine?.setBackgroundColor(
            ContextCompat.getColor(
                mContext,
                R.color.menu_separator_thin_gray
            )
        )
        addView(itemLine)
    }

    fun createimageIcon() {
        imageIcon = AvatarImageView(mContext)
        imageIcon?.gravity = Gravity.CENTER
        imageIcon?.avatarSizeType = AvatarSizeType.SMALL
        imageIcon?.isCache = false
        imageIcon?.defaultImageResId = R.drawable.ic_default_contact_avatar
        addView(imageIcon)
    }

    /**
     * The branches are tested in order, so a shown checkbox with a hidden description takes the
     * first arrangement even when the avatar is hidden. The block after the branches then places
     * whichever view belongs at the right edge.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        var topitem: Int
        // Checkbox arrangement: the checkbox sits at the left margin, then the avatar or, in
        // right-to-left mode, the small icon, then the title.
        if (itemDescription?.visibility == View.GONE && checkBox?.visibility == View.VISIBLE) {
            topitem = (PARENT_VIEW_HEIGHT - CHECK_BOX_SIZE) / 2
            checkBox?.layout(
                LEFT_MARGIN_IMAGE,
                topitem,
                LEFT_MARGIN_IMAGE + CHECK_BOX_SIZE,
                topitem + CHECK_BOX_SIZE
            )
            // The circular border from configureItem is dropped here, and in the single-title
            // branch below.
            imageIcon?.background = null

            if (LayoutDirectionManager.isRtl()) {
                // In right-to-left mode the small icon takes the slot after the checkbox, and the
                // final block moves the avatar to the right edge.
                topitem = (PARENT_VIEW_HEIGHT - ITOM_SIZE) / 2
                itemIcon?.layout(
                    (LEFT_MARGIN_IMAGE * 2 + CHECK_BOX_SIZE),
                    topitem,
                    (LEFT_MARGIN_IMAGE * 2 + CHECK_BOX_SIZE) + IMAGE_SIZE,
                    topitem + IMAGE_SIZE
                )
            } else {
                topitem = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
                imageIcon?.layout(
                    (LEFT_MARGIN_IMAGE * 2 + CHECK_BOX_SIZE),
                    topitem,
                    (LEFT_MARGIN_IMAGE * 2 + CHECK_BOX_SIZE) + IMAGE_SIZE,
                    topitem + IMAGE_SIZE
                )
            }
            // For a 55dp row and a 20dp title, top = (55 - 20) / 2 = 17.5dp; at density 2 that is
            // (110 - 40) / 2 = 35px.
            topitem = (PARENT_VIEW_HEIGHT - dpToPx(20)) / 2
            itemText?.layout(
                (LEFT_MARGIN_IMAGE * 3 + CHECK_BOX_SIZE + IMAGE_SIZE),
                topitem,
                width - ITOM_SIZE - dpToPx(32),
                PARENT_VIEW_HEIGHT
            )
        } else if (imageIcon?.visibility == View.GONE) {
            // Reached when the avatar is hidden, as after setSigleLine. The title spans the width
            // less 16dp on each side, in a 23dp band.
            topitem = (PARENT_VIEW_HEIGHT - dpToPx(20)) / 2
            itemText?.layout(
                dpToPx(16),
                topitem,
                width - dpToPx(16),
                topitem + dpToPx(20) + dpToPx(3)
            )

        } else if (itemDescription?.visibility == View.GONE && checkBox?.visibility == View.GONE) {
            // Single-title arrangement with an avatar: the avatar, or the small icon in
            // right-to-left mode, at the left margin, and the title centered beside it.
            imageIcon?.background = null
            if (LayoutDirectionManager.isRtl()) {
                topitem = (PARENT_VIEW_HEIGHT - ITOM_SIZE) / 2
                itemIcon?.layout(
                    LEFT_MARGIN_IMAGE,
                    topitem,
                    LEFT_MARGIN_IMAGE + ITOM_SIZE,
                    topitem + ITOM_SIZE
                )
            } else {
                topitem = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
                imageIcon?.layout(
                    LEFT_MARGIN_IMAGE,
                    topitem,
                    LEFT_MARGIN_IMAGE + IMAGE_SIZE,
                    topitem + IMAGE_SIZE
                )

            }
            topitem = (PARENT_VIEW_HEIGHT - dpToPx(20)) / 2
            itemText?.layout(
                IMAGE_SIZE + LEFT_MARGIN_IMAGE + LEFT_MARGIN_TEXT,
                topitem,
                width - ITOM_SIZE - dpToPx(32), PARENT_VIEW_HEIGHT
            )
        } else {
            // Two-row arrangement: the description on top and the title directly below it.
            if (LayoutDirectionManager.isRtl()) {
                topitem = (PARENT_VIEW_HEIGHT - ITOM_SIZE) / 2
                itemIcon?.layout(
                    LEFT_MARGIN_IMAGE,
                    topitem,
                    LEFT_MARGIN_IMAGE + ITOM_SIZE,
                    topitem + ITOM_SIZE
                )
            } else {
                topitem = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
                imageIcon?.layout(
                    LEFT_MARGIN_IMAGE,
                    topitem,
                    LEFT_MARGIN_IMAGE + IMAGE_SIZE,
                    topitem + IMAGE_SIZE
                )
            }

            // Without a title the description is moved down to a quarter of the height
            topitem = if (itemText?.getText().isNullOrEmpty()) {
                height / 4 + dpToPx(2)
            } else {
                // With a title, this keeps the top of the image just placed: (55 - 45) / 2 = 5dp
                // left to right, or (55 - 32) / 2 = 11.5dp right to left, rounded down in px.
                topitem
            }
            // The description gets a 22dp band, and the title starts at that band's bottom and
            // runs to the row's bottom.
            itemDescription?.layout(
                IMAGE_SIZE + LEFT_MARGIN_IMAGE + LEFT_MARGIN_TEXT,
                topitem,
                width - ITOM_SIZE - dpToPx(32),
                topitem + dpToPx(20) + dpToPx(2)
            )
            itemText?.layout(
                IMAGE_SIZE + LEFT_MARGIN_IMAGE + LEFT_MARGIN_TEXT,
                topitem + dpToPx(20) + dpToPx(2),
                width - ITOM_SIZE - dpToPx(32),
                PARENT_VIEW_HEIGHT
            )
        }

        // In right-to-left mode this runs even when the small icon is hidden, because the avatar
        // always belongs at the right edge there.
        if (itemIcon?.visibility == View.VISIBLE || LayoutDirectionManager.isRtl()) {
            if (LayoutDirectionManager.isRtl()) {
                topitem = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
                // For a 360dp row the avatar spans 299dp to 344dp, with 16dp left at the edge.
                imageIcon?.layout(
                    width - dpToPx(16) - IMAGE_SIZE,
                    topitem,
                    width - dpToPx(16),
                    topitem + IMAGE_SIZE
                )
            } else {
                topitem = (PARENT_VIEW_HEIGHT - ITOM_SIZE) / 2
                itemIcon?.layout(
                    width - dpToPx(16) - ITOM_SIZE,
                    topitem,
                    width - dpToPx(16),
                    topitem + ITOM_SIZE
                )
            }
        }
    }

    /**
     * Every child gets an exact size derived from the width, and the row's height comes from
     * PARENT_VIEW_HEIGHT, not from heightMeasureSpec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        // An unspecified spec can have size 0, and the screen width is used then.
        if (width <= 0) width = AppUtils.getScreenSize().x
        var sizeSpec =
            MeasureSpec.makeMeasureSpec(CHECK_BOX_SIZE, MeasureSpec.EXACTLY)
        checkBox?.measure(sizeSpec, sizeSpec)

        // For a 360dp width: 360 - 32 - 32 - (16 + 45 + 16) = 219dp.
        widthDesc = width - ITOM_SIZE - dpToPx(32) - (LEFT_MARGIN_IMAGE + IMAGE_SIZE + LEFT_MARGIN_TEXT)
        sizeSpec = MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
        imageIcon?.measure(sizeSpec, sizeSpec)

        if (imageIcon?.visibility == View.VISIBLE) {
            itemTextLayout = createLayout(
                width - ITOM_SIZE - dpToPx(32) - (IMAGE_SIZE + LEFT_MARGIN_IMAGE + LEFT_MARGIN_TEXT),
                itemText
            )
            itemText?.measure(
                MeasureSpec.makeMeasureSpec(
                    width - ITOM_SIZE - dpToPx(32) - (IMAGE_SIZE + LEFT_MARGIN_IMAGE + LEFT_MARGIN_TEXT),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(dpToPx(20), MeasureSpec.EXACTLY)
            )
        } else {
            // Without a visible avatar the title gets the width less 32dp, matching the 16dp
            // margins used in onLayout.
            itemTextLayout =
                createLayout(width - dpToPx(32), itemText)
            itemText?.measure(
                MeasureSpec.makeMeasureSpec(width - dpToPx(32), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dpToPx(20), MeasureSpec.EXACTLY)
            )
        }
        if (itemDescription?.visibility == View.VISIBLE) {
            descriptionLayout = createLayout(widthDesc, itemDescription)
            // The description may wrap onto several lines, with a height of at most its layout
            // height plus 2dp. The row itself keeps its fixed height.
            itemDescription?.measure(
                MeasureSpec.makeMeasureSpec(widthDesc, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                    descriptionLayout!!.height + dpToPx(2),
                    MeasureSpec.AT_MOST
                )
            )
        }
        // This assigns a field, not a local, so the height carries over into the following
        // layout of this instance. Any other avatar visibility sets it back to 55dp.
        if (imageIcon?.visibility == View.GONE) {
            PARENT_VIEW_HEIGHT = dpToPx(30)
        } else {
            PARENT_VIEW_HEIGHT = dpToPx(55)
        }
        sizeSpec = MeasureSpec.makeMeasureSpec(ITOM_SIZE, MeasureSpec.EXACTLY)
        itemIcon?.measure(sizeSpec, sizeSpec)
        // The height comes from PARENT_VIEW_HEIGHT and ignores the parent's height constraint.
        setMeasuredDimension(width, PARENT_VIEW_HEIGHT)
    }

    /**
     * Hiding both images makes the next onMeasure give a 30dp row, and onLayout then uses the
     * full-width title branch, unless the checkbox arrangement matches first. The argument is
     * appended straight after the string resource.
     */
    fun setSigleLine(string: String) {
        imageIcon?.visibility = View.GONE
        itemIcon?.visibility = View.GONE
        itemText?.text = mContext.getResources().getString(R.string.sc_search_resultsfor) + string
    }

    fun hideItemIcon() {
        // In left-to-right mode a hidden small icon skips the right-edge placement in onLayout.
        itemIcon?.visibility = View.GONE
    }
}
