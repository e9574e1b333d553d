package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import java.io.IOException
import kotlin.math.max

/**
 * A sticker message's cell content: the sticker named in the message's info, drawn without a
 * bubble, with the time under it. Bundled stickers come from the assets, downloaded ones from the
 * stickers folder, as in the sticker panel.
 */
class StickerItem(context: Context, deferView: Boolean) : BaseItem(context) {
    /**
     * A 130dp square; onMeasure forces the image to exactly this size, whatever the bitmap's own
     * size.
     */
    private val stickerSize = dpToPx(130)
    private val timeTopPadding = dpToPx(2)
    /**
     * The cell is at least this wide, so the sender's name above the sticker fits.
     */
    private var contactNameWith = 0
    private val imageView = ImageView(context)

    init {
        imageView.id = R.id.item
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(imageView)
    }

    fun setContactNameWith(width: Int) {
        contactNameWith = width
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView) {
        this.message = message
        this.isLastMessage = isLast
        this.baseView = java.lang.ref.WeakReference(baseView)
        messageDate.text = getDate(message)
        // Cleared first, so a reused cell does not show the previous message's sticker while this
        // one loads.
        imageView.setImageBitmap(null)
        // A message without info keeps the empty image.
        message.msgInfo?.let { stickerLoader.loadImage(it, imageView, 0) }
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        setOnClickListener { delegate?.bubbleClick(position, baseView, message) }
        imageView.setOnClickListener { delegate?.bubbleClick(position, baseView, message) }
        // One listener serves both the cell and the image, so a long press anywhere on the sticker
        // reaches the adapter the same way.
        val longClick = OnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        setOnLongClickListener(longClick)
        imageView.setOnLongClickListener(longClick)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        imageView.measure(MeasureSpec.makeMeasureSpec(stickerSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(stickerSize, MeasureSpec.EXACTLY))
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        // For example, a 130dp sticker at density 1 is 130px; with a 150px name the cell is 150px
        // wide.
        baseItemWidth = max(stickerSize, contactNameWith)
        baseItemHeight = stickerSize + timeTopPadding + messageDate.measuredHeight + timeBottomPadding
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Outgoing stickers sit at the right edge; incoming ones, and cells without a message, sit
        // at the left. The time is always right-aligned.
        val imageLeft = if (message?.isIncoming == false) width - stickerSize else 0
        imageView.layout(imageLeft, 0, imageLeft + stickerSize, stickerSize)
        val dateTop = stickerSize + timeTopPadding
        messageDate.layout(width - messageDate.measuredWidth - timeRightPadding, dateTop, width - timeRightPadding, dateTop + messageDate.measuredHeight)
    }

    companion object {
        /**
         * One loader is shared by every sticker cell.
         */
        private val stickerLoader = object : ImageLoader(MainApplication.getMainContext(), true) {
            override fun processBitmap(data: Any?): Bitmap? {
                val name = data.toString()
                return try {
                    // The bundled sticker is tried first in the assets; any IOException there
                    // falls back to the downloaded file.
                    MainApplication.getMainContext().assets.open(ImageFileUtils.getStickersFolder(MainApplication.getMainContext()) + "/" + name + ".png").use { BitmapFactory.decodeStream(it) }
                } catch (e: IOException) {
                    // ".png" is added only when the name lacks it. The folder is the name's first
                    // four characters (the whole name if shorter), then the density folder.
                    val fileName = if (name.endsWith(".png")) name else "$name.png"
                    // decodeFile returns null when the file is missing or unreadable, which leaves
                    // the image empty.
                    BitmapFactory.decodeFile(StoragePaths.getStickersDir() + name.take(4) + "/" + ImageFileUtils.getDensityQualifier() + "/" + fileName)
                }
            }
        }
    }
}
