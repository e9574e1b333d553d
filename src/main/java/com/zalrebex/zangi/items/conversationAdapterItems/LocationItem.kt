/*
 * Shows a location message in a conversation as a rounded map thumbnail, an optional description
 * of up to two lines under it, and the message time. updateItem binds a message: it loads the map
 * from a PNG file named by the message id, or fetches it in the background first. It also fills
 * the description from the message text or through the adapter helper, and wires the click
 * handlers. onMeasure then sizes the image from the display size and stacks the description or
 * date row below it, and onLayout places each child from those measured sizes. Compact items never
 * create the image view, so image loading and map clicks do nothing for them.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.Engine
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.sms.ScreenMap
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import kotlin.math.min

/**
 * When isCompact is false, the init block fixes baseItemWidth to the image width plus padding and
 * creates the image view.
 */
class LocationItem(context: Context, isCompact: Boolean) : BaseItem(context) {
    private val imageLeftPadding = dpToPx(2)
    private val imageTopPadding = dpToPx(2)
    private val imageRightPadding = dpToPx(2)
    private val imageBottomPadding = dpToPx(2)
    private val descriptionLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0
    private val descriptionTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0
    private val descriptionRightPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0
    private val descriptionBottomPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0
    private var mLinkDescription: TextView? = null
    val options = RequestOptions()
    private var descriptionLayout: StaticLayout? = null
    private var imageView: ImageView? = null
    val radius = dpToPx(12)
    private val intActivitySizes = AppUtils.getActivityDisplaySize()
    /**
     * The image takes 75% of the shorter display side; for sides 1080 and 2340 that gives 810.
     */
    private val horizontalImageWidth = min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    /**
     * Dividing before multiplying truncates: 810 / 16 = 50, then 50 * 11 = 550, a little under the
     * exact 11/16 ratio.
     */
    private val horizontalImageHeight = horizontalImageWidth / 16 * 11
    private var descriptionPadding = 0

