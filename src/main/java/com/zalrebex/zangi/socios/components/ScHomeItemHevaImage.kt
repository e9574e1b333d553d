/*
 * A FrameLayout that shows a small avatar with an online-status dot, a one-line name label under
 * the avatar, and a large rounded image beside them. It mirrors this arrangement when
 * LayoutDirectionManager reports right-to-left. The init block creates the four children.
 * onMeasure gives them fixed dp sizes and builds a StaticLayout of the name, and onLayout reads
 * that layout's height and width to place every child. onMeasure must therefore run before
 * onLayout, which dereferences userNameLayout with !!.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager

class ScHomeItemHevaImage(context: Context) : FrameLayout(context) {

    var userImageView: ImageView? = null
    var onlineStatusView: View? = null
    var userName: TextView? = null
    var imageView: ScRoundetImage? = null
    private var staticLayout: StaticLayout? = null
    /**
     * Set in onMeasure. onLayout reads it with !!, so it must be non-null before any layout pass.
     */
    var userNameLayout: StaticLayout? = null

    val USER_IMAGE_SIZE = dpToPx(45)
    val IMAGE_SIZE = dpToPx(165)
    val ONLINE_STATUS_SIZE = dpToPx(9)

    /**
     * The order of creation is the order of addView, so the status dot is added after the avatar
     * and draws over it.
     */
    init {
        createUserImageView(context)
        createOnlineStatusView(context)
        createUserName(context)
        createImage(context)
    }

    /**
     * Wraps the view's whole current text at the given width, so the result's height is the text
     * height at that width. A null view makes the !! on its text throw.
     */
    private fun createLayout(width: Int, view: TextView?) : StaticLayout {
        val sLayout = StaticLayout(view?.text, 0, view?.text!!.length, view.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        staticLayout = sLayout
        return sLayout;
    }

    fun createImage(context: Context) {
        imageView = ScRoundetImage(context)
        imageView?.background = ContextCompat.getDrawable(context, R.drawable.sc_home_member_drawbale)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView?.elevation = 10f
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageView?.outlineSpotShadowColor = ContextCompat.getColor(context, R.color.color_black)
        }
        imageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView?.cornerRadius = dpToPxFloat(30f)
        this.addView(imageView)
    }

    fun createOnlineStatusView(context: Context) {
        onlineStatusView = View(context)
        onlineStatusView?.background = ContextCompat.getDrawable(context, R.drawable.sc_online_status_back)
        // Starts as GONE, but onMeasure and onLayout still size and place it.
        onlineStatusView?.visibility = View.GONE
        this.addView(onlineStatusView)
    }

    fun createUserImageView(context: Context) {
        userImageView = ImageView(context)
        userImageView?.setImageResource(R.drawable.girlcircle)
        this.addView(userImageView)
    }

    fun createUserName(context: Context) {
        userName = TextView(context)
        // The text size is a pixel value read from a dimension resource. It falls back to 0f only
        // when resources is null.
        userName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
        userName?.gravity = Gravity.CENTER_HORIZONTAL
        userName?.maxLines = 1
        userName?.ellipsize = TextUtils.TruncateAt.END
        userName?.text = "Sara"
        addView(userName)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top;
        val width = right - left;

        // bottom edge of the user image, above the name label
        val bHeight = height - userNameLayout!!.height - dpToPx(10)

        // In both directions bHeight is the bottom edge shared by the avatar and its status dot.
        if (LayoutDirectionManager.isRtl()) {
            userImageView?.layout(width - USER_IMAGE_SIZE, bHeight - USER_IMAGE_SIZE, width, bHeight)
            // The dot keeps a 6dp inset from the avatar's outer edge: with 45dp and 9dp sizes it
            // spans width-15dp to width-6dp.
            onlineStatusView?.layout(width - ONLINE_STATUS_SIZE - dpToPx(6), bHeight - ONLINE_STATUS_SIZE, width - dpToPx(6), bHeight)
            userName?.layout(width - userNameLayout!!.width, height - userNameLayout!!.height - dpToPx(5), width, height)

            // In right-to-left, the image runs from 16dp on the left to 10dp short of the name
            // label's width, measured from the right edge.
            imageView?.layout(dpToPx(16), 0, width - userNameLayout!!.width - dpToPx(10), bHeight)
        } else {
            userImageView?.layout(0, bHeight - USER_IMAGE_SIZE, USER_IMAGE_SIZE, bHeight)
            // In left-to-right, the dot spans 30dp to 39dp across the 45dp avatar.
            onlineStatusView?.layout(USER_IMAGE_SIZE - ONLINE_STATUS_SIZE - dpToPx(6), bHeight - ONLINE_STATUS_SIZE, USER_IMAGE_SIZE - dpToPx(6), bHeight)
            userName?.layout(0, height - userNameLayout!!.height - dpToPx(5), userNameLayout!!.width, height)

            // In left-to-right, the image starts 16dp right of the avatar and stops 16dp before
            // the right edge. It runs from the top down to bHeight.
            imageView?.layout(USER_IMAGE_SIZE + dpToPx(16), 0, width - dpToPx(16), bHeight)
        }
    }

    /**
     * Only the spec sizes are read, whatever the spec modes are.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        userImageView?.measure(View.MeasureSpec.makeMeasureSpec(USER_IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(USER_IMAGE_SIZE, View.MeasureSpec.EXACTLY))

        onlineStatusView?.measure(View.MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, View.MeasureSpec.EXACTLY))

        // The name is wrapped at 50dp, which is the avatar width plus 5dp, and the label is
        // measured at exactly the resulting height.
        userNameLayout = createLayout(USER_IMAGE_SIZE + dpToPx(5), userName)
        userName?.measure(View.MeasureSpec.makeMeasureSpec(USER_IMAGE_SIZE + dpToPx(5), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(userNameLayout!!.height, View.MeasureSpec.EXACTLY))
        imageView?.measure(View.MeasureSpec.makeMeasureSpec(width - USER_IMAGE_SIZE + dpToPx(32), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))

        // Reports 16dp less than the available width, and the full available height.
        setMeasuredDimension(width - dpToPx(16), height)
    }

}
