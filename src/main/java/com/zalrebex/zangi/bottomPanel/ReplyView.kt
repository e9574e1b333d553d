/*
 * Shows a one-line preview of the message being replied to, above the composer, as a
 * RelativeLayout: a reply icon, an optional 34dp thumbnail, a container with a coloured line, the
 * sender's name and the preview text, and a close button. The constructor builds the child views
 * once, choosing from the message type ordinal and URL whether a thumbnail slot exists.
 * configureView then fills those views for a concrete message: setMessage sets the title and
 * height, and each message type picks its own preview text and image source. The sender name is
 * resolved on a worker thread and posted back to the main handler. The preview text is applied in
 * a post so the message TextView has been measured.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.LayoutUtils
import com.zalrebex.zangi.screens.utils.DefaultStickerImageLoader
import com.zalrebex.zangi.screens.utils.FileIconGenerator
import com.zalrebex.zangi.screens.utils.MessageImageLoader
import com.zalrebex.zangi.screens.utils.StickerAssetLoader
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileInputStream

/**
 * msgTypeOrdinal is compared against MessageType.value in init, and a non-empty messageUrl also
 * requests a thumbnail; both are only read during construction.
 */
class ReplyView(context: Context, private var msgTypeOrdinal: Int, private var messageUrl: String?) : RelativeLayout(context) {
    private var replyCancel: ImageView? = null
    private var replayedViewLineView: View? = null
    private var replyIcon: ImageView? = null
    private var replyImage: ImageView? = null
    private val bottomLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val message: ZangiMessage? = null
    /**
     * Must be assigned before the close button can be tapped, because the click handler
     * dereferences it with !!.
     */
    var delegate: ReplyDelegate? = null
    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    /**
     * Result of SmileGetterItem.parseEmojisResult for the current message; true selects the taller
     * reply_view_height_for_smile height in setMessage.
     */
    var isEmojy = false
    private var spannableMessage: CharSequence? = null
    private var lineAndTitleAndMessageContainer: RelativeLayout? = null

