/*
 * A base Android view that stacks a horizontally centered background image, a content panel and a
 * toggle arrow shown inside that panel. init calls createUI, which builds the children; setMeasure
 * and setFrames then size and place them. The panel's top comes from getContentViewFrame, which
 * adds scrollingDeltaY to a resting top and clamps the result. scrollingDeltaY is changed by the
 * arrow click, by initScrollDeltaY and by keyboard changes, and each change is followed by
 * requestLayout. Global-layout listeners are attached while frames change and removed once they
 * settle, and a shared flag decides when onGlobalLayout runs keyboard detection.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.size
import com.zalrebex.zangi.socios.components.ZBaseContentView
import com.zalrebex.zangi.socios.components.ZImageView
import com.zalrebex.zangi.socios.components.ZView
import com.zalrebex.zangi.utils.UIUtils

/**
 * Subclasses may override createUI, but init calls it during construction, so subclass properties
 * are not yet initialized when an override runs.
 */
open class SCBaseView(context: Context) : ZView(context) {

    lateinit var backgroundImageView: ZImageView
    lateinit var contentView: ZBaseContentView
    lateinit var arrowView: ImageView
    var hasContentViewScrolling = true
    var isRegistrationPage = false
    /**
     * Compared with 540 to pick the resting top; while it is 0, the smaller 190dp rest is used.
     */
    protected var screenRealHeight: Int = 0
    private val ARROW_SIZE = dpToPx(17)
    private val ARROW_TOP_MARGIN = dpToPx(14)

    val toolBarHeight = UIUtils.getActionBarHeight(context)
    val navigationBarHeight = UIUtils.getNavigationBarHeight(context)
    var changed = true

    var isVer = true

    /**
     * Upper limit for the panel's top: 52dp when the action bar is under 1dp, otherwise the bar
     * height minus 5dp, e.g. a 56dp bar gives 51dp.
     */
    var minY = if (UIUtils.getActionBarHeight(context) < dpToPx(1)) dpToPxFloat(52f) else UIUtils.getActionBarHeight(context) - dpToPxFloat(5f)

    var scrollingDeltaY = 0f

    fun contentViewColor(color: Int) {
        contentView.zBackgroundColor = color
    }

    private fun removeKeyboardHeightChangeListener() {
        if (Build.VERSION.SDK_INT >= 16) {
            viewTreeObserver?.removeOnGlobalLayoutListener(onGlobalLayoutListener1)
            contentView.viewTreeObserver?.removeOnGlobalLayoutListener(onGlobalLayoutListener2)
        } else {
            contentView.viewTreeObserver?.removeGlobalOnLayoutListener(onGlobalLayoutListener1)
            viewTreeObserver?.removeGlobalOnLayoutListener(onGlobalLayoutListener2)
        }
    }

