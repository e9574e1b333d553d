/*
 * Builds the overlay controls of a chat media item, such as the progress ring, buttons, badge and
 * size labels, and switches their visibility as a file transfer starts, advances, fails or
 * finishes. Each control is created only on first access through its getter, which adds it to this
 * layout; the nullable m-prefixed fields let code hide a control without creating it. Transfer
 * events arrive through TransferListener, which filters by message id and posts to the UI thread
 * before calling the companion's showTransfer methods. Thumbnails load through one
 * MessageThumbnailLoader shared by all items, and frame sizes are derived once from the activity
 * display size.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.core.FileWorker.FileTransferBean
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.transfer.callback.TransferCallback
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.utils.MessageThumbnailLoader
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.voice.VoiceMessageController
import java.io.File
import java.util.regex.Pattern

/**
 * Holds per-item layout state. Every getter-created control is added as the last child of this
 * view at the moment it is first touched, so the order of children depends on which getters ran
 * first.
 */
@Suppress("NAME_SHADOWING")
open class BaseMediaView(context: Context): BaseItem(context){
    /**
     * Read only when the play, reload and cancel buttons are created, so it must be set before
     * their getters are first used; changing it later does not restyle buttons that already exist.
     */
    var isVoiceItem: Boolean = false
    /**
     * Frame size chosen by setImageAspectRatio or setGifAspectRatio; it stays 0 until one of them
     * runs.
     */
    var imageWidth: Int = 0
    var imageHeight: Int = 0
    var mediaImage: ConversationItemImageView? = null

    val imageLeftPadding: Int = dpToPx(2)
    val imageTopPadding: Int = dpToPx(2)
    val imageRightPadding: Int = dpToPx(2)
    val imageBottomPadding: Int = dpToPx(2)
    var iconsWidthHeight: Int = dpToPx(40)
    /**
     * Two values read once at construction. The smaller one drives all four frame sizes below, so
     * a rotation after creation does not change them.
     */
    private val intActivitySizes = AppUtils.getActivityDisplaySize()
    /**
     * With a smaller side of 1080 this gives 1080 * 75 / 100 = 810.
     */
    val horizontalImageWidth: Int = Math.min(this.intActivitySizes[0], this.intActivitySizes[1]) * 75 / 100
    /**
     * Integer division runs first: 810 / 16 = 50, then 50 * 11 = 550, so the frame is wider than
     * tall.
     */
    val horizontalImageHeight: Int = this.horizontalImageWidth / 16 * 11
    /**
     * With a smaller side of 1080 this gives 1080 * 56 / 100 = 604.
     */
    val verticalImageWidth: Int = Math.min(this.intActivitySizes[0], this.intActivitySizes[1]) * 56 / 100
    /**
     * 604 / 12 = 50, then 50 * 16 = 800, a tall frame.
     */
    val verticalImageHeight: Int = this.verticalImageWidth / 12 * 16
    /**
     * Nullable, but hideMediaProgress unwraps it with !! for GIF messages, so it must hold a value
     * by then. When it is true the GIF badge is not shown there.
     */
    var isAutoPlayTurnedOn: Boolean? = false

    /**
     * Background drawable for the voice play, reload and cancel buttons. The default -1 is not a
     * drawable id, so voice items must set it before those buttons are created.
     */
    var voiceIconsBackground: Int = -1
    /**
     * Non-voice backgrounds for play and cancel. Like isVoiceItem, they are read only when the
     * button is created.
     */
    var playButtonId: Int = R.drawable.music_play
    var playButtonSVG: Int = -1
    var cancelButtonId: Int = R.drawable.cancel_music
    var mCancelMediaButton: ImageView? = null
    
    /**
     * Lazy getter: the first call creates, styles and adds the button, and later calls return the
     * same instance. Code that must not create a control uses the m-prefixed field with ?.
     * instead.
     */
    val cancelMediaButton: ImageView
        get() {
        if (this.mCancelMediaButton == null) {
            this.createCancelMediaContainer()
        }
        return mCancelMediaButton!!
    }

    val gifMediaButton: ImageView
        get() {
        if (this.mGifMediaButton == null) {
            this.createGifMedia()
        }
        return mGifMediaButton!!
    }

    val imageStatus: ImageView
        get() {
        if (this.mImageStatus == null) {
            this.createImageStatus()
        }
        return mImageStatus!!
    }

