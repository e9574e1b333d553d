/*
 * Builds a fixed-size gallery folder tile: a square cover image with two thin gray lines above it
 * and a one-line row under it holding the album name and count. The init block creates every
 * child; onMeasure and onLayout then size and place them by hand instead of through FrameLayout
 * gravity. The width of the name's text, from MediaSender.getTextWidth, sets where the name ends
 * and the count begins. That split is mirrored when isRTL is set, so the name text should be set
 * before a layout pass.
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
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.utils.MediaSender

class GalleryImagesAndVideoFoldersUI(context: Context) : FrameLayout(context) {
    /**
     * IMAGE_SIZE is both the tile's width and the side of the square cover, so the lines and the
     * text row are all bounded by it.
     */
    val IMAGE_SIZE = dpToPx(180)
    val TEXT_HEIGHT = dpToPx(28)
    val linerLeftAndRight = dpToPx(10)
    val liner1LeftAndRight = dpToPx(4)
    val textLeftMArgin = dpToPx(8)
    val topMArgin = dpToPx(5)
    val leftMArgin = dpToPx(10)
    /**
     * Read once at construction and only checked in onLayout, so a later change of direction
     * applies only if this field is reassigned.
     */
    var isRTL = LayoutDirectionManager.isRtl()

    var lineView: View? = null
    var lineView1: View? = null

    fun crateLineView() {
        this.lineView = View(context)
        this.lineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        this.lineView?.setClickable(false)
        addView(this.lineView)
    }

    fun crateLineView1() {
        this.lineView1 = View(context)
        this.lineView1?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        this.lineView1?.setClickable(false)
        addView(this.lineView1)
    }

    var albumName: TextView? = null

    fun createAlbumName() {
        this.albumName = TextView(context)
        this.albumName?.setId(R.id.album_name)
        this.albumName?.setEllipsize(TextUtils.TruncateAt.END)
        this.albumName?.setGravity(Gravity.CENTER_VERTICAL)
        this.albumName?.setMaxLines(1)
        this.albumName?.setSingleLine(true)
        this.albumName?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        this.albumName?.setTextSize(13f)
        addView(this.albumName)
    }

    var albumCount: TextView? = null

    fun createCount() {
        this.albumCount = TextView(context)
        this.albumCount?.setId(R.id.album_count)
        this.albumCount?.setEllipsize(TextUtils.TruncateAt.END)
        this.albumCount?.setGravity(Gravity.CENTER_VERTICAL)
        this.albumCount?.setMaxLines(1)
        this.albumCount?.setSingleLine(true)
        this.albumCount?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        this.albumCount?.setTextSize(13f)
        addView(this.albumCount)
    }

    var photoImageView: ImageView? = null

    fun createPhotoImageView() {
        this.photoImageView = ImageView(context)
        this.photoImageView?.setId(R.id.media_photo_image)
        this.photoImageView?.setScaleType(ImageView.ScaleType.CENTER_CROP)
        addView(this.photoImageView)
    }

    /**
     * Children are added in this order, so where bounds overlap the later ones draw on top: the
     * text row is above the image, and the image is above the lines.
     */
    init {
        crateLineView()
        crateLineView1()
        createPhotoImageView()
        createAlbumName()
        createCount()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (this.lineView != null) {
            // The two lines have different insets. With IMAGE_SIZE at 180dp, lineView spans 10dp
            // to 170dp and lineView1 spans 4dp to 176dp, just under it.
            this.lineView?.layout(this.linerLeftAndRight, 0, this.IMAGE_SIZE - this.linerLeftAndRight, pxToDp(2))
        }
        if (this.lineView1 != null) {
            this.lineView1?.layout(this.liner1LeftAndRight, dpToPx(2), this.IMAGE_SIZE - this.liner1LeftAndRight, dpToPx(2) + pxToDp(2))
        }
        if (this.photoImageView != null) {
            // The cover starts topMArgin (5dp) down, which leaves the strip above it for the two
            // lines.
            this.photoImageView?.layout(0, this.topMArgin, this.IMAGE_SIZE, this.topMArgin + this.IMAGE_SIZE)
        }
        // abs is the name's drawn width plus 2dp, and both branches below use it to split the text
        // row between name and count.
        val abs = (MediaSender.getTextWidth(this.albumName?.getText().toString(), this.albumName?.getPaint()) + dpToPx(2))
        // In RTL the name ends textLeftMArgin from the right edge and extends abs to the left, and
        // the count fills from textLeftMArgin to leftMArgin plus 2dp short of the name. getWidth()
        // here is IMAGE_SIZE, as onMeasure sets it.
        if (this.isRTL) {
            if (this.albumName != null) {
                this.albumName?.layout((getWidth() - this.textLeftMArgin) - abs, this.IMAGE_SIZE + this.topMArgin, getWidth() - this.textLeftMArgin, (this.IMAGE_SIZE + this.topMArgin) + this.TEXT_HEIGHT)
            }
            if (this.albumCount != null) {
                this.albumCount?.layout(this.textLeftMArgin, this.IMAGE_SIZE + this.topMArgin, (getWidth() - this.textLeftMArgin) - abs - this.leftMArgin - dpToPx(2), (this.IMAGE_SIZE + this.topMArgin) + this.TEXT_HEIGHT)
                return
            }
            return
        }
        // In LTR, for a name text width t, the name spans 8dp to t+20dp (8 + t+2 + 10), and the
        // count spans t+22dp to IMAGE_SIZE.
        if (this.albumName != null) {
            this.albumName?.layout(this.textLeftMArgin, this.IMAGE_SIZE + this.topMArgin, (this.textLeftMArgin + abs) + this.leftMArgin, (this.IMAGE_SIZE + this.topMArgin) + this.TEXT_HEIGHT)
        }
        if (this.albumCount != null) {
            this.albumCount?.layout((this.textLeftMArgin + abs) + this.leftMArgin + dpToPx(2), this.IMAGE_SIZE + this.topMArgin, this.IMAGE_SIZE, (this.IMAGE_SIZE + this.topMArgin) + this.TEXT_HEIGHT)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (this.lineView != null) {
            this.lineView?.measure(MeasureSpec.makeMeasureSpec(this.IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pxToDp(1), MeasureSpec.EXACTLY))
        }
        if (this.lineView1 != null) {
            this.lineView1?.measure(MeasureSpec.makeMeasureSpec(this.IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pxToDp(1), MeasureSpec.EXACTLY))
        }
        if (this.photoImageView != null) {
            this.photoImageView?.measure(MeasureSpec.makeMeasureSpec(this.IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.IMAGE_SIZE, MeasureSpec.EXACTLY))
        }
        // The name's measure width is AT_MOST its text width plus 5dp, at a fixed TEXT_HEIGHT; the
        // bounds given in onLayout set its final size.
        val textWidth = MediaSender.getTextWidth(this.albumName?.text.toString(), this.albumName?.getPaint())
        if (this.albumName != null) {
            this.albumName?.measure(MeasureSpec.makeMeasureSpec(textWidth + dpToPx(5), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.TEXT_HEIGHT, MeasureSpec.EXACTLY))
        }
        // The count is measured the same way from its own text and paint.
        val textWidth2 = MediaSender.getTextWidth(this.albumCount?.text.toString(), this.albumCount?.paint ?: null)
        if (this.albumCount != null) {
            this.albumCount?.measure(MeasureSpec.makeMeasureSpec(textWidth2 + dpToPx(5), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.TEXT_HEIGHT, MeasureSpec.EXACTLY))
        }
        // The incoming specs are ignored, so the tile is always IMAGE_SIZE wide and topMArgin +
        // IMAGE_SIZE + TEXT_HEIGHT tall.
        setMeasuredDimension(this.IMAGE_SIZE, this.TEXT_HEIGHT + this.IMAGE_SIZE + this.topMArgin)
    }
}