    /**
     * The layout computes the description's wrapped height at the given width for onMeasure; the
     * function always returns true.
     */
    private fun createDescriptionLayout(width: Int): Boolean {
        descriptionLayout = StaticLayout(linkDescription.text, 0, linkDescription.text.length, linkDescription.paint,
                width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        return true
    }

    /**
     * This is reached only through the linkDescription getter, so it runs at most once per item.
     * The view starts GONE, so measuring and layout skip it until something makes it visible.
     */
    private fun createLinkDescription() {
        mLinkDescription = TextView(context)
        linkDescription.id = R.id.location_row_link_description
        mLinkDescription?.maxLines = 2
        mLinkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_desc_text_color))
        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f)
        mLinkDescription?.visibility = View.GONE
        addView(linkDescription)
    }

    private fun createMapImage() {
        imageView = ImageView(context)
        imageView?.id = R.id.location_image_view
        imageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView)
    }

    /**
     * Accessing this getter creates the view, which is why onMeasure and onLayout test
     * mLinkDescription directly before using it.
     */
    private val linkDescription: TextView
        get(){
            if (mLinkDescription == null) createLinkDescription()
            return mLinkDescription!!
        }

    private fun loadImage(message: ZangiMessage) {
        // These options carry the rounded crop and the map placeholder into every Glide load
        // below.
        options.transform(CenterCrop(), RoundedCorners(radius))
            .placeholder(R.drawable.map)
        // The cached map for a message is the file named by its message id with a .png suffix in
        // the temp directory.
        val tempFilePath = StoragePaths.tempDir + message.msgId + ".png"
        val tempFile = File(tempFilePath)
        if (!tempFile.exists()) {
            // An incoming message starts a background save and shows the placeholder for now; the
            // real image appears on a later bind, once the file exists.
            if (message.isIncoming) {
                MainApplication.getExecutor().execute(MapImageSaveTask(message))
                Glide.with(MainApplication.getMainContext()).asBitmap().apply(options).load(R.drawable.map).into(imageView!!)
            } else {
                // Outgoing messages wait for the map image to be stored, falling back to the placeholder
                Thread(Runnable {
                    // future.get() blocks until the transport service finishes, which is why this
                    // runs on its own thread rather than the UI thread.
                    val future = MainApplication.getExecutor().submit(Callable { Engine.getInstance().transportService.loadLocationImage(message) })
                    try {
                        val res = future.get()
                        if (res as Boolean) {
                            BaseCallScreenFragment.navigationManager.runOnUiThread(Runnable {
                                // The item may have been rebound to another message while waiting,
                                // so the result is applied only if the msgId still matches.
                                if (this@LocationItem.message?.msgId != message.msgId) return@Runnable
                                Glide.with(MainApplication.getMainContext()).asBitmap().apply(options).load(tempFilePath).into(imageView!!)
                            })
                        } else {
                            BaseCallScreenFragment.navigationManager.runOnUiThread(Runnable {
                                if (this@LocationItem.message?.msgId != message.msgId) return@Runnable
                                Glide.with(MainApplication.getMainContext()).asBitmap().apply(options).load(R.drawable.map).into(imageView!!)
                            })
                        }
                    } catch (e1: InterruptedException) {
                        // If the wait is interrupted or the load throws, the error is only printed
                        // and whatever image is already showing stays.
                        e1.printStackTrace()
                    } catch (e1: ExecutionException) {
                        e1.printStackTrace()
                    }
                }, "Download Map Image").start()
            }
        } else {
            // A cached file exists, so it is loaded directly without any network work.
            Glide.with(context).asBitmap().apply(options).load(tempFilePath).into(imageView!!)
        }
    }

    /**
     * A tap on the bubble goes to bubbleClick. A tap on the image opens the map, except in
     * selection mode, where it goes to itemsOnClickFunctionality like other items. Long presses on
     * either return true, so they are consumed.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            return@setOnLongClickListener true
        }
        imageView?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                onMapClickHandler(message.msgInfo!!)
            }
        }
        imageView?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            return@setOnLongClickListener true
        }
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView) {
        // The message is stored before loading starts because the asynchronous image callback
        // compares its msgId against this field.
        this.message = message
        this.isLastMessage = isLast
        if (imageView != null) loadImage(message)
        // Non-empty text is shown as the description. A null or empty text leaves the description
        // for detectLocationAddress to fill.
        if (message.msg != null) {
            if (message.msg!!.isNotEmpty()) {
                linkDescription.visibility = View.VISIBLE
                linkDescription.text = message.msg
            } else {
                conversationAdapterHelper.detectLocationAddress(linkDescription, message)
            }
        } else {
            conversationAdapterHelper.detectLocationAddress(linkDescription, message)
        }
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        makeClickListeners(position, baseView, message)
        // Outgoing messages reserve left padding for a drawable beside the time; incoming ones set
        // it to 0 and use their own end padding.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height starts from the 2dp paddings above and below the image. Either the
        // description block or the date row is then added under the image.
        var totalHeight = imageTopPadding + imageBottomPadding
        imageView?.measure(horizontalImageWidth, horizontalImageHeight)
        totalHeight += horizontalImageHeight
        // The date is measured first because its width is taken out of the width available for the
        // description.
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        if (mLinkDescription != null && mLinkDescription!!.visibility == View.VISIBLE) {
            // The description width is the item width minus the description side paddings and the
            // date width, so text and time share the bottom row.
            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding - messageDate.measuredWidth)
            linkDescription.measure(MeasureSpec.makeMeasureSpec(descriptionLayout?.width ?: 0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, MeasureSpec.EXACTLY))
            val width = descriptionLayout?.width ?: messageDate.measuredWidth + 0 + descriptionLeftPadding + timeLeftPadding + timeRightPadding
            if (width < baseItemWidth) {
                totalHeight += linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
            } else {
                totalHeight += linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
            }
        } else {
            // With no visible description, only the date row and its bottom padding are added
            // under the image.
            totalHeight += messageDate.textHeightPaint + timeBottomPadding
        }
        baseItemHeight = totalHeight
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var imageTop = imageTopPadding
        var imageLeft = imageLeftPadding
        // Because baseItemWidth equals the image width plus both paddings, this right edge makes
        // the image exactly horizontalImageWidth wide.
        var imageRight = baseItemWidth - imageRightPadding
        var imageBottom = imageTop + horizontalImageHeight
        imageView?.layout(imageLeft, imageTop, imageRight, imageBottom)
        // The date is pinned to the bottom-right corner, inset by the time paddings.
        messageDate.layout(width - messageDate.measuredWidth - timeRightPadding, height - messageDate.measuredHeight - timeBottomPadding, width - timeRightPadding, height - timeBottomPadding)
        if (mLinkDescription != null && mLinkDescription!!.visibility == View.VISIBLE) {
            var descriptionLeft = descriptionLeftPadding
            var descriptionTop = imageBottom + descriptionTopPadding
            // The description ends where the date begins, so the two do not overlap.
            var descriptionRight = width - messageDate.measuredWidth - timeRightPadding

            var descriptionBottom = descriptionTop + linkDescription.measuredHeight + dpToPx(2)
            linkDescription.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom)
        }
    }

    /**
     * Splitting "40.1*44.5*" gives "40.1", "44.5" and "", and dropLastWhile removes the trailing
     * empty part. A value that has fewer than two parts or does not parse as numbers throws, is
     * logged, and no map screen opens.
     */
    private fun onMapClickHandler(locationUUID: String) {
        try {
            // Latitude and longitude are separated by '*'
            val locationArray = locationUUID.split("\\*".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lat = locationArray[0].toFloat()
            val lon = locationArray[1].toFloat()
            val intent = Intent(context, ScreenMap::class.java)
            intent.putExtra("latitude", lat)
            intent.putExtra("longitude", lon)
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.error("dddddddddd", e.message, e)
        }
    }

    init {
        if (!isCompact) {
            baseItemWidth = horizontalImageWidth + imageLeftPadding + imageRightPadding
            // isRTL comes from BaseItem and selects 120 or 40.
            descriptionPadding = if (isRTL) 120 else 40
            createMapImage()
        }
    }
}