    val infoMediaText: TextView
        get() {
        if (this.mInfoMediaText == null) {
            this.createInfoMediaText()
        }
        return mInfoMediaText!!
    }

    val mediaProgressBar: CircularProgressBar
        get() {
        if (this.mMediaProgressBar == null) {
            this.createCircularProgressBar()
        }
        return mMediaProgressBar!!
    }

    val playMediaButton: ImageView
        get() {
        if (this.mPlayMediaButton == null) {
            this.createPlayMediaButton()
        }
        return mPlayMediaButton!!
    }

    val reloadMediaButton: ImageView
        get() {
        if (this.mReloadMediaButton == null) {
            this.createReloadMediaButton()
        }
        return mReloadMediaButton!!
    }

    val textSize: TextView
        get() {
        if (this.mTextSize == null) {
            this.createTextSize()
        }
        return mTextSize!!
    }

    val uploadDownloadTextSize: TextView
        get() {
        if (this.mUploadDownloadTextSize == null) {
            this.createUploadDownloadTextSize()
        }
        return mUploadDownloadTextSize!!
    }

    /**
     * Unlike the buttons, the ring stays at its default visibility when created, so it appears at
     * once. hideMediaProgress and showTransferFailed hide it again.
     */
    private fun createCircularProgressBar() {
        this.mMediaProgressBar = CircularProgressBar(this.context)
        this.mMediaProgressBar?.id = R.id.circular_progress_bar
        this.mMediaProgressBar?.setColor(ContextCompat.getColor(
                this.context,
                R.color.color_white
        ))
        this.mMediaProgressBar?.thickness = dpToPx(2)
        this.addView(this.mMediaProgressBar)
    }

    /**
     * Starts GONE. hideMediaProgress shows it for video, voice and file items.
     */
    private fun createPlayMediaButton() {
        this.mPlayMediaButton = ImageView(this.context)
        this.mPlayMediaButton?.id = R.id.play_music_button
        if (isVoiceItem){
            mPlayMediaButton?.background = ContextCompat.getDrawable(this.context, voiceIconsBackground)
        }else{
            mPlayMediaButton?.background = ContextCompat.getDrawable(this.context, playButtonId)
        }
        mPlayMediaButton?.contentDescription = context?.getString(R.string.audio_title)
        this.mPlayMediaButton?.visibility = View.GONE
        this.addView(this.mPlayMediaButton)
    }

    var mGifMediaButton: ImageView? = null
    /**
     * Starts GONE. hideMediaProgress shows it for GIF messages only when autoplay is off.
     */
    private fun createGifMedia() {
        this.mGifMediaButton = ImageView(this.context)
        this.mGifMediaButton?.id = R.id.media_gif_img
        this.mGifMediaButton?.setImageResource(R.drawable.ic_gif_icon)
        this.mGifMediaButton?.background = ContextCompat.getDrawable(this.context, R.drawable.gif_background)
        this.mGifMediaButton?.visibility = View.GONE
        this.addView(this.mGifMediaButton)
    }

    var mReloadMediaButton: ImageView? = null
    /**
     * Open. Here only voice items get a background, the voice one; showTransferFailed makes this
     * button visible after a failed transfer.
     */
    open fun createReloadMediaButton() {
        this.mReloadMediaButton = ImageView(this.context)
        this.mReloadMediaButton?.id = R.id.reload_music_button
        this.mReloadMediaButton?.contentDescription = context?.getString(R.string.upload_txt)
        if (isVoiceItem){
            this.mReloadMediaButton?.background = ContextCompat.getDrawable(this.context, voiceIconsBackground)
        }
        this.mReloadMediaButton?.visibility = View.GONE
        this.addView(this.mReloadMediaButton)
    }

    var mImageStatus: ImageView? = null
    /**
     * Created with no drawable and default visibility. hideMediaProgress shows it for file
     * messages.
     */
    private fun createImageStatus() {
        this.mImageStatus = ImageView(this.context)
        this.mImageStatus?.id = R.id.image_status
        this.addView(this.mImageStatus)
    }

