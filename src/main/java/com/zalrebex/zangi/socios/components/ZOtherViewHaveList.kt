/*
 * A FrameLayout panel that paints two rounded, shadowed rectangles behind a triangle pointer image
 * and a four-column grid of SociosListItem entries. It serves as the grid's CollectionDelegate:
 * getView builds each item view and onConfigureProperties fills it from the data source. When
 * isNotEditMode is true, a tap toggles the item's hover and editable flags, redraws that cell and
 * notifies the weakly held ItemClickListener. configure or trianglePosX move the pointer and
 * request layout. onLayout then recomputes the frames that dispatchDraw and onDraw paint, so the
 * rectangle frames exist only after the first layout pass.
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
import com.zalrebex.zangi.adapter2.OnPositionListener
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.screens.ScreenMode
import java.lang.ref.WeakReference

/**
 * isRegistrationPage or isProfilePage selects the light bottom colour instead of green, and
 * isRegistrationPage also makes configure subtract rightMargin from the screen width.
 */
class ZOtherViewHaveList constructor(context: Context, list: List<SociosListItem>? = null, isRegistrationPage: Boolean = true, isProfilePage: Boolean = false) : FrameLayout(context),
    CollectionDelegate {


    lateinit var collectionView: ZCollectionView<SociosListItem>

    // Horizontal center of the triangle pointer; written directly where no relayout is wanted
    private var _trianglePosX: Float = 0f

    /**
     * The setter requests layout so onLayout rebuilds triangleFrame from the new value.
     */
    var trianglePosX: Float
        get() = _trianglePosX
        set(trianglePosX) {
            _trianglePosX = trianglePosX
            requestLayout()
        }
    /**
     * Read only by configure on registration pages, so it must be set before configure is called.
     */
    var rightMargin: Int = 0

    private val trianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val topRectanglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomRectanglePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Assigned only in onLayout; dispatchDraw reads them, so drawing relies on layout having run
     * first.
     */
    private lateinit var rectangleTopFrame: RectF
    private lateinit var rectangleBottomFrame: RectF

    private var isRegistrationPage = true
    private var isProfilePage: Boolean = false
    var isNotEditMode: Boolean = true
    var tabType: ScreenMode? = null
    /**
     * A cleared reference or a null value means taps update the item without notifying anyone.
     */
    var delegate: WeakReference<ItemClickListener>? = null

    lateinit var triangleImageView: ZImageView

    init {

        // Added before the grid, so the grid is drawn on top of the triangle.
        createTriangleView()

        this.isRegistrationPage = isRegistrationPage
        this.isProfilePage = isProfilePage

        trianglePaint.setStrokeWidth(dpToPxFloat(3f))
        trianglePaint.setColor(ContextCompat.getColor(context, R.color.sc_underlinecolor))

        topRectanglePaint.setColor(ContextCompat.getColor(context, R.color.sc_other_view_color))
        if (isRegistrationPage || this.isProfilePage) {
            bottomRectanglePaint.setColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
        } else {
            bottomRectanglePaint.setColor(ContextCompat.getColor(context, R.color.sc_item_color_green))
        }

        // Blur radius of 15dp with a 5dp downward offset, so the black shadow falls below each
        // rectangle.
        topRectanglePaint.setShadowLayer(dpToPxFloat(15f), dpToPxFloat(0f), dpToPxFloat(5f), Color.BLACK)
        bottomRectanglePaint.setShadowLayer(dpToPxFloat(15f), dpToPxFloat(0f), dpToPxFloat(5f), Color.BLACK)

        createCollectionView()
    }

    private fun createCollectionView() {
        collectionView = ZCollectionView(context, false, false)
        collectionView.setId(R.id.sc_collection_view_id)
        collectionView.delegate = this
        collectionView.layoutManager = GridLayoutManager(context, 4)

        addView(collectionView)
        collectionView.setOnItemClickListener(object : OnPositionListener {
            override fun onPositionChanged(position: Int) {
                // While isNotEditMode is false, taps are ignored entirely.
                if (!isNotEditMode) {
                    return
                }
                val listItem = collectionView.dataSource.get(position)
                listItem.position = position
                listItem.isHovered = !listItem.isHovered
                // isEditable always ends equal to the new hover state, and the item records its
                // tapped position.
                listItem.isEditable = listItem.isHovered
                // Only the tapped cell is rebound, not the whole grid.
                collectionView.notifyAdapterItem(position)
                val del = delegate
                if (del != null) {
                    val click = del!!.get()
                    if (click != null) {
                        click!!.onItemClick(collectionView)
                    }
                }
            }
        })
    }

    private fun createTriangleView() {
        triangleImageView = ZImageView(context)
        triangleImageView.setZImageId(R.drawable.ic_sc_ic_triangle)
        addView(triangleImageView)
    }

    private val collectionViewFram: Frame
        get() {
            val fram = Frame()
            // The grid is inset 20dp on each side and starts 68dp down while keeping the full view
            // height.
            fram.getSize().setWidth(getWidth() - dpToPxFloat(40f))
            fram.getSize().setHeight(getHeight().toFloat())
            fram.getOrigin().x = dpToPxFloat(20f)
            fram.getOrigin().y = dpToPxFloat(68f)

            return fram
        }

    private fun getRectangleBottomFrame(): RectF {
        val fram = RectF()
        fram.left = 0f
        // The frame starts 25dp above the bottom edge and runs 100dp past it, so its lower rounded
        // corners fall outside the view's height.
        fram.top = (getHeight() - dpToPxFloat(25f))
        fram.right = getWidth().toFloat()
        fram.bottom = getHeight() + dpToPxFloat(100f)
        return fram
    }

    private fun getRectangleTopFrame(): RectF {
        val fram = RectF()
        fram.left = 0f
        // The frame starts 9dp above the triangle's bottom edge, which makes the triangle overlap
        // the top rectangle.
        fram.top = triangleImageView.getBottom() - dpToPx(9).toFloat()
        fram.right = getWidth().toFloat()
        fram.bottom = getHeight() + dpToPxFloat(100f)
        return fram
    }

    private val triangleFrame: Frame
        get() {
            val fram = Frame()
            // Centres the image on trianglePosX: with trianglePosX 180 and viewWidth 60 the origin
            // is 150.
            fram.getOrigin().x = trianglePosX - triangleImageView.viewWidth / 2
            fram.getOrigin().y = 0f
            fram.getSize().setWidth(triangleImageView.viewWidth.toFloat())
            fram.getSize().setHeight(triangleImageView.viewHeight.toFloat())
            return fram
        }

    // Points the triangle at the center of the item's column, three columns per row
    fun configure(model: SociosListItem, position: Int) {
        // Example: position 4 gives column 1; with screen width 1080 that is 1080/3*1 + 1080/6 =
        // 540, and on a registration page with rightMargin 60 it is 1020/3*1 + 1020/6 = 510.
        val deviceNumberInLine = position % 3
        // Writes the backing field directly, and the explicit requestLayout below replaces the
        // setter's call.
        _trianglePosX = (BaseScreen.getConfigurationService().getScreenWidth() / 3 * deviceNumberInLine).toFloat() + BaseScreen.getConfigurationService().getScreenWidth() / 6
        if (isRegistrationPage) {
            _trianglePosX = ((BaseScreen.getConfigurationService().getScreenWidth() - rightMargin) / 3 * deviceNumberInLine).toFloat() + (BaseScreen.getConfigurationService().getScreenWidth() - rightMargin) / 6
        }
        requestLayout()
    }

    /**
     * Every mode returns the spec's size unchanged, so the view takes whatever size its parent
     * offers.
     */
    private fun resolveDefaultSize(measureSpec: Int): Int {
        val result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        when (specMode) {
            View.MeasureSpec.UNSPECIFIED -> result = View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.AT_MOST -> result = View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.EXACTLY -> result = View.MeasureSpec.getSize(measureSpec)
            else -> result = View.MeasureSpec.getSize(measureSpec)
        }
        return result
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The triangle frame must be applied first, because getRectangleTopFrame reads
        // triangleImageView's bottom.
        triangleImageView.frame = triangleFrame
        rectangleTopFrame = getRectangleTopFrame()
        rectangleBottomFrame = getRectangleBottomFrame()
        collectionView.frame = collectionViewFram
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)
        triangleImageView.measure(dpToPx(45), dpToPx(45))
        collectionView.measure(collectionViewFram)
        setMeasuredDimension(width, height)
    }

    /**
     * Both rectangles are painted before the children, so the triangle and the grid appear over
     * them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        canvas?.drawRoundRect(rectangleTopFrame, dpToPxFloat(30f), dpToPxFloat(30f), topRectanglePaint)
        canvas?.drawRoundRect(rectangleBottomFrame, dpToPxFloat(30f), dpToPxFloat(30f), bottomRectanglePaint)
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        // Reapplies the same shadow settings as init before painting the rectangles again.
        topRectanglePaint.setShadowLayer(dpToPxFloat(15f), dpToPxFloat(0f), dpToPxFloat(5f), Color.BLACK)
        canvas?.drawRoundRect(rectangleTopFrame, dpToPxFloat(30f), dpToPxFloat(30f), topRectanglePaint)
        bottomRectanglePaint.setShadowLayer(dpToPxFloat(15f), dpToPxFloat(0f), dpToPxFloat(5f), Color.BLACK)
        canvas?.drawRoundRect(rectangleBottomFrame, dpToPxFloat(30f), dpToPxFloat(30f), bottomRectanglePaint)
        super.onDraw(canvas)
    }

    override fun getView(position: Int): View {
        val itemView = ZCollectionItemView(context, true, true, isRegistrationPage, isProfilePage)
        // Each cell has a fixed 80dp height and wraps its content width.
        itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(80))
        return itemView
    }

    override fun onConfigureProperties(itemView: View, position: Int, itemType: Int?) {
        val model = collectionView.dataSource.get(position)
        if (itemView is ZCollectionItemView) {
            // Non-deleted items get 18dp, deleted top-level items 24dp, and deleted sub-items
            // 20dp.
            var padding = dpToPx(18)
            if (model.isDeleted) {
                padding = if (!itemView.isSubItem) {
                    dpToPx(24)
                } else {
                    if (itemView.isSubItem) dpToPx(20) else dpToPx(18)
                }
            }
            itemView.generalImage.setPadding(padding, padding, padding, padding)
            itemView.configure(model)
        }
    }

    fun setDataSource(dataSource: ArrayList<SociosListItem>) {
        // The tap handler and onConfigureProperties both index into this list by adapter position.
        collectionView.dataSource = dataSource
    }

    fun updtaeItemSize(size: Int) {
        // The height is the given size plus 100dp, for example 400 plus dpToPx(100); the new plain
        // LayoutParams replaces any existing params and their margins.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size + dpToPx(100))
    }

}
