/*
 * A FrameLayout that draws two rounded, shadowed panels behind a triangle image and a single-line
 * text field. configure() picks the triangle's x from an item position, and onLayout() then turns
 * that x into the triangle's frame, recomputes both panel rectangles from the triangle and view
 * size, and centres the text field in a 250x50dp box. dispatchDraw() paints the panels before the
 * children, so the triangle and text field appear on top.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseScreen

class ZOtherView(context: Context, list: List<SociosListItem>? = null, isRegistrationPage: Boolean = true, isLocked: Boolean = false) : FrameLayout(context) {

    private val trianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val topRectanglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomRectanglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    lateinit var triangleImageView: ZImageView
    private val trangleFrame = Rect()
    lateinit var editText: ZTextField
    private val trianglePath = Path()
    /**
     * Assigned only in onLayout, so both rectangles must exist through a layout pass before any
     * draw reads them, or the lateinit access throws.
     */
    lateinit private var rectangleTopFrame: RectF
    lateinit private var rectangleBottomFrame: RectF
    /**
     * Copied from the constructor argument in init; changing it later affects configure() only,
     * not the bottom panel colour already chosen.
     */
    var isRegistrationPage: Boolean = true
    /**
     * Read only by the registration-page branch of configure(), so it must be set before
     * configure() runs.
     */
    var rightMargin: Int = 0

    private var _trianglePosX: Float = 0F
    var trianglePosX: Float
        get() = _trianglePosX
        set(value) {
            _trianglePosX = value
            requestLayout()
        }

    init {
        Logger.info("sssssssssss","sssssssssss")
        createTriangleView()
        trianglePaint.strokeWidth = 3f.dpToPxFloat()
        trianglePaint.color = ContextCompat.getColor(context, R.color.sc_underlinecolor)



        topRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_other_view_color)

        // Registration pages and locked items get the light background colour for the bottom
        // panel; all other cases get the green item colour.
        if (isRegistrationPage || isLocked) {
            bottomRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_light_bg_color)
        } else {
            bottomRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_item_color_green)
        }

        this.isRegistrationPage = isRegistrationPage

        topRectanglePaint.setShadowLayer(15f.dpToPxFloat(),
                0f.dpToPxFloat(), 5f.dpToPxFloat(), Color.BLACK)
        bottomRectanglePaint.setShadowLayer(15f.dpToPxFloat(),
                0f.dpToPxFloat(), 5f.dpToPxFloat(), Color.BLACK)

        // Created after the triangle, so the text field is the later child and draws above it.
        createEditText()
    }

    private fun createEditText() {

        editText = ZTextField(context)

        this.editText.textSize_2 = 16.dpToPx()
        this.editText.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        this.editText.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        this.editText.placeHolder = "Description of other"
        this.editText.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        this.editText.setMaxLines(1)
        this.editText.keyboardStyleType = InputKind.normal

        this.editText.setPadding(paddingLeft + 16.dpToPx(), paddingTop, paddingRight, -18.dpToPx())

        addView(editText)
    }

    private fun createTriangleView() {
        triangleImageView = ZImageView(context)
        triangleImageView.setZImageId(R.drawable.ic_sc_ic_triangle)
        addView(triangleImageView)
    }

    private val collectionViewFrame: Rect
        get() {
            val rect = Rect()
            rect.left = 0
            rect.top = 0
            rect.right = width
            rect.bottom = height
            return rect
        }

    private val rectangleBottomFrameBounds: RectF
        get() {
            val rectF = RectF()
            rectF.left = 0f
            // Starts at 80% of the view height, e.g. 160px for a 200px view.
            rectF.top = height * 0.8F
            rectF.right = width.toFloat()
            rectF.bottom = height + 100f.dpToPxFloat()
            return rectF
        }

    private val rectangleTopFrameBounds: RectF
        get() {
            val rectF = RectF()
            rectF.left = 0f
            // Reads the triangle's laid-out bottom and overlaps it by 9dp, so onLayout must set
            // the triangle frame before computing this. The bottom edge is 100dp below the view,
            // so only the top corners fall inside the view.
            rectF.top = triangleImageView.bottom.toFloat() - 9.dpToPx()
            rectF.right = width.toFloat()
            rectF.bottom = height + 100f.dpToPxFloat()
            return rectF
        }



    private val triangleFrame: Frame
        get() {
            val frame = Frame()
            // Centres the image on trianglePosX: with trianglePosX 60 and a 45px-wide image, x is
            // 60 - 22 = 38.
            frame.origin.x = trianglePosX - triangleImageView.width / 2
            frame.origin.y = 0f
            frame.size.width = triangleImageView.width.toFloat()
            frame.size.height = triangleImageView.height.toFloat()

            return frame
        }

    private fun resolveDefaultSize(spec: Int): Int {
        // Every branch returns the spec's size, so the mode makes no difference.
        return when (MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
    }

    // Places the triangle over the centre of the item's column (three columns per row).
    fun configure(model: SociosListItem, position: Int) {
        // Only an enabled model moves the triangle and clears the text. Setting enabled to false
        // means a repeat call for the same model keeps the old position but still requests layout.
        if (model.enabled) {
            editText.setText("")

            model.enabled = false
            // Column index 0..2 within a row of three.
            val verticalPosition = position % 3
            val orientation = BaseScreen.getConfigurationService().orientation

            if (isRegistrationPage) {
                // With orientation 1080 and rightMargin 60, each column is 340 wide; column 2 puts
                // the triangle at 680 + 170 = 850.
                val triangleWidth = (orientation - rightMargin) / 3

                _trianglePosX = (verticalPosition * triangleWidth).toFloat() + BaseScreen.getConfigurationService().orientation.minus(rightMargin) / 6
            } else {
                // Without a margin, orientation 1080 and column 1 give 360 + 180 = 540.
                _trianglePosX = (orientation / 3 * verticalPosition).toFloat() + BaseScreen.getConfigurationService().orientation / 6
            }
        }
        requestLayout()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawn before super.dispatchDraw so the children paint over the panels; the bottom panel
        // is drawn second and covers the top panel from 80% of the height down.
        canvas?.drawRoundRect(rectangleTopFrame, 30f.dpToPxFloat(), 30f.dpToPxFloat(), topRectanglePaint)
        canvas?.drawRoundRect(rectangleBottomFrame, 30f.dpToPxFloat(), 30f.dpToPxFloat(), bottomRectanglePaint)
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        // Applies the same shadow and shapes as dispatchDraw, using the rectangles from the last
        // layout.
        topRectanglePaint.setShadowLayer(15f.dpToPxFloat(),
                0f.dpToPxFloat(), 5f.dpToPxFloat(), Color.BLACK)
        canvas?.drawRoundRect(rectangleTopFrame, 30f.dpToPxFloat(), 30f.dpToPxFloat(), topRectanglePaint)
        bottomRectanglePaint.setShadowLayer(15f.dpToPxFloat(),
                0f.dpToPxFloat(), 5f.dpToPxFloat(), Color.BLACK)
        canvas?.drawRoundRect(rectangleBottomFrame, 30f.dpToPxFloat(), 30f.dpToPxFloat(), bottomRectanglePaint)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Must run before rectangleTopFrameBounds, which reads the triangle's bottom.
        triangleImageView.frame = triangleFrame

        rectangleTopFrame = rectangleTopFrameBounds
        rectangleBottomFrame = rectangleBottomFrameBounds

        // Centres the 250dp box horizontally, e.g. a 1080px-wide view with 250dp = 750px gives x =
        // 165.
        val editTextX = (width - 250.dpToPx()) / 2
        val editTextY = (height - 50.dpToPx()) / 2

        editText.layout(editTextX, editTextY, 250.dpToPx() + editTextX, 50.dpToPx() + editTextY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)

        triangleImageView.measure(45.dpToPx(), 45.dpToPx())
        // Measured with AT_MOST bounds that match the fixed box onLayout gives it.
        editText.measure(MeasureSpec.makeMeasureSpec(250.dpToPx(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50.dpToPx(), MeasureSpec.AT_MOST))

        // The view takes the spec sizes unchanged, whatever its children measure.
        setMeasuredDimension(width, height)
    }
}
