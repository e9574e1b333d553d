/*
 * Shows a four-column grid of list items on two rounded, shadowed panels, with a triangle marker
 * at the top that points at a chosen column. This view is the grid's CollectionDelegate: getView
 * builds each item view and onConfigureProperties sets its padding and binds its model. A call to
 * configure sets the marker's x position and requests layout. onLayout then places the triangle,
 * both panel rectangles and the grid, and dispatchDraw paints the panels behind the children. A
 * tap toggles the item's hovered and editable flags, optionally clears the other items, and
 * reports the grid to the weakly held delegate.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.screens.ScreenMode
import com.zalrebex.zangi.adapter2.OnPositionListener

import java.lang.ref.WeakReference

class ZAdvancesOtherViewHaveList : FrameLayout, CollectionDelegate {
    /**
     * Held weakly, so this view does not keep the listener alive. Clicks still update the items
     * when the reference is null or cleared, but nobody is told.
     */
    var delegate: WeakReference<ItemClickListener>? = null
    /**
     * Both panel rectangles are first set in onLayout, and dispatchDraw and onDraw read them. A
     * draw before the first layout would throw UninitializedPropertyAccessException.
     */
    private lateinit var rectangleTopFrame: RectF
    private lateinit var rectangleBottomFrame: RectF
    /**
     * These two flags pick the bottom panel colour and are passed to every item view that getView
     * creates.
     */
    private var isRegistrationPage: Boolean = true
    private var isProfilePage: Boolean = false

    private val trianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val topRectanglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomRectanglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    lateinit var triangleImageView: ZImageView
    lateinit var collectionView: ZCollectionView<SociosListItem>
    var tabType: ScreenMode? = null

    private var _trianglePosX: Float = 0f
    /**
     * The setter requests layout so onLayout moves the triangle. configure writes the backing
     * field directly and calls requestLayout itself.
     */
    var trianglePosX: Float
        get() { return _trianglePosX }
        set(value) {
            _trianglePosX = value
            requestLayout()
        }
    /**
     * When true, a tap on one item first turns off editing and hover on every other item that is
     * editable, so at most one item is selected.
     */
    var isSingleClick: Boolean = false

    constructor(
        context: Context,
        list: List<SociosListItem>? = null,
        isRegistrationPage: Boolean = true,
        isProfilePage: Boolean = false
    ) : super(context) {
        // The triangle is added before the grid, so it comes first in child order and is drawn
        // beneath it.
        createTriangleView()
        this.isRegistrationPage = isRegistrationPage
        this.isProfilePage = isProfilePage
        trianglePaint.strokeWidth = dpToPxFloat(3f)
        trianglePaint.color = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        topRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_other_view_color)
        // The bottom panel uses the light background colour on registration or profile pages and
        // the green item colour everywhere else.
        if (isRegistrationPage || isProfilePage) {
            bottomRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_light_bg_color)
        } else {
            bottomRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_item_color_green)
        }
        topRectanglePaint.setShadowLayer(
                dpToPxFloat(15f),
                dpToPxFloat(0f),
                dpToPxFloat(5f),
                Color.BLACK
        )
        bottomRectanglePaint.setShadowLayer(
                dpToPxFloat(15f),
                dpToPxFloat(0f),
                dpToPxFloat(5f),
                Color.BLACK
        )
        createCollectionView()
    }

    private fun createCollectionView() {
        // The grid's item views come from getView and onConfigureProperties on this class, through
        // the delegate set next.
        collectionView = ZCollectionView(context, false)
        collectionView.id = R.id.sc_collection_view_id
        collectionView.delegate = this
        collectionView.layoutManager = GridLayoutManager(context, 4)
        addView(collectionView)

        collectionView.setOnItemClickListener(object : OnPositionListener {
            override fun onPositionChanged(position: Int) {
                val item = collectionView.dataSource.get(position)
                if (isSingleClick) {
                    // Only items that are editable are reset and redrawn, so a tap rebinds at most
                    // the previously selected item plus the tapped one.
                    for (index in 0 until collectionView.dataSource.size) {
                        if (position != index) {
                            val item = collectionView.dataSource.get(index)
                            if (item.isEditable) {
                                item.isEditable = false
                                item.isHovered = false
                                collectionView.notifyAdapterItem(index)
                            }
                        }
                    }
                    // Each tap flips hovered, and editable follows it. A first tap marks the item
                    // selected; a second tap on the same item clears both flags.
                    item.position = position
                    item.isHovered = !item.isHovered
                    item.isEditable = item.isHovered
                    collectionView.notifyAdapterItem(position)
                    delegate?.get()?.onItemClick(collectionView)
                } else {
                    item.position = position
                    item.isHovered = !item.isHovered
                    item.isEditable = item.isHovered
                    collectionView.notifyAdapterItem(position)
                    delegate?.get()?.onItemClick(collectionView)
                }
            }
        })
    }

    private fun createTriangleView() {
        triangleImageView = ZImageView(context)
        triangleImageView.setZImageId(R.drawable.ic_sc_ic_triangle)
        addView(triangleImageView)
    }

    /**
     * Insets the grid 20 dp from each side (width minus 40 dp) and 68 dp from the top. Its height
     * is the full view height.
     */
    private fun getCollectionViewFram(): Frame {
        val frame = Frame()
        frame.size.width = width.toFloat() - dpToPxFloat(40f)
        frame.size.height = height.toFloat()
        frame.origin.x = dpToPxFloat(20f)
        frame.origin.y = dpToPxFloat(68f)
        return frame
    }

    /**
     * Spans from 25 dp above the view's bottom to 100 dp below it. The 30 dp bottom corners
     * therefore fall outside the view, and only the rounded top corners show.
     */
    private fun getRectangleBottomFrame(): RectF {
        val frame = RectF()
        frame.left = 0f
        frame.top = height.toFloat() - dpToPxFloat(25f)
        frame.right = width.toFloat()
        frame.bottom = height.toFloat() + dpToPxFloat(100f)
        return frame
    }

    /**
     * Starts 9 dp above the triangle's bottom edge, so the triangle overlaps the panel's top.
     * onLayout assigns the triangle's frame before calling this.
     */
    private fun getRectangleTopFrame(): RectF {
        val frame = RectF()
        frame.left = 0f
        frame.top = triangleImageView.bottom.toFloat() - dpToPx(9)
        frame.right = width.toFloat()
        frame.bottom = height.toFloat() + dpToPxFloat(100f)
        return frame
    }

    /**
     * Centres the triangle on _trianglePosX using integer halving of its width. For example, a
     * position of 450 and a width of 135 give origin.x 450 - 67 = 383.
     */
    private fun getTriangleFrame(): Frame {
        val frame = Frame()
        frame.origin.x = _trianglePosX - (triangleImageView.width / 2)
        frame.origin.y = 0f
        frame.size.width = triangleImageView.width.toFloat()
        frame.size.height = triangleImageView.height.toFloat()
        return frame
    }

    /**
     * Order matters: the triangle is placed first because the top rectangle reads its bottom edge.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        triangleImageView.frame = getTriangleFrame()
        rectangleTopFrame = getRectangleTopFrame()
        rectangleBottomFrame = getRectangleBottomFrame()
        collectionView.frame = getCollectionViewFram()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // resolveDefaultSize returns the spec's size in every mode, so this view always takes the
        // size its parent offers.
        val widthSize = resolveDefaultSize(widthMeasureSpec)
        val heightSize = resolveDefaultSize(heightMeasureSpec)
        triangleImageView.measure(dpToPx(45), dpToPx(45))
        // Measured with the same frame that onLayout assigns, so measure and layout agree.
        collectionView.measure(getCollectionViewFram())
        setMeasuredDimension(widthSize, heightSize)
    }

    private fun resolveDefaultSize(spec: Int): Int {
        return when (MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED -> {
                MeasureSpec.getSize(spec)
            }
            MeasureSpec.AT_MOST -> {
                MeasureSpec.getSize(spec)
            }
            MeasureSpec.EXACTLY -> {
                MeasureSpec.getSize(spec)
            }
            else -> {
                MeasureSpec.getSize(spec)
            }
        }
    }

    /**
     * The panels are painted before super.dispatchDraw, so they sit under the triangle and the
     * grid.
     */
    override fun dispatchDraw(canvas: Canvas) {
        canvas?.drawRoundRect(
                rectangleTopFrame,
                dpToPxFloat(30f),
                dpToPxFloat(30f),
                topRectanglePaint
        )
        canvas?.drawRoundRect(
                rectangleBottomFrame,
                dpToPxFloat(30f),
                dpToPxFloat(30f),
                bottomRectanglePaint
        )
        super.dispatchDraw(canvas)
    }

    /**
     * Paints the same two panels as dispatchDraw, setting each paint's shadow layer again first.
     */
    override fun onDraw(canvas: Canvas) {
        topRectanglePaint.setShadowLayer(
                dpToPxFloat(15f),
                dpToPxFloat(0f),
                dpToPxFloat(5f),
                Color.BLACK
        )
        canvas?.drawRoundRect(
                rectangleTopFrame,
                dpToPxFloat(30f),
                dpToPxFloat(30f),
                topRectanglePaint
        )
        bottomRectanglePaint.setShadowLayer(
                dpToPxFloat(15f),
                dpToPxFloat(0f),
                dpToPxFloat(5f),
                Color.BLACK
        )
        canvas?.drawRoundRect(
                rectangleBottomFrame,
                dpToPxFloat(30f),
                dpToPxFloat(30f),
                bottomRectanglePaint
        )
        super.onDraw(canvas)
    }

    /**
     * Every item is a new ZCollectionItemView, 80 dp tall and wrap-content wide, given the page
     * flags of this view.
     */
    override fun getView(position: Int): View {
        val view = ZCollectionItemView(context, true, true, isRegistrationPage, isProfilePage)
        val lp = ViewGroup.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            dpToPx(80)
        )
        view.layoutParams = lp
        return view
    }

    /**
     * Image padding is 18 dp by default. Deleted items get 24 dp when not a sub-item and 20 dp
     * when a sub-item, so a larger inset shrinks the image.
     */
    override fun onConfigureProperties(view: View, position: Int, size: Int?) {
        val dataSource = collectionView.dataSource
        val model = dataSource.get(position)
        if (view is ZCollectionItemView) {
            var margin = dpToPx(18)
            if (model.isDeleted) {
                margin = if (!view.isSubItem) {
                    dpToPx(24)
                }  else if(view.isSubItem) {
                    dpToPx(20)
                } else {
                    dpToPx(18)
                }
            }
            view.generalImage.setPadding(
                margin,
                margin,
                margin,
                margin
            )
            view.configure(model)
        }
    }

    /**
     * Places the triangle over column index % 3, with getOrientation() as the span. If
     * getOrientation() returns 900 and index is 4, column 1 gives 1 * (900 / 3) + 900 / 6 = 450.
     * On the registration page the span first loses dpToPx(16). With that equal to 48, the same
     * index gives 1 * (852 / 3) + 852 / 6 = 284 + 142 = 426.
     */
    fun configure(model: SociosListItem, index: Int) {
        val column = index % 3
        _trianglePosX =
            ((column * (BaseScreen.getConfigurationService().getOrientation() / 3)) + (BaseScreen.getConfigurationService().getOrientation() / 6)).toFloat()
        if (isRegistrationPage) {
            _trianglePosX =
                ((column * ((BaseScreen.getConfigurationService().getOrientation() - dpToPx(16)) / 3)).toFloat())
            _trianglePosX += ((BaseScreen.getConfigurationService().getOrientation() - dpToPx(16)) / 6)
        }
        requestLayout()
    }

    /**
     * Replaces the grid's list. The click handler and onConfigureProperties look items up by
     * position in whatever list is set here.
     */
    fun setDataSource(dataSource: ArrayList<SociosListItem>) {
        collectionView.dataSource = dataSource
    }

    /**
     * Sets match-parent width and a height 100 dp taller than size. This replaces any layout
     * params the view already had.
     */
    fun updtaeItemSize(size: Int) {
        layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                size + dpToPx(100)
        )
    }
}