    /**
     * Decodes the file at path as ARGB_8888 and passes it to ImageFileUtils.cropToRoundedSquare.
     * Any exception, including the one File throws for a null path or a missing file, is printed
     * and null is returned, so callers' setImageBitmap(null) leaves the slot empty.
     */
    private fun getBitmap(path: String?): Bitmap? {
        try {
            val f = File(path)
            val options = BitmapFactory.Options()
            options.outWidth = 34.dpToPx()
            options.outHeight = 34.dpToPx()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bitmap = BitmapFactory.decodeStream(FileInputStream(f), null, options)
            return ImageFileUtils.cropToRoundedSquare(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Receives the close-button tap so the owner can remove the reply panel and drop the pending
     * reply.
     */
    interface ReplyDelegate {
        fun replyCancelButtonClick()
    }

    /**
     * Child creation order matters: replyImage must exist before
     * createLineAndTitleAndMessageContainer runs, because that method anchors the container to
     * replyImage's id and otherwise falls back to fixed margins.
     */
    init {
        // dispatchDraw reads this width back to keep the bottom line inside the view's bounds.
        bottomLinePaint.strokeWidth = 0.7f.dpToPxFloat()
        bottomLinePaint.color = context.resources?.getColor(R.color.color_light_gray) ?: Color.LTGRAY

        // Starts at the smile height; setMessage later switches the height per message.
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            context.resources.getDimensionPixelOffset(R.dimen.reply_view_height_for_smile)
        )
        // END_OF, ALIGN_PARENT_START and marginStart were added in API 17, so older releases get
        // the physical left/right equivalents throughout this class.
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.END_OF, R.id.mic_background)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        }
        setLayoutParams(params)

        // Lower bound on height, applied even when setMessage changes the layout height.
        minimumHeight = context.resources?.getDimensionPixelOffset(R.dimen.reply_view_height) ?: 0
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_gray_full_trans))

        createReplyIcon()
        // Thumbnail-bearing types get an image slot; voice, text and the fallback branch in
        // configureView have none unless messageUrl is set.
        if (msgTypeOrdinal == MessageType.image.value
            || msgTypeOrdinal == MessageType.video.value
            || msgTypeOrdinal == MessageType.location.value
            || msgTypeOrdinal == MessageType.contact.value
            || msgTypeOrdinal == MessageType.file.value
            || msgTypeOrdinal == MessageType.sticker.value
        ) {
            createReplyImage()
        }
        if (!TextUtils.isEmpty(messageUrl)) {
            createReplyImage()
        }
        createLineAndTitleAndMessageContainer()
        createReplyCancel()
    }

    /**
     * With a thumbnail the container sits after it with an 11dp start margin, e.g. icon at 13dp
     * plus 20dp wide, image at 61dp plus 34dp wide, so the text block starts at 106dp. Without a
     * thumbnail it uses a fixed 52dp start and 4dp top margin. In both cases the end margin comes
     * from conversation_bottom_sheet_right_margin.
     */
    private fun createLineAndTitleAndMessageContainer() {
        lineAndTitleAndMessageContainer = RelativeLayout(context)
        val containerParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        replyImage?.let {
            if (Build.VERSION.SDK_INT >= 17) {
                containerParams.addRule(RelativeLayout.END_OF, it.id)
            } else {
                containerParams.addRule(RelativeLayout.RIGHT_OF, it.id)
            }
            val startMargin = 11.dpToPx()
            if (Build.VERSION.SDK_INT >= 17) {
                containerParams.marginStart = startMargin
            } else {
                containerParams.leftMargin = startMargin
            }
            val endMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            LayoutUtils.setEndMarginPx(containerParams, endMargin)
        } ?: run {
            containerParams.setMargins(
                52.dpToPx(),
                4.dpToPx(),
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin),
                0
            )
        }
        // Centres the whole line, title and message block vertically inside the reply view.
        containerParams.addRule(RelativeLayout.CENTER_VERTICAL)
        lineAndTitleAndMessageContainer?.layoutParams = containerParams
        createReplyLineView()
        createReplyTitle()
        createReplyMessage()
        addView(lineAndTitleAndMessageContainer)
    }

    /**
     * A 36dp square close button pinned to the parent's end with a 9dp end margin. It is added
     * last, so it draws over the text container if they overlap.
     */
    private fun createReplyCancel() {
        replyCancel = ImageView(context)
        val paramsCancel = LayoutParams(36.dpToPx(), 36.dpToPx())
        if (Build.VERSION.SDK_INT >= 17) {
            paramsCancel.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            paramsCancel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        paramsCancel.addRule(RelativeLayout.CENTER_VERTICAL)
        LayoutUtils.setEndMarginPx(paramsCancel, 9.dpToPx())
        replyCancel?.layoutParams = paramsCancel
        replyCancel?.setImageResource(R.drawable.ic_close_action)
        replyCancel?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        replyCancel?.setOnClickListener {
            // Throws if delegate was never set.
            delegate!!.replyCancelButtonClick()
        }
        addView(replyCancel)
    }

    /**
     * A 20dp-wide icon at a 13dp start margin. Its 10dp bottom margin lifts it above the true
     * centre line.
     */
    private fun createReplyIcon() {
        replyIcon = ImageView(context)
        replyIcon?.id = R.id.reply_icon
        val paramsIcon = LayoutParams(20.dpToPx(), LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= 17) {
            paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }

        paramsIcon.addRule(RelativeLayout.CENTER_VERTICAL)
        val startMargin = 13.dpToPx()
        if (Build.VERSION.SDK_INT >= 17) {
            paramsIcon.marginStart = startMargin
        } else {
            paramsIcon.leftMargin = startMargin
        }
        paramsIcon.bottomMargin = 10.dpToPx()
        replyIcon?.layoutParams = paramsIcon
        replyIcon?.setImageResource(R.drawable.reply_panel_icon)
        addView(replyIcon)
    }

    /**
     * A 34dp square at a 61dp start margin, cropped to fill. Its id is the anchor the text
     * container uses for END_OF or RIGHT_OF.
     */
    private fun createReplyImage() {
        replyImage = ImageView(context)
        replyImage?.id = R.id.reply_image
        val imageParams = LayoutParams(34.dpToPx(), 34.dpToPx())
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val startMargin = 61.dpToPx()
        if (Build.VERSION.SDK_INT >= 17) {
            imageParams.marginStart = startMargin
        } else {
            imageParams.leftMargin = startMargin
        }
        replyImage?.layoutParams = imageParams
        replyImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(replyImage)
    }

    /**
     * A 2dp by 36dp bar whose id, reply_blue_line, is the anchor for both the title and the
     * message via RIGHT_OF.
     */
    private fun createReplyLineView() {
        replayedViewLineView = View(context)
        replayedViewLineView?.id = R.id.reply_blue_line
        val paramsLine = LayoutParams(2.dpToPx(), 36.dpToPx())
        paramsLine.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        paramsLine.addRule(RelativeLayout.CENTER_VERTICAL)
        replayedViewLineView?.layoutParams = paramsLine
        replayedViewLineView?.setBackgroundResource(R.drawable.reply_line_shape)
        lineAndTitleAndMessageContainer?.addView(replayedViewLineView)
    }

    /**
     * Fills the remaining width below the title. The single line is ellipsized at the end, and
     * gravity follows LayoutDirectionManager so RTL text aligns to the end.
     */
    private fun createReplyMessage() {
        replyMessage = TextView(context)
        replyMessage?.id = R.id.reply_message
        val paramsMessage = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        paramsMessage.addRule(RelativeLayout.CENTER_VERTICAL)
        paramsMessage.addRule(RelativeLayout.BELOW, R.id.reply_title)
        paramsMessage.addRule(RelativeLayout.RIGHT_OF, R.id.reply_blue_line)
        paramsMessage.leftMargin = 14.dpToPx()
        replyMessage?.layoutParams = paramsMessage
        replyMessage?.gravity = if (LayoutDirectionManager.isRtl()) Gravity.END or Gravity.BOTTOM
        else Gravity.START or Gravity.BOTTOM
        replyMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_message_text_size))
        replyMessage?.ellipsize = TextUtils.TruncateAt.END
        replyMessage?.maxLines = 1
        replyMessage?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // An unspecified measure gives the TextView a measured size before first layout;
        // setSpannableMessage reads measuredWidth when it ellipsizes.
        replyMessage?.measure(0, 0)
        lineAndTitleAndMessageContainer?.addView(replyMessage)
    }

    /**
     * A single bold line next to the coloured bar, holding the sender name that setName fills in
     * asynchronously.
     */
    private fun createReplyTitle() {
        replyTitle = TextView(context)
        replyTitle?.id = R.id.reply_title
        val paramsTitle = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        paramsTitle.addRule(RelativeLayout.CENTER_VERTICAL)
        paramsTitle.addRule(RelativeLayout.RIGHT_OF, R.id.reply_blue_line)
        paramsTitle.leftMargin = 14.dpToPx()
        replyTitle?.layoutParams = paramsTitle
        replyTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyTitle?.maxLines = 1
        replyTitle?.typeface = Typeface.SANS_SERIF
        // Replaces the SANS_SERIF assignment above, so the bold default typeface is what takes
        // effect.
        replyTitle?.typeface = Typeface.DEFAULT_BOLD
        replyTitle?.ellipsize = TextUtils.TruncateAt.END
        replyTitle?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        lineAndTitleAndMessageContainer?.addView(replyTitle)
    }

    /**
     * Picks a phone number for the avatar. It takes the first entry flagged zangi, using
     * fullNumber and falling back to number, and if that yields nothing it tries entry 0's
     * fullNumber, then its number. Example: [A(zangi=false, fullNumber="+1"), B(zangi=true,
     * fullNumber="", number="55")] gives "55". A null or empty list leaves "", which the loader
     * receives with the default contact avatar drawable.
     */
    private fun setContactAvatar(message: ZangiMessage) {
        var number: String? = ""
        if (message?.contactMessageInfo != null && message?.contactMessageInfo!!.isNotEmpty()) {
            val count = message?.contactMessageInfo!!.size
            for (i in 0 until count) {
                if (message?.contactMessageInfo!![i].zangi == true) {
                    number = message?.contactMessageInfo!![i].fullNumber
                    if (number == null || number == "") {
                        number = message?.contactMessageInfo!![i].number
                    }
                    break
                }
            }
            if (number == null || number == "") {
                number = message?.contactMessageInfo!![0].fullNumber
            }
            if (number == null || number == "") {
                number = message?.contactMessageInfo!![0].number
            }
        }
        AvatarImageLoader.loadImage(context, replyImage, number ?: "", null, false, R.drawable.ic_default_contact_avatar)
    }

    /**
     * setMessage runs first so the title and height are set before the per-type content. The
     * location and sticker branches dereference replyImage with !!, so the view must have been
     * constructed with an ordinal that created the image slot.
     */
    fun configureView(message: ZangiMessage, charSequence: CharSequence) {
        setMessage(message)
        when (message.messageType) {
            MessageType.text -> {
                // Text messages may still carry an image path, decoded into the thumbnail when the
                // slot exists.
                val path = message.imageUrl
                if (path != null) {
                    replyImage?.setImageBitmap(getBitmap(path))
                }
                // The caller-supplied charSequence is shown unless extra holds a value other than
                // empty, "NONE" or "faild", in which case extra is shown instead.
                if (TextUtils.isEmpty(message.extra) || message.extra == "NONE" || message.extra == "faild") {
                    setSpannableMessage(charSequence)
                } else {
                    setSpannableMessage(message.extra)
                }

            }

            // Caption first; otherwise a GIF or photo label. The thumbnail comes from the
            // message's thumb path.
            MessageType.image -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    if (message.isGif) {
                        setSpannableMessage(context.getString(R.string.gif_message))
                    } else {
                        setSpannableMessage(context.getString(R.string.photo_galery))
                    }
                }
                replyImage?.setImageBitmap(getBitmap(message.getThumbPath()))
            }

            MessageType.video -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.vieo_galery))
                }
                replyImage?.setImageBitmap(getBitmap(message.getThumbPath()))
            }

            MessageType.contact -> {
                setContactAvatar(message)
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }
            }

            MessageType.location -> {
                // Glide loads a PNG named after msgId from the temp directory, showing the map
                // drawable until then. It is centre-cropped with 6px rounded corners.
                val imgOptions = RequestOptions()
                imgOptions.placeholder(R.drawable.map)
                imgOptions.transforms(CenterCrop(), RoundedCorners(6))
                val imagePath = StoragePaths.getTempDir() + message.msgId + ".png"
                val thumbnailBuilder = Glide.with(context).asBitmap()
                thumbnailBuilder.apply(imgOptions)
                thumbnailBuilder.load(imagePath)
                thumbnailBuilder.into(replyImage!!)

                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.location_title))
                }
            }

            MessageType.file -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.file_title))
                }
                // fileType may be null through the safe call. The icon is generated for the
                // resulting extension type and cropped to a circle.
                val fileExtensionType: FileExtensionType =
                    ImageFileUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
                val generator = FileIconGenerator(context)
                val icon = AppUtils.toCircleBitmap(generator.generateIcon(fileExtensionType, context))
                replyImage?.setImageBitmap(icon)
            }

            // Voice replies show only a label; no image is set here.
            MessageType.voice -> {
                setSpannableMessage(context.getString(R.string.voice))
            }
            MessageType.sticker -> {
                // FIT_CENTER keeps the whole sticker visible instead of cropping it like the other
                // thumbnails.
                replyImage?.scaleType = ImageView.ScaleType.FIT_CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))

                // The bucket number decides which loader is used for the sticker
                var i = 0
                // A failed lookup or a non-numeric stickerId leaves i at 0, which routes to the
                // map-or-default path below.
                try {
                    val storageStickerDownload =
                        Engine.getInstance().getStorageService().getStickerDownload(message.msgInfo)
                    i = Integer.valueOf(storageStickerDownload.stickerId)
                } catch (e: Exception) {
                }

                val stickerAssetLoader = StickerAssetLoader(context)
                // Ranges: 2000 and above use MessageImageLoader, 1000 to 1999 load from assets by
                // msgInfo, and 0 looks msgInfo up in the asset id map before using
                // DefaultStickerImageLoader. Ids from 1 to 999 and negatives match no branch and
                // load nothing. Example: stickerId "1500" goes to the asset loader.
                when {
                    i >= 2000 -> {
                        val imageLoader = MessageImageLoader(context)
                        imageLoader.loadImage(message, replyImage, R.drawable.sticker_loading)
                    }
                    i >= 1000 -> {
                        stickerAssetLoader.loadImage(message.msgInfo, this.replyImage, 0)
                    }
                    i == 0 -> {
                        val url = message.msgInfo
                        if (stickerAssetLoader.getStickerIdMap().containsKey(url)) {
                            stickerAssetLoader.loadImage(stickerAssetLoader.getStickerIdMap()[url]!!, this.replyImage, 0)
                        } else {
                            val imageLoader = DefaultStickerImageLoader(context)
                            imageLoader.loadImage(message, replyImage, R.drawable.sticker_loading)
                        }
                    }
                }
                // Resets the image height to 34dp after the loader has been started.
                replyImage!!.layoutParams.height = 34.dpToPx()
            }
            else -> {
                // Covers every other type: caption if present, otherwise the deleted-message
                // label.
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }
    }

    /**
     * A null message only clears the title and leaves the height unchanged. Heights come from the
     * application context's resources, with 0 if resources are unavailable. layoutParams may be
     * null before the view is attached, in which case the height is not changed.
     */
    fun setMessage(message: ZangiMessage?) {
        if (message != null) {
            setName(message, replyTitle!!)
            val builder = StringBuilder()
            val empty: Boolean = SmileGetterItem.parseEmojisResult(message.msg, builder)
            isEmojy = empty

            if (isEmojy) {
                layoutParams?.height =
                    (MainApplication.getAppContext().getResources()?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0)
            } else {
                layoutParams?.height =
                    (MainApplication.getAppContext().getResources()?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0)
            }
        } else {
            replyTitle!!.text = ""
        }
    }

    /**
     * Name precedence on a background thread: the user's own profile shows the "you" string;
     * otherwise a matching contact's name; otherwise the profile display name or its key;
     * otherwise the plus-prefixed number. Every outcome is posted to the main handler because the
     * TextView may only be touched on the UI thread.
     */
    private fun setName(zangiMessage: ZangiMessage, titleView: TextView) {
        Thread {
            var msisdn = PhoneUtils.toPlusPrefixedNumber(zangiMessage.from)
            var name: String? = msisdn
            val profileService = Engine.getInstance().zangiProfileService
            val profileToUse: Profile? = profileService.getProfile(msisdn)
            val myProfile: Profile? = Engine.getInstance().zangiProfileService.getMyProfile()

            // Own-message detection compares profile keys, so both profiles must be found;
            // return@Thread skips the contact lookup.
            if (profileToUse != null && myProfile != null && profileToUse.key.equals(myProfile.key)) {
                name = getContext()!!.resources.getString(R.string.you)
                MainApplication.getMainHandler().post { titleView.text = name }
                return@Thread
            }

            val contactInfo = ContactsManager.findContactByNumber(msisdn)
            if (contactInfo != null) {
                name = contactInfo.name
                MainApplication.getMainHandler().post { titleView.text = name }
            } else {
                if (profileToUse != null) {
                    val key = profileToUse.key
                    name = ProfileService.getProfileDisplayName(profileToUse, key)
                    if (name == null) {
                        name = key
                    }
                    MainApplication.getMainHandler().post { titleView.text = name }
                } else {
                    MainApplication.getMainHandler().post { titleView.text = name }
                }
            }
        }.start()
    }

    /**
     * Runs as a post on replyMessage so it uses the measured width at that time. Emoji are
     * replaced at 18dp, then the result is ellipsized to the width minus horizontal padding.
     */
    private fun setSpannableMessage(text: CharSequence?) {
        replyMessage?.post {
            val lines = IntArray(1)
            var spanned: CharSequence? = text
            spanned = Emoji.replaceEmoji(spanned, replyMessage?.paint?.fontMetricsInt, false, AppUtils.scaleDpToPx(18), lines)
            var string = TextUtils.ellipsize(
                spanned,
                replyMessage?.paint,
                (replyMessage!!.measuredWidth - replyMessage!!.paddingRight - replyMessage!!.paddingLeft).toFloat(),
                TextUtils.TruncateAt.END
            )
            // TextUtils.ellipsize returns an empty string when not even the ellipsis fits, for
            // example when the width is still 0. The raw text is then set and the TextView's own
            // END ellipsizing applies, without the emoji replacement.
            if (TextUtils.isEmpty(string)) {
                replyMessage!!.text = text
            } else {
                replyMessage!!.text = string
            }
        }
    }

    /**
     * Draws the divider after the children so it sits on top. The y position is offset by half the
     * stroke so the whole stroke stays inside the view: with height 100px and a 2px stroke the
     * line is drawn at y=99.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        canvas?.drawLine(
            0f,
            height - bottomLinePaint.strokeWidth * 0.5f,
            width.toFloat(),
            height - bottomLinePaint.strokeWidth * 0.5f,
            bottomLinePaint
        )
    }
}
