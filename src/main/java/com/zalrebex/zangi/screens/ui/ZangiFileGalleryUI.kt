/*
 * Builds a fixed-size gallery cell with a thin divider line at the top, a square center-cropped
 * photo below it, and a one-line album name followed by a count on a row under the photo. init
 * creates and adds the children once. onMeasure sizes each child to an exact spec, using the text
 * widths reported by MediaSender.getTextWidth, and onLayout then places them by hand at dp
 * offsets. The cell's own size ignores the parent's specs and depends only on IMAGE_SIZE and
 * TEXT_HEIGHT.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.utils.MediaSender

class ZangiFileGalleryUI(context: Context) : FrameLayout(context) {

    /**
     * Side of the square photo and height of the text row, in pixels from dpToPx; both set the
     * measured size of the cell.
     */
    val IMAGE_SIZE = dpToPx(180)
    val TEXT_HEIGHT = dpToPx(28)

    var lineView: View? = null
    var lineView1: View? = null
    var albumName: TextView? = null
    var albumCount: TextView? = null
    var photoImageView: ImageView? = null


    init {
        crateLineView()
        createPhotoImageView()
        createAlbumName()
        createCount()
    }

    fun crateLineView() {
        lineView = View(context)
        lineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        lineView?.isClickable = false
        addView(lineView)
    }

    /**
     * This is the only place lineView1 is created. onMeasure and onLayout reach it through safe
     * calls, so it is sized and placed only after this has run.
     */
    fun crateLineView1() {
        lineView1 = View(context)
        lineView1?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        lineView1?.isClickable = false
        addView(lineView1)
    }

    fun createAlbumName() {
        albumName = TextView(context)
        albumName?.id = R.id.album_name
        albumName?.ellipsize = TextUtils.TruncateAt.END
        albumName?.gravity = Gravity.CENTER_VERTICAL
        albumName?.maxLines = 1
        albumName?.isSingleLine = true
        albumName?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        albumName?.textSize = 13F
        albumName?.text ="fsddddddddddddddd"
        addView(albumName)
    }

    fun createCount() {
        albumCount = TextView(context)
        albumCount?.id = R.id.album_count
        albumCount?.ellipsize = TextUtils.TruncateAt.END
        albumCount?.gravity = Gravity.CENTER_VERTICAL
        albumCount?.maxLines = 1
        albumCount?.isSingleLine = true
        albumCount?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        albumCount?.textSize = 13F
        addView(albumCount)
    }

    fun createPhotoImageView() {
        photoImageView = ImageView(context)
        photoImageView?.id = R.id.media_photo_image
        photoImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(photoImageView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // A 2dp gap is added to each text width below, so the count starts 2dp past the end of the
        // name's text.
        val y = dpToPx(2)
        val lineX = dpToPx(3)
        lineView?.layout(dpToPx(10), 0,
                width - dpToPx(10),
                dpToPx(1))
        lineView1?.layout(lineX, dpToPx(2), width - lineX, dpToPx(4))
        // The photo starts 5dp down, which leaves room for the divider lines above it; the text
        // row begins where the photo ends.
        photoImageView?.layout(0, dpToPx(5), IMAGE_SIZE, dpToPx(5) + IMAGE_SIZE)
        val albumNameWidth = MediaSender.getTextWidth(albumName?.text.toString(), albumName?.paint) + y
        val countNameWidth = MediaSender.getTextWidth(albumCount?.text.toString(), albumName?.paint) + y
        albumName?.layout(dpToPx(8),
                IMAGE_SIZE + dpToPx(5),
                dpToPx(8) + albumName!!.measuredWidth + dpToPx(10),
                IMAGE_SIZE + dpToPx(5) + TEXT_HEIGHT
        )
        // If the name text measures 100px and dpToPx(2) is 4, albumNameWidth is 104, and the
        // count's left edge is dpToPx(8) + 104, where the name's measured width ends. Its right
        // edge adds 14dp of padding to both widths.
        albumCount?.layout(dpToPx(8) + albumNameWidth,
                IMAGE_SIZE + dpToPx(5),
                dpToPx(8) + dpToPx(10) + dpToPx(4) + albumNameWidth + countNameWidth,
                IMAGE_SIZE + dpToPx(5) + TEXT_HEIGHT)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        lineView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pxToDp(1), MeasureSpec.EXACTLY))
        lineView1?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pxToDp(1), MeasureSpec.EXACTLY))
        photoImageView?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        val albumNameWidth = MediaSender.getTextWidth(albumName?.text.toString(), albumName?.paint)
        // Each text view gets an exact width of its own text width plus 2dp and the fixed
        // TEXT_HEIGHT, so the measuredWidth read in onLayout follows the current text.
        albumName?.measure(MeasureSpec.makeMeasureSpec(dpToPx(2) + albumNameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TEXT_HEIGHT, MeasureSpec.EXACTLY))
        val countWidth = MediaSender.getTextWidth(albumCount?.text.toString(), albumCount?.paint)
        albumCount?.measure(MeasureSpec.makeMeasureSpec(dpToPx(2) + countWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TEXT_HEIGHT, MeasureSpec.EXACTLY))
        // The parent's specs are not used here: the width is IMAGE_SIZE plus 5dp and the height is
        // IMAGE_SIZE plus TEXT_HEIGHT, whatever the text lengths.
        setMeasuredDimension(IMAGE_SIZE + dpToPx(5), IMAGE_SIZE + TEXT_HEIGHT);
    }
}