    var mInfoMediaText: TextView? = null
    /**
     * The text size is read as a pixel dimension and applied as raw px. If that lookup yields
     * null, 0 is used.
     */
    private fun createInfoMediaText() {
        this.mInfoMediaText = TextView(this.context)
        this.mInfoMediaText?.id = R.id.media_message_info
        this.mInfoMediaText?.gravity = Gravity.CENTER
        this.mInfoMediaText?.background = ContextCompat.getDrawable(this.context, R.drawable.compressing_backround)
        this.mInfoMediaText?.isSingleLine = true
        this.mInfoMediaText?.setTextColor(ContextCompat.getColor(this.context, R.color.color_white))
        this.mInfoMediaText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_text_size)?.toFloat() ?: 0f)
        this.addView(this.mInfoMediaText)
    }

    /**
     * Open. The first background assignment is always replaced by the if/else below; voice items
     * also get the voice cancel icon drawn over the voice background.
     */
    open fun createCancelMediaContainer() {
        this.mCancelMediaButton = ImageView(this.context)
        this.mCancelMediaButton?.id = R.id.cancel_music_button
        mCancelMediaButton?.background = ContextCompat.getDrawable(this.context, cancelButtonId)
        if (isVoiceItem){
            mCancelMediaButton?.background = ContextCompat.getDrawable(this.context, voiceIconsBackground)
            mCancelMediaButton?.setImageResource(R.drawable.ic_voice_cancel)
        }else{
            mCancelMediaButton?.background = ContextCompat.getDrawable(this.context, cancelButtonId)
        }
        mCancelMediaButton?.contentDescription = context?.getString(R.string.data_transfer_title)
        this.mCancelMediaButton?.visibility = View.GONE
        this.addView(this.mCancelMediaButton)
    }

    var mMediaProgressBar: CircularProgressBar? = null
    var mPlayMediaButton: ImageView? = null
    var mTextSize: TextView? = null
    var mUploadDownloadTextSize: TextView? = null

    /**
     * Label for the whole file size shown after a failure. It is created visible, with bold white
     * text on the media_mb_background drawable. The getter call in addView returns the field just
     * set, so it does not create a second view.
     */
    private fun createTextSize() {
        this.mTextSize = TextView(this.context)
        this.mTextSize?.id = R.id.text_size_tv
        this.mTextSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        this.mTextSize?.setTextColor(ContextCompat.getColor(this.context, R.color.color_white))
        this.mTextSize?.setTypeface(null, Typeface.BOLD)
        this.mTextSize?.gravity = Gravity.CENTER
        this.mTextSize?.setPadding(dpToPx(5), dpToPx(1), dpToPx(5), dpToPx(1))
        this.mTextSize?.background = ContextCompat.getDrawable(this.context, R.drawable.media_mb_background)
        this.addView(this.textSize)
    }

    /**
     * Same styling as textSize. It holds the done / total text while a transfer runs.
     */
    private fun createUploadDownloadTextSize() {
        this.mUploadDownloadTextSize = TextView(this.context)
        this.mUploadDownloadTextSize?.id = R.id.upload_download_tv
        this.mUploadDownloadTextSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        this.mUploadDownloadTextSize?.setTextColor(ContextCompat.getColor(this.context, R.color.color_white))
        this.mUploadDownloadTextSize?.setTypeface(null, Typeface.BOLD)
        this.mUploadDownloadTextSize?.gravity = Gravity.CENTER
        this.mUploadDownloadTextSize?.setPadding(dpToPx(5), dpToPx(1), dpToPx(5), dpToPx(1))
        this.mUploadDownloadTextSize?.background = ContextCompat.getDrawable(this.context, R.drawable.media_mb_background)
        this.addView(this.mUploadDownloadTextSize)
    }

    /**
     * Resets the overlay when no transfer is running. A message still compressing counts as a
     * started transfer instead: the started state is shown, and a TransferListener bound to this
     * view and its string id is stored in awsEventCallback and attached to the socket service,
     * with nothing else done. Otherwise reload, size, progress and non-voice cancel controls are
     * hidden, and video, voice and file items get a play control.
     */
    fun hideMediaProgress(zangiMessage: ZangiMessage, baseMediaView: BaseMediaView) {
        if (zangiMessage.transferStatus == MessageTransferStatus.transferCompress) {
            Companion.showTransferStarted(zangiMessage, this)
            this.awsEventCallback = Companion.createTransferListener(zangiMessage, this, id)
            ZangiEngine.getInstance().socketService.attachMessage(zangiMessage, this.awsEventCallback)
            return
        }

        baseMediaView.mReloadMediaButton?.visibility = View.GONE
        baseMediaView.mTextSize?.visibility = View.GONE
        // For GIFs the badge is created and shown only when autoplay is off. For other messages it
        // is hidden only if it already exists.
        if (zangiMessage.isGif) {
            if (!isAutoPlayTurnedOn!!) {
                baseMediaView.gifMediaButton?.visibility = View.VISIBLE
            }
        } else {
            baseMediaView.mGifMediaButton?.visibility = View.GONE
        }

        // Voice items keep their cancel button at this point.
        if (zangiMessage.messageType != MessageType.voice) {
            baseMediaView.mCancelMediaButton?.visibility = View.GONE
        }

        baseMediaView.mUploadDownloadTextSize?.visibility = View.GONE
        baseMediaView.mMediaProgressBar?.visibility = View.GONE
        baseMediaView.mMediaProgressBar?.stopAnimation()

        // Images and all other types stop here; only video, voice and file items get a play
        // control.
        if (!zangiMessage.isVideoMessage() && zangiMessage.messageType != MessageType.voice && zangiMessage.messageType != MessageType.file) {
            return
        }
        var zangiFileInfo: ZangiFileInfo? = null
        // For an audio file the play button is created and shown, and the status icon is shown
        // only if it exists. For any other file type the play button is shown only if it exists,
        // and the status icon is created.
        if (zangiMessage.messageType == MessageType.file) {
            zangiFileInfo = zangiMessage.zangiFileInfo
            val type = ImageFileUtils.getFileExtensionType(zangiFileInfo?.fileType)
            if (type == FileExtensionType.AUDIO) {
                baseMediaView.playMediaButton?.visibility = View.VISIBLE
                baseMediaView.mImageStatus?.visibility = View.VISIBLE
            } else {
                baseMediaView.mPlayMediaButton?.visibility = View.VISIBLE
                baseMediaView.imageStatus?.visibility = View.VISIBLE
            }
            baseMediaView.mCancelMediaButton?.visibility = View.GONE
        } else if (zangiMessage.status < MessageStatus.pending) {
            return
        } else {
            baseMediaView.playMediaButton?.visibility = View.VISIBLE
            baseMediaView.mCancelMediaButton?.visibility = View.GONE
        }
    }

    /**
     * String id kept apart from the view's integer id. It is set through setId(String?), read by
     * getStringId, and passed to each listener created in hideMediaProgress.
     */
    private var id: String? = null
    /**
     * Holds the listener attached by the most recent compress-state call to hideMediaProgress.
     */
    var awsEventCallback: TransferCallback? = null

    /**
     * Hook run before a retried download or upload starts; it does nothing here.
     */
    open fun addProgressModelIfNeeded() {
    }

    fun getStringId(): String? {
        return id
    }

    fun setId(id: String?) {
        this.id = id
    }

    /**
     * Loads the thumbnail for message into mediaImage and does nothing when mediaImage is null.
     * The tag is set to the message id before loading, so binding the same message again returns
     * early until something clears the tag, as TransferListener.onComplete does.
     */
    fun reloadThumbnail(message: ZangiMessage) {
        var imageView = this.mediaImage
        if (imageView != null) {
            val thumbnail = imageView.imageTag
            val msgId = message.msgId
            if (thumbnail != null && thumbnail == msgId) {
                return
            }
            this.mediaImage?.imageTag = message.msgId
            // Created once with the application context and shared by every item through the
            // companion.
            if (thumbnailLoader == null) {
                thumbnailLoader = MessageThumbnailLoader(MainApplication.getMainContext())
            }
            // Temp path is tempDir + msgId + ".jpg". It is used only in the existence check below.
            val file = File(StoragePaths.getTempDir() + message.msgId + ".jpg")
            // Cleared on every reload. It is set again only when both the temp file and the
            // loader's thumbnail are missing.
            this.trashDrawable = null
            // Unfinished transfers show the shared blur placeholder and stop here, unless
            // typingIndicatorEnabled is on, in which case loading goes ahead.
            if (message.transferStatus != MessageTransferStatus.transferDone && !AppConstants.typingIndicatorEnabled) {
                this.mediaImage?.setImageDrawable(IconCache.instance.blurThumbDrawable)
                return
            }
            if (message.isIncoming) {
                // Incoming thumbnail messages load by rel, and all other messages by msgId.
                // deletet_file is the fallback resource passed to the loader.
                thumbnailLoader?.loadImage(if (message.isThumbnailMessage) message.rel else message.msgId, mediaImage, R.drawable.deletet_file)
            } else {
                thumbnailLoader?.loadImage(message.msgId, mediaImage, R.drawable.deletet_file)
            }
            if (!file.exists()) {
                if (thumbnailLoader?.thumbnail == null) {
                    this.trashDrawable = IconCache.instance.deleteFileDrawable
                }
            }
        }
    }

    /**
     * Retries a download only when the message is in a failed transfer state; other states do
     * nothing. Without a presence connection it only shows a toast.
     */
    fun downloadMessage(conversation: ZangiMessage) {
        if (conversation.isMessageTransferStatusFaild) {
            if (Engine.getInstance().presenceService.isConnected) {
                if (conversation.messageType == MessageType.video) {
                    // A large video needs confirmation. When networkService.count is 0 and
                    // fileSize exceeds 20971520, a dialog opens, and the download starts only from
                    // its positive button.
                    if (Engine.getInstance().networkService.count == 0 && conversation.fileSize > 20971520) {
                        downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, conversation)
                        return
                    }
                }
                this.mTextSize?.visibility = View.GONE
                // The status change and the progress hook act on the item's bound message, not on
                // the conversation argument. After that, the transfer manager is asked to download
                // the argument.
                this.message?.changeTransferStatus(MessageTransferStatus.transferDownloading)
                this.addProgressModelIfNeeded()
                FileTransferManager.downloadFile(conversation)
            } else {
                BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * The later button has no listener. The download button hides the reload and size controls and
     * starts the download directly, without the status change or progress hook used in
     * downloadMessage.
     */
    private fun downloadLargeFile(messageRes: Int, titleRes: Int, message: ZangiMessage) {
        val b1 = DialogInterface.OnClickListener { dialog, which ->
            this@BaseMediaView.mReloadMediaButton?.visibility = View.GONE
            this@BaseMediaView.mTextSize?.visibility = View.GONE
            FileTransferManager.downloadFile(message)
        }
        DialogUtils.showTwoButtonDialog(this.context, titleRes, messageRes, R.string.later_txt, R.string.download_button_txt, null, b1, true)
    }

    /**
     * Retries a failed upload. While connected, it marks the item's bound message as sending, runs
     * the hook and passes a FileTransferBean configured from message to the transfer manager, then
     * hides the size label. When offline it only shows a toast.
     */
    fun uploadMessage(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild) {
            if (Engine.getInstance().presenceService.isConnected) {
                this.message?.changeTransferStatus(MessageTransferStatus.transferSending)
                this.addProgressModelIfNeeded()
                FileTransferManager.uploadFile(FileTransferBean().apply { configure(message) })
                this.mTextSize?.visibility = View.GONE
            } else {
                BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * Sets imageWidth and imageHeight from message.aspectRatio. -1 is mapped to 0 first, so it
     * follows whichever branch 0 matches. Any other value gives a square of horizontalImageWidth,
     * for example 810 x 810 when the smaller side is 1080.
     */
    fun setImageAspectRatio(message: ZangiMessage) {
        var modeForInt = message.aspectRatio
        if (modeForInt == -1) {
            modeForInt = 0
        }
        if (modeForInt == ZangiMessage.VERTICAL) {
            this.imageWidth = this.verticalImageWidth
            this.imageHeight = this.verticalImageHeight
        } else if (modeForInt == ZangiMessage.HORIZONTAL) {
            this.imageWidth = this.horizontalImageWidth
            this.imageHeight = this.horizontalImageHeight
        } else {
            this.imageWidth = this.horizontalImageWidth
            this.imageHeight = this.imageWidth
        }
    }

    /**
     * GIFs ignore the message ratio and always take the horizontal frame, for example 810 x 550.
     */
    fun setGifAspectRatio() {
        this.imageWidth = this.horizontalImageWidth
        this.imageHeight = this.horizontalImageHeight
    }

    companion object {
        /**
         * Shared by every BaseMediaView and created lazily in reloadThumbnail.
         */
        private var thumbnailLoader: MessageThumbnailLoader? = null
        private fun formatFileSize(message: ZangiMessage): String {
            return PhoneUtils.formatFileSize(message.fileSize.toDouble())
        }

        /**
         * Switches the overlay to the started state. Non-GIF messages create the cancel button and
         * start the ring at 5, so it is not empty before the first callback; GIFs hide the size
         * text and badge instead. In both cases the ring is created if needed and shown, and
         * bringToFront moves it to the end of this view's child order.
         */
        @Suppress("NAME_SHADOWING")
        fun showTransferStarted(zm: ZangiMessage, baseMediaView: BaseMediaView) {
            if (zm.isGif) {
                baseMediaView.mUploadDownloadTextSize?.visibility = View.GONE
                baseMediaView.mGifMediaButton?.visibility = View.GONE
            } else {
                baseMediaView.cancelMediaButton.visibility = View.VISIBLE
                baseMediaView.mediaProgressBar.progress = 5f
            }
            baseMediaView.mediaProgressBar.visibility = View.VISIBLE
            baseMediaView.mReloadMediaButton?.visibility = View.GONE
            baseMediaView.mTextSize?.visibility = View.GONE
            if (zm.isVideoMessage() || zm.messageType == MessageType.voice || zm.messageType == MessageType.file) {
                baseMediaView.mPlayMediaButton?.visibility = View.GONE
            }
            baseMediaView.mediaProgressBar.bringToFront()
        }

        /**
         * Shows the failed state. The reload button is created and shown only when the message
         * really has a failed status, while the ring, cancel and progress text are hidden in every
         * case. The size label shows the full size from formatFileSizeLong, and only when reload
         * is visible and the message is not a GIF.
         */
        fun showTransferFailed(message: ZangiMessage, baseMediaView: BaseMediaView) {
            if (message.isMessageTransferStatusFaild) {
                if (message.isGif) {
                    baseMediaView.mCancelMediaButton?.visibility = View.GONE
                    baseMediaView.gifMediaButton.visibility = View.GONE
                }
                baseMediaView.reloadMediaButton.visibility = View.VISIBLE
            }
            baseMediaView.mMediaProgressBar?.visibility = View.GONE
            baseMediaView.mMediaProgressBar?.stopAnimation()
            baseMediaView.mCancelMediaButton?.visibility = View.GONE
            baseMediaView.mUploadDownloadTextSize?.visibility = View.GONE
            if (baseMediaView.mReloadMediaButton?.visibility == View.VISIBLE && !message.isGif) {
                baseMediaView.textSize.visibility = View.VISIBLE
                baseMediaView.textSize.text = PhoneUtils.formatFileSizeLong(message.fileSize)
            }
            if (message.isVideoMessage() || message.messageType == MessageType.voice || message.messageType == MessageType.file) {
                baseMediaView.mPlayMediaButton?.visibility = View.GONE
            }
        }

        /**
         * The returned callback acts only when message.msgId matches messageId, ignoring case.
         */
        fun createTransferListener(message: ZangiMessage, baseMediaView: BaseMediaView, messageId: String?): TransferCallback {
            return TransferListener(message, messageId, baseMediaView)
        }

        /**
         * d1 is the fraction done, from 0 to 1. For d1 = 0.37 the ring is set to 37, and for
         * non-GIF messages the label reads the formatted fileSize * 0.37, then " / ", then the
         * formatted total. The cancel button is created and shown for every message, GIFs
         * included, while GIFs hide the ring only if it already exists.
         */
        @Suppress("NAME_SHADOWING")
        fun showTransferProgress(zm: ZangiMessage, d1: Double, baseMediaView: BaseMediaView) {
            if (zm.isGif) {
                baseMediaView.mMediaProgressBar?.visibility = View.GONE
                baseMediaView.mGifMediaButton?.visibility = View.GONE
            } else {
                baseMediaView.mediaProgressBar.visibility = View.VISIBLE
            }
            baseMediaView.mReloadMediaButton?.visibility = View.GONE
            baseMediaView.mTextSize?.visibility = View.GONE
            baseMediaView.cancelMediaButton.visibility = View.VISIBLE
            if (zm.isVideoMessage() || zm.messageType == MessageType.voice || zm.messageType == MessageType.file) {
                baseMediaView.mPlayMediaButton?.visibility = View.GONE
            }
            baseMediaView.mediaProgressBar.progress = (100.0 * d1).toFloat()
            if (!zm.isGif) {
                val progress = formatProgressSize(zm, d1) + " / " + formatFileSize(zm)
                baseMediaView.uploadDownloadTextSize.text = progress
                baseMediaView.uploadDownloadTextSize.visibility = View.VISIBLE
            }
        }

        /**
         * The amount done so far is fileSize times the fraction, formatted the same way as the
         * total.
         */
        private fun formatProgressSize(message: ZangiMessage, d1: Double): String {
            return PhoneUtils.formatFileSize(message.fileSize.toDouble() * d1)
        }

        /**
         * Looks up the engine's recorder on each access; nothing is cached.
         */
        val recordService: VoiceMessageController
        get() {
            return Engine.getInstance().recorder
        }
    }

    /**
     * Transfer callback for one message shown in one view. Progress, completion and cancel are
     * posted to the UI thread through the navigation manager and dropped when there is none.
     * onCancel and onStop also save the failed status from the calling thread.
     */
    class TransferListener(
            private val message: ZangiMessage,
            private val messageId: String?,
            private val baseMediaView: BaseMediaView
    ) : TransferCallback {

        @Suppress("NAME_SHADOWING")
        override fun onProgress(type: Int, progress: Long) {
            // Events for other message ids are ignored. A reported 37 becomes 0.37, which
            // showTransferProgress turns back into a ring value of 37.
            if (this.message.msgId.equals(messageId, ignoreCase = true) && BaseCallScreenFragment.getNavigationManager() != null) {
                Logger.info("BaseMediaView", "MEDIA_PROGRESS = $messageId, progress = $progress")
                BaseCallScreenFragment.getNavigationManager().runOnUiThread(Runnable {
                    // The Long progress value is a percentage and is scaled to the fraction d1.
                    Companion.showTransferProgress(message, progress.toDouble() / 100.0, baseMediaView)
                })
            }
        }

        /**
         * Only logs. The started state is shown by showTransferStarted before the listener is
         * attached.
         */
        override fun onStart(type: Int) {
            Logger.info("NEW_ANIM", "prepareMediaAnimation TR")
        }

        /**
         * Nothing happens without a navigation manager, and the id check runs on the UI thread.
         * Only incoming video and image messages react: the tag is cleared so reloadThumbnail does
         * not skip them, the status becomes delivery, and the thumbnail reloads. The path argument
         * is not used.
         */
        override fun onComplete(int: Int, _filePath: String) {
            Logger.info("onComplete_ADAPTER", "onComplete B IF")
            if (BaseCallScreenFragment.getNavigationManager() != null) {
                BaseCallScreenFragment.getNavigationManager().runOnUiThread(Runnable {
                    Logger.info("onComplete_ADAPTER", "onComplete A IF")
                    if (this.message.msgId.equals(messageId, ignoreCase = true)) {
                        Logger.info("NEW_ANIM", "finishMediaProgress TR")
                        if (this.message.isIncoming && (this.message.isVideoMessage() || this.message.isImageMessage())) {
                            this.baseMediaView?.mediaImage?.imageTag = ""
                            if (this.message.isIncoming) {
                                this.message.status = MessageStatus.delivery
                            }
                            this.baseMediaView.reloadThumbnail(this.message)
                        }
                    }
                })
            }
        }

        /**
         * Marks and saves the failed status first, on the calling thread, then posts the failed
         * overlay to the UI thread.
         */
        override fun onCancel(type: Int) {
            if (this.message.msgId.equals(this.messageId, ignoreCase = true)) {
                this.message.transferStatus = MessageTransferStatus.transferFailed
                Engine.getInstance().transportService.updateMessage(this.message)
            }
            if (BaseCallScreenFragment.getNavigationManager() != null) {
                BaseCallScreenFragment.getNavigationManager().runOnUiThread(Runnable {
                    if (this.message.msgId.equals(this.messageId, ignoreCase = true)) {
                        Logger.info("NEW_ANIM", "failedMedia TR")
                        Companion.showTransferFailed(this.message, this.baseMediaView)
                    }
                })
            }
        }

        /**
         * Same status update and save as onCancel, but the overlay is left unchanged.
         */
        override fun onStop() {
            if (this.message.msgId.equals(this.messageId, ignoreCase = true)) {
                this.message.transferStatus = MessageTransferStatus.transferFailed
                Engine.getInstance().transportService.updateMessage(this.message)
            }
        }
    }

    /**
     * Anchored, case-insensitive match of a whole string: a local part, @, a domain, and a final
     * label of 2 to 6 letters. It is compiled anew for each instance.
     */
    var emailPattern: Pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)

    /**
     * An optional + followed by 9 to 20 digits. The pattern is not anchored, so find() can locate
     * it inside longer text, while matches() needs the whole input to fit.
     */
    val pattern: Pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
}
