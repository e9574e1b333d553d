/*
 * Renders one selectable tile: a rounded icon, a small corner badge for a check mark or a sort
 * arrow, an optional caption centred over the icon area, and a label under the icon. The four
 * children are created once in init. onMeasure gives the icon and badge exact sizes after
 * FrameLayout has measured everything. onLayout then centres the icon and places the badge and
 * caption relative to it. configItem and configure fill the tile from a data row and restyle the
 * icon's border and tint, then call requestLayout so the next pass picks up the changes.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.model.ProfileOption

/**
 * isSubItem selects the smaller size set throughout, isRegistrationPage and isProfilePage choose
 * colours, and isShowArrow moves the badge; borderEnablet is applied at the end of init, once the
 * icon exists.
 */
internal class ZCollectionItemView(
    context: Context, borderEnablet: Boolean, var isSubItem: Boolean, private var isRegistrationPage: Boolean = true, private var isProfilePage: Boolean = false, private var isShowArrow: Boolean = false
) :
    FrameLayout(context) {

    /**
     * Assigned by createGenderImage during init, so it is set before any member can be called from
     * outside.
     */
    lateinit var generalImage: ZImageView
    /**
     * Rebuilt on every onMeasure from the label's current text, wrapped to the full measured
     * width.
     */
    var textLayout: StaticLayout? = null
    var textLabel: TextView? = null
    /**
     * Stays empty and GONE until configure receives a non-empty innerName.
     */
    var generalTextView: TextView? = null
    var position: Int = 0
    /**
     * The corner badge; its visibility follows isChecked.
     */
    lateinit var smallImageItem: ZImageView

    var isChecked: Boolean = false
        set(isChecked) {
            field = isChecked
            // Needs smallImageItem to be assigned already; createSmallImageView sets this flag
            // only after creating the view.
            this.smallImageItem.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

    /**
     * Setting false leaves any border already drawn in place; only true reapplies
     * imageViewSetBorder. changeImageColor also reads this flag.
     */
    var isBorderEnablet = true
        set(isBorderEnablet) {
            field = isBorderEnablet
            if (isBorderEnablet) imageViewSetBorder()
        }

    /**
     * The icon is measured at this value plus 22dp, or plus 8dp for sub items; the 30dp default
     * gives a 52dp icon.
     */
    var generalImageHeight = 30.dpToPx()
        set(generalImageHeight) {
            field = generalImageHeight
            requestLayout()
        }

    var generalImageWidth = 30.dpToPx()
        set(generalImageWidth) {
            field = generalImageWidth
            requestLayout()
        }

    /**
     * Only TOP and BOTTOM are handled by smallImageItemFrame; any other value leaves the badge
     * origin untouched.
     */
    var smallImageGravity = Gravity.TOP
        set(smallImageGravity) {
            field = smallImageGravity
            requestLayout()
        }

    /**
     * The order matters. Children added later draw on top, and the isChecked and isBorderEnablet
     * setters dereference the badge and icon, so those views must exist first.
     */
    init {
        createTextLabel()
        createGenderImage()
        createSmallImageView()
        createGeneralTextView()
        // Lets drawing that spills past a child's bounds, such as the badge offsets and border
        // shadow layers, show instead of being cut off.
        clipChildren = false
        this.isBorderEnablet = borderEnablet
    }

    /**
     * Uses a 1dp border and a corner radius of 100dp, or 64dp for sub items. Both radii are far
     * above half of the default icon side (26dp for the 52dp icon).
     */
    fun imageViewSetBorder() {
        generalImage.borderColor = (if (isRegistrationPage || isProfilePage) {
            ContextCompat.getColor(context, R.color.sc_backgroundcolor)
        } else {
            ContextCompat.getColor(context, R.color.sc_light_bg_color)
        })
        generalImage.borderWith = 1f.dpToPxFloat()
        generalImage.cornerRadius = if (!isSubItem) 100f.dpToPxFloat() else 64f.dpToPxFloat()
    }

    private fun createGenderImage() {
        generalImage = ZImageView(context)
        this.addView(generalImage)
    }

    private fun createGeneralTextView() {
        generalTextView = TextView(context)
        generalTextView?.text = ""
        generalTextView?.visibility = View.GONE
        generalTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        generalTextView?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        generalTextView?.setTextColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
        generalTextView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.addView(generalTextView)
    }

    /**
     * A null view leaves textLayout unchanged, and null text gives a zero-length range. The layout
     * uses a line spacing multiplier of 1, no extra spacing and no font padding.
     */
    private fun createLayout(width: Int, view: TextView?) {
        view?.let {
            val text = it.text
            textLayout = StaticLayout(text, 0, text?.length ?: 0, it.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }

    private fun createSmallImageView() {
        smallImageItem = ZImageView(context)
        // Starts with the check icon; configure swaps it for an arrow on sort rows.
        smallImageItem.setZImageId(R.drawable.ic_icon_feather_check)
        smallImageItem.bringToFront()
        isChecked = false
        this.addView(smallImageItem)
    }

    /**
     * FrameLayout.onLayout positions this label from its LayoutParams. The other three children
     * are then repositioned explicitly in onLayout.
     */
    private fun createTextLabel() {
        textLabel = TextView(context)
        textLabel?.gravity = Gravity.CENTER
        textLabel?.let {
            it.textSize = if (!isSubItem) 14F else 12F
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // The top margin is the icon side plus an 8dp gap: 58dp normally, 40dp for sub items.
            params.topMargin = if (!isSubItem) 50.dpToPx() + 8.dpToPx() else 32.dpToPx() + 8.dpToPx()
            it.layoutParams = params

            val color = if (isSubItem || isRegistrationPage || isProfilePage) {
                ContextCompat.getColor(context, R.color.sc_text_black_color)
            } else {
                ContextCompat.getColor(context, R.color.sc_light_bg_color)
            }
            it.setTextColor(color)
            // Long titles wrap to at most three lines, then end with an ellipsis.
            it.maxLines = 3
            it.ellipsize = TextUtils.TruncateAt.END
            it.text = ""
            this.addView(it)
        }
    }

    /**
     * A 50dp square (32dp for sub items) with its top at 0.
     */
    private val generalImageFrame: Frame
        get() {
            val frame = Frame()
            frame.size.width = if (!isSubItem) 50.0f.dpToPxFloat() else 32f.dpToPxFloat()
            frame.size.height = if (!isSubItem) 50.0f.dpToPxFloat() else 32f.dpToPxFloat()
            frame.origin.y = 0f
            return frame
        }

    /**
     * The badge is a 26dp square (13dp for sub items). It reads generalImage.right and top, so it
     * is only meaningful after the icon has been laid out in onLayout.
     */
    private val smallImageItemFrame: Frame
        get() {
            val frame = Frame()
            val height = if (isSubItem) 13f.dpToPxFloat() else 26f.dpToPxFloat()
            frame.size.width = height
            frame.size.height = height
            if (smallImageGravity == Gravity.TOP) {
                if (!isSubItem)
                    // With an arrow, the badge's top-left corner sits on the icon's top-right
                    // corner, outside the icon. Otherwise it overlaps that corner: x is the icon's
                    // right edge minus half the badge width minus 6dp, and y is 2dp above the icon
                    // top, which is 2dp from the view's top given the 4dp g_top.
                    if (isShowArrow) {
                        frame.origin.x = generalImage.right.toFloat()
                        frame.origin.y = generalImage.top.toFloat()
                    } else {
                        frame.origin.x = generalImage.right.toFloat() - (smallImageItem.getFloatWidth().toFloat() / 2) - 6.dpToPx()
                        frame.origin.y = (generalImage.top - 2.dpToPx()).toFloat()
                    }
                else {
                    frame.origin.x = generalImage.right.toFloat() - (smallImageItem.getFloatWidth()
                        .toFloat() / 2) - 7.dpToPx()
                    frame.origin.y = (generalImage.top - 1.dpToPx()).toFloat()
                }
            } else if (smallImageGravity == Gravity.BOTTOM) {
                // BOTTOM centres the badge horizontally on the icon's right edge and aligns its
                // bottom with the icon's bottom.
                frame.origin.x = generalImage.right.toFloat() - smallImageItem.getFloatWidth()
                    .toFloat() / 2
                frame.origin.y = generalImage.bottom.toFloat() - (smallImageItem.getFloatHeight()
                    .toFloat())
            }

            return frame
        }
    /**
     * Places the label 8dp below the bottom of the icon's frame.
     */
    private val textLabelFrame: Frame
        get() {
            val frame = Frame()
            frame.origin.x = 0f
            frame.origin.y = generalImage.frame.bottom + 8.dpToPx()
            return frame
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // l is this view's width, not a left coordinate. For a 120px-wide tile and an icon frame
        // 52px wide, g_left is (120 - 52) / 2 = 34.
        val l = right - left
        val g_left = ((l - generalImage.frame.width) / 2).toInt()
        val g_right = g_left + generalImage.getFloatWidth().toInt()
        val g_top = 4.dpToPx()
        val g_bottom = g_top + generalImage.getFloatHeight().toInt()

        generalImage.layout(g_left, g_top, g_right, g_bottom)
        // Must follow generalImage.layout, because smallImageItemFrame reads the icon's new edges.
        smallImageItem.layout(smallImageItemFrame)
        val rectText = Rect()
        // The caption is centred horizontally. Vertically it is centred in the band from this
        // view's top to the icon's bottom: with the icon bottom at 56px and a 20px caption, the
        // top is 18px.
        rectText.left = (l - generalTextView!!.width) / 2
        rectText.top = (generalImage.bottom - generalTextView!!.height) / 2
        rectText.right = rectText.left + generalTextView!!.width
        rectText.bottom = rectText.top + generalTextView!!.height

        generalTextView?.layout(
            rectText.left,
            rectText.top,
            rectText.right,
            rectText.bottom
        )
    }

    /**
     * super.onMeasure measures all children by FrameLayout rules and sets this view's own size.
     * The exact re-measures that follow then override the icon and badge sizes without changing
     * the tile's size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        val gi_w = generalImageWidth + if (!isSubItem) 22.dpToPx() else 8.dpToPx()
        val gi_h = generalImageHeight + if (!isSubItem) 22.dpToPx() else 8.dpToPx()
        // Matches the square size that smallImageItemFrame gives the badge.
        val si_w_h = if (!isSubItem) 26.dpToPx() else 13.dpToPx()

        generalImage.measure(
            View.MeasureSpec.makeMeasureSpec(gi_w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(gi_h, View.MeasureSpec.EXACTLY)
        )
        smallImageItem.measure(
            View.MeasureSpec.makeMeasureSpec(si_w_h, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(si_w_h, View.MeasureSpec.EXACTLY)
        )
        // Wraps the label to the full spec width, whatever the mode is.
        createLayout(width, textLabel)
    }

    /**
     * Every branch returns the spec's size, so the mode never changes the result.
     */
    private fun resolveDefaultSize(spec: Int): Int {
        val result: Int
        val specMode = View.MeasureSpec.getMode(spec)
        val specSize = View.MeasureSpec.getSize(spec)
        when (specMode) {
            MeasureSpec.UNSPECIFIED -> result = specSize
            MeasureSpec.EXACTLY -> result = specSize
            MeasureSpec.AT_MOST -> result = specSize
            else -> result = specSize
        }
        return result
    }

    /**
     * A null row ends checked, with image id 0 and an empty title, because changeItemColor treats
     * null like a visible row. The icon set on the next line is replaced in changeItemColor by
     * colorRes for visible rows and by iconRes again for hidden ones.
     */
    fun configItem(j: RowItem?) {
        textLabel?.text = j?.title ?: ""
        generalImage.setZImageId(j?.iconRes ?: 0)
        isChecked = j?.visible ?: false
        changeItemColor(j)
        requestLayout()
    }

    /**
     * Visible or null rows get a brown border, the colour image and the badge. Hidden rows get a
     * green border, the plain icon and no badge.
     */
    fun changeItemColor(j: RowItem?) {
        if (j == null || j.visible) {
            generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_brown_color)
            generalImage.setZImageId(j?.colorRes ?: 0)
            isChecked = true
        } else {
            generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_item_color_green)
            generalImage.setZImageId(j.iconRes ?: 0)
            isChecked = false
        }
    }

    /**
     * The badge is shown only when the model is both editable and clickable. The arrow flag and
     * the check icon are reset on every call, so a reused view does not keep a previous row's
     * arrow.
     */
    fun configure(model: SociosListItem) {
        textLabel?.text = model.name
        isChecked = model.isEditable && model.isClickable
        isShowArrow = false
        smallImageItem.setZImageId(R.drawable.ic_icon_feather_check)
        if (model.viewType == ProfileOption.SEARCH_MOST_RELEVANT) {
            isShowArrow = true
            // A badgeCount of exactly 1 shows the up arrow; any other value shows the down arrow.
            // The arrow is visible only if isChecked came out true above.
            if (model.badgeCount != 1) {
                smallImageItem.setZImageId(R.drawable.ic_arrow_down)
            } else {
                smallImageItem.setZImageId(R.drawable.ic_sc_arrow_up)
            }
        }
        generalTextView?.text = model.innerName
        generalTextView?.visibility = if (model.innerName.isNotEmpty()) View.VISIBLE else View.GONE
        changeImageColor(model)
        requestLayout()
    }

    /**
     * Runs two independent passes. The first styles non-deleted items when borders are enabled or
     * the model has children. The second overrides deleted items that are not loading. A deleted
     * item that is still loading gets only the final avatar assignment.
     */
    fun changeImageColor(model: SociosListItem) {
        if (!model.isDeleted && (isBorderEnablet || model.hasChildren())) {
            generalImage.borderWith = 1f.dpToPxFloat()
            generalImage.cornerRadius = if (!isSubItem) 100f.dpToPxFloat() else 64f.dpToPxFloat()
            val drawable = AppCompatResources.getDrawable(context, model.avatarResId)
            // The non-null assertion throws if no drawable comes back for avatarResId.
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            if (model.isEditable) {
                // Editable items on the registration page get a gold tint, a second border colour
                // and width of 6dp, a 3dp brown border and a shadow that is smaller for sub items.
                // Editable items elsewhere get a gold tint and a 3dp gold border only.
                if (isRegistrationPage) {
                    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.sc_goldcolor))
                    if (isSubItem) {
                        generalImage.borderColor1 = ContextCompat.getColor(context, R.color.sc_other_view_color)
                    } else {
                        generalImage.borderColor1 = ContextCompat.getColor(context, R.color.sc_light_bg_color)
                    }
                    generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_brown_color)
                    generalImage.borderWith = 3f.dpToPxFloat()
                    if (isSubItem) {
                        generalImage.borderPaint.setShadowLayer(1.5f.dpToPxFloat(),1.0f.dpToPxFloat(),2.0f.dpToPxFloat(), ContextCompat.getColor(context, R.color.sc_sw_color))
                        generalImage.borderWith1 = 6f.dpToPxFloat()
                    } else {
                        generalImage.borderPaint
                            .setShadowLayer(3.5f.dpToPxFloat(), 1.5f.dpToPxFloat(), 3.0f.dpToPxFloat(), ContextCompat.getColor(context, R.color.sc_sw_color))
                        generalImage.borderWith1 = 6f.dpToPxFloat()
                    }
                } else {
                    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.sc_goldcolor))
                    generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_goldcolor)
                    generalImage.borderWith = 3f.dpToPxFloat()
                }
            } else if (isSubItem || isRegistrationPage || isProfilePage) {
                generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_backgroundcolor)
                generalImage.borderPaint.setShadowLayer(1.5f.dpToPxFloat(),1.0f.dpToPxFloat(),2.0f.dpToPxFloat(), ContextCompat.getColor(context, R.color.sc_clearcolor))
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.sc_item_color_green))
            } else {
                generalImage.borderPaint.setShadowLayer(3.5f.dpToPxFloat(),1.5f.dpToPxFloat(),3.0f.dpToPxFloat(), ContextCompat.getColor(context, R.color.sc_clearcolor))
                generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_light_bg_color)
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.sc_light_bg_color))
            }
        }
        if (model.isDeleted && !model.isLoading) {
            generalImage.borderColor1 = ContextCompat.getColor(context, R.color.sc_clearcolor)
            // Editable deleted items force the 100dp radius even for sub items and get a 3dp gold
            // border. Non-editable ones get a zero-width border.
            if (model.isEditable) {
                generalImage.cornerRadius = 100f.dpToPxFloat()
                generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_goldcolor)
                generalImage.borderPaint.setShadowLayer(1.5f.dpToPxFloat(),1.0f.dpToPxFloat(),2.0f.dpToPxFloat(), ContextCompat.getColor(context, R.color.sc_sw_color))
                generalImage.borderWith = 3f.dpToPxFloat()
            } else {
                generalImage.borderWith = 0f
                generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_clearcolor)
                generalImage.borderPaint.setShadowLayer(1.5f.dpToPxFloat(),1.0f.dpToPxFloat(),2.0f.dpToPxFloat(), ContextCompat.getColor(context, R.color.sc_clearcolor))
            }
        }
        // Runs on every path, so the icon always ends showing the model's avatar.
        generalImage.setZImageId(model.avatarResId)
    }

    /**
     * Replaces any earlier click listener; the callback does not receive the clicked view.
     */
    fun addTarget(selector: () -> Unit) {
        setOnClickListener(SelectorClickListener(selector))
    }

    private class SelectorClickListener(private val selector: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View) {
            selector()
        }
    }
}
