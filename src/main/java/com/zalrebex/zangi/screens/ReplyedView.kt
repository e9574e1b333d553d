/*
 * Builds a compact preview strip for a message being replied to: a vertical line at the start, an
 * optional thumbnail, and a container holding a bold one-line title above a one-line body. The
 * init block creates the children in a fixed order because each later child's layout rules point
 * at the ids of earlier ones. configureView is the main entry point: for each message type it
 * picks the thumbnail, its visibility and the body text, and it starts resolving the sender's
 * name. Name lookup runs on a background thread and posts the result back through the main
 * handler. The result is cached in the companion-level dynamicNameMap, which later configureView
 * calls read synchronously. getReplyWidth then estimates the strip's width from fixed margins plus
 * the measured width of the wider text.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.utils.DefaultStickerImageLoader
import com.zalrebex.zangi.screens.utils.StickerAssetLoader
import com.zalrebex.zangi.screens.widget.ReplyImageView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.UIUtils
import kotlin.jvm.internal.Ref

/**
 * A width above zero fixes the strip's width, and any other value makes it wrap its content.
 * smilesMap holds prepared Spanned bodies keyed by message id, and getReplyMessage consults it
 * before parsing emoji markup itself.
 */
class ReplyedView(context: Context, messageUrl: String?, width: Int, smilesMap: Map<String, Spanned>) : RelativeLayout(context) {
    /**
     * Created lazily in setContactAvatar, this caches the number chosen for each contact message
     * id, so later calls for the same message skip the search through its contact entries.
     */
    private var contactNumbersMap: HashMap<String, String>? = null
    private var replyImage: ReplyImageView? = null
    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    private var spannableMessage: CharSequence? = null
    /**
     * Exposed both as a JVM field and through
     * getTitleAndMessageContainer/setTitleAndMessageContainer. Replacing it after init does not
     * move the title and message views, because they were added to the original container.
     */
    @JvmField var titleAndMessageContainer: RelativeLayout? = null
    @JvmField var replyStartVerticalLine: View? = null
    private var smilesMap: Map<String, Spanned>
    /**
     * This 34dp value is used for the strip's height, its minimum height, and the default width
     * and height of the thumbnail.
     */
    private val imagesSize: Int = dpToPx(34)
    /**
     * Set by setMessage to the replied-to message. The rel getter reads its rel.
     */
    private var message: ZangiMessage? = null
    /**
     * Scratch rectangle reused by getTextWidth, so each call overwrites the previous measurement.
     */
    private var bounds = Rect()
    /**
     * The localized "you" label, shown as the title when the replied-to message is outgoing.
     */
    private var titleName: String = ""
    private var messageUrl: String? = null