    /**
     * Must run after createContentView, because the arrow is added into contentView.
     */
    private fun createOptionsMenu() {
        arrowView = ImageView(context)
        arrowView.apply {
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sc_arrow_button_up))
            visibility = View.GONE
            setPadding(0, 0, 0, dpToPx(20))
            bringToFront()
        }
        arrowView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Logger.info("devtag", "----------------------${isVer}")
                if (isVer) {
                    arrowView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sc_arrow_button_down))
                    scrollingDeltaY = minY - dpToPx(25)
                    isVer = false
                } else {
                    arrowView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sc_arrow_button_up))
                    if (screenRealHeight >= 540) dpToPxFloat(275f) else dpToPxFloat(190f)
                    scrollingDeltaY = dpToPxFloat(330f)
                    isVer = true
                }
                // Worked example with maxY 275dp: collapsing sets the delta to minY - 25dp -
                // 330dp, giving y = minY - 80dp, which the clamp raises to minY. Expanding gives
                // 330dp - 330dp = 0, so y returns to maxY.
                initScrollDeltaY(dpToPxFloat(330f))
                requestLayout()
            }
        })
        contentView.addView(arrowView)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun createContentView() {
        contentView = ZBaseContentView(context)
        addView(contentView)
    }

    open fun createUI() {
        createBackgroundImageView()
        createContentView()
        zBackgroundColor = ContextCompat.getColor(context, R.color.sc_backgroundcolor)
        createOptionsMenu()
    }

    fun setBackgroundImage(bitmap: Bitmap?) {
        backgroundImageView.image = bitmap
    }

    override fun setFrames(changed: Boolean) {
        super.setFrames(changed)
        this.changed = changed
        if (arrowView.visibility == View.VISIBLE) {
            arrowView.bringToFront()
        }
        // Listeners are attached while this view or the content reports a change, and removed once
        // neither does. isRemovedChangeLitener keeps each add or remove from happening twice.
        if (changed || contentView.changed) {
            if (isRemovedChangeLitener) {
                viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener2)
                contentView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener1)
                isRemovedChangeLitener = false
            }
        } else {
            if (!this.isRemovedChangeLitener) {
                this.removeKeyboardHeightChangeListener()
                this.isRemovedChangeLitener = true
            }
        }
        backgroundImageView.frame = backgroundImageViewFrame
        // getContentViewFrame also writes frame.origin.y, so the arrow layout below must come
        // after this line to use the panel's new top.
        contentView.frame = getContentViewFrame()
        // The arrow spans the full width, is 40dp tall and sits 14dp below the panel's top.
        arrowView.layout(0, frame.origin.y.toInt() + ARROW_TOP_MARGIN, frame.width.toInt(), frame.origin.y.toInt() + ARROW_TOP_MARGIN + dpToPx(40))
    }

    /**
     * The resting top is 275dp when screenRealHeight is 540 or more, otherwise 190dp. For example,
     * a delta of -100dp with a 275dp rest gives a top of 175dp, unless that is at or above minY.
     */
    open fun getContentViewFrame(withKeupad: Boolean = false): Frame {
        val maxY = if (screenRealHeight >= 540) dpToPxFloat(275f) else dpToPxFloat(190f)
        var y = maxY + scrollingDeltaY
        // Keep the content's top between minY and its resting position
        if (y <= minY) y = minY else if (y >= maxY) y = maxY
        frame.origin.y = y
        return Frame(0f, y, frame.size.width, frame.size.height)
    }

    val backgroundImageName = R.drawable.sc_trans_white_logo

    var backgroundImageViewTopMargin = dpToPxFloat(-180f)
    /**
     * Sized from the bitmap, or 0 by 0 without one, and centered horizontally. The -180dp top puts
     * part of the image above this view.
     */
    val backgroundImageViewFrame: Frame
        get() {
            val f = Frame.zero()
            f.size.height = backgroundImageView.image?.size()?.height ?: 0f
            f.size.width = backgroundImageView.image?.size()?.width ?: 0f
            f.origin.y = backgroundImageViewTopMargin
            f.origin.x = frame.width / 2 - f.width / 2
            return f
        }

    override fun setMeasure() {
        super.setMeasure()
        backgroundImageView.measure(backgroundImageViewFrame)
        contentView.measure(getContentViewFrame())
        arrowView.measure(ARROW_SIZE, ARROW_SIZE)
    }

    fun createBackgroundImageView() {
        backgroundImageView = ZImageView(context)
        backgroundImageView.zImageId = backgroundImageName
        addView(backgroundImageView)
    }

    /**
     * Subtracts, so a positive value raises the panel.
     */
    open fun initScrollDeltaY(y:Float){
        scrollingDeltaY -= y
    }

    /**
     * The keyboard height is the root height minus the visible bottom: a 2000px root with the
     * visible area ending at 1200px gives 800px, above the 300px threshold. Callbacks fire only
     * when the shown state flips, and the scroll callbacks fire only without inner scrolling.
     */
    protected fun onGlobalLayout() {
        val r = Rect()
        contentView.getWindowVisibleDisplayFrame(r)
        val screenHeight = contentView.rootView.height
        val keypadHeight = screenHeight - r.bottom
        // The keyboard counts as shown once it covers more than 15% of the root view
        if (keypadHeight > screenHeight * 0.15) {
            if (!isKeyboardShowing) {
                isKeyboardShowing = true
                onKeyboardVisibilityChanged(true, keypadHeight)
                if (!hasInnerScrolling) {
                    scrollUpCallback()
                }
            }
        } else {
            if (isKeyboardShowing) {
                isKeyboardShowing = false
                onKeyboardVisibilityChanged(false, keypadHeight)
                if (!hasInnerScrolling) {
                    scrollDownCallback()
                }
            }
        }
        if (isRegistrationPage) {
            requestLayout()
        }
    }

    fun backgroundColor(color: Int) {
        zBackgroundColor = color
    }

    fun backgroundImageViewColor(color: Int) {
        backgroundImageView.zBackgroundColor = color
    }

    /**
     * Runs keyboard detection only while flag is true; the other listener flips flag on each
     * layout pass.
     */
    private val onGlobalLayoutListener1 = ViewTreeObserver.OnGlobalLayoutListener {
        if (flag) {
            onGlobalLayout()
        }
    }
    private val onGlobalLayoutListener2 = ViewTreeObserver.OnGlobalLayoutListener {
        flag = !flag
    }

    protected open fun scrollUpCallback() {}

    protected open fun scrollDownCallback() {}

    /**
     * Starts true, so the first changed setFrames attaches both listeners.
     */
    var isRemovedChangeLitener = true

    var flag = true

    /**
     * Opening sets the delta to minus the keyboard height, raising the panel, which the clamp
     * holds at minY. Closing sets it to plus the height, which the clamp limits to the resting
     * top.
     */
    open fun onKeyboardVisibilityChanged(opened: Boolean, keypadHeight: Int) {
        this.keypadHeight = keypadHeight.toFloat()
          pushHeight = if (opened) dpToPxFloat(70f) else 0f
        scrollingDeltaY = if (opened) {
            -this@SCBaseView.keypadHeight
        } else {
            this@SCBaseView.keypadHeight
        }
        isKeypadOpened = opened
        requestLayout()
    }

    var isKeyboardShowing = false
    var hasInnerScrolling = false
    var keypadHeight = 0f
    var isKeypadOpened = false
    var pushHeight = 0f

    init {
        createUI()
    }
}
