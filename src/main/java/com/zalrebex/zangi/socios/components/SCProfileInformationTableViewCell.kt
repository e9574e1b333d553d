/*
 * A list row that shows a bold title next to a regular description. It can also show a check box
 * at the start and an image, and can swap the description for an EditText so the user can edit it.
 * configure binds an ActionItem and the edit-mode flag and decides which of the check box and
 * image are visible. After that, the text watcher writes every edit back into that item's
 * subtitle. onMeasure stores the row width in frame, computes the child frames and sets the row
 * height from the text layouts; onLayout then recomputes the same frames from that width to place
 * the children, mirroring x positions for right-to-left layouts.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.fragments.SearchToolbarFragment
import java.text.Bidi

/**
 * The frame helpers read the frames of checkBox and titleLabel. Because of this, onLayout assigns
 * those two before the description, edit text and image frames.
 */
class SCProfileInformationTableViewCell(context: Context) : ZItemView(context) {

    lateinit var checkBox: ZCheckBox
    lateinit var titleDescriptionLabel: ZLabel
    lateinit var editText: EditText
    private lateinit var separatorView: ZView
    lateinit var imageView: ImageView
    /**
     * Row height in pixels, starting at 78 dp. onMeasure recomputes it; the vertical centring of
     * the check box, title and description and the separator's y all read it. Since those frames
     * are built before the recomputation, they use the value from the previous measure pass.
     */
    private var itemHeight = dpToPx(78)
    /**
     * Start inset of the title in LTR when the check box is hidden. The check box x is this minus
     * margine, i.e. 31 - 8 = 23 dp.
     */
    private var checkBoxMargine = dpToPxFloat(31f)
    private var margine = dpToPxFloat(8f)
    private lateinit var titleLabel: ZLabel
    private var model: ActionItem? = null
    private var isEditMode: Boolean = false
    val dpHeight = BaseScreen.getConfigurationService().navigationBarHeight
    /**
     * Screen width, read once at construction. The check box uses it in RTL instead of the row's
     * own width.
     */
    val dpWidth =  BaseScreen.getConfigurationService().screenWidth