    init {
        this.smilesMap = smilesMap
        titleName = context.resources.getString(R.string.you)
        this.messageUrl = messageUrl

        // Height is fixed at imagesSize. The RIGHT_OF rule only takes effect when the parent is a
        // RelativeLayout with a sibling carrying the mic_background id.
        val lp0 = LayoutParams(if (width > 0) width else LayoutParams.WRAP_CONTENT, imagesSize)
        lp0.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        lp0.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        layoutParams = lp0

        // Keeps the strip at least 34dp tall even when its children report a smaller height.
        minimumHeight = imagesSize
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_gray_full_trans))
        // Order matters here. The line must exist first because the image is placed after the
        // blue_line id. The image must exist before the container, which is positioned after the
        // image's id.
        createReplyStartVerticalLine()
        createReplyImage()
        createTitleAndMessageContainer()
    }

    /**
     * The thumbnail is centred within the strip and placed after the vertical line, with an 8dp
     * start margin.
     */
    private fun createReplyImage() {
        replyImage = ReplyImageView(getContext())
        replyImage!!.id = R.id.reply_image
        replyImage!!.avatarSizeType = AvatarSizeType.SMALL

        val lp: LayoutParams = LayoutParams(imagesSize, imagesSize)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)

        // From API 17, start/end rules are used so the layout mirrors in right-to-left locales.
        // Older versions fall back to fixed left/right rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.END_OF, R.id.blue_line)
        }
        else {
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
        }

        val margin = dpToPx(8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = margin
        }
        else {
            lp.leftMargin = margin
        }

        replyImage!!.layoutParams = lp
        addView(replyImage)
    }

    /**
     * The body is a single line placed below reply_title inside the container and ellipsized at
     * the end. It must be created after the title, because its BELOW rule refers to the title's
     * id.
     */
    private fun createReplyMessage() {
        replyMessage = TextView(context)
        replyMessage!!.id = R.id.reply_message

        val lp: LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.BELOW, R.id.reply_title)
        replyMessage!!.layoutParams = lp
        // The body is aligned toward the reading direction: END in right-to-left layouts, START
        // otherwise. It always sits at the bottom of its box.
        replyMessage!!.gravity = if (LayoutDirectionManager.isRtl()) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
        replyMessage!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.reply_title_text_size))
        replyMessage!!.maxLines = 1
        replyMessage!!.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        replyMessage!!.ellipsize = TextUtils.TruncateAt.END
        // Measuring with unspecified specs gives the view a measuredWidth before any layout pass.
        // setSpannableMessage uses that width as the ellipsize budget.
        replyMessage!!.measure(0, 0)
        titleAndMessageContainer?.addView(replyMessage)
    }

    /**
     * The line's width and height come from dimension resources and fall back to 0 if they cannot
     * be read. It is pinned to the start edge and centred vertically, with a 9dp start margin.
     */
    private fun createReplyStartVerticalLine() {
        replyStartVerticalLine = View(getContext())
        replyStartVerticalLine!!.id = R.id.blue_line
        val layoutParams = LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_width) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_height) ?: 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        else
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams.setVerticalMargin(dpToPx(2))
        val margin = dpToPx(9)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            layoutParams.marginStart = margin
        else
            layoutParams.leftMargin = margin
        replyStartVerticalLine!!.layoutParams = layoutParams
        replyStartVerticalLine!!.setBackgroundResource(R.drawable.reply_line_shape)
        addView(replyStartVerticalLine)
    }

    /**
     * The title sits at the top of the container as a bold, single, end-ellipsized line. Its text
     * is filled in later by configureView or by the asynchronous name lookup.
     */
    private fun createReplyTitle() {
        replyTitle = TextView(getContext())
        replyTitle!!.id = R.id.reply_title

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        replyTitle!!.layoutParams = layoutParams
        replyTitle!!.gravity = RelativeLayout.CENTER_VERTICAL
        replyTitle!!.maxLines = 1
        replyTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.reply_title_text_size))
        replyTitle!!.setTypeface(Typeface.DEFAULT_BOLD)
        replyTitle!!.ellipsize = TextUtils.TruncateAt.END
        replyTitle!!.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        this.titleAndMessageContainer?.addView(this.replyTitle)
    }

    /**
     * The container is 34dp tall, with a 10dp start margin, and is centred vertically in the
     * strip.
     */
    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)

        val lp: LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(34))

        // Because init calls createReplyImage first, replyImage is normally set here and the
        // container follows the thumbnail. The blue_line branch is used only when no thumbnail
        // exists yet.
        val image: View? = replyImage

        if (image != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.addRule(RelativeLayout.END_OF, image.id)
            }
            else {
                lp.addRule(RelativeLayout.RIGHT_OF, image.id)
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.addRule(RelativeLayout.END_OF, R.id.blue_line)
            }
            else {
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
            }
        }

        val margin = dpToPx(10)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = margin
        }
        else {
            lp.leftMargin = margin
        }
        lp.setVerticalMargin(dpToPx(7))
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        titleAndMessageContainer?.layoutParams = lp

        // Both children are added through the container, so it must already be assigned. The title
        // goes first because the message's BELOW rule refers to the title's id.
        createReplyTitle()
        createReplyMessage()
        addView(titleAndMessageContainer)
    }

    /**
     * The title is set in two steps. Outgoing replies show "you", and incoming ones show any name
     * cached in dynamicNameMap. setMessage then starts a background lookup whose posted result
     * replaces the title again. The image size and gravity are reset before the type switch,
     * because the contact and sticker branches change them and the view may be configured again
     * for a different message.
     */
    fun configureView(message: ZangiMessage) {
        // The sender is normalized the same way setName normalizes it. That keeps this lookup key
        // equal to the key the update runnables store in dynamicNameMap.
        val viewName = PhoneUtils.toPlusPrefixedNumber(message.replyMessage?.from)

        if (message.replyMessage != null && !message.replyMessage!!.isIncoming) {
            replyTitle?.text = titleName
        }
        else {
            if (dynamicNameMap!!.containsKey(viewName)) {
                replyTitle?.text = dynamicNameMap!![viewName]
            }
        }
        setMessage(message.replyMessage)
        replyImage?.layoutParams?.width = imagesSize
        replyImage?.layoutParams?.height = imagesSize
        replyImage?.gravity = Gravity.NO_GRAVITY

        // Each branch decides the thumbnail's visibility and source, and the body text. The body
        // falls back to a localized label when the message has no text of its own.
        when (message.replyMessage!!.messageType) {
            MessageType.file -> {
                replyImage?.visibility = VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                }
                else {
                    setSpannableMessage(context.getString(R.string.file_title))
                }
                if (replyImage != null) {
                    val fileType = message.replyMessage?.zangiFileInfo!!.fileType
                    replyImage!!.loadImageWithType(fileType, imagesSize, imagesSize)
                }
            }
            MessageType.text -> {
                // A text message with a link shows the link's preview image. The link title is
                // used unless it is empty or one of the marker values "NONE" or "faild", in which
                // case the message body is shown instead.
                if (message.replyMessage != null && message.replyMessage!!.zangiMessageInfo != null && message.replyMessage!!.zangiMessageInfo!!.hasLink == 1) {
                    replyImage?.visibility = VISIBLE
                    if (replyImage != null) {
                        replyImage!!.loadImageThumb(message.replyMessage?.imageUrl, imagesSize, imagesSize)
                    }
                    if (!TextUtils.isEmpty(message.replyMessage?.title) && message.replyMessage?.title != "NONE" && message.replyMessage?.title != "faild") {
                        setSpannableMessage(message.replyMessage?.title)
                    }
                    else {
                        setSpannableMessage(getReplyMessage(message))
                        // The typeface is set explicitly on every path because the italic style
                        // from the deleted-message branch would otherwise carry over when the view
                        // is configured again.
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.NORMAL)
                    }
                }
                else {
                    replyImage?.visibility = GONE
                    // A text reply with an empty body is shown as a deleted message, in italics.
                    if (TextUtils.isEmpty(message.replyMessage?.msg)) {
                        setSpannableMessage(context.resources.getString(R.string.deleted_message_title_for_reply_messages))
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.ITALIC)
                    }
                    else {
                        setSpannableMessage(getReplyMessage(message))
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.NORMAL)
                    }
                }
            }
            MessageType.image -> {
                replyImage?.visibility = VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                }
                else {
                    if (message.replyMessage!!.isGif) {
                        setSpannableMessage(context.getString(R.string.gif_message))
                    }
                    else {
                        setSpannableMessage(context.getString(R.string.photo_galery))
                    }
                }
                var imageName = ""
                // GIF thumbnails come from the local file for the remote path. The return skips
                // the cache-directory lookup below, which builds names like cacheDir + rel +
                // ".jpg".
                if (message.replyMessage!!.isGif) {
                    val gifFile = ImageFileUtils.getGifFile(message.replyMessage!!.fileRemotePath)
                    if (replyImage != null) {
                        replyImage!!.loadImageThumb(gifFile?.absolutePath, imagesSize, imagesSize)
                    }
                    return
                }
                else {
                    imageName = StoragePaths.getCacheDir() + message.replyMessage?.rel + ".jpg"
                }
                if (replyImage != null) {
                    replyImage!!.loadImageThumb(imageName, imagesSize, imagesSize)
                }
            }
            MessageType.location -> {
                replyImage?.visibility = VISIBLE
                replyImage?.defaultImageResId = R.drawable.map
                // Location previews are loaded as PNGs from the cache directory, named after the
                // message's rel. The map drawable is the default image.
                val imageName = StoragePaths.getCacheDir() + message.replyMessage?.rel + ".png"
                if (replyImage != null) {
                    replyImage!!.loadImageThumb(imageName, imagesSize, imagesSize)
                }
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                }
                else {
                    setSpannableMessage(context.getString(R.string.location_title))
                }
            }
            MessageType.video -> {
                replyImage?.visibility = VISIBLE
                val imageName = StoragePaths.getCacheDir() + message.replyMessage?.rel + ".jpg"
                if (replyImage != null) {
                    replyImage!!.loadImageThumb(imageName, imagesSize, imagesSize)
                }
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                }
                else {
                    setSpannableMessage(context.getString(R.string.vieo_galery))
                }
            }
            MessageType.contact -> {
                // Contact replies enlarge both the vertical line and the avatar to 40dp. The
                // avatar size is reset to imagesSize at the top of the next configureView call.
                replyStartVerticalLine?.layoutParams?.height = dpToPx(40)
                replyImage?.visibility = VISIBLE
                replyImage?.defaultImageResId = R.drawable.default_contact_avatar_big
                replyImage?.layoutParams?.width = dpToPx(40)
                replyImage?.layoutParams?.height = dpToPx(40)
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                }
                else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }
                if (message.replyMessage != null) {
                    setContactAvatar(message.replyMessage!!)
                }
            }
            // Voice replies have no thumbnail and always show the fixed voice label.
            MessageType.voice -> {
                replyImage?.visibility = GONE
                setSpannableMessage(context.getString(R.string.voice))
            }
            // The sticker id comes from the stored download record. Any failure while parsing it
            // leaves the id at 0. Ids of 2000 and above load the downloaded image file, ids from
            // 1000 to 1999 load by msgInfo, and 0 tries the bundled asset map before using the
            // default loader. Ids from 1 to 999 start no load here, so the sticker_loading default
            // stays in place. For example, an id of 1500 takes the msgInfo branch.
            MessageType.sticker -> {
                replyImage?.visibility = VISIBLE
                replyImage?.defaultImageResId = R.drawable.sticker_loading
                replyImage?.gravity = Gravity.CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))
                var stickerId = 0
                try {
                    stickerId = Integer.valueOf(Engine.getInstance().storageService.getStickerDownload(message.replyMessage?.msgInfo).stickerId)
                }
                catch (ignore: Exception) {
                }
                val stickerAssetLoader = StickerAssetLoader(context)
                if (replyImage != null) {
                    if (stickerId >= 2000) {
                        val path = ZangiEngine.getInstance().storageService.getStickerDownload(message.replyMessage?.msgInfo)
                        if (replyImage != null) {
                            replyImage!!.loadStickerWithId(path.getImageFileName(true), imagesSize, imagesSize)
                        }
                        return
                    }
                    if (stickerId >= 1000) {
                        replyImage!!.loadStickerWithId(message.replyMessage!!.msgInfo!!, imagesSize, imagesSize)
                        return
                    }
                    if (stickerId == 0) {
                        if (stickerAssetLoader.getStickerIdMap().containsKey(message.replyMessage?.msgInfo)) {
                            stickerAssetLoader.loadImage(stickerAssetLoader.getStickerIdMap()[message.replyMessage?.msgInfo], replyImage, 0)
                            return
                        }
                        else {
                            val defaultStickerImageLoader = DefaultStickerImageLoader(context)
                            defaultStickerImageLoader.loadImage(message.replyMessage, replyImage, R.drawable.sticker_loading)
                        }
                    }
                }
            }
            else -> {
                // Any other message type shows its text, or the deleted-message label when that
                // text is empty.
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                }
                else {
                    setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }
    }

    /**
     * There are three paths. Messages marked hasSmile == 0 return their raw text. Messages whose
     * id is absent from smilesMap are parsed here for emoji markup. Otherwise the prepared Spanned
     * is taken from smilesMap. Spans built on the second path are not stored back into smilesMap.
     */
    private fun getReplyMessage(message: ZangiMessage): CharSequence? {
        var replyMessage: CharSequence = ""

        if (message.replyMessage?.zangiMessageInfo != null && message.replyMessage!!.zangiMessageInfo!!.hasSmile == 0) {
            // Inside this method the local replyMessage shadows the field, so this.replyMessage is
            // needed to reach the body TextView.
            this.replyMessage!!.ellipsize = TextUtils.TruncateAt.END
            replyMessage = message.replyMessage!!.msg!!
        }
        else if (!this.smilesMap.containsKey(message.replyMessage?.msgId)) {
            val html = message.replyMessage?.msg
            val out = StringBuilder()
            // parseEmojisResult writes converted HTML into out and reports whether any emoji was
            // found. Only then is the text turned into a Spanned, with SmileGetterItem supplying
            // the images.
            val smileIns = SmileGetterItem.parseEmojisResult(html, out)
            if (smileIns) {
                val spanned = Html.fromHtml(out.toString(), SmileGetterItem(context.resources, false), null)
                replyMessage = spanned!!
                UIUtils.replaceImageSpans(out, spanned)
            }
            else {
                replyMessage = html ?: ""
                this.replyMessage!!.ellipsize = TextUtils.TruncateAt.END
            }
        }
        else {
            // This branch is reached only when containsKey found the id, so getValue has an entry
            // to return.
            replyMessage = smilesMap.getValue(message.replyMessage?.msgId!!)
        }
        return replyMessage
    }

    /**
     * Returns the pixel width of the view's whole current text, measured with its own paint. It
     * ignores padding and compound drawables.
     */
    private fun getTextWidth(textView: TextView?): Int {
        textView?.paint?.getTextBounds(textView.text.toString(), 0, textView.text?.length ?: 0, bounds)
        return bounds.width()
    }

    /**
     * Returns the id of the latest transport message for the current message's rel, or -1 when
     * there is none.
     */
    val rel: Long
        get() {
            val latestMessage = ZangiEngine.getInstance().transportService.getLatestMessage(message?.rel)
            return if (latestMessage != null) latestMessage.id else -1
        }

    fun getSmilesMap(): Map<String, Spanned> {
        return smilesMap
    }

    fun setSmilesMap(smilesMap: Map<String, Spanned>) {
        this.smilesMap = smilesMap
    }

    fun getTitleAndMessageContainer(): RelativeLayout? {
        return titleAndMessageContainer
    }

    fun setTitleAndMessageContainer(titleAndMessageContainer: RelativeLayout?) {
        this.titleAndMessageContainer = titleAndMessageContainer
    }

    fun getReplyStartVerticalLine(): View? {
        return replyStartVerticalLine
    }

    fun setReplyStartVerticalLine(replyStartVerticalLine: View?) {
        this.replyStartVerticalLine = replyStartVerticalLine
    }

    fun getMessage(): ZangiMessage? {
        return message
    }

    /**
     * A non-null message starts the asynchronous sender-name lookup for the title, and null clears
     * the title immediately. replyTitle must already exist, which init guarantees.
     */
    fun setMessage(message: ZangiMessage?) {
        if (message != null) {
            setName(message, replyTitle!!)
        }
        else {
            replyTitle!!.text = ""
        }

        this.message = message
    }

    /**
     * The contact number is chosen in this order: the cached value for the message id; otherwise
     * the first entry flagged zangi, using its fullNumber or, if that is empty, its number;
     * otherwise the first entry's fullNumber, then its number. For example, with entries A (not
     * zangi) and B (zangi, empty fullNumber, number "2"), the result is "2". The choice is cached,
     * with null stored as "". A message with no contact entries uses "".
     */
    private fun setContactAvatar(message: ZangiMessage) {
        if (contactNumbersMap == null) contactNumbersMap = HashMap()
        var contact: String? = null
        val fullNumber = contactNumbersMap!![message.msgId]
        if (null != fullNumber) {
            contact = contactNumbersMap!![message.msgId]
        }
        else if (message.contactMessageInfo.isNotEmpty()) {
            val contactMessageInfos = message.contactMessageInfo
            var fullNumber: String? = ""
            // prefer the first contact that uses the app
            for (i in contactMessageInfos.indices) {
                val isZngi = contactMessageInfos[i].zangi
                if (isZngi == true) {
                    fullNumber = contactMessageInfos[i].fullNumber
                    if (fullNumber == null || "" == fullNumber) fullNumber = contactMessageInfos[i].number
                    break
                }
            }
            if (fullNumber == null || "" == fullNumber) fullNumber = contactMessageInfos[0].fullNumber
            if (fullNumber == null || "" == fullNumber) fullNumber = contactMessageInfos[0].number
            contact = fullNumber
            contactNumbersMap!![message.msgId!!] = contact ?: ""
        }
        else {
            contact = ""
        }
        val msg = message.msg
        if (contact != null) {
            msg?.contains(contact)
        }
        if (replyImage != null) {
            replyImage!!.loadAvatar(contact ?: "")
        }
    }

    /**
     * A new thread is started on each call. The shared ObjectRef starts as the normalized number
     * and carries the resolved name from the background thread to the main-thread update.
     */
    private fun setName(message: ZangiMessage, textView: TextView) {
        val number = PhoneUtils.toPlusPrefixedNumber(message.from)
        val n = Ref.ObjectRef<String>()
        n.element = number
        val contactNameLoader = ContactNameLoader(number, n, textView)
        val thread = Thread(contactNameLoader)
        thread.start()
    }

    /**
     * Emojis are converted to images scaled to 18dp and matched to the body's font metrics. The
     * result is then ellipsized to the body's measured content width. When ellipsize returns
     * empty, as can happen while that width is still near zero, the unprocessed string is set
     * instead and the TextView's own END ellipsizing applies.
     */
    private fun setSpannableMessage(string: CharSequence?) {
        val result = IntArray(1)
        val body: CharSequence? = Emoji.processEmojis(string, replyMessage?.paint?.getFontMetricsInt(), false, AppUtils.scaleDpToPx(18), result)
        val paint = replyMessage?.paint
        val width = replyMessage!!.measuredWidth - replyMessage!!.paddingRight - replyMessage!!.paddingLeft
        val ellipsized = TextUtils.ellipsize(body, paint, width.toFloat(), TextUtils.TruncateAt.END)
        if (TextUtils.isEmpty(ellipsized)) this.replyMessage!!.text = string else this.replyMessage!!.text = ellipsized
    }

    /**
     * The base width is 35dp of fixed spacing (15 + 10 + 10). A visible thumbnail adds 34dp plus a
     * 10dp gap. A rough estimate, text size times character count, picks whether the title or the
     * message is wider, and only that one is measured exactly. For example, a 14px title of 5
     * characters (70) against a 14px message of 20 characters (280) measures the message.
     */
    fun getReplyWidth(): Int {
        var width = dpToPx(15) + dpToPx(10) + dpToPx(10)
        if (replyImage != null && replyImage!!.visibility == VISIBLE) {
            width = width + imagesSize + dpToPx(10)
        }

        val replyTitleSize = replyTitle!!.textSize.toInt() * replyTitle!!.text!!.length
        val replyMessageSize = replyMessage!!.textSize.toInt() * replyMessage!!.text!!.length
        var len: Int
        len = if (replyTitleSize > replyMessageSize) {
            getTextWidth(replyTitle)
        }
        else {
            getTextWidth(replyMessage)
        }
        return width + len
    }

    /**
     * Runs off the main thread and resolves the sender's name in this order: the user's own
     * profile gives "you"; a device contact found by number gives its name; any other profile
     * gives its display name, or its key when that is null; otherwise the number itself stays.
     * Each outcome is posted to the main handler, so that views are touched only there.
     */
    private inner class ContactNameLoader(private val number: String?, private val nameRef: Ref.ObjectRef<String>, private val titleView: TextView) : Runnable {

        override fun run() {
            val profile = Engine.getInstance().zangiProfileService.getProfile(number)
            val myProfile = Engine.getInstance().zangiProfileService.myProfile
            if (profile != null && myProfile != null && profile.key == myProfile.key) {
                nameRef.element = context!!.resources.getString(R.string.you)
                MainApplication.getMainHandler().post(YouNameUpdate())
            }
            else {
                val contact = Engine.getInstance().connectionService.findContactByNumber(number)
                if (contact != null) {
                    nameRef.element = contact.name
                    MainApplication.getMainHandler().post(ContactNameUpdate())
                }
                else {
                    if (profile != null) {
                        val key = profile.key
                        nameRef.element = ProfileService.getProfileDisplayName(profile, key)
                        if (nameRef.element == null) {
                            nameRef.element = key
                        }
                        MainApplication.getMainHandler().post(ProfileNameUpdate())
                    }
                    else {
                        MainApplication.getMainHandler().post(NumberNameUpdate())
                    }
                }
            }
        }

        /**
         * ContactNameUpdate, ProfileNameUpdate, NumberNameUpdate and YouNameUpdate all behave the
         * same way on the main thread. Each sets the title to the resolved name and records it in
         * dynamicNameMap under the normalized number, which configureView reads on later calls.
         */
        private inner class ContactNameUpdate : Runnable {
            override fun run() {
                titleView.text = nameRef.element
                dynamicNameMap?.put(number!!, nameRef.element!!)
            }
        }

        private inner class ProfileNameUpdate : Runnable {
            override fun run() {
                titleView.text = nameRef.element
                dynamicNameMap?.put(number!!, nameRef.element!!)
            }
        }

        private inner class NumberNameUpdate : Runnable {
            override fun run() {
                titleView.text = nameRef.element
                dynamicNameMap?.put(number!!, nameRef.element!!)
            }
        }

        private inner class YouNameUpdate : Runnable {
            override fun run() {
                titleView.text = nameRef.element
                dynamicNameMap?.put(number!!, nameRef.element!!)
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and keyed by the plus-prefixed number. It is written by the
         * posted update runnables and read synchronously in configureView, so a name resolved once
         * appears immediately for later replies from the same sender.
         */
        var dynamicNameMap: HashMap<String, String>? = HashMap()
    }
}