    // Keeps the model's subtitle in sync with the edited text.
    internal var textwatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Runs for user typing and also for setText in changeDescriptionLabelIntoEditText. It
            // writes into the model from the last configure call; while that is null, edits are
            // kept only in the view.
            model?.subtitle = s.toString()
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    }

    /**
     * Children are added in this order, so later ones such as the separator draw above earlier
     * ones.
     */
    init {
        zBackgroundColor = (ContextCompat.getColor(context,
                R.color.sc_light_bg_color))
        createCheckBox()
        createTitleLabel()
        createImageView()
        createTitleDescriptionLabel()
        createEditText()
        createSeparatorView()
        addTap()
    }

    private fun createEditText() {
        editText = EditText(context)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        editText.typeface =
                ResourcesCompat.getFont(context, SociosFonts.getRegularFontId())
        editText.visibility = View.GONE
        // When the edit text loses focus outside edit mode, it turns back into the description
        // label. In edit mode it stays an edit text.
        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus && !isEditMode) {
                changeEditTextIntoDescriptionLabel()
            }
        }
        val colors =
                ColorStateList.valueOf(
                        ContextCompat.getColor(
                                context,
                                R.color.sc_backgroundcolor
                        )
                )
        // backgroundTintList exists only from API 21, so older devices keep the default underline
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.backgroundTintList = colors
        }
        editText.addTextChangedListener(textwatcher)
        addView(editText)
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.visibility = View.GONE
        addView(imageView)
    }

    /**
     * Sets the label's alignment and returns the pixel height its text needs when wrapped at
     * width. The height comes from a StaticLayout with spacing multiplier 1, no extra spacing and
     * no font padding, so three wrapped lines give three line heights. Bidi reports base level 0
     * when the first strong character is left-to-right, or when no strong character exists
     * (digits, empty text). That text follows the app direction; any other text is forced left
     * with ALIGN_OPPOSITE, which does not change the returned height.
     */
    private fun createLayout(
            width: Int,
            label: ZLabel
    ): Int {
        val txt = label.text.toString()
        var height: Int
        val bidi = Bidi(txt, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        if (bidi.baseLevel == 0) {
            if (LayoutDirectionManager.isRtl()) {
                label.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
            } else {
                label.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.left
            }
            val staticLayout =
                    StaticLayout(label.text, 0, label.text.length, label.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
            height = staticLayout.height
        } else {
            label.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.left
            val staticLayout =
                    StaticLayout(label.text, 0, label.text.length, label.paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
            height = staticLayout.height
        }
        return height
    }

    private fun createSeparatorView() {
        separatorView = ZView(context)
        separatorView.frame = getSeparatorViewFrame()
        separatorView.zBackgroundColor = (
                ContextCompat.getColor(
                        context,
                        R.color.sc_separatorviewcolor
                )
        )
        addView(separatorView)
    }

    private fun createTitleDescriptionLabel() {
        titleDescriptionLabel = ZLabel(context)
        titleDescriptionLabel.zFont = ZFont(SociosFonts.getRegularFontId(), dpToPxFloat(14f))
        titleDescriptionLabel.textColor = (
                ContextCompat.getColor(
                        context,
                        R.color.sc_text_black_color
                )
        )
        addView(titleDescriptionLabel)
    }

    private fun createTitleLabel() {
        titleLabel = ZLabel(context)
        titleLabel.zFont = ZFont(SociosFonts.getBlackFontId(), dpToPxFloat(14f))
        titleLabel.textColor = (
                ContextCompat.getColor(
                        context,
                        R.color.sc_text_black_color
                )
        )
        LayoutDirectionManager.isRtl()
        addView(titleLabel)
    }

    /**
     * A 30 dp square. In RTL its x is screen width minus 46 dp, and in LTR it is 23 dp. Its y
     * centres the box's current pixel height in itemHeight: for a 78 dp row and a 30 dp box, that
     * is 39 - 15 = 24 dp.
     */
    private fun getCheckBoxFrame(): Frame {
        val b = Frame.BoundsFactory.create()
        if (LayoutDirectionManager.isRtl()) {
            b.origin.x = (dpWidth - dpToPx(16) - dpToPx(30)).toFloat()
            b.size.width = dpToPxFloat(30f)
        } else {
            b.origin.x = checkBoxMargine - margine
            b.size.width = dpToPxFloat(30f)
        }
        b.origin.y = (itemHeight / 2 - (checkBox.height / 2) - (0)).toFloat()
        b.size.height = dpToPxFloat(30f)
        return b
    }

    /**
     * In RTL the description starts 16 dp from the left and takes half the row. In LTR it starts
     * 30 dp after the title's right edge, or in edit mode without a check box at the check box x
     * plus the title width plus 60 dp, and it runs to 16 dp before the row's end. For example, on
     * a 360 dp row with the title ending at 120 dp, x is 150 dp and width is 194 dp. Its height
     * comes from createLayout, which also sets the label's alignment.
     */
    private fun getDescriptionLabelFrame(): Frame {
        val b = Frame()
        if(LayoutDirectionManager.isRtl()){
            b.origin.x = dpToPxFloat(16f)
            b.size.width = frame!!.width.div(2)
        }else {
            if (isEditMode && checkBox.visibility == View.GONE) {
                b.origin.x = checkBox.frame!!.x + titleLabel.frame!!.width +
                    dpToPx(30) + dpToPx(30)
            } else {
                b.origin.x = titleLabel.frame!!.right + dpToPx(30)
            }
            b.size.width = frame!!.width - b.origin.x - (dpToPx(16))
        }
        b.origin.y = ((itemHeight / 2) - (titleDescriptionLabel.height / 2) - (0)).toFloat()
        val width = b.size.width.toInt()
        val descriptionHeight = createLayout(width, titleDescriptionLabel)
        b.size.height = descriptionHeight.toFloat()
        return b
    }

    /**
     * Spans the description's horizontal extent and starts 10 dp above it, keeping the edit text's
     * measured height. It must run after titleDescriptionLabel.frame has been assigned.
     */
    private fun getEditTextFrame(): Rect {
        val rect = Rect()
        rect.left = titleDescriptionLabel.frame!!.x.toInt()
        rect.top = titleDescriptionLabel.frame!!.y.toInt() - dpToPx(10)
        rect.right = titleDescriptionLabel.frame!!.right.toInt()
        rect.bottom = rect.top + editText.height
        return rect
    }

    /**
     * A 25 dp square whose top lines up with the title's top. In LTR it sits at 115 dp; in RTL its
     * right edge lies 100 dp inside the row, so on a 360 dp row it spans 235 to 260 dp.
     */
    private fun getImageViewFrame(): Rect {
        val rect = Rect()
        if (LayoutDirectionManager.isRtl()) {
            rect.left = (frame!!.width.minus(dpToPx(100)).minus(dpToPx(25))).toInt()
        } else {
            rect.left = dpToPx(115)
        }
        rect.top = titleLabel.frame!!.y.toInt()
        rect.right = rect.left + dpToPx(25)
        rect.bottom = rect.top + dpToPx(25)
        return rect
    }

    /**
     * A 1 dp line on the last pixel row of itemHeight, inset 16 dp on both sides, so its width is
     * the row width minus 32 dp.
     */
    private fun getSeparatorViewFrame(): Frame {
        val b = Frame.BoundsFactory.create()
        b.origin.x = dpToPxFloat(16f)
        b.origin.y = itemHeight - dpToPxFloat(1f)
        b.size.width = (frame!!.size.width - (dpToPxFloat(32f)))
        b.size.height = dpToPxFloat(1f)
        return b
    }

    /**
     * In LTR the title starts 8 dp after the check box, or at 31 dp when the box is hidden, and
     * takes a third of the remaining width: on a 360 dp row without a check box, that is (360 -
     * 31) / 3 ≈ 110 dp. In RTL it starts at the row's middle and takes the rest minus 32 dp, and
     * 30 dp more when the check box shows: 360 - 180 - 32 - 30 = 118 dp.
     */
    private fun getTitleLabelFrame(): Frame {
        val b = Frame()
        val left: Float
        if(checkBox.visibility  == View.VISIBLE) {
            if (!LayoutDirectionManager.isRtl()) {
                left = checkBox.frame!!.right + margine
            } else {
                left = frame!!.width / 2
            }
        }else{
            if (!LayoutDirectionManager.isRtl()) {
                left = checkBoxMargine
            } else {
                left = frame!!.width  / 2
            }

        }
        b.origin.x = left
        if(LayoutDirectionManager.isRtl()){
            if(checkBox.visibility == View.VISIBLE) {
                b.size.width =
                    frame!!.width - left - (dpToPx(16) * 2) - dpToPx(30)
            }else{
                b.size.width =
                    frame!!.width - left - (dpToPx(16) * 2)
            }
        }else {
            b.size.width = (frame!!.width - left) / 3
        }
        val width = b.size.width.toInt()
        val labelHeight = createLayout(width, titleLabel)
        b.size.height = labelHeight.toFloat()
        b.origin.y = (itemHeight / 2 - (titleLabel.height / 2) - (0)).toFloat()
        return b
    }

    /**
     * Does nothing if the edit text is already showing. An empty label shows the hint, otherwise
     * the label text is copied in. The cursor goes to the end; this method itself does not request
     * focus or open the keyboard.
     */
    fun changeDescriptionLabelIntoEditText(hint: String) {
        if (editText.visibility != View.VISIBLE) {
            titleDescriptionLabel.visibility = View.GONE
            if (TextUtils.isEmpty(titleDescriptionLabel.text)) {
                editText.setText("")
                editText.hint = hint
            } else {
                editText.setText(titleDescriptionLabel.text)
            }
            editText.visibility = View.VISIBLE
            editText.setSelection(editText.text.length)
        }
    }

    /**
     * Does nothing if the edit text is already gone. Otherwise it copies the edited text back into
     * the label, so the label and the model subtitle end up matching.
     */
    fun changeEditTextIntoDescriptionLabel() {
        if (editText.visibility != View.GONE) {
            editText.visibility = View.GONE
            titleDescriptionLabel.visibility = View.VISIBLE
            titleDescriptionLabel.text = editText.text.toString()
            editText.requestFocus()
        }
    }

    /**
     * Order matters here. The check box choice from the view type and edit mode can then be
     * overridden by the image branch, and the model is stored last.
     */
    fun configure(model: ActionItem?, isEditMode: Boolean, isSelected: Boolean?) {
        this.isEditMode = isEditMode
        titleLabel.text = model?.title ?: ""
        titleDescriptionLabel.text = model?.subtitle ?: ""
        if (!isEditMode) hideKeyPad(editText)
        // Rows of type REFERENCE_BY or USERNAME never show the check box, even in edit mode.
        if (model?.viewType == ProfileOption.REFERENCE_BY || model?.viewType == ProfileOption.USERNAME) {
            checkBox.visibility = View.GONE
        } else {
            checkBox.visibility = if (isEditMode) View.VISIBLE else View.GONE
        }
        val imageId = model?.maxCount
        // For selectable items with a maxCount, that value is passed to setBackgroundResource as
        // the image. The check box is hidden whatever was decided above.
        if (model != null && model.selectable && imageId != null) {
            checkBox.visibility = View.GONE
            imageView.setBackgroundResource(imageId)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }
        // A null isSelected counts as unchecked.
        checkBox.isChecked = isSelected == true
        this.model = model
    }

    fun createCheckBox(){
        checkBox = ZCheckBox(context)
        addView(checkBox)
    }

    // Leaves the keyboard open while the toolbar's search field is focused.
    fun hideKeyPad(view: View?) {
        if (view == null) return
        if(context is BaseFragmentActivity?){
            val toolbarFragment = (context as? BaseFragmentActivity)
                ?.supportFragmentManager
                ?.findFragmentById(R.id.main_layout_general)
            if(toolbarFragment is SearchToolbarFragment && toolbarFragment.isSearchFocused()) return
        }
        // The keyboard is hidden through the window token of the activity's currently focused
        // view. The passed view is only checked for null.
        val imm =
                MainApplication.getMainContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (context is AppCompatActivity?) {
            val windowToken = (context as? AppCompatActivity)?.currentFocus?.windowToken
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * Frames are assigned in dependency order: check box, title, description, then the edit text
     * and image that read them. The separator uses the width stored in frame.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int,
                          right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        checkBox.frame = getCheckBoxFrame()
        titleLabel.frame = getTitleLabelFrame()
        titleDescriptionLabel.frame =
                getDescriptionLabelFrame()
        editText.layout(getEditTextFrame().left,
                getEditTextFrame().top, getEditTextFrame().right,
                getEditTextFrame().bottom)
        imageView.layout(getImageViewFrame().left,
                getImageViewFrame().top, getImageViewFrame().right,
                getImageViewFrame().bottom)
        separatorView.frame = getSeparatorViewFrame()
    }

    /**
     * The spec sizes are used whatever the spec mode is. The row's own height is then decided by
     * itemHeight, not by the spec height.
     */
    override fun onMeasure(widthMeasureSpec: Int,
                           heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        checkBox.measure( dpToPx(30), dpToPx(30))
        frame!!.size.width = width.toFloat()
        frame!!.size.height = height.toFloat()
        val titleLabelFrame = getTitleLabelFrame()
        titleLabel.measure(titleLabelFrame)
        val descriptionFrame = getDescriptionLabelFrame()
        titleDescriptionLabel.measure(descriptionFrame)
        editText.measure(dpToPx(220), dpToPx(55))
        val separatorFrame = getSeparatorViewFrame()
        separatorView.measure(separatorFrame)
        // If the description wraps past two lines, the row becomes its layout height plus 10 dp;
        // otherwise it is 78 dp. For example, four 20 px lines give 80 px plus 10 dp.
        if ((titleDescriptionLabel.staticLayout!!.lineCount) > 2) {
            itemHeight = (titleDescriptionLabel.staticLayout?.height
                    ?: itemHeight) + dpToPx(10)
        } else {
            itemHeight = dpToPx(78)
        }
        // A title over two lines sets the height only when the description has fewer than two
        // lines. So a three-line title beside a two-line description keeps the 78 dp row.
        if ((titleLabel.staticLayout!!.lineCount) > 2)
            if ((titleDescriptionLabel.staticLayout!!.lineCount) < 2) {
                itemHeight = (titleLabel.staticLayout?.height ?: itemHeight) + dpToPx(10)
            }
        setMeasuredDimension(width, itemHeight)
    }

    /**
     * Adds nothing to ZItemView's tap handling.
     */
    override fun onTap() {
        super.onTap()
    }

}
